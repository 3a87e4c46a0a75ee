/*
 * Handles a tap on an offline push notification. onCreate hands the launch intent to the click
 * handler, then starts MainActivity and finishes, so the app goes through its usual splash path.
 * The handler logs the raw message, and onNewIntent passes later intents to the same handler.
 */
package com.tortetra.shengma

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import com.drarevik.share.R
import com.tortetra.common.util.Logger
import com.umeng.message.UmengNotifyClick
import com.umeng.message.UmengNotifyClickActivity
import com.umeng.message.entity.UMessage

class PushOfflineReceiveActivity : UmengNotifyClickActivity() {

    val tag: String = "PushOfflineReceiveActivity"

    private val notifyClickHandler: UmengNotifyClick = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage) {
            val msgStr = msg.raw.toString()
            Logger.debug(tag, "msg: $msgStr")
            // An empty message leaves the text view unchanged; otherwise the update is posted to
            // the UI thread.
            if (!TextUtils.isEmpty(msgStr)) {
                runOnUiThread {
                    val viewById = findViewById<TextView>(R.id.tv_message)
                    viewById?.text = msgStr
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_message)
        notifyClickHandler.onCreate(this, intent)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        notifyClickHandler.onNewIntent(intent)
    }
}
