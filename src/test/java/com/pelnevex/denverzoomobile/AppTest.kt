package com.pelnevex.denverzoomobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStub
import java.time.Duration

/**
 * Base of the app's tests: each test gets a fresh backend stand-in that the app's base addresses
 * point at, and waits for network replies the way the start command does.
 */
abstract class AppTest {
    lateinit var backend: BackendStub
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startBackend() {
        backend = BackendStub.start().pointAppHere()
        // A device creates the manifest's content providers at start; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper, with its clock, until [done] holds or [millis] of real time pass. */
    fun settle(millis: Long = 5000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** The activity that [from] asked to start last, or null. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /**
     * Signs in through the login screen. On a device with no stored mobile user the first tap only
     * registers the device, as LoginActivity does, so a second tap signs in.
     */
    fun signIn(email: String = "alex@example.com", password: String = "safari1") {
        val button = loginForm(email, password)
        if (!prefs.contains("MobileUser")) {
            button.performClick()
            settle { prefs.contains("MobileUser") }
        }
        button.performClick()
        settle { LoginHelper.isLoggedIn(app) }
    }

    /** Registers this device the way its first sign-in tap does; returns the stored user JSON. */
    fun registerDevice(): String {
        loginForm("visitor@example.com", "visitor").performClick()
        settle { prefs.contains("MobileUser") }
        return prefs.getString("MobileUser", "")!!
    }

    private fun loginForm(email: String, password: String): android.view.View {
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<android.widget.EditText>(R.id.email).setText(email)
        login.findViewById<android.widget.EditText>(R.id.password).setText(password)
        return login.findViewById(R.id.email_sign_in_button)
    }
}
