/*
 * Posts, cancels and gates the app's notifications, and tracks when to ask the user for the
 * notification permission. Posting runs from showNotification to showNotificationWithIconUrl,
 * which may load a large icon through Coil. It then goes to showNotificationWithChannel, which
 * creates the channel, builds the notification and hands it to postNotification. The channel id
 * also serves as the notification tag, which is why cancelNotification tries the untagged id and
 * both push-channel tags. Prompt state lives in SharedPrefUtils under two keys:
 * markPermissionRequested and setHomePromptTime write them, and
 * shouldRequestNotificationPermission and shouldPromptForHome read them.
 */
@file:JvmName("NotificationUtilKt")

package com.tortetra.common.util

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.service.notification.StatusBarNotification

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import coil3.ImageLoader
import coil3.asDrawable
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult

import com.tortetra.common.extension.getAppContext
import com.tortetra.common.extension.showLongAppText
import com.tortetra.common.systemservice.getSystemService

internal const val NOTIFICATION_PERMISSION_REQUESTED_KEY = "notification_permission_requested"
internal const val HOME_PROMPT_AT_KEY = "notification_permission_home_prompt_at"
/**
 * Five days is 5 × 24 × 3,600 × 1,000 = 432,000,000 ms, the minimum gap shouldPromptForHome needs
 * since the time saved by setHomePromptTime.
 */
internal const val FIVE_DAYS_MILLIS = 432_000_000L

/**
 * 当前启动之后，页面是否需要提示首页，true：需要弹出提示；false：无需弹出提示；
 */
fun shouldPromptForHome(
    context: Context = getAppContext(),
    nowMills: Long = System.currentTimeMillis(),
): Boolean {
    if (areNotificationsEnabled(context)) return false
    // With no saved time the default 0 makes the gap the whole current epoch time, so the prompt
    // is due. A time saved at t gives false at t + 4 days and true from t + 5 days.
    val firstAt = SharedPrefUtils.getLong(HOME_PROMPT_AT_KEY, 0L)
    return (nowMills - firstAt) >= FIVE_DAYS_MILLIS
}

/**
 * 是否需要申请通知权限，联合 hasPostNotificationPermission
 *
 * @return 低于 Android 13 或权限已经打开，则返回 false；否则，如果从未申请过，则返回 true；否则，返回是否需要展示申请理由（未永久拒绝）
 */
fun shouldRequestNotificationPermission(activity: Activity): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPostNotificationPermission(activity)) {
        // The stored flag is needed because shouldShowRequestPermissionRationale is also false
        // before the first request; without it a never-asked user would look like one who denied
        // for good.
        return if (!SharedPrefUtils.getBoolean(NOTIFICATION_PERMISSION_REQUESTED_KEY, false)) {
            true
        } else {
            // After markPermissionRequested this stays true only while the system would still show
            // the dialog; once the user has denied permanently it returns false.
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS
            )
        }
    }
    // Below Android 13 the permission does not exist, and on 13+ a permission already granted
    // needs no request.
    return false
}

/**
 * 记录当前启动时间点
 */
fun setHomePromptTime(nowMills: Long = System.currentTimeMillis()) {
    SharedPrefUtils.commitLong(HOME_PROMPT_AT_KEY, nowMills)
}

/**
 * 标记权限请求已执行
 */
fun markPermissionRequested() {
    SharedPrefUtils.commitBoolean(NOTIFICATION_PERMISSION_REQUESTED_KEY, true)
}

/**
 * 跳转到当前App的系统设置页-Android 8 以上：通知设置页
 */
fun openNotificationSettings(context: Context) {
    // Android 8 added a per-app notification settings screen; older versions open the app details
    // page, which is addressed by a package: URI.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
            Settings.EXTRA_APP_PACKAGE, context.packageName
        )
    } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts("package", context.packageName, null)
        )
    }
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
    // startActivity fails.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // If the device has no notification settings screen, this falls back to the app details
        // page and repeats the NEW_TASK check for the same reason.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            setData(Uri.fromParts("package", context.packageName, null))
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.let(context::startActivity)
    }
}


/**
 * Forwards everything unchanged to showNotificationWithIconUrl, where a null intent becomes a
 * launcher intent and openSound picks between the sound and mute push channels.
 */
