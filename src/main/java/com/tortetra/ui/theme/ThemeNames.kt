/*
 * Gathers the names screens use for colours, theme access, fonts and text styles in one package;
 * each name resolves to a shared palette value, the current theme, the rounded font or
 * customTextStyle. Colour names come in three shapes. Plain vals hold the value read when the
 * file's top-level values were first initialised. Functions read their target on every call. A few
 * vals carry @get:JvmName so that they can coexist with a capitalised name of the same spelling.
 * The theme, font and style names further down are getters or forwarding functions with no state
 * of their own.
 */
package com.tortetra.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

// Colour names the screens import from this package, each one set to the palette colour of its role
// (text, hint, link, page or card background, border, right or wrong answer, theme colour).
// A name that screens call as a function is a function returning the same colour.

val AlarmTextColor = ColorFF3838
/**
 * Values here are stored, not computed: AvatarBackgroundColor keeps the ColorFFFFFF it saw at
 * initialisation even if that name is later backed by a changing getter. Many names share one
 * value, so changing one role means repointing its name rather than editing the shared colour.
 */
val AvatarBackgroundColor = ColorFFFFFF
val BodyTextColor = Color333333
val ButtonBackgroundColor = ColorFFFFFF
val ButtonTextColor = ColorFFFFFF
val CardBackground = ColorFFFFFF
val CardBackgroundColor = ColorFFFFFF
val ChooseItemBackground = ColorFFFFFF
val CodeTextColor = Color333333
/**
 * The only colour in this file built from a literal rather than from another palette name, and no
 * other name here refers to it.
 */
val Color0A1B49 = Color(0xFF0A1B49)
val ColorBackground = ColorFFFFFF
/**
 * The value is colorPrimary whatever colour word the name carries, as with ColorBlue2 and
 * ColorPurple3 below.
 */
val ColorBase2 = colorPrimary
val ColorBlue2 = colorPrimary
val ColorCardBackground = ColorFFFFFF
val ColorDivider = ColorEEEEEE
val ColorItemBackground = ColorFFFFFF
/**
 * Start and End hold the same value, so a screen pairing them gets one colour at both ends.
 */
val ColorLockedButtonEnd = ColorE0E4ED
val ColorLockedButtonStart = ColorE0E4ED
val ColorPageBackground = ColorF6F7FB
val ColorPurple3 = colorPrimary
/**
 * ColorRight and ColorWrong share their values with CorrectAnswerColor, RightColor and
 * answerRight, and with WrongAnswerColor, WrongColor and answerWrong, so answer states look alike
 * under every name.
 */
val ColorRight = Color46D830
val ColorSurface = ColorFFFFFF
val ColorTextHeading = Color333333
val ColorTextHint = Color999999
val ColorTextLocked = ColorA8AEBC
val ColorTextPrimary = Color333333
val ColorTextSecondary = Color666666
val ColorTitle = Color333333
val ColorTitleBarText = Color333333
val ColorWhite = ColorFFFFFF
val ColorWhiteBg = ColorFFFFFF
val ColorWrong = ColorFF3838
val ContentTextColor = Color333333
val CorrectAnswerColor = Color46D830
/**
 * The background and border of a correct item are the same value, so the border does not stand out
 * from the fill; the wrong-item pair below is built the same way.
 */
val CorrectItemBackground = ColorF2FFC6
val CorrectItemBorder = ColorF2FFC6
val DefaultTextColor = Color333333
val DeletedTextColor = ColorA8AEBC
val DescTextColor = Color666666
val DotColor = colorPrimary
val ErrCardBackground = ColorFFECEC
val ErrTextColor = ColorFF3838
val HighlightColor = colorPrimary
val HighlightTextColor = colorPrimary
val HintTextColor = Color999999
val ItemBackground = ColorFFFFFF
val ItemDescriptionTextColor = Color666666
val ItemTitleTextColor = ColorFFFFFF
/**
 * The normal and pressed return colours are both colorPrimary, and both disabled variants are
 * ColorE0E4ED, so pressing changes no colour through these names.
 */
