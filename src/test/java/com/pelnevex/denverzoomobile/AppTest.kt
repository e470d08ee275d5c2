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

    /** Registers this device through the login screen, as a first visit does; returns its stored user JSON. */
    fun registerDevice(): String {
        val login = launch(LoginActivity::class.java)
        settle { prefs.contains("MobileUser") }
        login.pause().stop().destroy()
        return prefs.getString("MobileUser", "")!!
    }

    /** Signs in through the login screen (registering the device first when needed). */
    fun signIn(email: String = "alex@example.com", password: String = "safari1") {
        if (!prefs.contains("MobileUser")) registerDevice()
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<android.widget.EditText>(R.id.email).setText(email)
        login.findViewById<android.widget.EditText>(R.id.password).setText(password)
        login.findViewById<android.view.View>(R.id.email_sign_in_button).performClick()
        settle { LoginHelper.isLoggedIn(app) }
    }
}
