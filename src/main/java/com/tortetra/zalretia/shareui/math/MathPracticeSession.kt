/*
 * Holds the active flag that disposal clears and the submission reset job checks.
 */
package com.tortetra.zalretia.shareui.math

internal class MathPracticeSession {
    var active = true
}
