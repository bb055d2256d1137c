// Stand-in for Razorpay's checkout SDK (com.razorpay), which the registry does not serve: a billing
// service, not rebuilt. It answers unpaid, as the gateway does when no payment is made; only a
// test's own call to `Checkout.answerPaid` makes it report a payment.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface PaymentResultListener {
    fun onPaymentSuccess(paymentId: String?)
    fun onPaymentError(code: Int, response: String?)
}

class Checkout {
    private var keyId = ""

    fun setKeyID(keyId: String) {
        this.keyId = keyId
    }

    /**
     * The image is ignored here; Razorpay's Checkout shows it as the logo on its checkout screen.
     */
    fun setImage(image: Int) {}

    /** Reports the result to the activity, which is its PaymentResultListener. */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as PaymentResultListener
        val paid = answerPaid
        Handler(Looper.getMainLooper()).post {
            if (paid) listener.onPaymentSuccess("pay_" + System.nanoTime())
            else listener.onPaymentError(0, "Payment of " + options.optInt("amount") + " not completed for key " + keyId)
        }
    }

    companion object {
        @JvmStatic
        var answerPaid = false
    }
}
