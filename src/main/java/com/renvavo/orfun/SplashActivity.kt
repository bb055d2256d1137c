/*
 * Drives the app's entry screen, which switches among four panels (splash, login, registration,
 * password reset) inside one layout by toggling their visibility. On start it fetches app settings
 * into Utils. If Utils holds a stored user ID it loads that profile; otherwise it shows
 * registration. Login and registration identify the device by its ANDROID_ID, store the returned
 * user ID with Utils.saveTag, and then open MainActivity or HomeActivity depending on
 * Utils.earningMode, which getSettings sets, so settings need to load before those flows pick a
 * screen. Every request goes through the Volley queue from Utils.queue, and failure paths end in a
 * toast.
 */
package com.renvavo.orfun

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.renvavo.orfun.services.Network
import com.renvavo.orfun.services.Utils
import java.util.Locale

/**
 * The activity keeps only view references; settings and session values from the server are written
 * to Utils fields rather than held here.
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Each navigation step sets one of these four panels to VISIBLE and the other three to GONE,
     * so only one panel shows at a time.
     */
    private lateinit var loginView: View
    private lateinit var registerView: View
    private lateinit var forgotView: View
    private lateinit var splashView: RelativeLayout
    private lateinit var loader: ProgressBar
    private lateinit var logEmail: EditText
    private lateinit var logPass: EditText
    private lateinit var regName: EditText
    private lateinit var regEmail: EditText
    private lateinit var edtEmail: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)
        // Padding the root by the system-bar insets keeps content out from under the status and
        // navigation bars that enableEdgeToEdge lets the window draw behind. Returning the insets
        // unchanged passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        loginView = findViewById(R.id.login)
        registerView = findViewById(R.id.register)
        forgotView = findViewById(R.id.forgotpass)
        splashView = findViewById(R.id.splash)
        // Lookups are scoped to each panel because the login and registration panels both contain
        // a view with id btn_update; findViewById on the activity would return just one of them.
        logEmail = loginView.findViewById(R.id.edit_email)
        logPass = loginView.findViewById(R.id.edit_password)
        val btnLogin = loginView.findViewById<Button>(R.id.btn_update)
        val txtForgot = loginView.findViewById<TextView>(R.id.txt_forgot)
        val btnRegister = loginView.findViewById<Button>(R.id.btn_create)

        regName = registerView.findViewById(R.id.edt_user)
        regEmail = registerView.findViewById(R.id.edt_email)
        val btnReg = registerView.findViewById<Button>(R.id.btn_update)
        val chTerms = registerView.findViewById<CheckBox>(R.id.checkbox)
        val btnBack = registerView.findViewById<Button>(R.id.btn_login)

        edtEmail = forgotView.findViewById(R.id.etUserName)
        val btnForgot = forgotView.findViewById<Button>(R.id.btnForgot)


        // Each of these listeners hides the other three panels, so the panel shown does not depend
        // on which one was visible before.
        btnRegister.setOnClickListener {
            splashView.visibility = View.GONE
            loginView.visibility = View.GONE
            forgotView.visibility = View.GONE
            registerView.visibility = View.VISIBLE
        }
        btnBack.setOnClickListener {
            splashView.visibility = View.GONE
            registerView.visibility = View.GONE
            forgotView.visibility = View.GONE
            loginView.visibility = View.VISIBLE
        }
        txtForgot.setOnClickListener {
            splashView.visibility = View.GONE
            registerView.visibility = View.GONE
            loginView.visibility = View.GONE
            forgotView.visibility = View.VISIBLE
        }
        // A tap both toggles the checkbox and opens the policy page through an ACTION_VIEW intent;
        // registration later reads only isChecked.
        chTerms.setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse(
                        "https://legal-pages.example/2024/04/privacy-policy.html"
                    )
                )
            )
        }

        loader = findViewById(R.id.pro)
        // The login fields are filled for display only. loginTask is passed the ANDROID_ID read
        // again at tap time and never reads logEmail or logPass.
        logEmail.setText(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        logPass.setText("123456")
        // Connectivity is checked before each request, so an offline tap ends in a toast without
        // showing the loader. Once shown, the loader is hidden again only inside loginTask's
        // callbacks.
        btnLogin.setOnClickListener {
            if (!Network(this).isOnline()) {
                Toast.makeText(this, "No Connection Found", Toast.LENGTH_SHORT).show()
            } else {
                loader.visibility = View.VISIBLE
                loginTask(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
            }
        }
        btnReg.setOnClickListener {
            // The checks run in order (empty name, reserved word, unchecked terms, no network),
            // and the first failure returns with its toast, so at most one message shows per tap.
            if (regName.text.toString().length == 0) {
                Toast.makeText(this, "fill all properly", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The name is lowercased with the default locale before the substring checks, so
            // "SuperAdmin1" becomes "superadmin1", contains "admin", and is rejected.
            if (regName.text.toString().lowercase(Locale.getDefault()).contains("admin") ||
                regName.text.toString().lowercase(Locale.getDefault())
                    .contains("administrator") ||
                regName.text.toString().lowercase(Locale.getDefault()).contains("examplecorp") ||
                regName.text.toString().lowercase(Locale.getDefault()).contains("moderator")
            ) {
                Toast.makeText(this, "name not allowed", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!chTerms.isChecked) {
                Toast.makeText(this, "accept terms and policy", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Network(this).isOnline()) {
                Toast.makeText(this, "No Connection Found", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loader.visibility = View.VISIBLE
            // The second argument is the text of regEmail. registrationTask sends it as the
            // referby parameter, while the account's email parameter is the ANDROID_ID.
            registrationTask(regName.text.toString(), regEmail.text.toString())
        }
        btnForgot.setOnClickListener {
            // matches() requires the whole text to fit Patterns.EMAIL_ADDRESS, so leading or
            // trailing spaces make an otherwise valid address fail.
            if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.text.toString()).matches()) {
                Toast.makeText(this, "invalid email", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Network(this).isOnline()) {
                Toast.makeText(this, "No Connection Found", Toast.LENGTH_SHORT).show()
            } else {
                loader.visibility = View.VISIBLE
                getPassword(edtEmail.text.toString())
            }
        }

        // Startup continues only through the settings request. When offline, the splash panel
        // stays on screen with a toast, and nothing here retries until the activity is created
        // again.
        if (Network(this).isOnline()) {
            getSettings()
        } else {
            Toast.makeText(this, "No Connection Found", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Reads the app details array into Utils and then routes: a stored user ID triggers
     * getProfile, and an empty one shows the registration panel. A parse error lands in the catch
     * and leaves the splash panel visible.
     */
    private fun getSettings() {
        val queue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(
            Utils.BASE_URL + "api.php?method=get_app_details",
            { response ->
                try {
                    // Each array entry overwrites the same Utils fields, so with several entries
                    // the last one wins. An empty array leaves the fields as they were but still
                    // reaches the user-ID check.
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // Set values from the parsed JSON
                        Utils.minimumDeposit = jsonObject.getString("app_description")
                        // The JSON keys differ from the Utils field names they fill, and this
                        // block is the only link between them, so renaming either side means
                        // editing it. Both razorpayCode and peKEY are read from the same
                        // interstital_ad_click key.
                        Utils.minimumWithdraw = jsonObject.getString("key")
                        Utils.cashFreeID = jsonObject.getString("publisher_id")
                        // These flags are true only when the server string is exactly "true";
                        // "True", "1" or any other value gives false.
                        Utils.razorpayEnable = jsonObject.getString("interstital_ad") == "true"
                        Utils.razorpayId = jsonObject.getString("interstital_ad_id")
                        Utils.razorpayCode = jsonObject.getString("interstital_ad_click")
                        Utils.upiEnable = jsonObject.getString("banner_ad") == "true"
                        Utils.upiId = jsonObject.getString("banner_ad_id")
                        Utils.cashFreeEnable = jsonObject.getString("rewarded_video_ads") == "true"
                        Utils.cashFreeCode = jsonObject.getString("rewarded_video_ads_id")
                        Utils.earningMode = jsonObject.getString("app_author") == "true"
                        Utils.peKEY = jsonObject.getString("interstital_ad_click")
                        Utils.peEnable = jsonObject.getString("payeasy") == "true"


                    }
                    // A positive length means an ID was saved earlier by loginTask or
                    // registrationTask through Utils.saveTag, so the profile is loaded instead of
                    // showing registration.
                    if(Utils.getString(this, Utils.USER_ID).length > 0){
                        getProfile()
                    }else{
                        splashView.visibility = View.GONE
                        loginView.visibility = View.GONE
                        forgotView.visibility = View.GONE
                        registerView.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    if (!e.message.isNullOrEmpty()) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                if (!error.message.isNullOrEmpty()) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
                }
            }
        )
        queue.add(request)
    }

    /**
     * Loads the stored user's profile into Utils and, on success, replaces this activity with the
     * next screen. It runs only from getSettings's success path, so Utils.earningMode has already
     * been set by then.
     */
    private fun getProfile() {
        val queue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(
            Utils.BASE_URL + "api.php?method=user_profile&id="+Utils.getString(this, Utils.USER_ID),
            { response ->
                try {
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // Set values from the parsed JSON
                        Utils.userID = jsonObject.getString("user_id")
                        Utils.userName = jsonObject.getString("name")
                        Utils.userEmail = jsonObject.getString("email")
                        Utils.userDP = jsonObject.getString("user_pro_image")
                        Utils.userPhone = jsonObject.getString("phone")
                        Utils.deposit = jsonObject.getString("deposit")
                        Utils.withdraw = jsonObject.getString("withdraw")
                        Utils.referCode = jsonObject.getString("refercode")


                    }
                    // earningMode from getSettings picks the destination: true opens MainActivity,
                    // false opens HomeActivity. loginTask and registrationTask repeat the same
                    // choice.
                    if (Utils.earningMode) {
                        startActivity(
                            Intent(
                                this,
                                MainActivity::class.java
                            )
                        )
                    } else {
                        startActivity(
                            Intent(
                                this,
                                HomeActivity::class.java
                            )
                        )
                    }
                    // finish() removes the splash activity from the back stack, so pressing Back
                    // on the next screen does not return here.
                    finish()
                } catch (e: Exception) {
                    if (!e.message.isNullOrEmpty()) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                if (!error.message.isNullOrEmpty()) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
                }
            }
        )
        queue.add(request)
    }

    /**
     * Logs in with the device ANDROID_ID as the email parameter. When success is 1, it saves the
     * returned user ID so that later launches go through getProfile instead of showing
     * registration.
     */
    private fun loginTask(androidId: String) {
        val queue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(
            Utils.BASE_URL + "api.php?method=user_login&email=" + androidId + "&password=" + "123456",
            { response ->
                try {
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // Set values from the parsed JSON
                        Utils.userID = jsonObject.getString("user_id")
                        Utils.userName = jsonObject.getString("name")
                        Utils.userEmail = jsonObject.getString("email")
                        Utils.userDP = jsonObject.getString("user_pro_image")
                        Utils.userPhone = jsonObject.getString("phone")
                        Utils.deposit = jsonObject.getString("deposit")
                        Utils.withdraw = jsonObject.getString("withdraw")
                        Utils.referCode = jsonObject.getString("refercode")

                        // The loader is hidden for each entry before success is checked, so it
                        // ends up hidden on both the success path and the msg toast path.
                        loader.visibility = View.GONE
                        // Android's JSONObject.getInt also accepts a numeric string, so a success
                        // of 1 or "1" both count.
                        if (jsonObject.getInt("success") == 1) {
                            // Saving the ID is what makes later launches take the getProfile
                            // branch in getSettings.
                            Utils.saveTag(this, Utils.USER_ID, Utils.userID)
                            if (Utils.earningMode) {
                                startActivity(
                                    Intent(
                                        this,
                                        MainActivity::class.java
                                    )
                                )
                            }else{
                                startActivity(
                                    Intent(
                                        this,
                                        HomeActivity::class.java
                                    )
                                )
                            }
                            finish()
                        } else {
                            Toast.makeText(
                                this,
                                jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (!e.message.isNullOrEmpty()) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                loader.visibility = View.GONE
                if (!error.message.isNullOrEmpty()) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        )
        queue.add(request)
    }


    /**
     * Registers using ANDROID_ID as the email, a fixed password and phone, a referral code built
     * from the ANDROID_ID, and by as the referrer. On success it mirrors loginTask by storing the
     * user ID and moving on to the next screen.
     */
    private fun registrationTask(name: String, by: String) {
        val queue: RequestQueue = Utils.queue(this)
        val androidId: String =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // The referral code is the first six characters of the ANDROID_ID; for example,
        // "a1b2c3d4e5f60718" gives "a1b2c3".
        var refCode = androidId.substring(0, 6)

        // Name and referrer go through Uri.encode so that spaces or ampersands in them cannot
        // split the query string; for example, "Ann & Bo" becomes "Ann%20%26%20Bo".
        val request = JsonObjectRequest(
            Utils.BASE_URL + "api.php?method=user_register&name=" + Uri.encode(name) +
                    "&email=" + androidId +
                    "&password=" + "123456" +
                    "&phone=" + "0000000000" +
                    "&code=" + refCode +
                    "&referby=" + Uri.encode(by), { response ->
                try {
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        loader.visibility = View.GONE
                        // Here success is compared as a string, while loginTask uses getInt.
                        // Android's getString turns a number 1 into "1", so either form from the
                        // server passes.
                        if (jsonObject.getString("success") == "1") {
                            // Unlike loginTask, the user fields are read only after success, so a
                            // failure response needs to carry only msg.
                            Utils.userID = jsonObject.getString("user_id")
                            Utils.userName = jsonObject.getString("name")
                            Utils.userEmail = jsonObject.getString("email")
                            Utils.userDP = jsonObject.getString("user_pro_image")
                            Utils.userPhone = jsonObject.getString("phone")
                            Utils.deposit = jsonObject.getString("deposit")
                            Utils.withdraw = jsonObject.getString("withdraw")
                            Utils.referCode = jsonObject.getString("refercode")
                            Utils.saveTag(this, Utils.USER_ID, Utils.userID)
                            if (Utils.earningMode) {
                                startActivity(
                                    Intent(
                                        this,
                                        MainActivity::class.java
                                    )
                                )
                            }else{
                                startActivity(
                                    Intent(
                                        this,
                                        HomeActivity::class.java
                                    )
                                )
                            }
                            finish()
                        } else {
                            Toast.makeText(
                                this,
                                jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (!e.message.isNullOrEmpty()) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                loader.visibility = View.GONE
                if (!error.message.isNullOrEmpty()) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
                }
            }
        )
        queue.add(request)
    }

    /**
     * Sends the given email to the server's forgotten-password method and shows the returned msg;
     * on success the login panel is shown again.
     */
    private fun getPassword(id: String) {

        val queue: RequestQueue = Utils.queue(this)
        val request = JsonObjectRequest(
            Utils.BASE_URL + "api.php?method=forgot_pass&email=" + Uri.encode(id),
            { response ->
                try {
                    val jsonArray = response.getJSONArray(Utils.ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val msg = jsonObject.getString("msg")
                        // getInt throws if success is missing or not numeric. The msg toast is
                        // then skipped, and the catch shows the exception text instead.
                        val success = jsonObject.getInt("success")

                        loader.visibility = View.GONE
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                        // Any success value other than 1 keeps the reset panel open, so the user
                        // can edit the address and try again.
                        if (success == 1) {
                            splashView.visibility = View.GONE
                            registerView.visibility = View.GONE
                            forgotView.visibility = View.GONE
                            loginView.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    loader.visibility = View.GONE
                    if (!e.message.isNullOrEmpty()) {
                        Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Error fetching data!", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                loader.visibility = View.GONE
                if (!error.message.isNullOrEmpty()) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Network or server error!", Toast.LENGTH_SHORT).show()
                }
            }
        )
        queue.add(request)
    }


}
