/*
 * Shows the signed-in member's account screen: the member's name, membership card details with a
 * QR code of the card number, counts of valid vouchers, and links to profile, settings, tickets
 * and sign-out. onCreate loads the default shared preferences before anything else reads them,
 * wires the buttons and fills in the stored contact name. onStart sets up the bottom navigation
 * and toolbar, hides the wallet button and starts two GET requests keyed by the stored ContactKey.
 * The activity itself is the callback for the membership request, while the voucher request uses
 * its own callback. A tap on the wallet button posts the card data and opens the returned save
 * link.
 */
package com.pelnevex.denverzoomobile

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.IOException
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Implements OkHttp's Callback so that onResponse and onFailure below receive the membership
 * request started in getMembershipJson; the voucher and wallet requests use separate anonymous
 * callbacks.
 */
class MembershipActivity : AppCompatActivity(), Callback {

    /**
     * Request code matched in onActivityResult and returned by getSAVE_TO_ANDROID.
     */
    private val SAVE_TO_ANDROID = 888
    /**
     * Assigned in setLanguagePreferences; reading this lateinit before onCreate has called that
     * method throws.
     */
    private lateinit var mPreferences: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor
    /**
     * Each known tab starts its screen with no transition and returns true so the tab shows as
     * selected; an unknown item id falls through to false and the selection is refused.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent = Intent(this@MembershipActivity, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val intent = Intent(this@MembershipActivity, MapsActivity::class.java)
                // REORDER_TO_FRONT brings an existing map screen forward instead of stacking a new
                // one, and startActivityIfNeeded launches only when the target is not this
                // activity.
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivityIfNeeded(intent, 0)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this@MembershipActivity, ScheduleActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val intent = Intent(this@MembershipActivity, SpeciesGridActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // The account tab reopens this screen while LoginHelper reports a login, and
                // otherwise sends the user to the login screen.
                val intent = if (LoginHelper.isLoggedIn(this)) {
                    Intent(this@MembershipActivity, MembershipActivity::class.java)
                } else {
                    Intent(this@MembershipActivity, LoginActivity::class.java)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership)
        // Must come before unpackAtmsContact below, because it assigns mPreferences, which that
        // method reads.
        setLanguagePreferences()

        findViewById<Button>(R.id.button_myprofile_membership).setOnClickListener {
            val intent = Intent(this@MembershipActivity, AccountActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_security_membership).setOnClickListener {
            val intent = Intent(this@MembershipActivity, SettingsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_my_tickets_membership).setOnClickListener {
            val intent = Intent(this@MembershipActivity, TicketsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_sign_out_membership).setOnClickListener {
            // Logs out first, then CLEAR_TOP with NEW_TASK and finish() keep Back from returning
            // to this screen after sign-out.
            LoginHelper.logout(this)
            val intent = Intent(this@MembershipActivity, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }

        // Raises the arrow above sibling views in the same parent so it is drawn over any that
        // overlap it.
        findViewById<ImageView>(R.id.imageView_tickets_arrow_membership).bringToFront()

        // Labels are localized here and again in every onStart.
        localize()
        unpackAtmsContact()
    }

    override fun onStart() {
        super.onStart()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = bottomNavigationView.menu
        // Index 4 is the fifth menu item; it is retitled and checked so the bar highlights the
        // account tab while this screen is shown.
        val menuItem = menu.getItem(4)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        menuItem.isChecked = true
        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        bottomNavigationView.disableShiftMode()
        bottomNavigationView.localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        val backButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        backButton.visibility = View.GONE
        setSupportActionBar(toolbar)
        // The action bar title is left empty because toolbar_title above already shows the screen
        // title.
        supportActionBar!!.title = ""

        val saveToGooglePayButton = findViewById<ImageButton>(R.id.button_save_to_google_pay_membership)
        // Stays hidden until a membership reply brings a non-empty card number and Play services
        // are available.
        saveToGooglePayButton.visibility = View.GONE
        // So every start fetches the membership again. Both requests are only enqueued here, and
        // their replies arrive later on OkHttp worker threads. That is why every view update they
        // make goes through runOnUiThread.
        getMembershipJson()
        localize()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_chat -> {
                ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Exposes the private request code to other callers.
     */
    fun getSAVE_TO_ANDROID(): Int {
        return SAVE_TO_ANDROID
    }

