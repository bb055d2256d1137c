/*
 * Runs the main screen of a lucky-wheel game. Wheel segments load once from the server into data,
 * and a spin is allowed only while the deposit balance is at least 10. When the wheel stops, the
 * new balances go to the server, and getProfile then refreshes the shared Utils balances and the
 * labels. The Utils singleton holds the user state as strings and is read by every step. btnPlay
 * is disabled for the whole spin and is enabled again only on a getProfile success or on any
 * failure path. The screen also has drawer links, a winners strip that scrolls sideways, and exit
 * on a double back press.
 */
package com.renvavo.orfun

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.navigation.NavigationView
import com.renvavo.orfun.customs.LuckyItem
import com.renvavo.orfun.customs.LuckyWheelView
import com.renvavo.orfun.services.Network
import com.renvavo.orfun.services.Utils
import com.squareup.picasso.Picasso

import java.util.Random

class MainActivity : AppCompatActivity() {
    private lateinit var wheelSpinMediaPlayer: MediaPlayer
    /**
     * Filled only by getLuckyWheel and empty until that response arrives, so spins are ignored
     * until then. The same list is handed to the wheel and used to look up prizes.
     */
    private val data: MutableList<LuckyItem> = mutableListOf()
    private lateinit var coinsGainedMediaPlayer: MediaPlayer
    private lateinit var clickButtonMediaPlayer: MediaPlayer
    private lateinit var btnPlay: Button
    private lateinit var luckyWheelView: LuckyWheelView
    /**
     * Set by the first back press and cleared 2 seconds later, so only a second press inside that
     * window finishes the activity.
     */
    private var isExitEnable = false
    private lateinit var deposit: TextView
    private lateinit var withdraw: TextView
    private lateinit var loader: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        loader = findViewById(R.id.progress)

