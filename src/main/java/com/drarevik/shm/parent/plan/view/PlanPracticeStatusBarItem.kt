/*
 * Holds one labelled, coloured integer value shown as a status-bar entry.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.ui.graphics.Color

internal class PlanPracticeStatusBarItem(
    val label: String,
    val legend: String,
    val value: Int,
    val color: Color,
)
