/*
 * Builds a home screen that wires a navigation drawer to outside links and mail, loads strings
 * from a bundled JSON asset into a shuffled list, and shows them in a RecyclerView whose rows can
 * copy or send each string with an appended store link. All setup happens once in onCreate. The
 * adapter, drawer listener and back callback all close over the same local list or the
 * isExitEnable field. Two back presses within 2000 ms are needed to finish the activity.
 */
package com.renvavo.orfun

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView

import java.nio.charset.StandardCharsets
import java.util.Collections

import org.json.JSONArray

class HomeActivity : AppCompatActivity() {
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is true finishes the activity.
     */
    private var isExitEnable=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val navigationView: NavigationView = findViewById(R.id.navigationView)
        val drawerLayout = findViewById<DrawerLayout>(R.id.main)
        val recyclerView: RecyclerView =findViewById(R.id.recyclerView)

        // Initialize and setup the ActionBarDrawerToggle
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.app_name,
            R.string.app_name
        )
        // The toggle must be registered as a listener so its toolbar icon follows drawer slides;
        // syncState then matches the icon to the drawer's current state.
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        // Items are matched by their displayed title text, so renaming a menu title stops its
        // branch from running; titles matching none of the four strings only close the drawer.
        navigationView.setNavigationItemSelectedListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            if(it.title.toString()== "Privacy Policy")
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://policy.example/privacy-policy.html")))
            else if(it.title.toString()=="Update App")
                // The replace call strips the trailing path segment, so the opened URI is the site
                // root.
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/admin/".replace("admin/",""))))
            else if(it.title.toString()=="Contact Us") {
                val address = arrayOf("contact@mail.example")
                // If no activity can handle the chooser, startActivity throws
                // ActivityNotFoundException and a toast is shown instead.
                try {
                    startActivity(
                        Intent.createChooser(Intent(Intent.ACTION_SEND)
                            .setDataAndType(Uri.parse("mailto:"),"text/plain")
                            .putExtra(Intent.EXTRA_EMAIL,address)
                            .putExtra(Intent.EXTRA_CC,address)
                            .putExtra(Intent.EXTRA_SUBJECT,"Your subject")
                            .putExtra(Intent.EXTRA_TEXT,"Email message goes here"),
                            "Send mail...")
                    )
                }
                catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "There is no email client installed.",Toast.LENGTH_SHORT).show()
                }
            }
            else if(it.title.toString()=="Terms and Conditions")
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://policy.example/privacy-policy.html")))

            // Returning false leaves the tapped item unmarked as selected in the drawer.
            return@setNavigationItemSelectedListener false
        }
        // A long press on the first header view opens MainActivity; returning true consumes the
        // long press.
        navigationView.getHeaderView(0).setOnLongClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this,MainActivity::class.java))
            return@setOnLongClickListener true
        }
        // Filled from the asset before the adapter exists and changed afterwards only by the
        // shuffle.
        val list = arrayListOf<String>()

        try {
            // Read JSON file from assets
            val inputStream = assets.open("abc.json")
            // The buffer is sized from available() and filled by one read call before the stream
            // is closed.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            // Convert byte array to string
            val json = String(buffer, StandardCharsets.UTF_8)

            // Parse JSON string to JSONArray
            val jsonArray = JSONArray(json)

            // Iterate over JSONArray
            for (h in 0 until jsonArray.length()){
                // Each element must be an object with a string "Uname" key; otherwise an exception
                // ends parsing there, keeping the entries already added.
                val jsonObject = jsonArray.getJSONObject(h)
                val shayari = jsonObject.getString("Uname")
                list.add(shayari)
            }

        } catch (e: Exception) {
            // Any failure leaves the list holding whatever was added before it, possibly nothing,
            // and the screen shows that many rows.
            e.printStackTrace()
        }
        // Shuffled once per onCreate, so the order changes each time the activity is created,
        // including after a configuration change.
        Collections.shuffle(list)
        recyclerView.adapter= object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return ShayariView(LayoutInflater.from(this@HomeActivity).inflate(R.layout.item_shayari,parent,false))
            }

            override fun getItemCount(): Int {
                return list.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                with(holder as ShayariView){
                    des.text= list[position]
                    // Each listener captures position at bind time; a click copies the item text,
                    // two newlines and a store link built from packageName.
                    copy.setOnClickListener {
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                            ClipData.newPlainText("text",list[position]+"\n\n"+"Download the app- https://play.google.com/store/apps/details?id="+packageName))

                    }
                    // setPackage limits the send to one app; if it is absent, startActivity throws
                    // and the toast is shown.
                    whatsapp.setOnClickListener {
                        try {
                            startActivity(Intent(Intent.ACTION_SEND)
                                .setPackage("com.whatsapp").setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, "Shayari")
                                .putExtra(Intent.EXTRA_TEXT,list[position]+"\n\n"+"Download the app- https://play.google.com/store/apps/details?id="+packageName))
                        }catch (e:Exception){
                            Toast.makeText(this@HomeActivity, "whatsapp not found!", Toast.LENGTH_SHORT).show()
                        }

                    }
                    // Without a chooser or catch, the system resolves the send among matching
                    // apps.
                    share.setOnClickListener {
                        startActivity(Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "Shayari")
                            .putExtra(Intent.EXTRA_TEXT,list[position]+"\n\n"+"Download the app- https://play.google.com/store/apps/details?id="+packageName))
                    }
                }
            }
        }
        // This enabled callback receives every back press, so the activity closes only through
        // finish().
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                if (isExitEnable){
                    finish()
                }else{
                    Toast.makeText(this@HomeActivity, "Press Again To Exit", Toast.LENGTH_SHORT).show()
                    isExitEnable=true
                    // Runs on the UI thread, so the reset is posted to the main looper. Example: a
                    // press at 0 ms sets the flag, a press at 1500 ms finishes, but a second press
                    // at 2500 ms shows the toast again.
                    Handler(Looper.myLooper()!!).postDelayed({
                        isExitEnable=false
                    },2000)

                }
            }
        })
    }
    /**
     * Looks up the row's text view and three action views once per inflated row, so rebinding
     * reuses them.
     */
    class ShayariView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val des: TextView =itemView.findViewById(R.id.d)
        val share: TextView =itemView.findViewById(R.id.share)
        val copy: TextView =itemView.findViewById(R.id.copy)
        val whatsapp: TextView =itemView.findViewById(R.id.wa)
    }
}
