/*
 * Tests AddMoneyActivity, opened with the intent MainActivity starts when its withdraw button is
 * clicked, for a user with 30 deposited and 200 to withdraw. The upi and paytm cards switch the
 * number field's hint and the cards' colours. A valid request sends a transaction to the backend
 * and lowers the withdraw balance.
 */
package com.renvavo.orfun

import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WithdrawTest : AppRun() {
    private lateinit var screen: AddMoneyActivity

    private fun open(): AddMoneyActivity {
        signedIn("30", "200")
        val main = launch(MainActivity::class.java)
        click(main.findViewById<Button>(R.id.withdraw))
        // Launching with the intent MainActivity started means any extras it carries reach the
        // screen.
        screen = launch(AddMoneyActivity::class.java, shadowOf(main).nextStartedActivity)
        return screen
    }

    private fun withdraw(amount: String, number: String): String? {
        screen.findViewById<EditText>(R.id.amt).setText(amount)
        screen.findViewById<EditText>(R.id.num).setText(number)
        click(screen.findViewById<Button>(R.id.withd))
        return toast()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun withdrawRequestsPayoutAndRefreshesBalances() {
        open()
        assertEquals("Minimum Withdraw is ₹ 50", text(R.id.min))
        assertEquals("₹ 200", text(R.id.with))
        val upi = screen.findViewById<CardView>(R.id.upi)
        click(upi)
        assertEquals("Enter UPI Id", screen.findViewById<EditText>(R.id.num).hint)
        assertEquals(Color.parseColor("#FF6D00"), upi.cardBackgroundColor.defaultColor)
        withdraw("120", "asha@upi")
        // Withdrawing 120 of 200 leaves 80, while the deposit of 30 is untouched.
        waitFor { text(R.id.with) == "₹ 80" && backend.transactions.isNotEmpty() }
        assertEquals("80", backend.user(DEVICE_ID)!!["withdraw"])
        assertEquals("30", backend.user(DEVICE_ID)!!["deposit"])
        val request = backend.transactions.single()
        // The transaction carries the user's id, the name, the UPI id in phone, and the amount.
        assertEquals(listOf("7", "Asha", "asha@upi", "120"), listOf("user_id", "name", "phone", "amount").map { request[it] })
        click(screen.findViewById<CardView>(R.id.paytm))
        assertEquals("Enter Paytm Number", screen.findViewById<EditText>(R.id.num).hint)
        assertEquals(Color.parseColor("#00C853"), upi.cardBackgroundColor.defaultColor)
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        click((0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withdrawRefusesBadRequests() {
        open()
        // Refusals come in order: empty amount, below the minimum of 50, empty number, a
        // non-numeric paytm number, a malformed UPI id, and more than the 200 available.
        assertEquals("invalid amount", withdraw("", "9876543210"))
        assertEquals("min amount 50", withdraw("49", "9876543210"))
        assertEquals("invalid paytm number or upi", withdraw("60", ""))
        assertEquals("invalid paytm number", withdraw("60", "call me"))
        click(screen.findViewById<CardView>(R.id.upi))
        assertEquals("invalid upi id", withdraw("60", "asha.upi"))
        assertEquals("not enough money", withdraw("201", "asha@upi"))
        // No refused request sends anything, so there is no transaction and the balance stays 200.
        idle(500)
        assertTrue(backend.transactions.isEmpty())
        assertEquals("200", backend.user(DEVICE_ID)!!["withdraw"])
        // With user_transaction failing, the app shows a network error and the balance stays 200.
        backend.failing.add("user_transaction")
        withdraw("120", "asha@upi")
        waitFor { ShadowToast.showedToast("Network or server error!") }
        // The sleep and idle let any late request reach the backend before the balance is checked.
        Thread.sleep(500)
        idle()
        assertEquals("200", backend.user(DEVICE_ID)!!["withdraw"])
    }
}
