/*
 * Holds app-wide state and helpers in one object: key constants, a server base URL, mutable user
 * and payment fields filled in at runtime, a lazily built Volley request queue, and a random name
 * picker. It also wraps the app's private SharedPreferences file, which is named after the
 * package. A value written by saveTag is read back by passing the same tag to the getter for its
 * type.
 */
package com.renvavo.orfun.services

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.util.Random

object Utils {

    const val ARRAY_NAME = "Friendvilla"
    const val USER_ID = "UserId"
    const val AMOUNT = "amount"
    const val METHOD = "method"
    const val LUCKY_WHEEL_POINT = "block_points"
    const val LUCKY_WHEEL_BG = "block_bg"
    var BASE_URL = "https://api.example/admin/"

    /**
     * Stays null until queue() is first called; queue() builds the queue from the application
     * context rather than the caller's context.
     */
    private var requestQueue: RequestQueue? = null

    // One request queue for the whole app, started on first use
    fun queue(ctx: Context): RequestQueue = requestQueue ?: Volley.newRequestQueue(ctx.applicationContext).also { requestQueue = it }
    val offers = arrayOf("10-8-83","20-29-148","30-58-195","40-90-225")

    /**
     * These fields start empty or false and are shared across the process. Nothing here saves
     * them, so they return to these defaults when the process restarts.
     */
    var cashFreeCode=""

    var razorpayId=""

    var razorpayCode=""

    var minimumDeposit=""

    var minimumWithdraw=""

    var upiId=""

    var userID=""

    var userName=""

    var userEmail=""

    var userDP=""

    var userPhone=""

    var deposit=""

    var withdraw=""

    var referCode=""

    var earningMode = false

    var upiEnable = false

    var razorpayEnable = false

    var cashFreeEnable = false

    var peEnable = false

    var peKEY=""

    var cashFreeID=""


    /**
     * Picks the put method by the runtime class of value, which arrives boxed, so Int matches
     * java.lang.Integer. A Long, Float or any other type matches no branch, so apply() commits an
     * empty edit and nothing is stored.
     */
    fun saveTag(ctx: Context, tag: String, value: Any) {
        val sharedPreferences = ctx.getSharedPreferences(ctx.packageName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val c = value.javaClass
        if(c == String::class.java) {
            editor.putString(tag, value as String)
        } else if(c == Int::class.javaObjectType) {
            editor.putInt(tag, value as Int)
        } else if(c == Boolean::class.javaObjectType) {
            editor.putBoolean(tag, value as Boolean)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    fun getString(ctx: Context, tag: String): String {
        // A missing tag yields the empty-string default, so !! never sees null for it.
        return ctx.getSharedPreferences(ctx.packageName, Context.MODE_PRIVATE).getString(tag, "")!!
    }

    fun getInt(ctx: Context, tag: String): Int {
        val sharedPreferences = ctx.getSharedPreferences(ctx.packageName, Context.MODE_PRIVATE)
        // Returns 0 when the tag was never saved.
        return if(sharedPreferences != null && sharedPreferences.contains(tag)) {
            sharedPreferences.getInt(tag, 0)
        } else 0
    }

    fun getBoolean(ctx: Context, tag: String): Boolean {
        val sharedPreferences = ctx.getSharedPreferences(ctx.packageName, Context.MODE_PRIVATE)
        // Returns false when the tag was never saved.
        return if(sharedPreferences != null && sharedPreferences.contains(tag)) {
            sharedPreferences.getBoolean(tag, false)
        } else false
    }

    const val NAMES="Achyuta,Alapati,Alok,Anamol,Anish,Anjaiah,Anjaneyulu,Appa,Rao,Appayya,Arindam,Aryaman,Aseem,Ashish,Avneet,Babu,Balakrishna,Balasubramaniam,Bhagwati,Bimal,Binod,Biraj,Brijesh,Chakravarthy,Chandramouli,Chetan,Deepan,Deo,Dhulipalla,Divya,Dorabjee,Ghantasala,Girraj,Hanumantha,Rao,Harbhajan,Harikrishna,Harit,Harmanpreet,Harsh,Vardhan,Ishwar,Jagan,Jagmeet,Jaisingrao,Jayendra,Jigar,Keerti,Keki,Keshavadasa,Krishnamoorthy,Krishnamurti,Krishnayya,Kuladhar,Kunchan,Kutumba,Lakshmi,Lakshmikantam,Lal,Latha,Laxmikant,Mallikarjuna,Manasvi,Mandar,Mandeep,Manikandan,Manpreet,Manu,Milkha,Mriganka,Mrinal,Nachiketa,Nakusha,Nalinaksha,Nanubhai,Narendran,Naresh,Nathuram,Ninan,Nishant,Pardeep,Prabhakar,Pranay,Prasad,Prasanta,Pratibha,Priyadarshana,Raghava,Raghavan,Rama,Rama,Devi,Ramachandra,Ramasamy,Ranganathan,Ranveer,Ratilal,Ratnakar,Ravikumar,Ravindranath,Romesh,Sambasiva,Santosh,Seema,Shashi,Shaurya,Shirish,Shyam,Sikkil,Sitaram,Siva,Somayajulu,Sonal,Sreedharan,Srinivasa,Sukhdev,Surender,Suryanarayana,Swathi,Tanaji,Tanvi,Tapas,Trilok,Trupti,Unnikrishnan,Vaibhav,Vallabha,Vamsi,Varghese,Vemuri,Venkata,Venkatesh,Venkateswaran,Vidyasagar,Vijay,Vikram,Vinu,Vishal,Vishesh,Vishwajeet,Vishwanath,Viswanathan,Yamini,Zorawar"

    // Random name from NAMES
    val winner: String
        get(){
            // NAMES is split again on every read. Names listed twice, such as Rama and Rao, are
            // picked twice as often as the others.
            val array = NAMES.split(",")
            // nextInt(size) returns an index from 0 to size minus 1, so the lookup stays in
            // bounds.
            return array[Random().nextInt(array.size)]
        }
}
