/*
 * Defines the app's Compose colour palette as immutable top-level values: first a long run of
 * literal colours, most named after their own hex code, then a short block of theme-facing aliases
 * that mostly reuse those palette entries. Each literal uses Compose's packed 0xAARRGGBB form, so
 * the leading byte is opacity and the next three are red, green and blue. Kotlin initialises these
 * top-level vals in declaration order, which is why every alias sits below the value it reads.
 * Several names resolve to the same colour, and because Color is a value class, such names compare
 * equal.
 */
package com.tortetra.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The even and odd part colours are two separate declarations that happen to hold the same
 * literal, so editing one leaves the other unchanged.
 */
val EvenPartColor = Color(0xFF9087F2)
val OddPartColor = Color(0xFF9087F2)
/**
 * PartTextColor has the same value as Color999999 below, but it is its own literal and not an
 * alias, so changing Color999999 does not move it.
 */
val PartTextColor = Color(0xFF999999)

/**
 * Palette names spell their literal. A six-digit name means alpha FF, so the colour is fully
 * opaque. An eight-digit name spells the alpha byte as well, as in Color1AAB58FF. If a literal is
 * edited, the name should be edited with it, or readers will trust a code that is no longer drawn.
 */
val Color46D830 = Color(0xFF46D830)
val ColorFF3838 = Color(0xFFFF3838)
val ColorA8AEBC = Color(0xFFA8AEBC)
val ColorF2FFC6 = Color(0xFFF2FFC6)
val ColorDBF38C = Color(0xFFDBF38C)
val ColorFFECEC = Color(0xFFFFECEC)
val ColorFFD0D0 = Color(0xFFFFD0D0)
val ColorFFCC38 = Color(0xFFFFCC38)
val Color000000 = Color(0xFF000000)
val Color333333 = Color(0xFF333333)
val Color666666 = Color(0xFF666666)
val Color4C4C4C = Color(0xFF4C4C4C)
val Color999999 = Color(0xFF999999)
val ColorCCCCCC = Color(0xFFCCCCCC)
val ColorEEEEEE = Color(0xFFEEEEEE)
val ColorF2F2F2 = Color(0xFFF2F2F2)
val Color346AA7 = Color(0xFF346AA7)
val ColorFAFAFA = Color(0xFFFAFAFA)
val ColorFFFFFF = Color(0xFFFFFFFF)
val ColorDDDDDD = Color(0xFFDDDDDD)
val ColorADADAD = Color(0xFFADADAD)
val Color2C2C2C = Color(0xFF2C2C2C)
val Color1E1E1E = Color(0xFF1E1E1E)
val Color93A9CF = Color(0xFF93A9CF)
val Color111111 = Color(0xFF111111)
val Color181818 = Color(0xFF181818)
val ColorF7F7F7 = Color(0xFFF7F7F7)
val ColorF6F7FB = Color(0xFFF6F7FB)
val Color8710FF = Color(0xFF8710FF)
val Color9F40FF = Color(0xFF9F40FF)
val ColorAB58FF = Color(0xFFAB58FF)
/**
 * The alpha byte 0x1A is 26 of 255, roughly 10% opacity. This is the same red, green and blue as
 * ColorAB58FF, shown as a faint tint instead of a solid fill.
 */
