/*
 * Shows a bottom sheet for starting a deposit: a spinner lists the payment gateways switched on in
 * Utils, a list shows the offers from Utils.offers, and preset buttons fill the amount field. Pay
 * checks the amount against Utils.minimumDeposit, then closes the sheet and opens PayActivity with
 * the chosen gateway name and the amount as extras.
 */
package com.renvavo.orfun

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvavo.orfun.services.Utils

class DepositSheet(ctx: Context) : BottomSheetDialog(ctx, R.style.BottomSheet) {
    init {
        setContentView(R.layout.sheet_deposit)
        setCancelable(true)

        val spinner: Spinner = findViewById(R.id.spinner)!!
        val types = ArrayList<String>()
        // The spinner order follows these checks, so each enabled gateway appears in this fixed
        // order and disabled ones are left out.
        if (Utils.upiEnable)
            types.add("UPI Gateway")
        if (Utils.razorpayEnable)
            types.add("Razorpay Gateway")
        if (Utils.cashFreeEnable)
            types.add("CashFree Gateway")
        if (Utils.peEnable)
            types.add("PayEasy Gateway")
        val adapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_item,
            types.toTypedArray()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        findViewById<TextView>(R.id.title)!!.text = "Minimum Deposit is ₹ " + Utils.minimumDeposit
        // The adapter reads Utils.offers directly and has no list of its own, so it shows whatever
        // that list holds when it binds.
        findViewById<RecyclerView>(R.id.offerView)!!.adapter =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    return OfferView(
                        LayoutInflater.from(ctx)
                            .inflate(R.layout.item_offer, parent, false)
                    )
                }

                override fun getItemCount(): Int {
                    return Utils.offers.size
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // Each offer string has three parts split on "-": percent, cap and minimum
                    // payment; "10-50-200" becomes "Get 10% up to (₹50) on ₹200 or above
                    // payments".
                    val offers = Utils.offers[position].split("-")
                    (holder as OfferView).title.text = "Get ${offers[0]}% up to (₹${offers[1]}) on ₹${offers[2]} or above payments"
                }
            }
        val amt = findViewById<EditText>(R.id.amt)
        // Each preset button copies its own label into the amount field after removing the "₹ "
        // prefix, so its label must hold a plain number after that prefix.
        findViewById<View>(R.id.btn1)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn1)!!.text.toString().replace("₹ ",""))
        }
        findViewById<View>(R.id.btn2)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn2)!!.text.toString().replace("₹ ",""))
        }
        findViewById<View>(R.id.btn3)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn3)!!.text.toString().replace("₹ ",""))
        }
        findViewById<View>(R.id.btn4)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn4)!!.text.toString().replace("₹ ",""))
        }
        findViewById<View>(R.id.btn5)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn5)!!.text.toString().replace("₹ ",""))
        }
        findViewById<View>(R.id.btn6)!!.setOnClickListener {
            amt!!.setText(findViewById<TextView>(R.id.btn6)!!.text.toString().replace("₹ ",""))
        }
        findViewById<Button>(R.id.pay)!!.setOnClickListener {
            // An empty amount does nothing at all: no toast is shown and the sheet stays open.
            if (!amt!!.text.toString().isEmpty()) {
                if (amt.text.toString().toInt() < Utils.minimumDeposit.toInt())
                    Toast.makeText(
                        ctx,
                        "Min amount " + Utils.minimumDeposit,
                        Toast.LENGTH_SHORT
                    ).show()
                else {
                    // The sheet is closed before PayActivity starts; the gateway extra is the
                    // spinner's display text, so PayActivity receives the same labels that were
                    // added above.
                    dismiss()
                    ctx.startActivity(Intent(ctx, PayActivity::class.java).putExtra(Utils.METHOD, spinner.selectedItem.toString()).putExtra(Utils.AMOUNT, amt.text.toString()))
                }
            }
        }
    }

    /**
     * Inner view holder for one offer row; it keeps a reference to the row's title TextView, which
     * onBindViewHolder fills.
     */
    inner class OfferView(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView = v.findViewById(R.id.title)
    }
}