val KeyboardReturnColor = colorPrimary
val KeyboardReturnDisabledColor = ColorE0E4ED
val KeyboardReturnDisabledTitleColor = ColorA8AEBC
val KeyboardReturnPressedColor = colorPrimary
val KeyboardReturnPressedDisabledColor = ColorE0E4ED
val KeyboardReturnTitleColor = ColorFFFFFF
val LabelTextColor = Color666666
val LightColor = ColorF6F7FB
val LinkTextColor = Color346AA7
val ListItemBackground = ColorFFFFFF
val MainTextColor = Color333333
val NextButtonBackground = ColorFFFFFF
val NextButtonBorder = ColorEEEEEE
val NextButtonText = ColorFFFFFF
val OptionBackgroundColor = ColorFFFFFF
/**
 * OverlayColor, maskColor and overlayBackground all point at Color000000, so any of them can be
 * used for a dimming layer.
 */
val OverlayColor = Color000000
val OverlayTextColor = ColorFFFFFF
val PageBackground = ColorF6F7FB
val PageBackgroundColor = ColorF6F7FB
val PreviewBackgroundColor = ColorF6F7FB
val PrimaryTextColor = Color333333
val PrintPageBackground = ColorF6F7FB
/**
 * QDisabled and QDisabledText match buttonDisabledColor and buttonDisabledTextColor, so every
 * disabled name in this file uses the same pair.
 */
val QDisabled = ColorE0E4ED
val QDisabledText = ColorA8AEBC
val QRegularPrimary = Color666666
val RightColor = Color46D830
val SecondaryTextColor = Color666666
val SubTextColor = Color666666
val SubtitleTextColor = Color666666
val SurfaceLight = ColorFFFFFF
val SurfaceWhite = ColorFFFFFF
/**
 * The upper-case spellings are plain aliases too: TEXT_LINK matches LinkTextColor and TEXT_PRIMARY
 * matches TextPrimary.
 */
val TEXT_LINK = Color346AA7
val TEXT_PRIMARY = Color333333
val TagBackgroundColor = ColorFFFFFF
val TagTextColor = Color333333
val TextColor = Color333333
val TextColorLV2 = Color666666
val TextColorSecondary = Color666666
val TextHint = Color999999
val TextHintColor = Color999999
val TextOnImage = ColorFFFFFF
val TextPrimary = Color333333
val TextPrimaryColor = Color333333
val TextRegular = Color666666
val TextSecondary = Color666666
val TextSecondaryColor = Color666666
val TextTitle = Color333333
val ThemeBaseColor = colorPrimary
val TileBackgroundColor = ColorFFFFFF
val TitleBarTextColor = Color333333
val TitleColor = Color333333
val TitleTextColor = Color333333
val UnselectedTextColor = ColorA8AEBC
val VipButtonBackgroundColor = colorPrimary
val VipButtonContentColor = ColorFFFFFF
val VipButtonLabelColor = ColorFFFFFF
val White = ColorFFFFFF
val WrongAnswerColor = ColorFF3838
val WrongColor = ColorFF3838
val WrongItemBackground = ColorFFECEC
val WrongItemBorder = ColorFFECEC
/**
 * A function name reads colorPrimary on each call, while a val such as DotColor holds the value it
 * got once.
 */
fun accentColor(): Color = colorPrimary
fun accentTextColor(): Color = colorPrimary
val actionTextColor = Color333333
val answerRight = Color46D830
val answerWrong = ColorFF3838
/**
 * A val and a function may share a name because Kotlin picks between them by call syntax. On the
 * JVM the getter is getBackgroundColor while the function keeps backgroundColor, so no JvmName is
 * needed here.
 */
val backgroundColor = ColorFFFFFF
fun backgroundColor(): Color = ColorFFFFFF
val backgroundWhite = ColorFFFFFF
/**
 * Without this JvmName the getter would compile to getBodyTextColor, the same JVM method as the
 * getter of BodyTextColor, and the file would not compile. Every lower-case val in this file with
 * a capitalised twin carries such an annotation.
 */
