// Part of the Cashfree stand-in (see CFPaymentGatewayService.kt): where the result is reported.
package com.cashfree.pg.core.api.callback

import com.cashfree.pg.core.api.utils.CFErrorResponse

interface CFCheckoutResponseCallback {
    fun onPaymentVerify(orderID: String)
    fun onPaymentFailure(cfErrorResponse: CFErrorResponse, orderID: String)
}
