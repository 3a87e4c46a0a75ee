package com.tortetra.navigation.compose.globaldialog

import android.content.Context
import android.content.Intent

/**
 * Start een share-chooser intent.
 *
 * @param context Context om de activity te starten.
 * @param chooserIntent De te starten chooser intent.
 */
suspend fun startChooser(context: Context, chooserIntent: Intent) {
    // From a non-Activity context, this throws unless the intent has FLAG_ACTIVITY_NEW_TASK.
    context.startActivity(chooserIntent)
}