@get:JvmName("bodyTextColorValue") val bodyTextColor = Color333333
fun bodyTextColor(): Color = Color333333
fun borderColor(): Color = ColorEEEEEE
fun buttonBackgroundColor(): Color = ColorFFFFFF
fun buttonContainerColor(): Color = colorPrimary
val buttonDisableColor = ColorE0E4ED
val buttonDisableTextColor = ColorA8AEBC
val buttonDisabledColor = ColorE0E4ED
fun buttonDisabledColor(): Color = ColorE0E4ED
val buttonDisabledTextColor = ColorA8AEBC
val buttonEnableColor = colorPrimary
val buttonEnabledBgColor = ColorFFFFFF
val buttonEnabledBorderColor = ColorEEEEEE
val buttonEnabledColor = colorPrimary
val buttonEnabledTextColor = ColorFFFFFF
@get:JvmName("buttonTextColorValue") val buttonTextColor = ColorFFFFFF
fun buttonTextColor(): Color = ColorFFFFFF
@get:JvmName("cardBackgroundValue") val cardBackground = ColorFFFFFF
fun cardBackground(): Color = ColorFFFFFF
@get:JvmName("cardBackgroundColorValue") val cardBackgroundColor = ColorFFFFFF
fun cardBackgroundColor(): Color = ColorFFFFFF
fun cardBorder(): Color = ColorEEEEEE
fun cardColor(): Color = ColorFFFFFF
val cardTextColor = ColorFFFFFF
val ceIceBlue = ColorFFFFFF
fun chineseColor(): Color = Color333333
val cnPinYinErrBoxBackground = ColorFFECEC
val cnPinYinErrHintColor = ColorFF3838
val cnPinYinErrTextColor = ColorFF3838
@get:JvmName("colorBackgroundValue") val colorBackground = ColorFFFFFF
val colorBodyText = Color333333
val colorButtonInactive = ColorE0E4ED
val colorButtonInactiveText = ColorA8AEBC
@get:JvmName("colorCardBackgroundValue") val colorCardBackground = ColorFFFFFF
fun colorCardBackground(): Color = ColorFFFFFF
val colorDropDown = ColorFFFFFF
fun colorItemBackground(): Color = ColorFFFFFF
@get:JvmName("colorPageBackgroundValue") val colorPageBackground = ColorF6F7FB
fun colorPageBackground(): Color = ColorF6F7FB
fun colorSectionTitle(): Color = Color333333
fun colorSurface(): Color = ColorFFFFFF
fun colorTextBody(): Color = Color333333
@get:JvmName("colorTextHintValue") val colorTextHint = Color999999
fun colorTextHint(): Color = Color999999
@get:JvmName("colorTextPrimaryValue") val colorTextPrimary = Color333333
fun colorTextPrimary(): Color = Color333333
@get:JvmName("colorTextSecondaryValue") val colorTextSecondary = Color666666
fun colorTextSecondary(): Color = Color666666
@get:JvmName("colorTitleValue") val colorTitle = Color333333
val colorTitleText = Color333333
@get:JvmName("colorWhiteValue") val colorWhite = ColorFFFFFF
fun countColor(): Color = Color666666
fun darkTextColor(): Color = Color333333
fun defaultBorderColor(): Color = ColorEEEEEE
@get:JvmName("defaultTextColorValue") val defaultTextColor = Color333333
val detailLineColor = Color666666
fun disabledButtonBackgroundColor(): Color = ColorE0E4ED
fun disabledButtonTextColor(): Color = ColorA8AEBC
val errGroupBackground = ColorFFECEC
val errorResultBackground = ColorFFECEC
fun explanationTextColor(): Color = Color666666
/**
 * A function spelled getCardBackground compiles to the same JVM signature as the getter of
 * CardBackground, hence the JvmName; Kotlin callers still write getCardBackground().
 */
@JvmName("cardBackgroundOf") fun getCardBackground(): Color = ColorFFFFFF
@JvmName("secondaryTextColorOf") fun getSecondaryTextColor(): Color = Color666666
@JvmName("titleTextColorOf") fun getTitleTextColor(): Color = Color333333
fun grammarPointDotColor(): Color = colorPrimary
fun groupBackgroundColor(): Color = ColorF6F7FB
@get:JvmName("highlightColorValue") val highlightColor = colorPrimary
@get:JvmName("highlightTextColorValue") val highlightTextColor = colorPrimary
fun highlightTextColor(): Color = colorPrimary
@get:JvmName("hintTextColorValue") val hintTextColor = Color999999
fun hintTextColor(): Color = Color999999
fun itemBackgroundColor(): Color = ColorFFFFFF
/**
 * The four numbered key backgrounds and the default share one value and the four numbered
 * foregrounds share colorPrimary, so the numbers do not tell keys apart by colour.
 */
