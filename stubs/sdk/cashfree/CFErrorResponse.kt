// Part of the Cashfree stand-in (see CFPaymentGatewayService.kt): a failed payment's answer.
package com.cashfree.pg.core.api.utils

class CFErrorResponse(val message: String)
