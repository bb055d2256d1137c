// Part of the Cashfree stand-in (see CFPaymentGatewayService.kt): a web checkout and its colours.
package com.cashfree.pg.core.api.webcheckout

import com.cashfree.pg.core.api.CFSession

class CFWebCheckoutTheme(val background: String, val text: String) {
    class CFWebCheckoutThemeBuilder {
        private var background = "#FFFFFF"
        private var text = "#000000"

        fun setNavigationBarBackgroundColor(color: String) = apply { background = color }
        fun setNavigationBarTextColor(color: String) = apply { text = color }
        fun build() = CFWebCheckoutTheme(background, text)
    }
}

class CFWebCheckoutPayment(val session: CFSession, val theme: CFWebCheckoutTheme?) {
    class CFWebCheckoutPaymentBuilder {
        private var session: CFSession? = null
        private var theme: CFWebCheckoutTheme? = null

        fun setSession(session: CFSession) = apply { this.session = session }
        fun setCFWebCheckoutUITheme(theme: CFWebCheckoutTheme) = apply { this.theme = theme }
        /**
         * A missing session throws NullPointerException here; Cashfree's build throws CFException
         * instead.
         */
        fun build() = CFWebCheckoutPayment(session!!, theme)
    }
}
