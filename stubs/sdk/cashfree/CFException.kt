// Part of the Cashfree stand-in (see CFPaymentGatewayService.kt): the SDK's exception.
package com.cashfree.pg.base.exception

class CFException(message: String) : Exception(message)
