package com.drarevik.pratices.views.camera

import Res.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.tortetra.common.util.getStringRes

// Label of the first button in the camera permission view.
internal val CameraPermissionPrimaryButtonText: @Composable RowScope.() -> Unit = {
    Text(getStringRes(R.string.camera_permission_primary_action))
}

// Label of the second button in the camera permission view.
internal val CameraPermissionSecondaryButtonText: @Composable RowScope.() -> Unit = {
    Text(getStringRes(R.string.camera_permission_secondary_action))
}