val Color1AAB58FF = Color(0x1AAB58FF)
val ColorC658FA = Color(0xFFC658FA)
val ColorE358FA = Color(0xFFE358FA)
val ColorFF4C4C = Color(0xFFFF4C4C)
val ColorFC4911 = Color(0xFFFC4911)
val ColorDD4B39 = Color(0xFFDD4B39)
val ColorE9592B = Color(0xFFE9592B)
val ColorFF7410 = Color(0xFFFF7410)
val ColorFF8600 = Color(0xFFFF8600)
val ColorFB9A55 = Color(0xFFFB9A55)
val ColorF5A62F = Color(0xFFF5A62F)
val ColorFFDC10 = Color(0xFFFFDC10)
val ColorFFDB11 = Color(0xFFFFDB11)
val ColorFFB800 = Color(0xFFFFB800)
val ColorFFDDC5 = Color(0xFFFFDDC5)
val ColorAFAFAF = Color(0xFFAFAFAF)
val ColorB9BDC7 = Color(0xFFB9BDC7)
val Color8A8A8A = Color(0xFF8A8A8A)
val Color49CBFF = Color(0xFF49CBFF)
val Color00AAFF = Color(0xFF00AAFF)
val Color299FFF = Color(0xFF299FFF)
val Color379FFE = Color(0xFF379FFE)
val Color3C5B99 = Color(0xFF3C5B99)
val Color59617F = Color(0xFF59617F)
val ColorE0E0E0 = Color(0xFFE0E0E0)
val Color46BA58 = Color(0xFF46BA58)
val Color42BAF4 = Color(0xFF42BAF4)
/**
 * This holds the same value as ColorFAFAFA under a second name, and it compares equal to
 * ColorFAFAFA. Only the Alt suffix tells the two apart.
 */