fun showNotification(
    context: Context,
    intent: Intent? = null,
    notifyId: Int,
    @DrawableRes smallIcon: Int,
    title: CharSequence,
    content: CharSequence,
    openSound: Boolean = true,
    largeIconUrl: Any? = null,
    type: String = "",
    @ColorInt argb: Int = 0
) {
    showNotificationWithIconUrl(
        context,
        intent,
        notifyId,
        smallIcon,
        title,
        content,
        openSound,
        largeIconUrl,
        type,
        argb
    )
}

/**
 * 带通道title的通知
 * argb 为通知图标颜色，为 0 时不设置
 */
fun showNotificationWithChannel(
    context: Context,
    intent: Intent?,
    notifyId: Int,
    channelId: String,
    channelName: String,
    @DrawableRes smallIcon: Int,
    largeIcon: Bitmap? = null,
    title: CharSequence,
    content: CharSequence,
    isVibrate: Boolean,
    isSound: Boolean,
    @ColorInt argb: Int
) {
    // Checks both the runtime permission and the user's app-level switch; when either is off, a
    // long toast is shown and nothing is posted.
    if (!areNotificationsEnabled(context)) {
        showLongAppText("notifications from the calling package are blocked")
        return
    }

    // Channels exist only from Android 8; this runs on every post, and the system keeps a
    // channel's behavior from its first registration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel(context, channelId, channelName, isVibrate, isSound)
    }
    val builder =
        createNotificationBuilder(context, channelId, smallIcon, largeIcon, title, content, argb)

    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)

    // DEFAULT_SOUND (1), DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4) are separate bits, so adding
    // them equals or-ing them: sound plus vibrate gives 4 + 1 + 2 = 7. From Android 8 on, the
    // channel settings govern instead.
    val defaults = if (isSound) Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND
    else Notification.DEFAULT_LIGHTS

    val builderSetDefaults =
        if (isVibrate) defaults + Notification.DEFAULT_VIBRATE else defaults

    builder.setDefaults(builderSetDefaults)

    intent?.let {
        // The assignment replaces any flags the caller set on this same Intent object. SINGLE_TOP
        // with CLEAR_TOP brings back an existing instance of the target activity instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        builder.setContentIntent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 requires every PendingIntent to declare its mutability, hence
                // FLAG_IMMUTABLE. Every call uses request code 1, so with FLAG_UPDATE_CURRENT a
                // new intent that matches an earlier one under Intent.filterEquals also replaces
                // the extras behind notifications already posted.
                PendingIntent.getActivity(
                    context, 1, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        )
    }
    builder.build().apply {
        // Assigning flags after build overwrites the ones the builder set. AUTO_CANCEL removes the
        // notification when tapped, and ONLY_ALERT_ONCE stops a repost under the same tag and id
        // from alerting again.
        flags = Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONLY_ALERT_ONCE
    }.let {
        postNotification(context, channelId, notifyId, it)
    }
}


/**
 * 带通道title和图标地址的通知
 */
fun showNotificationWithIconUrl(
    context: Context,
    intent: Intent?,
    notifyId: Int,
    @DrawableRes smallIcon: Int,
    title: CharSequence,
    content: CharSequence,
    openSound: Boolean,
    largeIconUrl: Any?,
    type: String,
    @ColorInt argb: Int
) {
    // A null intent is replaced by a MAIN/LAUNCHER intent that names no component.
    val pushIntent = intent ?: Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    }

    // Shared by the no-icon path and the failed-load path. Vibration is always requested, and
    // openSound picks both the channel and the sound default.
    val showWithoutIcon = {
        showNotificationWithChannel(
            context,
            pushIntent,
            notifyId,
            getPushChannelId(openSound),
            getPushChannelName(openSound),
            smallIcon,
            null,
            title,
            content,
            true,
            openSound,
            argb
        )
    }
    // Only null and the empty string skip loading; any other data value goes to Coil as the
    // request data.
    if (largeIconUrl == null || largeIconUrl == "") {
        showWithoutIcon()
        return
    }
    // With an icon the notification is posted from onSuccess, later on the loader's callback;
    // on error it is posted without the large icon, and on cancel nothing is posted.
    val request = ImageRequest.Builder(context)
        .data(largeIconUrl)
        .listener(object : ImageRequest.Listener {
            override fun onError(request: ImageRequest, result: ErrorResult) {
                showWithoutIcon()
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                // The loaded image is turned into a Bitmap, because the large icon is passed on as
                // a Bitmap.
                val bitmap = result.image
                    .asDrawable(context.resources)
                    .toBitmap()

                showNotificationWithChannel(
                    context,
                    pushIntent,
                    notifyId,
                    getPushChannelId(openSound),
                    getPushChannelName(openSound),
                    smallIcon,
                    bitmap,
                    title,
                    content,
                    isVibrate = true,
                    isSound = openSound,
                    argb
                )
            }

            override fun onStart(request: ImageRequest) {
            }

            override fun onCancel(request: ImageRequest) {
            }
        }).build()

    // A new ImageLoader is built on every call, so it shares no memory cache with other loaders.
    // enqueue returns at once and the listener runs later.
    val imageLoader = ImageLoader.Builder(context).build()
    imageLoader.enqueue(request)
}

