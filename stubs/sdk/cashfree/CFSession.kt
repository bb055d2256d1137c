// Part of the Cashfree stand-in (see CFPaymentGatewayService.kt): the payment session.
package com.cashfree.pg.core.api

class CFSession(val environment: Environment, val paymentSessionID: String, val orderId: String) {
    enum class Environment { SANDBOX, PRODUCTION }

    class CFSessionBuilder {
        private var environment = Environment.SANDBOX
        private var paymentSessionID = ""
        private var orderId = ""

        fun setEnvironment(environment: Environment) = apply { this.environment = environment }
        fun setPaymentSessionID(paymentSessionID: String) = apply { this.paymentSessionID = paymentSessionID }
        fun setOrderId(orderId: String) = apply { this.orderId = orderId }
        /**
         * Accepts empty fields here; Cashfree's build throws CFException for them.
         */
        fun build() = CFSession(environment, paymentSessionID, orderId)
    }
}
