/*
 * Sealed base for edit layers built on a path; subclasses supply drawing and release.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal sealed class PaintEditLayer(val path: Path) {

    abstract fun release()

    /**
     * 能否继续绘制优化，还是每次绘制都要把全部路线绘制一遍
     */
    abstract fun draw(scope: DrawScope)
}
