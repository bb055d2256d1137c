/*
 * Tops up the user's wallet through one of four payment routes, chosen by the launching intent's
 * METHOD extra: a UPI app chooser, Cashfree web checkout after the server issues a session,
 * Razorpay checkout, or PEFlow for any other value. Every route that reports success ends in
 * addPointOnline, which sends the wallet API the stored deposit plus the new amount and the
 * unchanged withdraw figure. That call then starts getProfile, which reloads the shared Utils user
 * fields and finishes the activity. All routes share the amount field, and the credit arithmetic
 * needs it to be a whole-number string.
 */
package com.renvavo.orfun

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.JsonObjectRequest
import com.cashfree.pg.api.CFPaymentGatewayService
import com.cashfree.pg.base.exception.CFException
import com.cashfree.pg.core.api.CFSession
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback
import com.cashfree.pg.core.api.utils.CFErrorResponse
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutPayment
import com.cashfree.pg.core.api.webcheckout.CFWebCheckoutTheme
import com.renvavo.orfun.services.Network
import com.renvavo.orfun.services.Utils
import com.renvavo.payeasy.PEFlow
import com.renvavo.payeasy.PEResultListener
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import java.util.Locale
import java.util.Random
import org.json.JSONObject

/**
 * Implements both Cashfree's checkout callback and Razorpay's result listener, so either SDK
 * reports back to this same activity.
 */
class PayActivity : AppCompatActivity(), CFCheckoutResponseCallback, PaymentResultListener {

