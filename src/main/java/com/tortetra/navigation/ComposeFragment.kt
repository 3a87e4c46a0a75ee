/*
 * A deprecated Fragment whose view is a ComposeView with empty content. It logs timestamps when
 * the view is created and destroyed. Navigation is meant to go through Compose instead of this
 * class.
 */
package com.tortetra.navigation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController

@Deprecated("使用Compose导航，不使用Fragment导航")
class ComposeFragment : Fragment() {
  private var composeView : ComposeView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    logTimestamp(
      "onCreateView"
    )

    // 读取深链接 Intent 中的数据
    val args = arguments
    // The Navigation component stores the deep-link Intent in the arguments under
    // KEY_DEEP_LINK_INTENT; with no arguments or no such key, the URI is null.
    val deepLinkUri : Uri? = if (args != null && requireArguments().containsKey(NavController.KEY_DEEP_LINK_INTENT)) {
      (requireArguments()[NavController.KEY_DEEP_LINK_INTENT] as Intent).data
    } else null

    // 创建并设置 Compose View
    val context = requireContext()
    val composeView = ComposeView(context)
    composeView.apply {
      // As a transition group, the ComposeView animates as one unit in fragment transitions
      // instead of child by child.
      isTransitionGroup = true
      setContent(
        content = {
        }
      )
    }
    // The field and the returned fragment view refer to the same ComposeView instance.
    this.composeView = composeView
    logTimestamp(
      "onCreateView end"
    )
    return this.composeView
  }

  override fun onDestroyView() {
    logTimestamp(
      "onDestroyView"
    )
    super.onDestroyView()
  }
}