val ColorFAFAFAAlt = Color(0xFFFAFAFA)
val ColorE6E6E6 = Color(0xFFE6E6E6)
val ColorD3A470 = Color(0xFFD3A470)
val ColorE5E5E5 = Color(0xFFE5E5E5)
val Color4DC2C3 = Color(0xFF4DC2C3)
val Color95D864 = Color(0xFF95D864)
val Color8583F0 = Color(0xFF8583F0)
val Color53C4BC = Color(0xFF53C4BC)
val Color6ECC9A = Color(0xFF6ECC9A)
val Color319F4F = Color(0xFF319F4F)
val Color2E938C = Color(0xFF2E938C)
val Color1CA071 = Color(0xFF1CA071)
val Color87B8EF = Color(0xFF87B8EF)
val Color4EC3D8 = Color(0xFF4EC3D8)
val ColorBDDBFD = Color(0xFFBDDBFD)
val Color41D186 = Color(0xFF41D186)
val ColorCDF1C8 = Color(0xFFCDF1C8)
val Color39B7C5 = Color(0xFF39B7C5)
val Color486CBB = Color(0xFF486CBB)
val Color3BA6C1 = Color(0xFF3BA6C1)
val Color6670FF = Color(0xFF6670FF)
val ColorBC6CF6 = Color(0xFFBC6CF6)
val Color9297F4 = Color(0xFF9297F4)
val ColorB9AEFE = Color(0xFFB9AEFE)
val Color6868FF = Color(0xFF6868FF)
val Color6E37B8 = Color(0xFF6E37B8)
val Color7167F2 = Color(0xFF7167F2)
val ColorAE6EEC = Color(0xFFAE6EEC)
val ColorF37FA1 = Color(0xFFF37FA1)
val ColorC888FC = Color(0xFFC888FC)
val ColorD2B4F5 = Color(0xFFD2B4F5)
val ColorC649A6 = Color(0xFFC649A6)
val Color913CA3 = Color(0xFF913CA3)
val ColorBD54B0 = Color(0xFFBD54B0)
val ColorF3A23F = Color(0xFFF3A23F)
val ColorF379B5 = Color(0xFFF379B5)
val ColorF58BB7 = Color(0xFFF58BB7)
val ColorF5B4CB = Color(0xFFF5B4CB)
val ColorCC2E4B = Color(0xFFCC2E4B)
val ColorE6418B = Color(0xFFE6418B)
val ColorE74986 = Color(0xFFE74986)
val ColorF8BF68 = Color(0xFFF8BF68)
val ColorFE786A = Color(0xFFFE786A)
val ColorF89974 = Color(0xFFF89974)
val ColorFDC8B3 = Color(0xFFFDC8B3)
val ColorE37025 = Color(0xFFE37025)
val ColorE33F48 = Color(0xFFE33F48)
val ColorE5704F = Color(0xFFE5704F)
val ColorFD7C7C = Color(0xFFFD7C7C)
val ColorF23622 = Color(0xFFF23622)
val ColorF87474 = Color(0xFFF87474)
val ColorFDB3B3 = Color(0xFFFDB3B3)
val ColorE33C25 = Color(0xFFE33C25)
val ColorD9222D = Color(0xFFD9222D)
val ColorE54F4F = Color(0xFFE54F4F)
val ColorFFBC10 = Color(0xFFFFBC10)
val Color74A9F8 = Color(0xFF74A9F8)
val ColorB3C3FD = Color(0xFFB3C3FD)
val Color4E90F3 = Color(0xFF4E90F3)
val Color2255D9 = Color(0xFF2255D9)
val Color3987FD = Color(0xFF3987FD)
val Color71C6FF = Color(0xFF71C6FF)
val Color4A42FB = Color(0xFF4A42FB)
val Color42DFC2 = Color(0xFF42DFC2)
val Color37AEA6 = Color(0xFF37AEA6)
val Color027C96 = Color(0xFF027C96)
val Color378BB5 = Color(0xFF378BB5)
val Color69C9FF = Color(0xFF69C9FF)
val Color58B9FF = Color(0xFF58B9FF)
val Color0098F2 = Color(0xFF0098F2)
val Color556FF2 = Color(0xFF556FF2)
val Color4380F1 = Color(0xFF4380F1)
val ColorE1A0FF = Color(0xFFE1A0FF)
val ColorCD8FF4 = Color(0xFFCD8FF4)
val ColorE072C3 = Color(0xFFE072C3)
val Color8733DB = Color(0xFF8733DB)
val Color9540D0 = Color(0xFF9540D0)
val Color0FDFAF = Color(0xFF0FDFAF)
val Color01B4DB = Color(0xFF01B4DB)
val Color04CCFF = Color(0xFF04CCFF)
val Color517EF9 = Color(0xFF517EF9)
val ColorFB75B8 = Color(0xFFFB75B8)
val Color7A50EF = Color(0xFF7A50EF)
val ColorF3C742 = Color(0xFFF3C742)
val ColorF87B5C = Color(0xFFF87B5C)
val ColorF55297 = Color(0xFFF55297)
val Color2ECDFE = Color(0xFF2ECDFE)
val Color9C8AFF = Color(0xFF9C8AFF)
val ColorBA3DFF = Color(0xFFBA3DFF)
val ColorF99426 = Color(0xFFF99426)
val ColorEC3B6D = Color(0xFFEC3B6D)
val ColorC71EB7 = Color(0xFFC71EB7)
val Color4F4E53 = Color(0xFF4F4E53)
val Color30333B = Color(0xFF30333B)
val ColorFFC38B = Color(0xFFFFC38B)
val ColorFF8AA9 = Color(0xFFFF8AA9)
val ColorFFF9EC = Color(0xFFFFF9EC)
val ColorFFEDB0 = Color(0xFFFFEDB0)
val Color7BD0FF = Color(0xFF7BD0FF)
val ColorB77CFF = Color(0xFFB77CFF)
val Color93F2FF = Color(0xFF93F2FF)
val ColorFFAD59 = Color(0xFFFFAD59)
val ColorF375FF = Color(0xFFF375FF)
val ColorFFEFC5 = Color(0xFFFFEFC5)
val ColorFFD1B0 = Color(0xFFFFD1B0)
val ColorFFDEB4 = Color(0xFFFFDEB4)
val ColorDDC49A = Color(0xFFDDC49A)
val Color8A7150 = Color(0xFF8A7150)
val ColorFFDB98 = Color(0xFFFFDB98)
val ColorB48F5E = Color(0xFFB48F5E)
val ColorE2C697 = Color(0xFFE2C697)
val Color38D3AE = Color(0xFF38D3AE)
val Color57EBC8 = Color(0xFF57EBC8)
val Color60DCBE = Color(0xFF60DCBE)
val Color0D4648 = Color(0xFF0D4648)
val Color46A7DD = Color(0xFF46A7DD)
val Color79C9F5 = Color(0xFF79C9F5)
val Color6BB9E4 = Color(0xFF6BB9E4)
val Color144058 = Color(0xFF144058)
val ColorC48AFF = Color(0xFFC48AFF)
val Color38135C = Color(0xFF38135C)
val ColorB06C25 = Color(0xFFB06C25)
val ColorF5CF6C = Color(0xFFF5CF6C)
val ColorE8CD61 = Color(0xFFE8CD61)
val ColorE49400 = Color(0xFFE49400)
val ColorECB44D = Color(0xFFECB44D)
val ColorE49B51 = Color(0xFFE49B51)
val ColorF7D274 = Color(0xFFF7D274)
val Color934F10 = Color(0xFF934F10)
val ColorA3601B = Color(0xFFA3601B)
val ColorFFDE87 = Color(0xFFFFDE87)
val Color54300C = Color(0xFF54300C)
val ColorE8E8E8 = Color(0xFFE8E8E8)
/**
 * The alpha byte is 0x00, so this colour is fully transparent and paints nothing on its own,
 * whatever its CACACA channels are. Its name keeps the zero alpha visible so it is not mistaken
 * for an opaque grey.
 */