    /**
     * Reacts only to request code SAVE_TO_ANDROID. OK and cancel each give their own toast. Any
     * other result reads the wallet error code extra, which is -1 when absent, and prints "null"
     * in the message when data itself is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SAVE_TO_ANDROID -> {
                when (resultCode) {
                    Activity.RESULT_OK -> Toast.makeText(this, "Pass saved to Google Pay", Toast.LENGTH_LONG).show()
                    Activity.RESULT_CANCELED -> Toast.makeText(this, "Save to Google Pay cancelled", Toast.LENGTH_LONG).show()
                    else -> {
                        val extraErrorCode = data?.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1)
                        Toast.makeText(this, "Save to Google Pay failed: $extraErrorCode", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other code it shows the Play
     * services resolution dialog (request code 111) when the error is user-resolvable, and returns
     * false either way. It is called on the UI thread from the membership reply.
     */
    fun playServicesAvailable(): Boolean {
        val gAPI = GoogleApiAvailability.getInstance()
        val code = gAPI.isGooglePlayServicesAvailable(this)
        if (code != ConnectionResult.SUCCESS) {
            val dialog = if (gAPI.isUserResolvableError(code)) {
                gAPI.getErrorDialog(this, code, 111)
            } else {
                null
            }
            dialog?.show()
            return false
        }
        return true
    }

    /**
     * A network failure on the membership request changes nothing on screen, so the views keep
     * their previous content.
     */
    override fun onFailure(call: Call, e: IOException) {
    }

    /**
     * Reads the contact JSON saved under "ATMSContact" and shows its first and last name joined by
     * a space.
     */
    private fun unpackAtmsContact() {
        val gson = GsonBuilder().create()
        // An absent key (signed out) falls back to an empty string, which Gson turns into null; the
        // name label then keeps its layout default.
        val atmsContact = gson.fromJson(mPreferences.getString("ATMSContact", ""), ATMSContact::class.java) ?: return
        runOnUiThread {
            findViewById<TextView>(R.id.textView_name_membership).text = "${atmsContact.FirstName} ${atmsContact.LastName}"
        }
    }

