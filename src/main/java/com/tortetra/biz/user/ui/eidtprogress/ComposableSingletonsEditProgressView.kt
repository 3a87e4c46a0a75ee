/*
 * Provides lazy-list item content that shows the math progress tip with 10 dp of space above and
 * 20 dp below.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ItemContent(scope: LazyItemScope) {
	MathProgressTip(Modifier.padding(top = 10.dp, bottom = 20.dp))
}
