/*
 * Sets up every Robolectric test. Before each test a new Backend is started, Utils.BASE_URL is
 * pointed at its url and the device is prepared; after the test the backend is stopped. Subclasses
 * drive activities through launch, click and the main looper, and read what the app started or
 * toasted. They use waitFor while network answers come back on other threads.
 */
package com.renvavo.orfun

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import android.view.View
import backend.Backend
import com.renvavo.orfun.services.Utils
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** What every test shares: the stand-in backend, the device's id and media, and waiting on the looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppRun {
    lateinit var backend: Backend
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = Backend()
        Utils.BASE_URL = backend.url
        device(app)
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * idleFor(0) runs only main-looper tasks that are already due; a larger ms advances the paused
     * clock and runs the delayed tasks that fall due within it.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets Volley's threads answer and the main looper deliver until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // Polls for at most 10 seconds of real time. The sleep gives background threads time to
        // answer, and idle() delivers what they posted to the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue("timed out", done())
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Peeks without consuming the intent, so repeated calls keep returning the same one, unlike
     * nextStartedActivity.
     */
    fun next(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** A registered user, signed in on this device as the splash leaves it. */
    fun signedIn(deposit: String, withdraw: String): MutableMap<String, String> {
        // The user's email is the device id, matching the ANDROID_ID that device sets.
        val user = mutableMapOf("user_id" to "7", "name" to "Asha", "email" to DEVICE_ID, "password" to "123456",
            "user_pro_image" to "", "phone" to "9876543210", "deposit" to deposit, "withdraw" to withdraw, "refercode" to "a1b2c3")
        backend.users.add(user)
        // Saving the id in preferences and filling Utils' fields puts the app in the state the
        // splash leaves after it loads this profile.
        Utils.saveTag(app, Utils.USER_ID, "7")
        Utils.userID = "7"; Utils.userName = "Asha"; Utils.userEmail = DEVICE_ID; Utils.userDP = ""
        Utils.deposit = deposit; Utils.withdraw = withdraw; Utils.referCode = "a1b2c3"
        Utils.minimumDeposit = "100"; Utils.minimumWithdraw = "50"; Utils.upiId = "orfun@upi"
        return user
    }

    companion object {
        const val DEVICE_ID = "a1b2c3d4e5f60789"

        /** The device's part: its ANDROID_ID and the media that MediaPlayer.create looks up. */
        fun device(app: android.app.Application) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
            for (raw in listOf(R.raw.coin_gained, R.raw.spin, R.raw.button_click))
                // Registers each raw sound's resource URI with a 500 ms duration and no
                // preparation delay, so MediaPlayer.create finds a data source for it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$raw"),
                    ShadowMediaPlayer.MediaInfo(500, 0))
        }
    }
}
