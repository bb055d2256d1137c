// Stand-in for Cashfree's payment gateway SDK (com.cashfree.pg), which the registry does not serve:
// a billing service, not rebuilt. doPayment answers unpaid, a failure with a message for the
// session's order; only a test's own call to `CFPaymentGatewayService.answerPaid` makes it verify.
package com.cashfree.pg.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback
import com.cashfree.pg.core.api.utils.CFErrorResponse
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutPayment

class CFPaymentGatewayService private constructor() {
    private var callback: CFCheckoutResponseCallback? = null

    fun setCheckoutCallback(callback: CFCheckoutResponseCallback) {
        this.callback = callback
    }

    /**
     * Never throws and opens no checkout screen here; Cashfree's doPayment can throw CFException
     * and shows its web checkout.
     */
    fun doPayment(activity: Activity, payment: CFWebCheckoutPayment) {
        val callback = callback ?: return
        val orderId = payment.session.orderId
        val paid = answerPaid
        Handler(Looper.getMainLooper()).post {
            if (paid) callback.onPaymentVerify(orderId)
            else callback.onPaymentFailure(CFErrorResponse("payment not completed for $orderId"), orderId)
        }
    }

    companion object {
        private val instance = CFPaymentGatewayService()

        @JvmStatic
        var answerPaid = false

        @JvmStatic
        fun getInstance() = instance
    }
}