val Color00CACACA = Color(0x00CACACA)
val Color6D6D6D = Color(0xFF6D6D6D)
val ColorA0E4AB = Color(0xFFA0E4AB)
/**
 * From here down, the list runs in small groups, each with a zero-alpha entry placed among opaque
 * neighbours of a similar hue, such as 0039D4A0 among A0E4AB and 47DBBE. Like Color00CACACA, each
 * zero-alpha entry is invisible when drawn alone.
 */
val Color0039D4A0 = Color(0x0039D4A0)
val Color47DBBE = Color(0xFF47DBBE)
val Color4FC3D9 = Color(0xFF4FC3D9)
val Color0097D6EE = Color(0x0097D6EE)
val Color6DDAE0 = Color(0xFF6DDAE0)
val Color898CFB = Color(0xFF898CFB)
val Color0092A8FF = Color(0x0092A8FF)
val Color7A7CE9 = Color(0xFF7A7CE9)
val ColorC85AE0 = Color(0xFFC85AE0)
val Color00D694FF = Color(0x00D694FF)
val ColorB166EE = Color(0xFFB166EE)
val ColorF06A80 = Color(0xFFF06A80)
val Color00FFADC2 = Color(0x00FFADC2)
val ColorF17090 = Color(0xFFF17090)
val ColorFA9455 = Color(0xFFFA9455)
val Color00FFD3A3 = Color(0x00FFD3A3)
val ColorF48B6B = Color(0xFFF48B6B)
val ColorFD5856 = Color(0xFFFD5856)
val Color00FFA3A3 = Color(0x00FFA3A3)
val ColorEC7474 = Color(0xFFEC7474)
val Color759CFF = Color(0xFF759CFF)
val Color00ADC2FB = Color(0x00ADC2FB)
val Color6CACFA = Color(0xFF6CACFA)
val Color49D9E2 = Color(0xFF49D9E2)
val Color00AEFCEE = Color(0x00AEFCEE)
val Color0FDBAD = Color(0xFF0FDBAD)
val Color85D1FF = Color(0xFF85D1FF)
val Color00A4E3FF = Color(0x00A4E3FF)
val Color4598F9 = Color(0xFF4598F9)
val ColorF1BFF4 = Color(0xFFF1BFF4)
val Color00F9CCF0 = Color(0x00F9CCF0)
val ColorE499F5 = Color(0xFFE499F5)
val ColorFA9EFF = Color(0xFFFA9EFF)
val ColorFEBE9C = Color(0xFFFEBE9C)
val Color00FA9830 = Color(0x00FA9830)
val ColorFFA18C = Color(0xFFFFA18C)
val ColorFFAD81 = Color(0xFFFFAD81)
val ColorD2D0FF = Color(0xFFD2D0FF)
val Color00CAE5FF = Color(0x00CAE5FF)
val ColorB2B0FF = Color(0xFFB2B0FF)
val ColorC1BFF3 = Color(0xFFC1BFF3)
val ColorFEC2DC = Color(0xFFFEC2DC)
val Color00FFE2D9 = Color(0x00FFE2D9)
val ColorFA97C2 = Color(0xFFFA97C2)
val ColorF6A8CA = Color(0xFFF6A8CA)
val ColorBAB2A7 = Color(0xFFBAB2A7)
val Color00F0EAE2 = Color(0x00F0EAE2)
val ColorC7AE8A = Color(0xFFC7AE8A)
val ColorC6B5A0 = Color(0xFFC6B5A0)
val ColorA6AAAE = Color(0xFFA6AAAE)
val Color909197 = Color(0xFF909197)
val Color979797 = Color(0xFF979797)
val ColorF5D82F = Color(0xFFF5D82F)
val ColorFCE6BD = Color(0xFFFCE6BD)
val ColorE2AD63 = Color(0xFFE2AD63)
val Color2F2D28 = Color(0xFF2F2D28)
val ColorCECCE0 = Color(0xFFCECCE0)
val ColorA7A3F1 = Color(0xFFA7A3F1)
val Color8E87EB = Color(0xFF8E87EB)
val Color7FBEFF = Color(0xFF7FBEFF)
val Color5DA5F1 = Color(0xFF5DA5F1)
val ColorBFE05A = Color(0xFFBFE05A)
val ColorADD043 = Color(0xFFADD043)
val ColorFDBE88 = Color(0xFFFDBE88)
val ColorFFAE69 = Color(0xFFFFAE69)
val ColorD0D5E1 = Color(0xFFD0D5E1)
val ColorE0E4ED = Color(0xFFE0E4ED)
/**
 * This equals ColorA8AEBC from the top of the palette and is a second name for the same value.
 */