        val navView: NavigationView = findViewById(R.id.navigationView)
        val drawerLayout: DrawerLayout = findViewById(R.id.main)
        val dp = navView.getHeaderView(0).findViewById<ImageView>(R.id.dpp)
        val name = navView.getHeaderView(0).findViewById<TextView>(R.id.name)
        val email = navView.getHeaderView(0).findViewById<TextView>(R.id.email)
        deposit = findViewById(R.id.dep)
        withdraw = findViewById(R.id.with)

        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Every "0" character in the rupee string is replaced by the balance string, so the
        // resource's zero marks where the amount goes.
        deposit.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.deposit)
        withdraw.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.withdraw)
        // An empty picture path skips the load and leaves the default image. Spaces are encoded as
        // %20 so the path forms a valid URL.
        if (Utils.userDP != "") Picasso.get().load(Utils.BASE_URL + Utils.userDP.replace(" ", "%20")).placeholder(R.mipmap.logo_round).into(dp)
        name.text = Utils.userName
        email.text = Utils.userEmail

        // The three players are created once per activity and released in onDestroy. After that,
        // playSound and stopSound catch the errors they would throw.
        coinsGainedMediaPlayer = MediaPlayer.create(this@MainActivity,R.raw.coin_gained)
        wheelSpinMediaPlayer = MediaPlayer.create(this@MainActivity,R.raw.spin)
        clickButtonMediaPlayer  = MediaPlayer.create(this@MainActivity,R.raw.button_click)

        luckyWheelView = findViewById(R.id.luckyWheel)
        btnPlay = findViewById(R.id.btnPlay)
        val network = Network(this@MainActivity)
        // The wheel is fetched only here. When offline there is no retry, so data stays empty and
        // the play button does nothing.
        if(network.isOnline()) getLuckyWheel() else Toast.makeText(this@MainActivity,"No Connection Found",LENGTH_SHORT).show()

        btnPlay.setOnClickListener {
            playSound(clickButtonMediaPlayer)
            // Utils.deposit is a string, so a non-numeric value throws here. The limit of 10
            // matches the 10 deducted when the wheel stops.
            if (Utils.deposit.toInt() >= 10) {
                if (data.isEmpty()) return@setOnClickListener
                playSound(wheelSpinMediaPlayer)
                // Stays disabled until getProfile finishes or a request fails, so a second spin
                // can't start while the first one settles.
                btnPlay.isEnabled = false
                // Gives a uniform index from 0 to size minus 1; with 8 segments that is 0 through
                // 7.
                val targetIndex: Int = Random().nextInt(data.size)
                luckyWheelView.startLuckyWheelWithTargetIndex(targetIndex)
            } else AlertDialog.Builder(this@MainActivity)
                .setMessage("You Have Not Enough Deposit Money to Spin.")
                .setPositiveButton("Get More Spin") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss();DepositSheet(this@MainActivity).show() }.create().show()
        }

        findViewById<View>(R.id.add).setOnClickListener {
            DepositSheet(this@MainActivity).show()
        }

        findViewById<View>(R.id.withdraw).setOnClickListener {
            startActivity(Intent(this@MainActivity,AddMoneyActivity::class.java).putExtra(Utils.METHOD, "withdraw"))
        }

        // Called when the wheel comes to rest on the chosen segment.
        luckyWheelView.setLuckyRoundItemSelectedListener(object : LuckyWheelView.LuckyRoundItemSelectedListener {
            override fun luckyRoundItemSelected(index: Int) {
                stopSound(wheelSpinMediaPlayer)
                // Strips the "₹ " prefix that getLuckyWheel added and parses the rest, so a point
                // value that isn't an integer throws here.
                val prize = if (index == 0) data[index].text.replace("₹ ","").toInt() else data[index - 1].text.replace("₹ ","").toInt()
                if (prize != 0) {
                    // Sends absolute balances, not changes. With deposit "50", withdraw "20" and
                    // prize 5, the request carries deposit 40 and withdraw 25. A zero prize still
                    // costs 10.
                    addPointOnline(Utils.deposit.toInt() - 10, Utils.withdraw.toInt() + prize)
                    playSound(coinsGainedMediaPlayer)
                } else addPointOnline(Utils.deposit.toInt() - 10, Utils.withdraw.toInt())
            }
        })

        val winnerView = findViewById<RecyclerView>(R.id.winnerView)
        val layoutManager = LinearLayoutManager(this@MainActivity,RecyclerView.HORIZONTAL,false)
        winnerView.layoutManager = layoutManager
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = WinnerView(LayoutInflater.from(this@MainActivity).inflate(R.layout.item_winner,parent,false))
            // The list always has 100 rows, whatever data the server holds.
            override fun getItemCount(): Int = 100
            // The text is rebuilt at random on every bind, so a recycled row shows new text.
            // Withdraw amounts run from 500 to 4999 and win amounts from 10 to 99.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { if (Random().nextInt(2) == 1) (holder as WinnerView).title.text = Utils.winner + " Withdraw ₹" + (Random().nextInt(5000 - 500) + 500) + " just now." else (holder as WinnerView).title.text = Utils.winner + " Win ₹" + (Random().nextInt(100 - 10) + 10) + " just now."}
        }
        winnerView.adapter = adapter
        //Horizontal movement
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(this) {
            // Milliseconds per pixel equal 2000 divided by the screen dpi. At 440 dpi that is
            // about 4.5 ms per pixel, which gives a slow crawl.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float= 2000f / displayMetrics.densityDpi
        }

        // Scrolls once toward the last row when the screen is created. Nothing restarts it when it
        // reaches the end.
        smoothScroller.targetPosition = adapter.itemCount - 1
        layoutManager.startSmoothScroll(smoothScroller)

        // Items are matched by their title text, so renaming a menu title in the resources
        // silently disables its action.
        navView.setNavigationItemSelectedListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            when {
                it.title.toString() == "Privacy Policy" -> startActivity(Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("https://policy.example/2024/04/privacy-policy.html")))
                it.title.toString() == "Update App" -> startActivity(Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("https://backend.example/admin/".replace("admin/",""))))
                it.title.toString() == "Refer and Earn" -> {
                    val sendIntent: Intent = Intent().setAction(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this application. Use my refer code- "+Utils.referCode+" to earn Rs.10 instant your account.\n\n"+ "https://backend.example/admin/".replace("admin/",""))
                    startActivity(Intent.createChooser(sendIntent, "Share Via"))
                }
                it.title.toString() == "Contact Us" -> {
                    val emailAddress = arrayOf("contact@mail.example")
                    try {
                        startActivity(Intent.createChooser(Intent().setAction(Intent.ACTION_SEND).setDataAndType(Uri.parse("mailto:"),"text/plain").putExtra(Intent.EXTRA_EMAIL, emailAddress)
                            .putExtra(Intent.EXTRA_CC, emailAddress).putExtra(Intent.EXTRA_SUBJECT, "Your subject")
                            .putExtra(Intent.EXTRA_TEXT, "Email message goes here"), "Send mail..."))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "There is no email client installed.", LENGTH_SHORT).show()
                    }
                }
                it.title.toString() == "Rate Us" -> startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                it.title.toString() == "Refund Policy" -> startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://team.example/2020/12/refund-policy-return-and-refund-policy.html")))
                it.title.toString() == "About Us" -> startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://team.example/2020/12/spin-win-money-t.html")))
                it.title.toString() == "Terms and Conditions" -> startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://policy.example/2024/04/privacy-policy.html")))
            }
            // Returning false leaves the tapped item unmarked as selected.
            false
        }
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isExitEnable) finish() else {
                    Toast.makeText(this@MainActivity, "Press Again To Exit", LENGTH_SHORT).show()
                    isExitEnable = true
                    // Runs on the main thread here, so myLooper is non-null. The delayed reset is
                    // what limits the exit window to 2 seconds.
                    Handler(Looper.myLooper()!!).postDelayed({ isExitEnable = false }, 2000)
                }
            }
        })
    }

    /**
     * Looks up the title view once when a row is created, so binding only sets its text.
     */
    inner class WinnerView(v : View) : RecyclerView.ViewHolder(v) { var title: TextView = v.findViewById(R.id.title) }

    /**
     * Picks up any change made to the Utils balances while another screen was in front.
     */
    override fun onResume() {
        deposit.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.deposit)
        withdraw.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.withdraw)
        super.onResume()
    }

    override fun onDestroy() {
        coinsGainedMediaPlayer.release()
        wheelSpinMediaPlayer.release()
        clickButtonMediaPlayer.release()
        super.onDestroy()
    }

    /**
     * The response must hold an array under Utils.ARRAY_NAME. Each object supplies a point value
     * and a background colour string. Color.parseColor throws on a bad colour, which lands in the
     * catch. Items parsed before that stay in data, but setData is never called.
     */
    private fun getLuckyWheel() {
        Utils.queue(this).add(
            JsonObjectRequest(
                Utils.BASE_URL + "api.php?method=get_spinner_blocks",
                {
                    try {
                        val jsonArray = it.getJSONArray(Utils.ARRAY_NAME)
                        for (i in 0 until jsonArray.length()) {
                            val jsonObj = jsonArray.getJSONObject(i)
                            data.add(LuckyItem("₹ " + jsonObj.getString(Utils.LUCKY_WHEEL_POINT), R.drawable.coins, Color.parseColor(jsonObj.getString(Utils.LUCKY_WHEEL_BG))))
                        }

                        if (data.size > 0) {
                            luckyWheelView.setData(data)
                            // Only reached with at least one segment, so the wheel never receives
                            // an empty list.
                            luckyWheelView.setRound(3)
                        }
                        // The loader is hidden on success, on a parse failure and on a network
                        // error alike.
                        loader.visibility = View.GONE
                    } catch (exception: Exception) {
                        loader.visibility = View.GONE
                        if (exception.message.isNullOrEmpty()) Toast.makeText(this, "Error fetching data!", LENGTH_SHORT).show() else Toast.makeText(this, exception.message, LENGTH_SHORT).show()
                    }
                },
                {
                    loader.visibility = View.GONE
                    if (it.message.isNullOrEmpty()) Toast.makeText(this, "Network or server error!", LENGTH_SHORT).show() else Toast.makeText(this, it.message, LENGTH_SHORT).show()
                }
            )
        )
    }
    /**
     * dm and wm are the complete new deposit and withdraw values, passed as query parameters. On
     * success the button is left disabled, and getProfile re-enables it after the refresh.
     */
    private fun addPointOnline(dm: Int,wm: Int) {
        Utils.queue(this@MainActivity).add(
            JsonObjectRequest(
                Utils.BASE_URL + "api.php?method=update_wallet&user_id=" + Utils.userID + "&deposit=" + dm + "&withdraw=" + wm,
                {
                    try {
                        val jsonArray = it.getJSONArray(Utils.ARRAY_NAME)
                        for (i in 0 until jsonArray.length()) {
                            val message = jsonArray.getJSONObject(i).getString("msg")
                            // Runs once for each message object, so every reply entry triggers a
                            // profile refresh and shows its own toast.
                            getProfile()
                            Toast.makeText(this@MainActivity,message,LENGTH_SHORT).show()
                        }
                    } catch (exception : Exception){
                        loader.visibility = View.GONE
                        btnPlay.isEnabled = true
                        if (exception.message.isNullOrEmpty()) Toast.makeText(this@MainActivity, "Error fetching data!",LENGTH_SHORT).show() else Toast.makeText(this@MainActivity, exception.message,LENGTH_SHORT).show()
                    }
                },
                {
                    loader.visibility = View.GONE
                    btnPlay.isEnabled = true
                    if (it.message.isNullOrEmpty()) Toast.makeText(this@MainActivity, "Network or server error!",LENGTH_SHORT).show() else Toast.makeText(this@MainActivity, it.message,LENGTH_SHORT).show()
                }
            )
        )
    }
    /**
     * Uses the stored user id, not Utils.userID. Every Utils user field is overwritten, and with
     * several objects in the array the last one wins.
     */
    private fun getProfile() { Utils.queue(this).add(JsonObjectRequest(
        Utils.BASE_URL + "api.php?method=user_profile&id="+Utils.getString(this, Utils.USER_ID),
        {
            try {
                val jsonArray = it.getJSONArray(Utils.ARRAY_NAME)
                for(i in 0 until jsonArray.length()){
                    val obj = jsonArray.getJSONObject(i)
                    Utils.userID = obj.getString("user_id")
                    Utils.userName = obj.getString("name")
                    Utils.userEmail = obj.getString("email")
                    Utils.userDP = obj.getString("user_pro_image")
                    Utils.userPhone = obj.getString("phone")
                    Utils.deposit = obj.getString("deposit")
                    Utils.withdraw = obj.getString("withdraw")
                }
                // Runs after parsing, so the labels show the balances the server just returned.
                deposit.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.deposit)
                withdraw.text = this@MainActivity.resources.getString(R.string.rupee).replace("0",Utils.withdraw)
                btnPlay.isEnabled = true
            } catch (e: Exception){
                loader.visibility = View.GONE
                btnPlay.isEnabled = true
                if (e.message.isNullOrEmpty()) Toast.makeText(this, "Error fetching data!", LENGTH_SHORT).show() else Toast.makeText(this, e.message, LENGTH_SHORT).show()
            }
        },
        {
            loader.visibility = View.GONE
            btnPlay.isEnabled = true
            if (it.message.isNullOrEmpty()) Toast.makeText(this, "Network or server error!", LENGTH_SHORT).show() else Toast.makeText(this, it.message, LENGTH_SHORT).show()
        }))
    }

    /**
     * Restarts a clip that is already playing: pause, rewind to 0 and start, so quick repeated
     * taps each sound from the beginning. A null player is ignored, and errors such as using a
     * released player are only printed.
     */
    fun playSound(mp: MediaPlayer?){
        try {
            mp?.let {
                if (it.isPlaying) {
                    it.pause()
                    it.seekTo(0)
                    it.start()
                } else it.start()
            }
        } catch (e: Exception){ e.printStackTrace() }
    }
    /**
     * Pauses and rewinds only if the clip is playing, so the next playSound starts from the
     * beginning. Errors are printed, not thrown.
     */
    fun stopSound(mp: MediaPlayer?){ try { mp?.let { if (it.isPlaying){ it.pause(); it.seekTo(0) } } } catch (e: Exception) { e.printStackTrace() } }
}
