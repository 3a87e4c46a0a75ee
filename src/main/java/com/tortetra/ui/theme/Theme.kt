/*
 * Supplies the app's light and dark palettes, fonts, screen density and screen-width frame to
 * Compose, plus plain functions for code that runs outside composition. AppTheme picks each of the
 * three palette families by isDark(). It provides them together with a layout direction and a
 * density scaled to a 375-wide design, then copies the chosen values into the top-level lateinit
 * vars so non-composable code can read them. Those vars are unset until AppTheme first composes,
 * and only getAppTheme has a fallback. CustomTextStyle and its wrappers pick a lazily loaded asset
 * font by FontType.
 */
package com.tortetra.ui.theme

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.tortetra.common.config.getInstance
import com.tortetra.common.extension.appContext
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ThemeMode
import com.tortetra.common.util.getThemeMode
import com.tortetra.ui.feed.BaseFeedTheme
import com.tortetra.ui.feed.createDefaultFeedTheme
import com.tortetra.ui.feed.createFeedTheme
import com.tortetra.ui.theme.base.BaseBusinessTheme
import com.tortetra.ui.theme.base.darkTheme
import com.tortetra.ui.theme.base.lightTheme
import kotlin.math.max
import kotlin.math.min

private const val TAG = "AppTheme"

/**
 * Each theme family has one light and one dark instance, built once when these top-level values
 * initialise; AppTheme switches between them and never rebuilds them.
 */
internal val lightFeedTheme = createDefaultFeedTheme()

internal val darkFeedTheme = createFeedTheme()

/**
 * Reading this local with no provider above yields the light feed theme; AppTheme provides the
 * dark one when isDark() is true.
 */
@SuppressLint("CompositionLocalNaming")
val feedThemeLocal = compositionLocalOf { lightFeedTheme }

/**
 * Global reference to the current theme
 */
lateinit var baseBusinessTheme: BaseBusinessTheme

/**
 * Our main Business Theme.
 */
internal val lightBaseBusinessTheme = lightTheme()
internal val darkBaseBusinessTheme = darkTheme()

@SuppressLint("CompositionLocalNaming")
val baseBusinessThemeLocal = compositionLocalOf { lightBaseBusinessTheme }

/**
 * Global reference to the current theme
 */
lateinit var appTheme: AppTheme

/**
 * Private, so outside code reaches the light palette only through appThemeLocal's default or
 * getAppTheme's fallback.
 */
private val lightAppTheme = getLightTheme()
private val darkAppTheme = getDarkTheme()

@SuppressLint("CompositionLocalNaming")
val appThemeLocal = compositionLocalOf { lightAppTheme }

/**
 * AppTheme sets this from LocalFocusManager whenever its provider block composes; it has no
 * fallback, so reading it earlier throws UninitializedPropertyAccessException.
 */
lateinit var focusManager: FocusManager

// 加载字体失败时记录日志并回退到默认字体
private inline fun loadFontFamilyOrDefault(tag: String, builder: () -> FontFamily): FontFamily {
    // runCatching catches any exception from the builder, logs it at debug level and returns
    // FontFamily.Default. Callers wrap this in lazy, so the fallback is cached and loading is not
    // retried.
    return runCatching { builder() }.getOrElse {
        Logger.d(TAG, "Failed to load $tag, fallback to default font family", it)
        FontFamily.Default
    }
}

/**
 * 字体定义
 */
val roundedFontFamily by lazy {
    // Loads from appContext.assets on first read; Normal and Bold are declared, and other
    // requested weights resolve against these two.
    loadFontFamilyOrDefault("fontRounded") {
        FontFamily(
            Font(
                "html/fonts/ResourceHanRoundedCN-Regular.ttf",
                appContext.assets, FontWeight.Normal
            ),
            Font("html/fonts/ResourceHanRoundedCN-Bold.ttf", appContext.assets, FontWeight.Bold)
        )
    }
}

/**
 * 英文圆体字体
 */
private val roundedEngFontFamily by lazy {
    loadFontFamilyOrDefault("fontRundeEng") {
        // Bold points at the same semibold file as SemiBold, so both weights render with the same
        // glyphs.
        FontFamily(
            Font(
                "html/fonts/open_runde_regular.otf",
                appContext.assets, FontWeight.Normal
            ),
            Font(
                "html/fonts/open_runde_semibold.otf",
                appContext.assets, FontWeight.SemiBold
            ),
            Font(
                "html/fonts/open_runde_semibold.otf",
                appContext.assets, FontWeight.Bold
            ),
        )
    }
}

