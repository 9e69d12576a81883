package com.nornetec.lyricoverlay.media

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService

/** Notification listener; the access granted to it lets MediaWatcher read the active media sessions. */
class MediaListener : NotificationListenerService() {
    companion object {
        fun component(ctx: Context) = ComponentName(ctx, MediaListener::class.java)
    }
}