/**
 * 该Activity的通知权限状态，true代表可弹推送
 */
fun areNotificationsEnabled(context: Context = getAppContext()): Boolean {
    // Below Android 13 the permission check is always true, so only the app-level switch decides.
    return hasPostNotificationPermission(context) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
}

/**
 * 该App的通知权限状态，true代表可弹推送
 */
fun areAppNotificationsEnabled(): Boolean {
    // Unlike areNotificationsEnabled, this skips the explicit runtime-permission check and always
    // uses the application context.
    return NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled()
}

/**
 * Android 13 made POST_NOTIFICATIONS a runtime permission; earlier versions grant posting without
 * it, hence true.
 */
fun hasPostNotificationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * 创建通知的 Builder，argb 为 0 时不设置颜色
 */
fun createNotificationBuilder(
    context: Context,
    channelId: String,
    smallIcon: Int,
    largeIcon: Bitmap? = null,
    title: CharSequence,
    content: CharSequence,
    @ColorInt argb: Int
): NotificationCompat.Builder {
    val builder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setLargeIcon(largeIcon)
        .setContentTitle(title)
        .setContentText(content)
        .setOngoing(false)
        .setAutoCancel(true)
    // A value of 0 means "do not set", so fully transparent black cannot be chosen as the accent
    // color.
    if (argb != 0) {
        builder.setColor(argb)
    }
    return builder
}

/**
 * 取消某一条通知
 */
fun cancelNotification(context: Context, notifyId: Int) {
    // postNotification uses the channel id as the tag, and a tagged notification is cancelled only
    // by the same tag and id. So the untagged id and both push-channel tags are each cancelled.
    getNotificationManagerCompat(context).cancel(notifyId)
    getNotificationManagerCompat(context).cancel(getPushChannelId(true), notifyId)
    getNotificationManagerCompat(context).cancel(getPushChannelId(false), notifyId)
}

/**
 * 取消所有通知
 */
fun cancelAllNotifications(context: Context) {
    getNotificationManagerCompat(context).cancelAll()
}

/**
 * Every type, whatever its value, maps to the channel id "notify" after a debug log.
 */
fun getChannelIdForType(type: String): String {
    Logger.debug("WWW", "channelIdByType: type:$type")
    return "notify"
}

/**
 * 取消私信 ( DM ) 的通知
 */
fun cancelDmNotifications() {
    cancelNotificationsByTag("jaco_dm")
}

/**
 * 取消收件箱 ( inbox ) 的通知
 */
fun cancelInboxNotifications() {
    cancelNotificationsByTag("jaco_inbox")
}

/**
 * 取消直播 ( live ) 的通知
 */
fun cancelLiveNotifications() {
    cancelNotificationsByTag("jaco_live")
}

/**
 * 根据标签取消通知
 */
fun cancelNotificationsByTag(tag: String) {
    if (tag.isEmpty()) return
    val systemService =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // activeNotifications, available from Android 6, lists only this app's notifications. Each one
    // whose tag equals the given tag exactly is cancelled by that tag and its id.
    systemService.activeNotifications.filter { it.tag == tag }.onEach {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(it.tag, it.id)
    }
}

/**
 * 创建通知通道
 */
