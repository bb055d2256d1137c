/*
 * Starts the app the way a launcher does: it resolves the package's launch intent and builds that
 * activity. It then waits until the activity toasts, starts another activity or hides its splash
 * view. If another activity was started, that one is built from the started intent. Finally it
 * prints the screen's class, any toast and the visible texts of its view tree.
 */
package com.renvavo.orfun

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start (README): the stand-in backend on 127.0.0.1, the Application that the host
 * creates, the manifest's launcher activity launched as a device launches it; prints the screen
 * reached after the splash's backend round trip and the texts that it shows.
 */
class AppStart : AppRun() {
    @Test
    fun start() {
        println("backend: " + backend.url + ", application: " + app.javaClass.name)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        var screen: Activity = Robolectric.buildActivity(type, intent).setup().get()
        waitFor { toast() != null || next(screen) != null || screen.findViewById<View>(R.id.splash).visibility != View.VISIBLE }
        next(screen)?.let { screen = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() }
        println("screen: " + screen.javaClass.simpleName + (toast()?.let { ", toast: $it" } ?: ""))
        show(screen.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view hides its whole subtree, so the recursion stops there.
        if (!view.isShown) return
        // Shown text views print their text, or their hint when the text is empty.
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) println("  " + view.javaClass.simpleName + ": " + view.text.ifEmpty { view.hint })
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
