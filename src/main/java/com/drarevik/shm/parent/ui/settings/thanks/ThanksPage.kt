/*
 * Shows the thanks page: a title bar that pops the back stack, and one lazy column. thanksGroup
 * adds the items for each of ThanksViewModel's three lists: a title item, then one item per person
 * with a name and an optional comment.
 */
package com.drarevik.shm.parent.ui.settings.thanks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.R
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.widget.safeStatusBarsPadding

/**
 * The staff list ("api/app/v1/help/stafflist") in its three groups; a group the server leaves
 * empty is not shown.
 */
@Composable
fun ThanksPage() {
    // The fixed key returns the same ThanksViewModel within the same ViewModelStoreOwner.
    val viewModel: ThanksViewModel = viewModel(key = "ThanksViewModel")
    Column(Modifier.fillMaxSize().background(Color.White).safeStatusBarsPadding()) {
        CommonTitleBar(title = stringResource(R.string.thanks_title), onBackClick = { ZNavigator.popBackStack() })
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            thanksGroup(R.string.thanks_actors, viewModel.actors)
            thanksGroup(R.string.thanks_experts, viewModel.experts)
            // The order of these calls fixes the order of the groups on screen.
            thanksGroup(R.string.thanks_devs, viewModel.devs)
        }
    }
}

/**
 * Adds nothing for an empty list, so a group title never shows without names under it.
 */
private fun LazyListScope.thanksGroup(titleRes: Int, list: List<ThanksItem>) {
    if (list.isEmpty()) return
    item {
        Text(
            text = stringResource(titleRes),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF333333),
            modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        )
    }
    items(list) { item ->
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(text = item.name, fontSize = 15.sp, color = Color(0xFF333333))
            // The name always shows; a second, grey line shows only for a comment that is not
            // blank. The null check lets item.comment be used as non-null below.
            if (!item.comment.isNullOrBlank()) {
                Text(text = item.comment, fontSize = 13.sp, color = Color(0xFF999999))
            }
        }
    }
}
