/*
 * Runs the withdrawal screen: it shows the deposit and withdrawable balances held in Utils, lets
 * the user pick Paytm or UPI as the payout target, and checks the entered amount and account
 * before sending anything. A valid request makes a chain of calls: withdrawRequest posts the
 * transaction, its success handler calls addPointOnline to store the reduced withdrawable balance,
 * and that handler calls getProfile, which reloads the user fields into Utils and redraws both
 * balance labels. Every step reads or writes the shared Utils fields, so each call relies on the
 * one before it having updated them.
 */
package com.renvavo.orfun

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.renvavo.orfun.services.Utils

import org.json.JSONObject

class AddMoneyActivity : AppCompatActivity() {
    /**
     * Payout mode chosen by the two cards: 1 means Paytm (the starting mode) and 2 means UPI; the
     * withdraw checks and the input hint depend on it.
     */
    private var type = 1
    /**
     * Set to GONE by every error path in the three requests below.
     */
    private lateinit var loader: ProgressBar
    private lateinit var deposit: TextView
    private lateinit var withdraw: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val amount: EditText = findViewById(R.id.amt)
        val num: EditText = findViewById(R.id.num)
        loader = findViewById(R.id.progress)
        val upi: CardView = findViewById(R.id.upi)
        val paytm: CardView = findViewById(R.id.paytm)
        deposit = findViewById(R.id.dep)
        withdraw = findViewById(R.id.with)
        // Every "0" character in the rupee string resource is replaced with the stored balance
        // string; getProfile fills the labels again the same way after a refresh.
        deposit.text = resources.getString(R.string.rupee).replace("0", Utils.deposit)
        withdraw.text = resources.getString(R.string.rupee).replace("0", Utils.withdraw)
        findViewById<TextView>(R.id.min).text = "Minimum Withdraw is ₹ " + Utils.minimumWithdraw
        // Each card switches the mode, changes the input hint and recolours both cards, so the
        // orange card always marks the current choice.
        upi.setOnClickListener {
            type = 2
            num.hint = "Enter UPI Id"
            upi.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FF6D00")))
            paytm.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#304FFE")))
        }
        paytm.setOnClickListener {
            type = 1
            num.hint = "Enter Paytm Number"
            upi.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#00C853")))
            paytm.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#FF6D00")))
        }
        // The checks run in a fixed order and stop at the first failure; the empty check comes
        // before toInt so that an empty field is never parsed.
        findViewById<Button>(R.id.withd).setOnClickListener {
            if (amount.text.toString().isEmpty())
                Toast.makeText(this, "invalid amount", Toast.LENGTH_SHORT).show()
            else if (amount.text.toString().toInt() < Utils.minimumWithdraw.toInt())
                Toast.makeText(this, "min amount " + Utils.minimumWithdraw, Toast.LENGTH_SHORT)
                    .show()
            else if (num.text.toString().isEmpty())
                Toast.makeText(this, "invalid paytm number or upi", Toast.LENGTH_SHORT).show()
            else if (type == 1 && !Patterns.PHONE.matcher(num.text.toString()).matches()) {
                Toast.makeText(this, "invalid paytm number", Toast.LENGTH_SHORT).show()
            } else if (type == 2 && !num.text.toString().contains("@")) {
                Toast.makeText(this, "invalid upi id", Toast.LENGTH_SHORT).show()
            } else if (amount.text.toString().toInt() > Utils.withdraw.toInt()) {
                Toast.makeText(this, "not enough money", Toast.LENGTH_SHORT).show()
            } else {
                withdrawRequest(num.text.toString(), amount.text.toString())
            }
        }

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Builds a GET URL for the user_transaction method, URI-encoding the name and payout number;
     * the amount is appended as typed, since the click handler has already parsed it as an Int.
     */
    private fun withdrawRequest(number: String, money: String) {
        val url =
            Utils.BASE_URL + "api.php?method=" + "user_transaction&user_id=" + Utils.userID + "&name=" + Uri.encode(Utils.userName) + "&phone=" + Uri.encode(number) + "&amount=" + money
        val requestQueue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(url, { response ->

            try {
                // A response without the expected array throws, and the catch below shows that
                // error instead of updating the wallet.
                val dataArray = response.getJSONArray(Utils.ARRAY_NAME)
                // withdrawable balance left after this request, taken once the request is accepted
                val balance = Utils.withdraw.toInt() - money.toInt()
                // The deposit is sent back unchanged, so only the withdrawable part goes down;
                // with "500" stored and "200" withdrawn, update_wallet receives withdraw=300.
                addPointOnline(Utils.deposit.toInt(), balance)
                val size = dataArray.length()
                // Each element of the array must hold a "msg" string, and each one is shown as its
                // own toast.
                for (i in 0 until size) {
                    val data: JSONObject = dataArray.getJSONObject(i)
                    val message: String = data.getString("msg")
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A missing or empty exception message falls back to a fixed text, so the toast
                // always has something to show.
                loader.visibility = View.GONE
                if (e.message.isNullOrEmpty())
                    Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()

            }
        }) { error ->
            loader.visibility = View.GONE
            if (error.message.isNullOrEmpty())
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT)
                    .show()
            else
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
        requestQueue.add(request)
    }

    /**
     * Sends the new deposit and withdraw totals to the update_wallet method; the values come from
     * the caller, and nothing is computed here.
     */
    private fun addPointOnline(dep: Int, with: Int) {
        val url =
            Utils.BASE_URL + "api.php?method=" + "update_wallet&user_id=" + Utils.userID + "&deposit=" + dep + "&withdraw=" + with
        val requestQueue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(url, { response ->
            try {
                val dataArray = response.getJSONArray(Utils.ARRAY_NAME)
                val size = dataArray.length()
                for (i in 0 until size) {
                    val data: JSONObject = dataArray.getJSONObject(i)
                    val message: String = data.getString("msg")
                    // The profile reload starts once for each message in the array, so a response
                    // with two messages sends two profile requests.
                    getProfile()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                loader.visibility = View.GONE
                if (e.message.isNullOrEmpty())
                    Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()

            }
        }) { error ->
            loader.visibility = View.GONE
            if (error.message.isNullOrEmpty())
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT)
                    .show()
            else
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
        requestQueue.add(request)
    }

    /**
     * Reloads the user record and copies its fields into Utils, so the values checked on the next
     * withdraw come from the server.
     */
    private fun getProfile() {
        val url =
            Utils.BASE_URL + "api.php?method=user_profile&id=" + Utils.getString(this, Utils.USER_ID)
        val requestQueue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(url, { response ->
            try {
                val dataArray = response.getJSONArray(Utils.ARRAY_NAME)
                val size = dataArray.length()
                // When the array holds more than one record, the last one decides every Utils
                // field.
                for (i in 0 until size) {
                    val data: JSONObject = dataArray.getJSONObject(i)
                    Utils.userID = data.getString("user_id")
                    Utils.userName = data.getString("name")
                    Utils.userEmail = data.getString("email")
                    Utils.userDP = data.getString("user_pro_image")
                    Utils.userPhone = data.getString("phone")
                    Utils.deposit = data.getString("deposit")
                    Utils.withdraw = data.getString("withdraw")
                }
                // The labels are redrawn only after the whole array has been copied, so they show
                // the stored values after the refresh.
                deposit.text = resources.getString(R.string.rupee).replace("0", Utils.deposit)
                withdraw.text = resources.getString(R.string.rupee).replace("0", Utils.withdraw)
            } catch (e: Exception) {
                loader.visibility = View.GONE
                if (e.message.isNullOrEmpty())
                    Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()

            }
        }) { error ->
            loader.visibility = View.GONE
            if (error.message.isNullOrEmpty())
                Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT)
                    .show()
            else
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
        }
        requestQueue.add(request)
    }
}
