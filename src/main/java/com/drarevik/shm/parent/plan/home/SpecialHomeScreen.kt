package com.drarevik.shm.parent.plan.home

import androidx.compose.runtime.Composable

/**
 * The plan tab of the home shell: the plan list SpecialHomeView.
 */
@Composable
fun SpecialHomeScreen() = SpecialHomeView()