    /**
     * These start as placeholders. generateToken overwrites orderID and paymentSessionID from the
     * session response before doWebCheckoutPayment reads them, and every onCreate branch sets
     * amount.
     */
    private var orderID = "ORDER_ID"
    private var amount = "AMOUNT"
    private var paymentSessionID = "PAYMENT_SESSION_ID"
    /**
     * Environment passed to the Cashfree session builder in doWebCheckoutPayment.
     */
    private var cfEnvironment: CFSession.Environment = CFSession.Environment.PRODUCTION

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Any result code other than RESULT_OK is ignored, so
     * backing out of the UPI app shows nothing.
     */
    private val upiResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val s = data.getStringExtra("response")
                    val dataList: ArrayList<String> = ArrayList()
                    // If the response extra or the whole data Intent is missing, the list holds
                    // the single entry "nothing". upiPaymentDataOperation reads that as a user
                    // cancellation because it has no '='.
                    dataList.add(s ?: "nothing")
                    upiPaymentDataOperation(dataList)
                } else {
                    val dataList: ArrayList<String> = ArrayList()
                    dataList.add("nothing")
                    upiPaymentDataOperation(dataList)
                }
            }
        }
    private lateinit var loader: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        try {
            // Registering this activity before any doPayment call sends Cashfree results to
            // onPaymentVerify and onPaymentFailure. A CFException here is only logged.
            CFPaymentGatewayService.getInstance().setCheckoutCallback(this)
        } catch (e: CFException) {
            e.printStackTrace()
        }
        val pe = PEFlow(this, Utils.peKEY)
        loader = findViewById(R.id.progress)

        // The launching intent must carry extras with METHOD and AMOUNT; otherwise the !!
        // operators throw.
        val method: String? = intent.extras!!.getString(Utils.METHOD)
        when (method) {
            "UPI Gateway" -> {
                amount = intent.extras!!.getString(Utils.AMOUNT)!!
                startUpiPayment()
            }

            "CashFree Gateway" -> {
                amount = intent.extras!!.getString(Utils.AMOUNT)!!
                generateToken()
            }

            "Razorpay Gateway" -> {
                amount = intent.extras!!.getString(Utils.AMOUNT)!!
                startPayment()
            }

            else -> {
                amount = intent.extras!!.getString(Utils.AMOUNT)!!
                // Method names that match no other branch fall through to PEFlow. Only listener
                // status 1 credits the wallet; any other status shows a failure toast.
                pe.create(Utils.userName, amount, object : PEResultListener {
                    override fun onResult(status: Int, orderId: String) {
                        if (status == 1) {
                            // Example: deposit "100", withdraw "40" and amount "250" give dm 350
                            // and wm 40. toInt throws if any of these strings is not a whole
                            // number.
                            val wm = Utils.withdraw.toInt()
                            val dm = Utils.deposit.toInt() + amount.toInt()
                            addPointOnline(dm, wm)
                        } else {
                            Toast.makeText(this@PayActivity, "payment failed", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    // UPI GATEWAY CODE
    private fun startUpiPayment() {
        val uri: Uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", Utils.upiId)
            .appendQueryParameter("pn", this.getString(R.string.app_name))
            .appendQueryParameter("tn", "Add Money")
            .appendQueryParameter("am", amount)
            .appendQueryParameter("cu", "INR")
            .build()
        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        upiPayIntent.data = uri
        // The chooser lets the user pick among installed UPI apps. resolveActivity stops the
        // launch when no app can handle the link.
        val chooser = Intent.createChooser(upiPayIntent, "Pay with")
        if (null != chooser.resolveActivity(packageManager)) {
            upiResultLauncher.launch(chooser)
        } else {
            Toast.makeText(this, "No UPI app found!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Parses the UPI app's reply, an '&'-separated list of key=value pairs. For example,
     * "txnId=T1&Status=SUCCESS&ApprovalRefNo=99" yields status "success" and approvalRefNo "99".
     */
    private fun upiPaymentDataOperation(data: ArrayList<String>) {
        // While offline nothing is parsed or credited; only a toast is shown.
        val isInternetAvailable = Network(this).isOnline()
        if (isInternetAvailable) {
            val str = data[0]
            var paymentCancel = ""
            var status = ""
            var approvalRefNo = ""
            val response = str.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in response) {
                // dropLastWhile removes trailing empty pieces, so "Status=" shrinks to one
                // element. Like a piece with no '=', it then sets the cancelled flag.
                val equalStr = i.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (equalStr.size >= 2) {
                    if (equalStr[0].equals("Status", ignoreCase = true)) {
                        status = equalStr[1].lowercase(Locale.getDefault())
                    } else if (equalStr[0].equals(
                            "ApprovalRefNo",
                            ignoreCase = true
                        ) || equalStr[0].equals("txnRef", ignoreCase = true)
                    ) {
                        approvalRefNo = equalStr[1]
                    }
                } else {
                    paymentCancel = "Payment cancelled by user."
                }
            }
            // A success status is checked before the cancel flag, so the wallet is credited even
            // if some piece lacked a value.
            if (status == "success") {
                //Code to handle successful transaction here.
                val wm = Utils.withdraw.toInt()
                val dm = Utils.deposit.toInt() + amount.toInt()
                addPointOnline(dm, wm)
            } else if ("Payment cancelled by user." == paymentCancel) {
                Toast.makeText(this, "Payment cancelled!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Transaction failed!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Internet connection is not available!", Toast.LENGTH_SHORT).show()
        }
    }

    //CASHFREE GATEWAY CODE
    override fun onPaymentVerify(orderID: String) {
        val wm = Utils.withdraw.toInt()
        val dm = Utils.deposit.toInt() + amount.toInt()
        addPointOnline(dm, wm)
    }

    override fun onPaymentFailure(cfErrorResponse: CFErrorResponse, orderID: String) {
        Toast.makeText(this, cfErrorResponse.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a session from the paymentSessionID and orderID set by generateToken, gives the web
     * checkout a black navigation bar with white text, and opens it. A CFException from building
     * or starting the payment is shown as a toast.
     */
    private fun doWebCheckoutPayment() {
        try {
            val cfSession: CFSession = CFSession.CFSessionBuilder()
                .setEnvironment(cfEnvironment)
                .setPaymentSessionID(paymentSessionID)
                .setOrderId(orderID)
                .build()
            val cfTheme: CFWebCheckoutTheme = CFWebCheckoutTheme.CFWebCheckoutThemeBuilder()
                .setNavigationBarBackgroundColor("#000000")
                .setNavigationBarTextColor("#FFFFFF")
                .build()
            val cfWebCheckoutPayment = CFWebCheckoutPayment.CFWebCheckoutPaymentBuilder()
                .setSession(cfSession)
                .setCFWebCheckoutUITheme(cfTheme)
                .build()
            CFPaymentGatewayService.getInstance().doPayment(this, cfWebCheckoutPayment)
        } catch (e: CFException) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun generateToken() {
        loader.visibility = View.VISIBLE
        // The order reference is "order_" plus Random().nextInt(), whose full int range allows
        // values such as "order_-4821".
        val url = Utils.BASE_URL + "pay/sessoin.php?amt=" + amount + "&odr=order_" + Random().nextInt()
        val queue = Utils.queue(this)
        val request = JsonObjectRequest(
            url, { response ->
                try {
                    loader.visibility = View.GONE
                    // A payment_session_id moves on to checkout, a message field is shown as a
                    // toast, and any other reply shows a generic error. The loader is hidden in
                    // every branch, including both failure callbacks.
                    if (response.has("payment_session_id")) {
                        paymentSessionID = response.getString("payment_session_id")
                        orderID = response.getString("order_id")
                        doWebCheckoutPayment()
                    } else if (response.has("message")) {
                        val message = response.getString("message")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "error", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (e.message.isNullOrEmpty()) {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }) { e ->
            loader.visibility = View.GONE
            if (e.message.isNullOrEmpty()) {
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        }
        queue.add(request)
    }

    //RAZORPAY GATEWAY CODE
    private fun startPayment() {
        // Razorpay Checkout gets its key and logo before the options are built.
        val co = Checkout()
        co.setKeyID(Utils.razorpayId)
        co.setImage(R.mipmap.logo)
        try {
            val options = JSONObject()
            options.put("name", this.getString(R.string.app_name))
            options.put("description", "Spin Wallet")
            options.put("currency", "INR")
            // Razorpay takes the amount in the smallest currency unit, so "250" rupees becomes
            // 25000 paise. A non-integer amount throws here and ends in the catch below.
            options.put("amount", amount.toInt() * 100)
            val preFill = JSONObject()
            preFill.put("email", Utils.userEmail)
            preFill.put("contact", Utils.userPhone)
            options.put("prefill", preFill)
            co.open(this, options)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Razorpay success callback, crediting the wallet the same way as the other routes.
     */
    override fun onPaymentSuccess(paymentId: String?) {
        val wm = Utils.withdraw.toInt()
        val dm = Utils.deposit.toInt() + amount.toInt()
        addPointOnline(dm, wm)
    }

    override fun onPaymentError(code: Int, response: String?) {
        Toast.makeText(this, "payment failed", Toast.LENGTH_SHORT).show()
    }

    //API Code
    private fun addPointOnline(dm: Int, wm: Int) {
        // Sends absolute wallet totals, not a change: dm already includes the new amount, and wm
        // repeats the current withdraw value.
        val url: String =
            (Utils.BASE_URL + "api.php" + "?method=update_wallet" + "&user_id=" + Utils.userID + "&deposit=" + dm + "&withdraw=" + wm)
        val queue = Utils.queue(this)
        val request = JsonObjectRequest(
            url, { response ->
                try {
                    //Fetching Data from API
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    // getProfile is started once for each entry in the response array, and each
                    // entry's msg is shown as a toast. An empty array means no refresh, so the
                    // activity stays open.
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val msg = item.getString("msg")
                        getProfile()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (e.message.isNullOrEmpty()) {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }) { e ->
            loader.visibility = View.GONE
            if (e.message.isNullOrEmpty()) {
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        }
        queue.add(request)
    }

    private fun getProfile() {
        // Reads the user id stored through Utils.getString under USER_ID, not the Utils.userID
        // field that addPointOnline sends.
        val url = Utils.BASE_URL + "api.php" + "?method=user_profile" + "&id=" + Utils.getString(this, Utils.USER_ID)
        val queue = Utils.queue(this)
        val request = JsonObjectRequest(
            url, { response ->
                try {
                    //Fetching Data from API
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    // Each entry overwrites the shared Utils user fields, so when there are
                    // several entries the last one wins.
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        Utils.userID = item.getString("user_id")
                        Utils.userName = item.getString("name")
                        Utils.userEmail = item.getString("email")
                        Utils.userDP = item.getString("user_pro_image")
                        Utils.userPhone = item.getString("phone")
                        Utils.deposit = item.getString("deposit")
                        Utils.withdraw = item.getString("withdraw")
                    }
                    loader.visibility = View.GONE
                    Toast.makeText(this, "done!", Toast.LENGTH_SHORT).show()
                    // finish() runs only after the response parses, returning to the previous
                    // screen with refreshed Utils values. Any failure keeps the activity open and
                    // shows a toast.
                    finish()
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (e.message.isNullOrEmpty()) {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }) { e ->
            loader.visibility = View.GONE
            if (e.message.isNullOrEmpty()) {
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        }
        queue.add(request)
    }
}