@RequiresApi(api = Build.VERSION_CODES.O)
fun createNotificationChannel(
    context: Context,
    channelId: String?,
    channelName: String?,
    isVibrate: Boolean,
    isSound: Boolean
) {
    // HIGH importance lets notifications on this channel show as heads-up banners.
    val importance = NotificationManager.IMPORTANCE_HIGH
    val notificationChannel = NotificationChannel(channelId, channelName, importance).apply {
        setShowBadge(true) //是否在桌面icon右上角展示小红点
        enableLights(true) //是否闪灯
        enableVibration(isVibrate)  //是否震动
        // Without this call the channel keeps the default notification sound; passing isSound
        // false clears it.
        if (!isSound) {
            setSound(null, null) //设置静音
        }
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC //设置通知在锁屏界面的显示
        setBypassDnd(true) //绕过勿扰模式
    }
    // Register the channel with the system. You can't change the importance
    // or other notification behaviors after this.
    getNotificationManagerCompat(context).createNotificationChannel(notificationChannel)
}

/**
 * 创建默认的通知类型
 */
@Deprecated("直接在使用到时再创建即可")
fun createDefaultChannels(
    context: Context,
) {
    // Registers both push channels up front, sound first and then mute, under the same ids that
    // showNotificationWithIconUrl later uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel(
            context,
            getPushChannelId(true),
            getPushChannelName(true),
            true,
            true
        )
        createNotificationChannel(
            context,
            getPushChannelId(false),
            getPushChannelName(false),
            true,
            false
        )
    }
}

/**
 * The returned string is both the channel id and, through postNotification, the notification tag
 * that cancelNotification targets.
 */
fun getPushChannelId(openSound: Boolean): String {
    return if (openSound) {
        "firebase_push"
    } else {
        "firebase_push_mute"
    }
}


/**
 * This is the channel name users see, and it matches the id string in each case.
 */
fun getPushChannelName(openSound: Boolean): String {
    return if (openSound) {
        "firebase_push"
    } else {
        "firebase_push_mute"
    }
}

fun getNotificationManagerCompat(context: Context): NotificationManagerCompat {
    return NotificationManagerCompat.from(context)
}

@TargetApi(Build.VERSION_CODES.N)
fun getActiveNotificationCount(context: Context): Int {
    var activeNotifications = 0
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager?
    if (notificationManager == null) {
        activeNotifications = 0
    } else {
        try {
            val activeNotificationInstances: Array<StatusBarNotification>? =
                notificationManager.activeNotifications
            for (notification in activeNotificationInstances!!) {
                // If any active notification has id 1997, the total is reduced by one: three
                // active notifications including it give 2.
                if (notification.id == 1997) {
                    return activeNotificationInstances.size - 1
                }
            }
            activeNotifications = activeNotificationInstances.size
        } catch (e: SecurityException) {
            activeNotifications = 0
        }
    }
    return activeNotifications
}

fun withImmutableFlag(flag: Int): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        return flag
    } else {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE on
        // Android 12 and later; older versions get the flag unchanged.
        return flag or PendingIntent.FLAG_IMMUTABLE
    }
}


/**
 * 1、 确认锁屏状态，使用KeyguardManager的isKeyguardLocked方法，锁屏时直接返回 false；
 * 2、获取ActivityManager实例，拿到运行中的进程列表，找到当前进程，根据它的importance属性判断是否处于前台
 */
fun isAppInForeground(context: Context): Boolean {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // A locked screen counts as not in the foreground, even if an activity is showing behind the
    // lock.
    if (km.isKeyguardLocked) {
        return false
    }
    val pid = android.os.Process.myPid()
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The list can be null, and a null list or no entry for this pid gives false. Only
    // IMPORTANCE_FOREGROUND counts, so a foreground-service importance also gives false.
    manager.runningAppProcesses?.let {
        for (appProcess in it) {
            if (appProcess.pid == pid) {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }
    }
    return false
}

fun postNotification(context: Context, channelId: String, id: Int, notification: Notification) {
    // Without the permission the post is dropped silently. channelId is passed as the tag, so the
    // same id under two channels yields two separate notifications.
    if (!hasPostNotificationPermission(context)) return
    getNotificationManagerCompat(context).notify(channelId, id, notification)
}
