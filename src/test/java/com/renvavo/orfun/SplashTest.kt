/*
 * Tests SplashActivity, which loads app settings from the backend and then either opens the next
 * screen for a saved user or shows its register, login and forgot-password forms. Values from
 * backend.settings end up in Utils. app_author set to false sends a saved user to HomeActivity
 * instead of MainActivity. Register and login identify the device by its ANDROID_ID, and each form
 * checks its input before sending, toasting the first problem it finds.
 */
package com.renvavo.orfun

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.onesignal.OneSignal
import com.renvavo.orfun.services.OnesignalPush
import com.renvavo.orfun.services.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AppRun() {
    private lateinit var splash: SplashActivity

    /** Launches the splash and waits for get_app_details (and the profile when a user is saved). */
    private fun start(): SplashActivity {
        splash = launch(SplashActivity::class.java)
        // Either the saved user's next screen has been started, or the splash view is gone and a
        // form shows.
        waitFor { next(splash) != null || splash.findViewById<View>(R.id.splash).visibility == View.GONE }
        return splash
    }

    private fun form(id: Int) = splash.findViewById<View>(id)
    private fun shown(id: Int) = form(id).visibility == View.VISIBLE

    @Test
    fun appStartInitialisesPush() {
        // The application object is already created and OneSignal initialised before any activity
        // is launched.
        assertTrue(app is OnesignalPush)
        assertTrue(OneSignal.isInitialized)
        start()
        assertTrue(shown(R.id.register))
    }

    @Test
    fun splashLoadsSettingsAndOpensEarningScreenForSavedUser() {
        // app_description carries the minimum deposit, which later reads 150 in Utils.
        backend.settings["app_description"] = "150"
        backend.settings["banner_ad"] = "false"
        signedIn("40", "25")
        // Clearing deposit makes the later 40 come from the profile the splash fetches, not from
        // signedIn.
        Utils.deposit = ""
        start()
        waitFor { next(splash) != null }
        assertEquals(MainActivity::class.java.name, next(splash)!!.component!!.className)
        assertEquals("150", Utils.minimumDeposit)
        assertEquals("50", Utils.minimumWithdraw)
        assertEquals(false, Utils.upiEnable)
        assertEquals("orfun@upi", Utils.upiId)
        assertEquals("pe-key", Utils.peKEY)
        assertEquals("40", Utils.deposit)
        assertEquals("Asha", Utils.userName)
    }

    @Test
    fun splashOpensHomeOutsideEarningModeAndRegisterFormWithoutUser() {
        // Without a saved user, the splash view hides and the register form shows.
        start()
        assertTrue(shown(R.id.register))
        assertEquals(View.GONE, form(R.id.splash).visibility)
        // With app_author false, a saved user goes to HomeActivity.
        backend.settings["app_author"] = "false"
        signedIn("0", "0")
        start()
        waitFor { next(splash) != null }
        assertEquals(HomeActivity::class.java.name, next(splash)!!.component!!.className)
    }

    @Test
    fun registerSendsDeviceIdAndOpensNextScreen() {
        start()
        form(R.id.register).findViewById<EditText>(R.id.edt_user).setText("Ravi")
        // The register form's email field carries the referring code, which the backend saves as
        // referby.
        form(R.id.register).findViewById<EditText>(R.id.edt_email).setText("zx81")
        form(R.id.register).findViewById<CheckBox>(R.id.checkbox).isChecked = true
        click(form(R.id.register).findViewById<Button>(R.id.btn_update))
        waitFor { next(splash) != null }
        val user = backend.user(DEVICE_ID)!!
        assertEquals("Ravi", user["name"])
        // The new user's refer code is the first six characters of the device id, and the returned
        // user_id is saved in preferences.
        assertEquals(DEVICE_ID.substring(0, 6), user["refercode"])
        assertEquals("zx81", user["referby"])
        assertEquals(user["user_id"], Utils.getString(app, Utils.USER_ID))
        assertEquals(MainActivity::class.java.name, next(splash)!!.component!!.className)
    }

    @Test
    fun registerRefusesEmptyReservedNamesAndUntickedTerms() {
        start()
        val name = form(R.id.register).findViewById<EditText>(R.id.edt_user)
        val terms = form(R.id.register).findViewById<CheckBox>(R.id.checkbox)
        val register = form(R.id.register).findViewById<Button>(R.id.btn_update)
        // Checks run in order: empty fields, then each reserved name, then the unticked terms box;
        // none of them sends a request.
        click(register)
        assertEquals("fill all properly", toast())
        for (reserved in listOf("Admin", "the moderator", "ExampleCorp team")) {
            name.setText(reserved)
            click(register)
            assertEquals("name not allowed", toast())
        }
        name.setText("Ravi")
        click(register)
        assertEquals("accept terms and policy", toast())
        assertTrue(backend.users.isEmpty())
    }

    @Test
    fun loginSendsDeviceIdAndOpensNextScreen() {
        signedIn("0", "0")
        // Clearing the saved id makes the splash show its forms even though the user exists on the
        // backend.
        Utils.saveTag(app, Utils.USER_ID, "")
        start()
        click(form(R.id.register).findViewById<Button>(R.id.btn_login))
        // The login field is filled with the device id, which is what login sends.
        assertEquals(DEVICE_ID, form(R.id.login).findViewById<EditText>(R.id.edit_email).text.toString())
        click(form(R.id.login).findViewById<Button>(R.id.btn_update))
        waitFor { next(splash) != null }
        assertEquals("7", Utils.getString(app, Utils.USER_ID))
        assertEquals(MainActivity::class.java.name, next(splash)!!.component!!.className)
    }

    @Test
    fun backendRefusalsShowTheirMessage() {
        start()
        click(form(R.id.register).findViewById<Button>(R.id.btn_login))
        // No user exists yet, so the backend refuses the login.
        click(form(R.id.login).findViewById<Button>(R.id.btn_update))
        waitFor { toast() != null }
        assertEquals("login failed", toast())
        // A user with this device id now exists, so registering again is refused and no screen is
        // started.
        signedIn("0", "0")
        click(form(R.id.login).findViewById<Button>(R.id.btn_create))
        form(R.id.register).findViewById<EditText>(R.id.edt_user).setText("Ravi")
        form(R.id.register).findViewById<CheckBox>(R.id.checkbox).isChecked = true
        click(form(R.id.register).findViewById<Button>(R.id.btn_update))
        waitFor { toast() == "email already registered" }
        assertEquals(null, next(splash))
    }

    @Test
    fun forgotPasswordSendsEmailAndShowsLogin() {
        // The user's email is changed so that the forgot form's address matches a registered user.
        signedIn("0", "0")["email"] = "asha@mail.example"
        Utils.saveTag(app, Utils.USER_ID, "")
        start()
        click(form(R.id.register).findViewById<Button>(R.id.btn_login))
        click(form(R.id.login).findViewById<View>(R.id.txt_forgot))
        val email = form(R.id.forgotpass).findViewById<EditText>(R.id.etUserName)
        // A text that is not an email address is refused before any request is sent.
        email.setText("not an email")
        click(form(R.id.forgotpass).findViewById<Button>(R.id.btnForgot))
        assertEquals("invalid email", toast())
        email.setText("asha@mail.example")
        click(form(R.id.forgotpass).findViewById<Button>(R.id.btnForgot))
        // After the backend answers, the forgot form hides and login shows again.
        waitFor { shown(R.id.login) }
        assertEquals("password sent to your email", toast())
        assertTrue(!shown(R.id.forgotpass))
    }

    @Test
    fun formButtonsSwitchFormsAndTermsOpenPolicy() {
        start()
        click(form(R.id.register).findViewById<Button>(R.id.btn_login))
        assertTrue(shown(R.id.login) && !shown(R.id.register))
        click(form(R.id.login).findViewById<View>(R.id.txt_forgot))
        assertTrue(shown(R.id.forgotpass) && !shown(R.id.login))
        // A fresh splash is launched so the next checks start from its initial form state.
        splash = launch(SplashActivity::class.java)
        click(form(R.id.login).findViewById<Button>(R.id.btn_create))
        assertTrue(shown(R.id.register) && !shown(R.id.splash))
        // Clicking the terms box also opens the privacy policy page.
        click(form(R.id.register).findViewById<CheckBox>(R.id.checkbox))
        val policy = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertTrue(policy.dataString!!.endsWith("privacy-policy.html"))
    }

    @Test
    fun offlineScreensSayNoConnection() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, Network.isOnline is false, so the splash, its login button and
        // MainActivity each toast instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        splash = launch(SplashActivity::class.java)
        assertEquals("No Connection Found", toast())
        click(form(R.id.login).findViewById<Button>(R.id.btn_update))
        assertEquals("No Connection Found", toast())
        signedIn("0", "0")
        launch(MainActivity::class.java)
        assertEquals("No Connection Found", toast())
        // The splash view stays visible because no settings were loaded.
        assertEquals(View.VISIBLE, form(R.id.splash).visibility)
    }
}
