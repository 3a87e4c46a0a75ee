package zalretia.shareui.generated.resources

/**
 * The resource holders that the Compose resources Gradle plugin generates for this package: the
 * accessors in Drawable0/String0 extend [Res], those in String1 extend [Res_2]. The files they read
 * lie under composeResources/zalretia.shareui.generated.resources/ (drawables in src/main/assets,
 * strings.commonMain.cvr in src/main/resources).
 */
internal object Res {
    object drawable

    object string
}

internal object Res_2 {
    object string
}

/** [Res] under the name some screens use. */
internal object ShareUiRes {
    val drawable = Res.drawable
    val string = Res.string
}
