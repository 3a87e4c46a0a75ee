package com.drarevik.share.util

import android.content.Context
import android.content.pm.PackageManager
import com.tortetra.common.extension.getAppContext
import com.tortetra.common.util.Logger
import com.tortetra.common.util.PkgUtil
import com.tortetra.common.util.SharedPrefUtils
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

/**
 * UMeng statistics and push. The app key and push secret come from the manifest meta-data
 * UMENG_APPKEY and UMENG_MESSAGE_SECRET, the channel from UMENG_CHANNEL; without an app key UMeng
 * is not started. Before the privacy consent only the pre-init runs. Aliases are set once the
 * device is registered for push.
 */
object UMengUtils {
    private const val TAG = "UMengUtils"
    private const val ALIAS_TYPE = "userId"
    private const val PRIVACY_CHECKED_KEY = "is_privacy_checked"

    val instance: UMengUtils get() = this

    @Volatile
    private var registered = false

    /**
     * At app start: full init (and push registration) only once the privacy consent is recorded.
     */
    fun initUmeng(onRegistered: () -> Unit) {
        val context = getAppContext()
        if (metaData(context, "UMENG_APPKEY").isEmpty()) return
        UMConfigure.preInit(context, metaData(context, "UMENG_APPKEY"), PkgUtil.umengChannel)
        if (SharedPrefUtils.getBoolean(PRIVACY_CHECKED_KEY, false)) {
            initUmengDirect(onRegistered)
        }
    }

    /**
     * Right after the privacy consent: init and register for push; onRegistered runs once the
     * device is registered.
     */
    fun initUmengDirect(onRegistered: () -> Unit) {
        val context = getAppContext()
        if (metaData(context, "UMENG_APPKEY").isEmpty()) return
        UMConfigure.submitPolicyGrantResult(context, true)
        UMConfigure.init(
            context, metaData(context, "UMENG_APPKEY"), PkgUtil.umengChannel,
            UMConfigure.DEVICE_TYPE_PHONE, metaData(context, "UMENG_MESSAGE_SECRET")
        )
        PushAgent.getInstance(context).register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String?) {
                Logger.debug(TAG, "push registered: $deviceToken")
                registered = true
                onRegistered()
            }

            override fun onFailure(code: String?, message: String?) {
                Logger.error(TAG, "push register failed: $code $message")
            }
        })
    }

    /**
     * Binds the user id to this device so pushes can be sent to the user.
     */
    fun addAlias2(userId: String) {
        if (userId.isEmpty() || !registered) return
        PushAgent.getInstance(getAppContext()).setAlias(userId, ALIAS_TYPE) { success, message ->
            Logger.debug(TAG, "setAlias $userId: $success $message")
        }
    }

    fun removeAlias(userId: String) {
        if (userId.isEmpty() || !registered) return
        PushAgent.getInstance(getAppContext()).deleteAlias(userId, ALIAS_TYPE) { success, message ->
            Logger.debug(TAG, "deleteAlias $userId: $success $message")
        }
    }

    private fun metaData(context: Context, key: String): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(key).orEmpty()
    } catch (e: Exception) {
        ""
    }
}