    /**
     * Requests run only for a positive ContactKey; the stored default of 0 means no signed-in
     * contact. Both requests share one client and may complete in either order, because each fills
     * different views.
     */
    private fun getMembershipJson() {
        val contactKey = mPreferences.getInt("ContactKey", 0)
        if (contactKey > 0) {
            // For example, a contactKey of 42 gives BASE_API_URL +
            // "/api/ATMSMembership?contactKey=42".
            val url = Constants.BASE_API_URL + "/api/ATMSMembership?contactKey=$contactKey"
            println(url)
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val client = OkHttpClient()
            client.newCall(request).enqueue(this)

            val voucherUrl = Constants.BASE_API_URL + "/api/ATMSVoucher?contactKey=$contactKey"
            println(voucherUrl)
            val voucherRequest = Request.Builder()
                .url(voucherUrl)
                .get()
                .build()
            client.newCall(voucherRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("Failed to execute locations request")
                }

                override fun onResponse(call: Call, response: Response) {
                    // An error status is handled as a failed request.
                    if (!response.isSuccessful) return response.close()
                    val body = response.body?.string()
                    val gson = GsonBuilder().create()
                    // A null body or a JSON null parses to null and becomes an empty list, which
                    // ends in "No benefits available".
                    val voucherList = gson.fromJson(body, Array<ATMSVoucher>::class.java)?.toMutableList() ?: mutableListOf()

                    // Count valid vouchers per item description
                    val vouchersMap = mutableMapOf<String, Int>()
                    // Only vouchers with Valid true are counted. For example, two valid vouchers
                    // described A, one valid B and one invalid A give {A=2, B=1}.
                    for (voucher in voucherList) {
                        if (voucher.Valid!!) {
                            if (vouchersMap.containsKey(voucher.ItemDescription)) {
                                vouchersMap[voucher.ItemDescription!!] = vouchersMap[voucher.ItemDescription!!]!! + 1
                                print(vouchersMap[voucher.ItemDescription!!])
                            } else {
                                vouchersMap[voucher.ItemDescription!!] = 1
                            }
                        }
                    }

                    // Builds one line per description in first-seen order, because mutableMapOf
                    // keeps insertion order. {A=2, B=1} becomes "A: 2", then "B: 1", each followed
                    // by the line separator. The label is empty only when no voucher was valid.
                    var benefitsLabel = ""
                    for (item in vouchersMap) {
                        benefitsLabel += item.key + ": " + item.value + System.getProperty("line.separator")
                    }

                    runOnUiThread {
                        if (benefitsLabel.isEmpty()) {
                            findViewById<TextView>(R.id.textView_benefits_membership).text = "No benefits available"
                        } else {
                            findViewById<TextView>(R.id.textView_benefits_membership).text = benefitsLabel
                        }
                    }
                }
            })

        } else {
            // With no contact key the login screen is opened on top, and this activity is not
            // finished.
            startActivity(Intent(this@MembershipActivity, LoginActivity::class.java))
        }
    }

    /**
     * Runs on an OkHttp worker thread, so the body is read and parsed here and every view change
     * is posted through runOnUiThread.
     */
    override fun onResponse(call: Call, response: Response) {
        // An error status is silent, as a failed request is.
        if (!response.isSuccessful) return response.close()
        val body = response.body?.string()
        println(body)
        val gson = GsonBuilder().create()
        // A null parse becomes a placeholder with the sentinel expiry and empty strings. That
        // leads below to a blank expiry label, no toast, empty labels and the placeholder image.
        val membership = gson.fromJson(body, ATMSMembership::class.java) ?: ATMSMembership("0001-01-01T00:00:00", "0001-01-01T00:00:00", "0001-01-01T00:00:00", "", "", 0, 0, "", "")
        runOnUiThread {
            val expiryDateLabel = findViewById<TextView>(R.id.textView_expiry_date_membership)
            // The all-year-one sentinel marks no membership date, so the label is cleared and the
            // toast flag is false.
            val isValid = if (membership.ExpiryDate == "0001-01-01T00:00:00") {
                expiryDateLabel.text = ""
                false
            } else {
                expiryDateLabel.text = DateHelper.parseStringToShortDisplayDate(membership.ExpiryDate)
                // The flag takes DateHelper.isMembershipExpired's result, and a true value shows
                // the expiry toast below.
                DateHelper.isMembershipExpired(membership.ExpiryDate)
            }

            if (isValid) {
                // The stored value is the Date().day (day of the week, 0 to 6) of the last toast.
                // With 3 stored, a day of 3 shows nothing and a day of 4 shows the toast and
                // stores 4. A stored 0, also the default, always takes the else branch and shows
                // it.
                val expiryMessageShownDate = mPreferences.getInt("expiryMessageShownDate", 0)
                if (expiryMessageShownDate != 0) {
                    if (Date().day != expiryMessageShownDate) {
                        val expirationDateMessage = "Your membership expires soon! Expires on: " + DateHelper.parseStringToShortDisplayDate(membership.ExpiryDate)
                        Toast.makeText(applicationContext, expirationDateMessage, Toast.LENGTH_LONG).show()
                        mPreferences.edit().putInt("expiryMessageShownDate", Date().day).apply()
                    }
                } else {
                    val expirationDateMessage = "Your membership expires soon! Expires on: " + DateHelper.parseStringToShortDisplayDate(membership.ExpiryDate)
                    Toast.makeText(applicationContext, expirationDateMessage, Toast.LENGTH_LONG).show()
                    mPreferences.edit().putInt("expiryMessageShownDate", Date().day).apply()
                }
            }

            val membershipNumberLabel = findViewById<TextView>(R.id.textView_membership_number_membership)
            membershipNumberLabel.text = membership.MembershipCardNumber

            val membershipTypeLabel = findViewById<TextView>(R.id.textView_membership_type_membership)
            membershipTypeLabel.text = membership.MembershipCategory

            val data = membership.MembershipCardNumber
            // The QR encoder rejects empty contents, so an empty card number counts as none.
            if (!data.isNullOrEmpty()) {
                val writer = QRCodeWriter()
                // Encodes the card number as a 1000 by 1000 module matrix, copied pixel by pixel
                // into an RGB_565 bitmap, with set modules black and the rest white.
                val bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 1000, 1000)
                val width = bitMatrix.width
                val height = bitMatrix.height
                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                findViewById<ImageView>(R.id.imageView_qr_code_membership).setImageBitmap(bmp)
                // The save button becomes visible only with Play services, but its click listener
                // is set either way, using this reply's membership.
                if (playServicesAvailable()) {
                    findViewById<ImageButton>(R.id.button_save_to_google_pay_membership).visibility = View.VISIBLE
                }
                findViewById<ImageButton>(R.id.button_save_to_google_pay_membership).setOnClickListener {
                    saveToGooglePay(membership)
                }
            } else {
                // With no card number the wallet button is hidden and the QR image falls back to
                // the profile thumbnail.
                findViewById<ImageButton>(R.id.button_save_to_google_pay_membership).visibility = View.GONE
                findViewById<ImageView>(R.id.imageView_qr_code_membership).setImageResource(R.drawable.profile_thumbnail)
            }
        }
    }

    /**
     * Builds a JSON body from the stored contact name and the membership's number, category,
     * expiry flag and display date, then POSTs it to the wallet endpoint. A successful reply with
     * a token opens the save page through ACTION_VIEW. A network failure, an error status, an
     * unparsable body or an empty token each end in the same toast on the UI thread.
     */
    fun saveToGooglePay(membership: ATMSMembership) {
        val gson = GsonBuilder().create()
        // Uses the same stored "ATMSContact" JSON as unpackAtmsContact to fill contactName.
        val contact = gson.fromJson(mPreferences.getString("ATMSContact", ""), ATMSContact::class.java)
        val date = DateHelper.parseStringToDate(membership.ExpiryDate)
        val json = JSONObject()
        json.put("organizationIdentifier", "dzoo")
        json.put("contactName", "${contact.FirstName} ${contact.LastName}")
        json.put("membershipNumber", membership.MembershipCardNumber)
        json.put("membershipCategory", membership.MembershipCategory)
        // isExpired is true when the parsed expiry instant falls before the current time.
        json.put("isExpired", date.before(java.util.Date()))
        json.put("expiryDate", DateHelper.parseStringToShortDisplayDate(membership.ExpiryDate))
        val jsonStr = json.toString()
        // The JSON string is sent as a UTF-8 application/json request body.
        val payload = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val passUrl = Constants.WALLET_BASE_API_URL + "/api/google/pass?v=1.0"
        val passRequest = Request.Builder()
            .url(passUrl)
            .post(payload)
            .build()

        val passClient = OkHttpClient()
        passClient.newCall(passRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MembershipActivity, "Unable to save pass to Google Pay", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    val token: String?
                    try {
                        token = gson.fromJson(body, WalletResponse::class.java).token
                    } catch (ex: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@MembershipActivity, "Unable to save pass to Google Pay", Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                    // A null or empty token also gives the failure toast, so only a non-empty
                    // token reaches the save URL.
                    if (token.isNullOrEmpty()) {
                        runOnUiThread {
                            Toast.makeText(this@MembershipActivity, "Unable to save pass to Google Pay", Toast.LENGTH_LONG).show()
                        }
                        return
                    }
                    val saveUrl = "https://pay.google.com/gp/v/save/$token"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(saveUrl))
                    // Launched directly from the OkHttp callback thread, with the token appended
                    // to the save path.
                    startActivity(intent)
                } else {
                    // Closes the unread body of an error response before reporting the failure.
                    response.close()
                    runOnUiThread {
                        Toast.makeText(this@MembershipActivity, "Unable to save pass to Google Pay", Toast.LENGTH_LONG).show()
                    }
                    return
                }
            }
        })
    }

    /**
     * Sets the card title, expiration, benefits and button texts from LocaleStringHelper. It runs
     * in onCreate and again in onStart, so the texts follow the current language setting each time
     * the screen starts.
     */
    private fun localize() {
        val language = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("Language", "en")

        val membershipCardTitleLabel = findViewById<TextView>(R.id.textView_membership_card_title)
        membershipCardTitleLabel.text = LocaleStringHelper.localeStringResource(R.string.membership_card, this)

        val expirationLabel = findViewById<TextView>(R.id.textView_expiration_membership)
        expirationLabel.text = LocaleStringHelper.localeStringResource(R.string.expiration, this)

        val benefitsAvailableLabel = findViewById<TextView>(R.id.textView_benefits_available_membership)
        benefitsAvailableLabel.text = LocaleStringHelper.localeStringResource(R.string.benefits_available, this)

        findViewById<TextView>(R.id.button_my_tickets_membership).text = LocaleStringHelper.localeStringResource(R.string.my_tickets, this)
        findViewById<TextView>(R.id.button_myprofile_membership).text = LocaleStringHelper.localeStringResource(R.string.my_profile, this)
        findViewById<TextView>(R.id.button_security_membership).text = LocaleStringHelper.localeStringResource(R.string.my_settings, this)
        findViewById<TextView>(R.id.button_sign_out_membership).text = LocaleStringHelper.localeStringResource(R.string.sign_out, this)
    }

    /**
     * Loads the default shared preferences into mPreferences and opens an editor on them. onCreate
     * must call it before any preference read.
     */
    private fun setLanguagePreferences() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()
    }
}
