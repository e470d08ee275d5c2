/*
 * Drives the sign-in, membership, profile and settings screens under Robolectric against AppTest's
 * backend stub. The tests assert on view texts, stored preferences, the stub's recorded users and
 * the intents each screen asks to start. Most tests sign in first, then launch a screen and settle
 * until the replies it waits for have landed on the main looper. The small Activity extensions
 * keep the assertions short: text reads a view's text, click performs a click, and started names
 * the class of the next intent the activity asked to start.
 */
package com.pelnevex.denverzoomobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Takes the next started intent off the queue, so each call sees only what was started since
     * the previous one; ".SettingsActivity" becomes "SettingsActivity".
     */
    private fun Activity.started() = nextStarted(this)?.component?.shortClassName?.removePrefix(".")
    /**
     * Fills both fields and taps sign-in. The field checks run within the tap, so their errors can
     * be asserted right after; outcomes that need a backend reply need settle.
     */
    private fun LoginActivity.tryWith(email: String, password: String) {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        click(R.id.email_sign_in_button)
    }
    /**
     * Formats today plus the given days in the screen's "MMM d, yyyy" pattern, so stub expiries
     * relative to the run day can be compared: 20 days ahead for one account, 5 back for the
     * other.
     */
    private fun day(plus: Long) = DateTimeFormatter.ofPattern("MMM d, yyyy").format(LocalDate.now().plusDays(plus))

    /**
     * Each invalid case is refused by the form. An empty e-mail or one without "@" fails the
     * e-mail check; a four-letter password clears the e-mail error but shows the
     * incorrect-password error.
     */
    @Test
    fun signInFormChecksItsFieldsAndItsLinksOpenTheBrowser() {
        val login = launch(LoginActivity::class.java).get()
        val email = login.findViewById<EditText>(R.id.email)
        login.tryWith("", "safari1")
        assertEquals("This field is required", email.error.toString())
        login.tryWith("alexexample.com", "safari1")
        assertEquals("This e-mail address is invalid", email.error.toString())
        login.tryWith("alex@example.com", "safa")
        assertNull(email.error)
        assertEquals("This password is incorrect", login.findViewById<EditText>(R.id.password).error.toString())
        // Gives any request time to reach the stub; an empty user map shows that none of the three
        // attempts registered a device.
        settle(300)
        assertTrue(backend.users.isEmpty())
        // Both links hand their URL to another app through an intent; only the data string is
        // checked.
        login.click(R.id.forgot_password_tv)
        assertEquals(Constants.FORGOT_PASSWORD_URL, nextStarted(login)!!.dataString)
        login.click(R.id.create_account_tv)
        assertEquals(Constants.CREATE_ACCOUNT_URL, nextStarted(login)!!.dataString)
    }

    /**
     * With no stored mobile user, the first tap only registers the device: the placeholder id text
     * changes and nobody is signed in. Only later taps check the password.
     */
    @Test
    fun firstTapRegistersTheDeviceThenOnlyTheRightPasswordSignsIn() {
        val login = launch(LoginActivity::class.java).get()
        val password = login.findViewById<EditText>(R.id.password)
        login.tryWith("alex@example.com", "safari1")
        // Waits on the shown id, not a fixed time, because registration completes asynchronously.
        settle { login.text(R.id.mobile_user_id_tv) != "No mobile user ID" }
        // single() also fails unless exactly one device was registered.
        assertEquals(backend.users.keys.single(), login.text(R.id.mobile_user_id_tv))
        assertFalse(LoginHelper.isLoggedIn(app))
        login.tryWith("alex@example.com", "wrong1")
        settle { password.error != null }
        assertEquals("This password is incorrect", password.error.toString())
        assertFalse(LoginHelper.isLoggedIn(app))
        login.tryWith("alex@example.com", "safari1")
        // A successful sign-in finishes the login screen. Only then are the stored contact key and
        // contact JSON checked, along with the same key on the stub's user record.
        settle { login.isFinishing }
        assertEquals(5001, prefs.getInt(Constants.Preferences.CONTACT_KEY, 0))
        assertEquals("Rivera", JsonParser.parseString(prefs.getString(Constants.Preferences.ATMS_CONTACT, "")).asJsonObject["LastName"].asString)
        assertEquals(5001, backend.users.values.single()["contactKey"].asInt)
    }

    /**
     * With the Play services package installed so the pass button may show, the card screen fills
     * name, number, type and expiry, draws a QR code and lists benefits.
     */
    @Test
    fun membershipShowsTheCardAndItsButtonsWork() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        signIn()
        val m = launch(MembershipActivity::class.java).get()
        // Waits until both the benefits text and the card number are filled before asserting any
        // field.
        settle { m.text(R.id.textView_benefits_membership).isNotEmpty() && m.text(R.id.textView_membership_number_membership).isNotEmpty() }
        assertEquals(listOf("Alex Rivera", "WP5001778", "Family Plus", day(20)), listOf(R.id.textView_name_membership,
            R.id.textView_membership_number_membership, R.id.textView_membership_type_membership, R.id.textView_expiry_date_membership).map { m.text(it) })
        // Copies the QR bitmap's ARGB pixels so ZXing can decode them; the test checks the encoded
        // content, not how the image looks.
        val qr = (m.findViewById<ImageView>(R.id.imageView_qr_code_membership).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("WP5001778", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        // Dropping empty lines tolerates blank separators around the listed vouchers.
        assertEquals(listOf("Guest Pass: 2", "Carousel Ride: 1"), m.text(R.id.textView_benefits_membership).lines().filter { it.isNotEmpty() })
        // No toast is expected for a card 20 days from expiry.
        assertNull(ShadowToast.getLatestToast())
        // started() runs right after each click and takes that click's intent, so the three names
        // pair with the three buttons in order.
        assertEquals(listOf("AccountActivity", "SettingsActivity", "TicketsActivity"), listOf(R.id.button_myprofile_membership,
            R.id.button_security_membership, R.id.button_my_tickets_membership).map { m.click(it); m.started() })

        val pay = m.findViewById<View>(R.id.button_save_to_google_pay_membership)
        assertEquals(View.VISIBLE, pay.visibility)
        pay.performClick()
        // The save link is started asynchronously. Peeking leaves the intent queued for
        // nextStarted below.
        settle { shadowOf(m).peekNextStartedActivity() != null }
        val save = nextStarted(m)!!
        assertEquals(Intent.ACTION_VIEW, save.action)
        // After the save prefix comes a dot-separated token. Its second part is URL-safe Base64
        // that decodes to JSON carrying the membership number and contact name.
        val token = save.dataString!!.removePrefix("https://pay.google.com/gp/v/save/")
        val pass = JsonParser.parseString(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).asJsonObject
        assertEquals("WP5001778", pass["membershipNumber"].asString)
        assertEquals("Alex Rivera", pass["contactName"].asString)

        // Sign-out clears the login state with no settle and sends the user to the sign-in screen.
        m.click(R.id.button_sign_out_membership)
        assertFalse(LoginHelper.isLoggedIn(app))
        assertEquals("LoginActivity", m.started())
    }

    /** An expired card toasts its expiry; invalid vouchers count for nothing; no Play services, no pass button. */
    @Test
    fun expiredMembershipToastsAndHasNoBenefits() {
        // Signs in as the second account, without installing the Play services package.
        signIn("sam@example.com", "penguin99")
        val m = launch(MembershipActivity::class.java).get()
        // Waits for the toast as well, since its text is asserted next.
        settle { m.text(R.id.textView_benefits_membership).isNotEmpty() && ShadowToast.getLatestToast() != null }
        assertEquals("Your membership expires soon! Expires on: " + day(-5), ShadowToast.getTextOfLatestToast())
        assertEquals("No benefits available", m.text(R.id.textView_benefits_membership))
        assertEquals(View.GONE, m.findViewById<View>(R.id.button_save_to_google_pay_membership).visibility)
    }

    @Test
    fun profileShowsTheStoredContact() {
        signIn()
        // These fields are asserted right after setup with no settle, so they must be filled from
        // data stored at sign-in.
        val a = launch(AccountActivity::class.java).get()
        assertEquals(listOf("Alex Rivera", "12 Aspen Lane", "Denver CO", "80205", "303-555-0142", "alex@example.com"),
            listOf(R.id.textView_name_account, R.id.textView_address_account, R.id.textView_city_account, R.id.textView_zip_account,
                R.id.textView_phone_account, R.id.textView_email_account).map { a.text(it) })
    }

    /**
     * Park status follows the stored MobileUser JSON, whose inPark field the test flips directly
     * in preferences. The Spanish button stores "es" and starts the settings screen again.
     */
    @Test
    fun settingsShowParkStatusVersionLanguageAndSignOut() {
        signIn()
        val s = launch(SettingsActivity::class.java).get()
        assertEquals("You are outside the park", s.text(R.id.textView_status))
        assertEquals("Version: 1.0.1", s.text(R.id.textView_version_settings))
        val user = JsonParser.parseString(prefs.getString("MobileUser", "")).asJsonObject.apply { addProperty("inPark", true) }
        prefs.edit().putString("MobileUser", user.toString()).commit()
        s.click(R.id.button_spanish_settings)
        assertEquals("es", prefs.getString("Language", ""))
        // Relaunches settings from the intent the Spanish button started; Spanish texts are
        // asserted on the new instance only.
        val es = launch(SettingsActivity::class.java, nextStarted(s)!!).get()
        assertEquals("Está en el parque", es.text(R.id.textView_status))
        assertEquals("Cerrar sesión", es.text(R.id.button_signout_settings))
        // A separately launched map screen also shows the stored language.
        assertEquals("Atracciones", launch(MapsActivity::class.java).get().text(R.id.map_attractions_button))
        es.click(R.id.button_signout_settings)
        assertFalse(LoginHelper.isLoggedIn(app))
        assertEquals("LoginActivity", es.started())
        // With nobody signed in, the account tab also leads to sign-in.
        es.click(R.id.navigation_my_account)
        assertEquals("LoginActivity", es.started())
    }

    @Test
    fun membershipOpenedSignedOutSendsToSignIn() {
        // Opened with no login, the card screen asks for LoginActivity during setup, with no
        // settle.
        assertEquals("LoginActivity", launch(MembershipActivity::class.java).get().started())
    }

    @Test
    fun aCardWithNoNumberShowsThePlaceholderAndNoPassButton() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        signIn()
        // Edits the stub's data after signIn, so sign-in is unaffected and the card reply carries
        // an empty number.
        backend.data["accounts"].asJsonArray[0].asJsonObject["Membership"].asJsonObject.addProperty("MembershipCardNumber", "")
        val m = launch(MembershipActivity::class.java).get()
        settle { m.text(R.id.textView_membership_type_membership).isNotEmpty() }
        assertEquals(listOf("Alex Rivera", "", "Family Plus"), listOf(R.id.textView_name_membership,
            R.id.textView_membership_number_membership, R.id.textView_membership_type_membership).map { m.text(it) })
        // With no number, the QR image is the profile thumbnail resource and the pass button stays
        // gone even though Play services is present.
        assertEquals(R.drawable.profile_thumbnail, shadowOf(m.findViewById<ImageView>(R.id.imageView_qr_code_membership).drawable).createdFromResId)
        assertEquals(View.GONE, m.findViewById<View>(R.id.button_save_to_google_pay_membership).visibility)
    }

    /** Error statuses for the card and the vouchers leave the screen as failed requests do. */
    @Test
    fun membershipErrorRepliesLeaveTheCardEmpty() {
        signIn()
        backend.data.add("accounts", JsonPrimitive(1))   // the stand-in then answers 400 with an error JSON
        lateinit var m: MembershipActivity
        // Nothing may escape while the screen launches and settles. Afterwards only the stored
        // name shows, and number, expiry and benefits stay empty.
        assertEquals(emptyList<Throwable>(), uncaughtDuring { m = launch(MembershipActivity::class.java).get(); settle(1500) })
        assertEquals(listOf("Alex Rivera", "", "", ""), listOf(R.id.textView_name_membership, R.id.textView_membership_number_membership,
            R.id.textView_expiry_date_membership, R.id.textView_benefits_membership).map { m.text(it) })
    }

    /**
     * Leaving for the profile and coming back runs pause, stop, restart and resume on the same
     * controller. The pass button, found once before, must be visible again afterwards.
     */
    @Test
    fun passButtonComesBackWhenTheCardIsShownAgain() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        signIn()
        val c = launch(MembershipActivity::class.java)
        val pay = c.get().findViewById<View>(R.id.button_save_to_google_pay_membership)
        settle { pay.visibility == View.VISIBLE }
        c.get().click(R.id.button_myprofile_membership)
        c.pause().stop().restart().resume()
        settle { pay.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, pay.visibility)
    }
}