val keyBgColor1 = ColorFFFFFF
val keyBgColor2 = ColorFFFFFF
val keyBgColor3 = ColorFFFFFF
val keyBgColor4 = ColorFFFFFF
val keyBgColorDefault = ColorFFFFFF
fun keyBorderColor(): Color = ColorEEEEEE
fun keyFaceColor(): Color = Color333333
val keyFgColor1 = colorPrimary
val keyFgColor2 = colorPrimary
val keyFgColor3 = colorPrimary
val keyFgColor4 = colorPrimary
val keyFgColorDefault = ColorFFFFFF
/**
 * keyboardBackgroundColor, lightColor, groupBackgroundColor and summaryBackgroundColor all resolve
 * to the page background value ColorF6F7FB.
 */
fun keyboardBackgroundColor(): Color = ColorF6F7FB
fun lightColor(): Color = ColorF6F7FB
val maskColor = Color000000
val overlayBackground = Color000000
val packageTypeColor = colorPrimary
@get:JvmName("pageBackgroundValue") val pageBackground = ColorF6F7FB
fun pageBackground(): Color = ColorF6F7FB
@get:JvmName("pageBackgroundColorValue") val pageBackgroundColor = ColorF6F7FB
fun pageBackgroundColor(): Color = ColorF6F7FB
fun primaryButtonColor(): Color = colorPrimary
fun primaryColor(): Color = colorPrimary
fun primaryText(): Color = Color333333
@get:JvmName("primaryTextColorValue") val primaryTextColor = Color333333
fun primaryTextColor(): Color = Color333333
fun proButtonEndColor(): Color = colorPrimary
fun proButtonStartColor(): Color = colorPrimary
fun proButtonTextColor(): Color = ColorFFFFFF
fun proHeaderTextColor(): Color = colorPrimary
fun proItemDescColor(): Color = Color666666
fun proItemTitleColor(): Color = ColorFFFFFF
/**
 * proSurfaceColor is the only name here mapped to ColorFFF9EC.
 */
fun proSurfaceColor(): Color = ColorFFF9EC
@get:JvmName("rightColorValue") val rightColor = Color46D830
fun rightColor(): Color = Color46D830
val rightTagColor = Color46D830
fun secondaryButtonColor(): Color = Color666666
fun secondaryColor(): Color = Color666666
fun selectedBackgroundColor(): Color = ColorFFFFFF
fun selectedTextColor(): Color = colorPrimary
fun sentenceColor(): Color = Color333333
fun subtitleColor(): Color = Color666666
fun summaryBackgroundColor(): Color = ColorF6F7FB
val surfaceColor = ColorFFFFFF
fun surfaceColor(): Color = ColorFFFFFF
val tagBackground = ColorFFFFFF
fun tagBackground(): Color = ColorFFFFFF
fun textColor(): Color = Color333333
val textColorHint = Color999999
val textColorPrimary = Color333333
fun textColorPrimary(): Color = Color333333
/**
 * textColorSecondary needs its JvmName because of TextColorSecondary, whereas textColorHint,
 * textColorPrimary and textColorTitle above have no capitalised twin and keep plain getters.
 */
@get:JvmName("textColorSecondaryValue") val textColorSecondary = Color666666
fun textColorSecondary(): Color = Color666666
val textColorTitle = Color333333
fun textDisabled(): Color = ColorA8AEBC
@get:JvmName("textHintValue") val textHint = Color999999
fun textHint(): Color = Color999999
@get:JvmName("textPrimaryValue") val textPrimary = Color333333
fun textPrimary(): Color = Color333333
@get:JvmName("textPrimaryColorValue") val textPrimaryColor = Color333333
fun textPrimaryColor(): Color = Color333333
@get:JvmName("textRegularValue") val textRegular = Color666666
@get:JvmName("textSecondaryValue") val textSecondary = Color666666
fun textSecondary(): Color = Color666666
fun textSecondaryColor(): Color = Color666666
@get:JvmName("textTitleValue") val textTitle = Color333333
val tipTextColor = Color999999
fun titleBarColor(): Color = Color333333
@get:JvmName("titleColorValue") val titleColor = Color333333
fun titleColor(): Color = Color333333
@get:JvmName("titleTextColorValue") val titleTextColor = Color333333
fun titleTextColor(): Color = Color333333
fun toggleTextColor(): Color = Color333333
fun unitTitleColor(): Color = Color333333
fun unselectedBackgroundColor(): Color = ColorE0E4ED
fun unselectedTextColor(): Color = ColorA8AEBC
val whiteColor = ColorFFFFFF
@get:JvmName("wrongColorValue") val wrongColor = ColorFF3838
fun wrongColor(): Color = ColorFF3838
val wrongTagColor = ColorFF3838

