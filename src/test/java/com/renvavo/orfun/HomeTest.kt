/*
 * Tests HomeActivity, which is launched here without signedIn. Its list shows one row per entry of
 * the bundled abc.json asset. Copying or sharing a row puts the entry's text plus a fixed download
 * line on the clipboard or into a send intent. Drawer items open pages or a mail chooser, a long
 * click on the header opens MainActivity, and back must be pressed twice within a short window to
 * finish.
 */
package com.renvavo.orfun

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppRun() {
    @Test
    fun shayariListCopiesAndShares() {
        val home = launch(HomeActivity::class.java)
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        val entries = JSONArray(app.assets.open("abc.json").reader().readText())
        assertEquals(entries.length(), list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0) as HomeActivity.ShayariView
        val entry = row.des.text.toString()
        // The first row's text must be the Uname of some entry; row order is not checked.
        assertTrue((0 until entries.length()).any { entries.getJSONObject(it).getString("Uname") == entry })
        val link = "\n\nDownload the app- https://play.google.com/store/apps/details?id=com.renvavo.orfun"
        click(row.copy)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(entry + link, clip.getItemAt(0).text)
        click(row.share)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(entry + link, share.getStringExtra(Intent.EXTRA_TEXT))
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // row's whatsapp button reports this as a toast.
        shadowOf(app).checkActivities(true)
        click(row.whatsapp)
        assertEquals("whatsapp not found!", toast())
    }

    @Test
    fun homeDrawerOpensPagesAndBackTwiceExits() {
        val home = launch(HomeActivity::class.java)
        val nav = home.findViewById<NavigationView>(R.id.navigationView)
        val menu = nav.menu as MenuBuilder
        menu.performItemAction(menu.getItem(0), 0)
        assertTrue(shadowOf(home).nextStartedActivity.dataString!!.endsWith("privacy-policy.html"))
        menu.performItemAction(menu.getItem(1), 0)
        assertEquals("https://app.example/", shadowOf(home).nextStartedActivity.dataString)
        menu.performItemAction(menu.getItem(2), 0)
        val mail = shadowOf(home).nextStartedActivity
        // The mail item wraps a mailto: intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals("mailto:", (mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
        shadowOf(app).checkActivities(true)
        // With checkActivities on, the same item finds no mail app and toasts instead; turning the
        // check off afterwards lets later items start activities again.
        menu.performItemAction(menu.getItem(2), 0)
        assertEquals("There is no email client installed.", toast())
        shadowOf(app).checkActivities(false)
        menu.performItemAction(menu.getItem(3), 0)
        assertTrue(shadowOf(home).nextStartedActivity.dataString!!.endsWith("privacy-policy.html"))
        // A long click on the drawer header opens MainActivity.
        nav.getHeaderView(0).performLongClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press Again To Exit", toast())
        // After 2500 ms the first press has expired, so the next press starts a new pair and only
        // the third press finishes.
        idle(2500)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(!home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