/**
 * 楷体字体
 */
val kaiTiFontFamily by lazy {
    // Only a Normal weight is declared, so bold text in this family relies on Compose's weight
    // matching or synthesis.
    loadFontFamilyOrDefault("fontKaiTi") {
        FontFamily(
            Font(
                "html/fonts/gkai00mp-2.ttf",
                appContext.assets, FontWeight.Normal
            ),
        )
    }
}

/**
 * AppTheme uses the same source for LocalLayoutDirection, so non-composable callers agree with the
 * provided direction.
 */
fun isRtl(): Boolean {
    return getInstance().isRtl()
}

// 是否处于深色模式下
@Composable
fun isDark(): Boolean {
    // Any mode other than Dark or FollowSystem counts as light. isSystemInDarkTheme reads
    // LocalConfiguration, so under FollowSystem this recomposes when the system switches night
    // mode.
    return if (getThemeMode() == ThemeMode.Dark) {
        true
    } else if (getThemeMode() == ThemeMode.FollowSystem) {
        isSystemInDarkTheme()
    } else {
        false
    }
}

// 是否处于深色模式下
fun isDarkMode(): Boolean {
    // Non-composable twin of isDark(). Under FollowSystem it masks the night bits out of the
    // application context's current uiMode, so the result is a one-off snapshot that no
    // composition observes.
    return if (getThemeMode() == ThemeMode.Dark) {
        true
    } else if (getThemeMode() == ThemeMode.FollowSystem) {
        appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    } else {
        false
    }
}

private fun Resources.loadImageBitmap(@DrawableRes id: Int): ImageBitmap {
    // Any failure while decoding, such as a missing or non-bitmap resource, is rethrown as
    // IllegalArgumentException with this fixed message.
    return try {
        ImageBitmap.imageResource(this, id)
    } catch (exception: Throwable) {
        throw IllegalArgumentException(
            "Only VectorDrawables and rasterized asset types are supported ex. PNG, JPG"
        )
    }
}

@Composable
fun painterResourceWithTheme(@DrawableRes id: Int, dark: Boolean? = null): Painter {
    val context = LocalContext.current
    // True and false build resources from appContext with a configuration that overrides only
    // night mode, so the day or night variant of the drawable is forced whatever mode the app is
    // in; null keeps the composing context's resources.
    val res = if (dark == true) {
        val nightConfig = Configuration().apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES
        }
        val nightContext = appContext.createConfigurationContext(nightConfig)
        nightContext.resources
    } else if (dark == false) {
        val dayConfig = Configuration().apply {
            uiMode = Configuration.UI_MODE_NIGHT_NO
        }
        val nightContext = appContext.createConfigurationContext(dayConfig)
        nightContext.resources
    } else {
        context.resources
    }
    // getValue with resolveRefs true puts the drawable's resolved file path in value.string, which
    // the .xml check below inspects. The TypedValue is remembered so it is reused rather than
    // allocated on each recomposition.
    val value = remember { TypedValue() }
    res.getValue(id, value, true)

    // XML drawables are not supported here, only rasterized images
    return if (value.string?.endsWith(".xml") == true) {
        throw RuntimeException("custom painterResourceWithTheme function is not support .xml, id = $id")
    } else {
        // Load all other resources as ImageBitmap
        val imageBitmap = remember(value.string, id, context.theme) {
            res.loadImageBitmap(id)
        }
        BitmapPainter(imageBitmap)
    }
}

/**
 * 375宽度为设计参考图的标准尺码，除此之外的尺码都需要按照该数值来进行适配
 */
const val designWidth = 375f
const val designHeight = 680f
/**
 * 375 / 680 ≈ 0.551. A screen whose short-to-long side ratio exceeds this counts as wide, both in
 * rememberAppDensity and in AdaptiveContentViewport.
 */
const val aspectRatioThreshold = designWidth / designHeight

/**
 * 屏幕短边与长边之比大于 aspectRatioThreshold 时，密度取宽、高缩放中的较小值；
 * 否则按照 width 来进行适配
 */
