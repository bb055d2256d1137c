// Stand-in for the PayEasy payment SDK (com.renvavo.payeasy), which can't be had here: a billing
// service, not rebuilt. It answers unpaid (status 0); only a test's own call to `PEFlow.answerPaid`
// makes it report status 1.
package com.renvavo.payeasy

import android.content.Context
import android.os.Handler
import android.os.Looper

interface PEResultListener {
    fun onResult(status: Int, orderId: String)
}

class PEFlow(private val context: Context, private val key: String) {
    fun create(name: String, amount: String, listener: PEResultListener) {
        val orderId = "pe_" + System.nanoTime()
        val status = if (answerPaid) 1 else 0
        Handler(Looper.getMainLooper()).post { listener.onResult(status, orderId) }
    }

    companion object {
        @JvmStatic
        var answerPaid = false
    }
}
