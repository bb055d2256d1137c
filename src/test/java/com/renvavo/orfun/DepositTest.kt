/*
 * Tests deposits through the sheet opened by MainActivity's add button and through PayActivity for
 * each gateway named in the method extra. The answerPaid flags on the gateway SDK classes decide
 * whether a checkout reports success. unpaid resets them after each test, so one test's paid
 * answers cannot leak into the next. UPI payments go through a chooser started for result, and its
 * answer is fed back with receiveResult.
 */
package com.renvavo.orfun

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cashfree.pg.api.CFPaymentGatewayService
import com.razorpay.Checkout
import com.renvavo.orfun.services.Utils
import com.renvavo.payeasy.PEFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DepositTest : AppRun() {
    @After
    fun unpaid() {
        Checkout.answerPaid = false
        CFPaymentGatewayService.answerPaid = false
        PEFlow.answerPaid = false
    }

    private fun sheet(main: MainActivity): DepositSheet {
        click(main.findViewById<Button>(R.id.add))
        // The sheet is the latest dialog shown after the click.
        return ShadowDialog.getLatestDialog() as DepositSheet
    }

    private fun pay(method: String, amount: String = "100"): PayActivity =
        launch(PayActivity::class.java, Intent(app, PayActivity::class.java).putExtra("method", method).putExtra("amount", amount))

    /** Pays unpaid first (its failure toast), then paid: the wallet is credited by the backend. */
    private fun gateway(method: String, failure: String) {
        // Starting from a deposit of 20 and paying the default 100, the backend's deposit must
        // read 20 after the failed attempt and 120 after the paid one.
        signedIn("20", "5")
        val unpaid = pay(method)
        waitFor { toast() != null }
        assertTrue(toast()!!, toast()!!.startsWith(failure))
        assertEquals("20", backend.user(DEVICE_ID)!!["deposit"])
        Checkout.answerPaid = true
        CFPaymentGatewayService.answerPaid = true
        PEFlow.answerPaid = true
        val paid = pay(method)
        waitFor { paid.isFinishing }
        assertEquals("done!", toast())
        assertEquals("120", backend.user(DEVICE_ID)!!["deposit"])
        assertEquals("120", Utils.deposit)
        // The failed payment leaves its activity open; only the paid one finishes.
        assertTrue(!unpaid.isFinishing)
    }

    @Test
    fun depositSheetListsGatewaysOffersAndOpensPayment() {
        signedIn("0", "0")
        // Razorpay is disabled, so it is missing from the spinner while the other gateways keep
        // this order.
        Utils.upiEnable = true; Utils.razorpayEnable = false; Utils.cashFreeEnable = true; Utils.peEnable = true
        val main = launch(MainActivity::class.java)
        val sheet = sheet(main)
        val spinner = sheet.findViewById<Spinner>(R.id.spinner)!!
        assertEquals(listOf("UPI Gateway", "CashFree Gateway", "PayEasy Gateway"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // The title uses the minimum deposit of 100 that signedIn sets.
        assertEquals("Minimum Deposit is ₹ 100", sheet.findViewById<TextView>(R.id.title)!!.text)
        val offers = sheet.findViewById<RecyclerView>(R.id.offerView)!!
        assertEquals(4, offers.adapter!!.itemCount)
        val offer = offers.getChildViewHolder(offers.getChildAt(0)) as DepositSheet.OfferView
        assertEquals("Get 10% up to (₹8) on ₹83 or above payments", offer.title.text)
        // The third quick-amount button fills 200 into the amount field.
        click(sheet.findViewById<TextView>(R.id.btn3)!!)
        assertEquals("200", sheet.findViewById<EditText>(R.id.amt)!!.text.toString())
        click(sheet.findViewById<Button>(R.id.pay)!!)
        val payment = shadowOf(main).nextStartedActivity
        assertEquals(PayActivity::class.java.name, payment.component!!.className)
        assertEquals("UPI Gateway", payment.getStringExtra("method"))
        assertEquals("200", payment.getStringExtra("amount"))
        // Pressing pay starts PayActivity with the selected method and amount and closes the
        // sheet.
        assertTrue(!sheet.isShowing)
    }

    @Test
    fun depositSheetRefusesBelowMinimum() {
        signedIn("0", "0")
        Utils.upiEnable = true
        val main = launch(MainActivity::class.java)
        val sheet = sheet(main)
        // 99 is under the minimum of 100, so pay only toasts; the sheet stays open and nothing is
        // started.
        sheet.findViewById<EditText>(R.id.amt)!!.setText("99")
        click(sheet.findViewById<Button>(R.id.pay)!!)
        assertEquals("Min amount 100", toast())
        assertTrue(sheet.isShowing)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /** The device gets an app chooser; the UPI app's answer comes back as the chooser's result. */
    private fun withChooser() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })

    private fun answer(pay: PayActivity, started: Intent, response: String?) {
        // Delivers the UPI app's answer as RESULT_OK; a null response sends no data intent at all.
        shadowOf(pay).receiveResult(started, Activity.RESULT_OK, response?.let { Intent().putExtra("response", it) })
        idle()
    }

    /**
     * Each call opens a new PayActivity and answers the intent it started for result.
     */
    private fun upi(response: String?) = pay("UPI Gateway").let { answer(it, shadowOf(it).nextStartedActivityForResult.intent, response) }

    @Test
    fun upiPaymentOpensUpiAppAndCreditsOnSuccess() {
        signedIn("20", "5")
        // Without a chooser that resolves, the payment cannot open a UPI app and only toasts.
        pay("UPI Gateway")
        assertEquals("No UPI app found!", toast())
        withChooser()
        val pay = pay("UPI Gateway")
        val started = shadowOf(pay).nextStartedActivityForResult.intent
        val upi = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The UPI link carries upiId as pa with the @ percent-encoded, the amount as am and INR as
        // the currency.
        assertEquals("upi://pay?pa=orfun%40upi&pn=Orfun&tn=Add%20Money&am=100&cu=INR", upi.dataString)
        // A SUCCESS status in the response credits the 100, taking the deposit from 20 to 120.
        answer(pay, started, "txnId=9&Status=SUCCESS&ApprovalRefNo=77")
        waitFor { pay.isFinishing }
        assertEquals("done!", toast())
        assertEquals("120", backend.user(DEVICE_ID)!!["deposit"])
    }

    @Test
    fun upiAnswersCancelledOrFailedCreditNothing() {
        signedIn("20", "5")
        withChooser()
        upi("Status=FAILURE&txnId=9")
        assertEquals("Transaction failed!", toast())
        // An answer with no response extra counts as cancelled, as do the text "cancelled" and a
        // missing data intent.
        pay("UPI Gateway").let { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()) }
        assertEquals("Payment cancelled!", toast())
        upi("cancelled")
        assertEquals("Payment cancelled!", toast())
        upi(null)
        assertEquals("Payment cancelled!", toast())
        // Lets any late request finish, so the unchanged deposit of 20 shows that none of these
        // answers credited the wallet.
        idle(500)
        assertEquals("20", backend.user(DEVICE_ID)!!["deposit"])
    }

    @Test
    fun cashfreeDeposit() = gateway("CashFree Gateway", "payment not completed for order_")

    @Test
    fun razorpayDeposit() = gateway("Razorpay Gateway", "payment failed")

    @Test
    fun payEasyDeposit() = gateway("PayEasy Gateway", "payment failed")
}