@Composable
fun rememberAppDensity(): Density {
    val currentDensity = LocalDensity.current
    val config = LocalConfiguration.current

    // Sizes are taken in dp from the configuration and converted with the incoming density, which
    // inside AppTheme is the system density, not the app density provided later.
    val screenWidthPx = with(currentDensity) { config.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(currentDensity) { config.screenHeightDp.dp.toPx() }

    val scaleW = screenWidthPx / designWidth
    val scaleH = screenHeightPx / designHeight

    val aspectRatio = aspectRatio(screenWidthPx, screenHeightPx)

    // A 1080 x 2400 px phone has a ratio of 0.45, so density is 1080 / 375 = 2.88 and the design
    // fills the width. A 1600 x 2560 px tablet has a ratio of 0.625, so density is min(4.27, 2560
    // / 680 = 3.76) = 3.76, which keeps the 680-high design on screen.
    val density = if (aspectRatio > aspectRatioThreshold) {
        min(scaleW, scaleH)
    } else {
        scaleW
    }

    // fontScale is fixed at 1, so the user's system font-size setting does not enlarge sp text.
    // The Density object is rebuilt only when the computed value changes.
    return remember(density) {
        Density(
            density = density,
            fontScale = 1f,
        )
    }
}

/**
 * Short side over long side, so the ratio is the same in portrait and landscape and lies between 0
 * and 1; a zero-sized screen returns 0, which counts as not wide.
 */
private fun aspectRatio(screenWidthPx: Float, screenHeightPx: Float): Float {
    val min = min(screenWidthPx, screenHeightPx)
    val max = max(screenWidthPx, screenHeightPx)
    return if (max > 0) {
        min / max
    } else {
        0f
    }
}

@Composable
private fun AdaptiveContentViewport(
    background: Color,
    content: @Composable () -> Unit
) {
    val config = LocalConfiguration.current
    // Uses dp rather than px; the ratio is unchanged because both sides scale by the same density.
    val aspectRatio = aspectRatio(
        screenWidthPx = config.screenWidthDp.toFloat(),
        screenHeightPx = config.screenHeightDp.toFloat()
    )
    val wide = aspectRatio > aspectRatioThreshold
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (wide) Modifier.background(background) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // On wide screens the content sits in a full-height 375 dp column, centred horizontally,
        // while the outer box paints the background on both sides; otherwise the content fills the
        // screen. Under the app density, on the 1600 x 2560 px tablet this column is about 375 x
        // 3.76 ≈ 1412 px wide.
        Box(
            modifier = if (wide)
                Modifier
                    .width(designWidth.dp)
                    .fillMaxHeight()
            else
                Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            content()
        }
    }
}

/**
 * Function to set the theme
 */
