/*
 * Asks for camera access and reports the outcome to onPermissionResult, checking again each time
 * the host lifecycle resumes so that a grant made in system settings is picked up. A lifecycle
 * observer toggles a resumed flag, and an effect keyed on that flag checks the permission, then
 * either reports true or reports false and launches the system request. A denial from the launcher
 * raises the rationale flag. That flag shows a dialog offering the app's settings page or leaving
 * the screen through ZNavigator, and the dialog clears the same flag to close itself.
 */
package com.drarevik.pratices.views.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator

@Composable
fun CameraPermissionsView(
    onPermissionResult: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Resume lifecycle state to trigger check when returning from settings
    val resumed = remember { mutableStateOf(false) }
    // Written both by the launcher result and by the resume check; the settings dialog appears
    // only while this is false.
    val cameraPermissionGranted = remember { mutableStateOf(false) }
    // show rationale dialog if permission is not granted
    val showRationaleDialog = remember { mutableStateOf(false) }

    // Camera permission launcher
    val permission = ActivityResultContracts.RequestPermission()
    // A denial here switches to the settings dialog instead of requesting again, while a grant
    // reports true; a false result was already reported before the launch.
    val cameraPermissionResultLauncher = rememberLauncherForActivityResult(permission) {
        cameraPermissionGranted.value = it
        if (!it)
            showRationaleDialog.value = true
        else
            onPermissionResult(true)
    }

    // Keyed on lifecycleOwner so the observer is registered again if the owner changes, and
    // onDispose removes it so the lifecycle keeps no reference after this leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Leaving for settings pauses the screen and coming back resumes it, so the flag
                // goes false and then true, restarting the effect below.
                Lifecycle.Event.ON_RESUME -> resumed.value = true

                Lifecycle.Event.ON_PAUSE -> {
                    // Reset the resumed state to false when the lifecycle is paused
                    resumed.value = false
                }

                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Restarts on every change of resumed, including to false, but the guard lets only a resume
    // through; while the dialog is open, no new request is launched.
    LaunchedEffect(resumed.value) {
        // Initiate permission checks only when the lifecycle is in the Resumed state and  Permission rationale dialog isn't displayed
        if (resumed.value && !showRationaleDialog.value) {
            // Update the camera permission status
            cameraPermissionGranted.value = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            if (!cameraPermissionGranted.value) {
                // False goes out first, so the caller treats the camera as unavailable while the
                // system prompt is open; true can arrive later from the launcher.
                onPermissionResult(false)
                cameraPermissionResultLauncher.launch(Manifest.permission.CAMERA)
            } else {
                onPermissionResult(true)
            }
        }
    }


    // show appropriate action dialog based on permission status
    when {
        showRationaleDialog.value -> {
            when {
                // permission denied: point the user to the app settings
                !cameraPermissionGranted.value -> {
                    // Gets the flag itself, so any button that closes the dialog also lets the
                    // next resume check run again.
                    PermissionSettingDialog(
                        permissionName = getString2(Res.R.string.camera_permission_name),
                        permissionReason = getString2(Res.R.string.camera_permission_reason),
                        showDialog = showRationaleDialog
                    )
                }
            }
        }
    }
}

@Composable
fun PermissionSettingDialog(
    permissionName: String,
    permissionReason: String,
    showDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // Settings only hides the dialog and opens this app's details page, while Cancel and a dismiss
    // request also pop the back stack; tapping outside is disabled.
    AlertDialog(
        onDismissRequest = {
            showDialog.value = false
            ZNavigator.popBackStack()
        },
        confirmButton = {
            Button(onClick = {
                showDialog.value = false
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                )
                context.startActivity(intent)
            }) {
                Text("Settings")
            }
        },
        dismissButton = {
            Button(onClick = {
                showDialog.value = false
                ZNavigator.popBackStack()
            }) {
                Text("Cancel")
            }
        },
        title = {
            Text(permissionName)
        },
        text = {
            Text(permissionReason)
        },
        properties = DialogProperties(
            dismissOnClickOutside = false,
        )
    )
}
