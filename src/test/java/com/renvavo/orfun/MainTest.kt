/*
 * Tests MainActivity for a user made by signedIn. open waits for the progress view to be gone
 * before anything is checked. backend.blocks holds (amount, colour) pairs that become the wheel's
 * blocks. As the assertions show, a spin takes 10 from the deposit and adds the landed block's
 * amount to the withdraw balance.
 */
package com.renvavo.orfun

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import com.google.android.material.navigation.NavigationView
import com.renvavo.orfun.customs.LuckyWheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainTest : AppRun() {
    private lateinit var main: MainActivity

    private fun open(deposit: String, withdraw: String): MainActivity {
        signedIn(deposit, withdraw)
        main = launch(MainActivity::class.java)
        // Waiting for the progress view to disappear lets the screen's loading finish before any
        // assertion reads it.
        waitFor { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        return main
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun earningScreenShowsBalancesUserAndWheelBlocks() {
        open("120", "35")
        assertEquals("₹ 120", text(R.id.dep))
        assertEquals("₹ 35", text(R.id.with))
        val header = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Asha", header.findViewById<TextView>(R.id.name).text)
        assertEquals(DEVICE_ID, header.findViewById<TextView>(R.id.email).text)
        val canvas = Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        // The canvas shadow records drawText calls, so the drawn texts must be one "₹ amount" per
        // block, in backend order.
        main.findViewById<LuckyWheelView>(R.id.luckyWheel).draw(canvas)
        val drawn = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
        assertEquals(backend.blocks.map { "₹ " + it.first }, drawn)
    }

    @Test
    fun spinCreditsThePrizeOfTheBlockItStopsOn() {
        val user = open("50", "5")
        val play = main.findViewById<Button>(R.id.btnPlay)
        // Clicking disables play for the spin; idle(5000) advances through the animation, and
        // waitFor then lets the wallet answer arrive.
        play.performClick()
        assertTrue(!play.isEnabled)
        idle(5000)
        waitFor { play.isEnabled }
        val wheel = main.findViewById<LuckyWheelView>(R.id.luckyWheel)
        val sweep = 360f / backend.blocks.size
        // Turns the wheel's rest angle back into the block under the pointer. With 8 blocks (sweep
        // 45) and rotation 562.5: 562.5 % 360 = 202.5, 360 - 202.5 = 157.5, and 157.5 / 45 = 3.5,
        // so block 3.
        val landed = (((360f - wheel.rotation % 360f) % 360f) / sweep).toInt()
        val prize = backend.blocks[landed].first.toInt()
        // The spin took 10 from the deposit of 50 and added the prize to the withdraw balance of
        // 5.
        assertEquals("40", backend.user(DEVICE_ID)!!["deposit"])
        assertEquals((5 + prize).toString(), backend.user(DEVICE_ID)!!["withdraw"])
        assertEquals("₹ 40", text(R.id.dep))
        assertEquals("₹ " + (5 + prize), text(R.id.with))
        // Exactly four Volley dispatcher threads, the number one RequestQueue starts, show that
        // spins do not start extra queues.
        assertEquals(4, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
        // With update_wallet failing, the second spin leaves the deposit at 40.
        backend.failing.add("update_wallet")
        play.performClick()
        idle(5000)
        waitFor { play.isEnabled }
        assertEquals("40", backend.user(DEVICE_ID)!!["deposit"])
    }

    @Test
    fun spinWithoutBlocksDoesNothingAndWithOneBlockLandsOnIt() {
        backend.blocks.clear()
        val play = open("50", "5").findViewById<Button>(R.id.btnPlay)
        click(play)
        // With no blocks, the click neither disables play nor spins.
        assertTrue(play.isEnabled)
        backend.blocks.add("20" to "#1E88E5")
        // A new MainActivity is launched so that it loads the single block; every spin lands on
        // it, giving 5 + 20 = 25 and a deposit of 40.
        main = launch(MainActivity::class.java)
        waitFor { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        click(main.findViewById<Button>(R.id.btnPlay))
        idle(5000)
        waitFor { text(R.id.with) == "₹ 25" }
        assertEquals("40", backend.user(DEVICE_ID)!!["deposit"])
    }

    @Test
    fun spinWithoutDepositOffersDepositSheet() {
        // A deposit of 9 is too small to spin, so play shows the dialog, and its positive button
        // opens the deposit sheet without charging anything.
        open("9", "0")
        click(main.findViewById<Button>(R.id.btnPlay))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You Have Not Enough Deposit Money to Spin.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(ShadowDialog.getLatestDialog() is DepositSheet)
        assertEquals("9", backend.user(DEVICE_ID)!!["deposit"])
    }

    @Test
    fun winnersTickerListsHundredRandomWinners() {
        open("0", "0")
        val ticker = main.findViewById<RecyclerView>(R.id.winnerView)
        assertEquals(100, ticker.adapter!!.itemCount)
        val line = (ticker.getChildViewHolder(ticker.getChildAt(0)) as MainActivity.WinnerView).title.text.toString()
        // Each line is a name followed by either a withdrawal of 3 or 4 digits or a win of 2
        // digits.
        assertTrue(line, Regex(".* (Withdraw ₹\\d{3,4}|Win ₹\\d{2}) just now\\.").matches(line))
    }

    @Test
    fun mainDrawerOpensPagesSharesReferCodeAndBackTwiceExits() {
        open("0", "0")
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu as MenuBuilder
        // Pairs each drawer item position with the ending of the page it opens.
        val pages = listOf(0 to "privacy-policy.html", 1 to "https://backend.example/", 4 to "details?id=com.renvavo.orfun",
            5 to "refund-policy.html", 6 to "spin-win-money-t.html", 7 to "privacy-policy.html")
        for ((item, page) in pages) {
            menu.performItemAction(menu.getItem(item), 0)
            assertTrue(page, shadowOf(main).nextStartedActivity.dataString!!.endsWith(page))
        }
        // Item 2 shares a text containing the user's refer code through a chooser; item 3 also
        // opens a chooser.
        menu.performItemAction(menu.getItem(2), 0)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("refer code- a1b2c3 "))
        menu.performItemAction(menu.getItem(3), 0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        // Two presses in a row finish the activity; the first one only toasts.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press Again To Exit", toast())
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