@Composable
fun AppTheme(
    content: @Composable () -> Unit,
) {
    val dark = isDark()
    val appThemeColors = if (dark) darkAppTheme else lightAppTheme
    val baseBusinessThemeColors = if (dark) darkBaseBusinessTheme else lightBaseBusinessTheme
    val feedThemeColor = if (dark) darkFeedTheme else lightFeedTheme

    // Called before the provider, so it reads the system LocalDensity rather than its own result.
    val appDensity = rememberAppDensity()

    androidx.compose.runtime.CompositionLocalProvider(
        appThemeLocal provides appThemeColors,
        baseBusinessThemeLocal provides baseBusinessThemeColors,
        feedThemeLocal provides feedThemeColor,
        LocalLayoutDirection provides if (getInstance().isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalDensity provides appDensity,
    ) {
        // These assignments run during composition inside the provider, so they hold the values
        // just provided. They are plain vars, so composables that read them instead of the locals
        // do not recompose when the theme changes.
        appTheme = appThemeLocal.current
        baseBusinessTheme = baseBusinessThemeLocal.current
        focusManager = LocalFocusManager.current
        // MaterialTheme keeps its defaults; the app palettes travel only through the locals
        // provided above.
        MaterialTheme {
            AdaptiveContentViewport(
                background = appThemeLocal.current.bgFff,
                content = content
            )
        }
    }
}

@SuppressLint("ComposableNaming")
fun CustomTextStyle(
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    fontSynthesis: FontSynthesis? = null,
    fontFamily: FontFamily? = null,
    fontFeatureSettings: String? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    baselineShift: BaselineShift? = null,
    textGeometricTransform: TextGeometricTransform? = null,
    localeList: LocaleList? = null,
    background: Color = Color.Unspecified,
    textDecoration: TextDecoration? = null,
    shadow: Shadow? = null,
    textAlign: TextAlign? = null,
    textDirection: TextDirection? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textIndent: TextIndent? = null,
    fontType: FontType = FontType.ROUNDED,
    platformStyle: PlatformTextStyle? = null,
    lineHeightStyle: LineHeightStyle? = null,
    ): TextStyle {
    // An explicit fontFamily always wins; otherwise fontType picks one. DEFAULT yields null, so
    // the text uses an inherited or platform family. Reading a lazy family here triggers its asset
    // load on first use.
    val currentFontFamily = fontFamily ?: when (fontType) {
        FontType.DEFAULT -> null
        FontType.ROUNDED -> roundedFontFamily
        FontType.ROUNDED_ENG -> roundedEngFontFamily
        FontType.KAI_TI -> kaiTiFontFamily
    }

    // Positional arguments follow TextStyle's parameter order up to shadow. drawStyle is null, and
    // a null textAlign or textDirection becomes its Unspecified value.
    return TextStyle(
        color,
        fontSize,
        fontWeight,
        fontStyle,
        fontSynthesis,
        currentFontFamily,
        fontFeatureSettings,
        letterSpacing,
        baselineShift,
        textGeometricTransform,
        localeList,
        background,
        textDecoration,
        shadow,
        drawStyle = null,
        textAlign = textAlign ?: TextAlign.Unspecified,
        textDirection = textDirection ?: TextDirection.Unspecified,
        lineHeight = lineHeight,
        textIndent = textIndent,
        platformStyle = platformStyle,
        lineHeightStyle = lineHeightStyle,
    )
}

/**
 * ROUNDED is the default fontType for CustomTextStyle and its wrappers; normalTextStyle passes
 * DEFAULT instead.
 */
enum class FontType { DEFAULT, ROUNDED, ROUNDED_ENG, KAI_TI }

/**
 * The current theme: the one AppTheme set, or the light one before AppTheme first composes.
 */
@JvmName("appThemeOrLight")
fun getAppTheme(): AppTheme = if (::appTheme.isInitialized) appTheme else lightAppTheme

/**
 * The JvmName avoids a clash with the JVM getter getRoundedFontFamily that the roundedFontFamily
 * property already generates. getAppTheme and getKaiTiFontFamily use the same device for appTheme
 * and kaiTiFontFamily.
 */
@JvmName("roundedFontFamilyOf")
fun getRoundedFontFamily(): FontFamily = roundedFontFamily

@JvmName("kaiTiFontFamilyOf")
fun getKaiTiFontFamily(): FontFamily = kaiTiFontFamily

fun themeColor(): Color = ColorFFFFFF

/**
 * These go through getAppTheme, so before AppTheme composes they return light-palette colours
 * instead of throwing.
 */
fun getThemeColor(): Color = getAppTheme().primary

fun secondaryTextColor(): Color = getAppTheme().text666

/** The colour of input and body text. */
fun getColor(): Color = getAppTheme().text333

/** [CustomTextStyle] under the name the screens call; textSize and textColor stand for fontSize and color. */
fun customTextStyle(
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    fontSynthesis: FontSynthesis? = null,
    fontFamily: FontFamily? = null,
    fontFeatureSettings: String? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    baselineShift: BaselineShift? = null,
    textGeometricTransform: TextGeometricTransform? = null,
    localeList: LocaleList? = null,
    background: Color = Color.Unspecified,
    textDecoration: TextDecoration? = null,
    shadow: Shadow? = null,
    textAlign: TextAlign? = null,
    textDirection: TextDirection? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textIndent: TextIndent? = null,
    fontType: FontType = FontType.ROUNDED,
    platformStyle: PlatformTextStyle? = null,
    lineHeightStyle: LineHeightStyle? = null,
    textSize: TextUnit = fontSize,
    textColor: Color = color,
): TextStyle = CustomTextStyle(
    textColor, textSize, fontWeight, fontStyle, fontSynthesis, fontFamily, fontFeatureSettings, letterSpacing,
    baselineShift, textGeometricTransform, localeList, background, textDecoration, shadow, textAlign, textDirection,
    lineHeight, textIndent, fontType, platformStyle, lineHeightStyle
)

/**
 * The receiver colour is passed as color. In customTextStyle, textSize and textColor default to
 * fontSize and color, and only they reach CustomTextStyle, so a caller who sets both textSize and
 * fontSize gets textSize.
 */
fun Color.customTextStyle(
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    fontType: FontType = FontType.ROUNDED,
): TextStyle = customTextStyle(this, fontSize, fontWeight, lineHeight = lineHeight, textAlign = textAlign, fontType = fontType)

/** A text style in the platform's default font. */
fun normalTextStyle(
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
): TextStyle = customTextStyle(color, fontSize, fontWeight, lineHeight = lineHeight, fontType = FontType.DEFAULT)

@Composable
fun LTRLayout(content: @Composable () -> Unit) {
    // Lays its children out left to right even when AppTheme provided RTL; nothing else that
    // AppTheme provided is changed.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr
    ) {
        content()
    }
}