// The current theme under the names screens read its colours by.
@get:JvmName("appColorsValue") val appColors: AppTheme get() = getAppTheme()
/**
 * Each theme name calls getAppTheme() on every read and caches nothing. appColors needs its
 * JvmName because its getter would otherwise clash with this one's getAppColors.
 */
val AppColors: AppTheme get() = getAppTheme()
val appColorScheme: AppTheme get() = getAppTheme()
val themeColors: AppTheme get() = getAppTheme()
fun themeColors(): AppTheme = getAppTheme()

/**
 * textColor is a getter, so it reads getAppTheme().text333 again on each access rather than
 * keeping one theme's value.
 */
object ThemeManager {
    val textColor: Color get() = getAppTheme().text333
}

// The theme's rounded font under the names screens use.
val appFontFamily: FontFamily get() = roundedFontFamily
/**
 * Like the theme names, these fonts are getters or a function that read roundedFontFamily on every
 * access.
 */
val RoundedFontFamily: FontFamily get() = roundedFontFamily
val accentFontFamily: FontFamily get() = roundedFontFamily
fun valueFontFamily(): FontFamily = roundedFontFamily

// customTextStyle under the names screens build their text styles with.
fun textStyle(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = customTextStyle(
    color, fontSize, fontWeight, fontFamily = fontFamily, lineHeight = lineHeight, textAlign = textAlign,
    fontType = fontType, platformStyle = platformStyle, lineHeightStyle = lineHeightStyle
)

/**
 * textStyle, above, forwards to customTextStyle, naming fontFamily and every later parameter. This
 * wrapper and the ones after it pass their arguments to textStyle by position, which only works
 * while both parameter lists keep the same order. fontSize and lineHeight are both TextUnit, so
 * swapping them in one list would still compile and quietly exchange the two.
 */
fun appTextStyle(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = textStyle(color, fontSize, fontWeight, lineHeight, textAlign, fontType, fontFamily, platformStyle, lineHeightStyle)

/**
 * Each wrapper declares its own defaults and passes every argument explicitly, so changing a
 * default in textStyle does not change what these wrappers produce.
 */
fun themeTextStyle(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = textStyle(color, fontSize, fontWeight, lineHeight, textAlign, fontType, fontFamily, platformStyle, lineHeightStyle)

fun themedTextStyle(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = textStyle(color, fontSize, fontWeight, lineHeight, textAlign, fontType, fontFamily, platformStyle, lineHeightStyle)

fun customTextStyleOf(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = textStyle(color, fontSize, fontWeight, lineHeight, textAlign, fontType, fontFamily, platformStyle, lineHeightStyle)

fun ZTS(
    color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified, textAlign: TextAlign? = null, fontType: FontType = FontType.ROUNDED,
    fontFamily: FontFamily? = null, platformStyle: PlatformTextStyle? = null, lineHeightStyle: LineHeightStyle? = null,
): TextStyle = textStyle(color, fontSize, fontWeight, lineHeight, textAlign, fontType, fontFamily, platformStyle, lineHeightStyle)

/**
 * Uses the receiver as the colour and passes only size, weight and line height. Unlike textStyle
 * it does not pass FontType.ROUNDED itself, so the font type is whatever customTextStyle defaults
 * to.
 */
fun Color.toTextStyle(
    fontSize: TextUnit = TextUnit.Unspecified, fontWeight: FontWeight? = null, lineHeight: TextUnit = TextUnit.Unspecified,
): TextStyle = customTextStyle(this, fontSize, fontWeight, lineHeight = lineHeight)

/** The theme's colours by role, read as ThemeColor().progress(). */
class ThemeColor {
    // Calls getThemeColor() on each invocation; the class holds no state, so each instance gives
    // the same result.
    fun progress(): Color = getThemeColor()
}
