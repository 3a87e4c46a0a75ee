/*
 * Holds one colour palette for the app, each colour kept in a `mutableStateOf` delegate so Compose
 * records a read of it as a state read. Each constructor colour goes into a read-only property of
 * nearly the same name. A block of alias getters then maps role names onto those base colours
 * without storing anything. Because each property is a `val`, its state object is never written
 * after construction, so switching palettes means switching `AppTheme` instances.
 */
package com.tortetra.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Takes 21 colours by position only, so callers must keep this exact order; for example, the 13th
 * argument becomes `bgFff000`.
 */
class AppTheme(
    primary: Color, text333: Color, text666: Color, text999: Color, textCcc: Color,
    textEee: Color, text000: Color, textFff: Color, textf2f2f2: Color, textLink346aa7: Color,
    bgFa: Color, bgFff: Color, bgff000: Color, bgFff18: Color, bgF2: Color,
    bgEee: Color, bg000: Color, bgFaf: Color, bgFff111: Color, bgFaf1e1: Color, bgF7f7f7: Color
) {
    val primary by mutableStateOf(primary)
    val text333 by mutableStateOf(text333)
    val text666 by mutableStateOf(text666)
    val text999 by mutableStateOf(text999)
    val textCcc by mutableStateOf(textCcc)
    val textEee by mutableStateOf(textEee)
    val text000 by mutableStateOf(text000)

    val textFff by mutableStateOf(textFff)
    /**
     * The property name starts with a capital F, while the parameter it reads uses a lowercase f.
     */
    val textF2f2f2 by mutableStateOf(textf2f2f2)

    val textLink346aa7 by mutableStateOf(textLink346aa7)


    val bgFa by mutableStateOf(bgFa)
    val bgFff by mutableStateOf(bgFff)
    /**
     * Reads the parameter `bgff000`, whose name differs from the property's.
     */
    val bgFff000 by mutableStateOf(bgff000)
    val bgFff18 by mutableStateOf(bgFff18)
    val bgF2 by mutableStateOf(bgF2)
    val bgEee by mutableStateOf(bgEee)

    val bg000 by mutableStateOf(bg000)
    val bgFaf by mutableStateOf(bgFaf)

    val bgFff111 by mutableStateOf(bgFff111)

    val bgFaf1e1 by mutableStateOf(bgFaf1e1)

    val bgF7f7f7 by mutableStateOf(bgF7f7f7)


    // Names the screens read, each one joined to the colour above that it stands for.
    val primaryColor get() = primary
    /**
     * Each alias is a plain getter, so it follows its base property and has no state of its own.
     */
    val mainColor get() = primary
    val themeColor get() = primary
    val accentColor get() = primary
    val accent get() = primary
    val buttonColor get() = primary
    val highlightColor get() = primary
    val textColor get() = text333
    val textPrimary get() = text333
    val primaryText get() = text333
    val titleColor get() = text333
    val titleTextColor get() = text333
    val contentColor get() = text333
    val inputTextColor get() = text333
    val textSecondary get() = text666
    val secondaryText get() = text666
    val secondaryTextColor get() = text666
    val hintTextColor get() = text999
    val textOnPrimary get() = textFff
    val linkColor get() = textLink346aa7
    val backgroundColor get() = bgFff
    val background get() = bgFff
    val backgroundSecondary get() = bgF2
    val border get() = bgEee
    /**
     * Unlike the other aliases, this reads the top-level `Color46D830` rather than a constructor
     * colour, so it is the same in every instance.
     */
    val correctColor get() = Color46D830
    val highlight get() = primary
    val buttonBackground get() = primary
    /**
     * Like `correctColor`, this is bound to a top-level colour and does not differ between
     * palettes.
     */
    val warning get() = ColorFF3838
}
