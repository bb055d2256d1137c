/*
 * Sets up OneSignal push notifications when the app process starts. It initializes the SDK with
 * the app ID, asks for notification permission on a background coroutine, and registers a click
 * listener. The application object is then handed out through instance().
 */
package com.renvavo.orfun.services

import android.app.Application
import android.content.Context
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnesignalPush : Application() {
    private var instance: OnesignalPush = this

    override fun onCreate() {
        super.onCreate()
        instance = this
        var appId = "YOUR_ONESIGNAL_APP_ID";
        // Initialized first: the permission request and click listener below both use
        // OneSignal.Notifications.
        OneSignal.initWithContext(this,appId);
        // The permission request is launched in a coroutine on the IO dispatcher, so onCreate
        // returns without waiting on the permission prompt.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.Notifications.requestPermission(true)
        }
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {

            }
        })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    fun instance(): OnesignalPush {
        return instance
    }
}