val ColorA8AEBCAlt = Color(0xFFA8AEBC)

// Theme colours named by the theme builders and screens; each points at a value of the palette above.
val colorPrimary = Color(0xFF9087F2)
/**
 * Every alias from here reads a palette value declared above. Top-level properties in one file are
 * initialised top to bottom, so an alias moved above its source would read that source before it
 * had been set.
 */
val color333 = Color333333
val color666 = Color666666
val color999 = Color999999
val colorCcc = ColorCCCCCC
val colorEee = ColorEEEEEE
val color000 = Color000000
val colorFff = ColorFFFFFF
val colorF2f2f2 = ColorF2F2F2
val color346aa7 = Color346AA7
/**
 * colorFa and colorFaf both resolve to ColorFAFAFA, so either name gives the same colour.
 */
val colorFa = ColorFAFAFA
val colorFaf = ColorFAFAFA
val colorF7f7f7 = ColorF7F7F7
/**
 * The primary, dark-theme and light-theme names all resolve to colorPrimary, as does
 * ConfirmTextColor further down. Changing colorPrimary moves all four at once, and dark and light
 * cannot differ unless one is given its own value.
 */
val ThemePrimaryColor = colorPrimary
val DarkThemeColor = colorPrimary
val LightThemeColor = colorPrimary
/**
 * ThemeTextColor, TextColorPrimary, SnackBarBackgroundColor, H7 and E3 all resolve to Color333333.
 * Editing that one palette entry therefore recolours text and the snack bar background together.
 */
val ThemeTextColor = Color333333
val TextColorPrimary = Color333333
val OnPrimaryColor = ColorFFFFFF
/**
 * The snack bar pairs the dark Color333333 background with ColorFFFFFF text. Changing one without
 * the other can leave the text hard to read.
 */
val SnackBarBackgroundColor = Color333333
val SnackBarTextColor = ColorFFFFFF
val DialogBackground = ColorFFFFFF
val dialogBackgroundColor = ColorFFFFFF
val ConfirmTextColor = colorPrimary
/**
 * The start and end pair run from Color8710FF to ColorAB58FF. Color1AAB58FF near the top shares
 * the end colour's red, green and blue at low opacity.
 */
val ButtonColorStart = Color8710FF
val ButtonColorEnd = ColorAB58FF
/**
 * H7, H7c0, Normal and E3 are plain aliases of palette entries: H7 and E3 are equal to each other,
 * H7c0 is Color666666 and Normal is white.
 */
val H7 = Color333333
val H7c0 = Color666666
val Normal = ColorFFFFFF
val E3 = Color333333
