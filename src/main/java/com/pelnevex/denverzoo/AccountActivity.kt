/*
 * Shows the contact details stored on the device on the account screen and sends the bottom
 * navigation bar to the app's other screens. onCreate wires the navigation listener and the
 * sign-out button, opens the default shared preferences, sets the localized labels, then fills the
 * value fields from the JSON stored under "ATMSContact". onStart marks the account tab as checked,
 * retitles the action bar and that tab, and sets the labels again each time the screen becomes
 * visible. mPreferences must be assigned before fetchContactJson runs, because that method reads
 * the stored JSON from it.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.MainActivity
import com.pelnevex.denverzoomobile.MapsActivity
import com.pelnevex.denverzoomobile.LoginActivity
import com.pelnevex.denverzoomobile.MembershipActivity
import com.pelnevex.denverzoomobile.LocaleStringHelper
import com.pelnevex.denverzoomobile.LoginHelper

class AccountActivity : AppCompatActivity() {

    private lateinit var mEditor: SharedPreferences.Editor
    /**
     * Default shared preferences, assigned in onCreate; fetchContactJson reads the contact JSON
     * from here.
     */
    private lateinit var mPreferences: SharedPreferences

    // navigation menu at the bottom of the screen for selecting animals, home, map, schedule, or user
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            // Every matched branch starts its screen and returns true, so the bar shows that item
            // as selected; an unknown id falls to else and returns false, leaving the selection
            // unchanged.
            R.id.navigation_home -> {
                val openHome = Intent(this@AccountActivity,MainActivity::class.java)
                // open without a transition animation
                openHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this@AccountActivity.startActivity(openHome)
                // set animation for activity transition to none
                this@AccountActivity.overridePendingTransition(0, 0)
                true
            }
            // The account tab's target is decided at tap time: MembershipActivity when
            // LoginHelper.isLoggedIn reports true, LoginActivity otherwise.
            R.id.navigation_my_account -> {
                val openUser : Intent
                if (LoginHelper.isLoggedIn(this@AccountActivity)) {
                    openUser = Intent(this@AccountActivity, MembershipActivity::class.java)
                } else {
                    openUser = Intent(this@AccountActivity, LoginActivity::class.java)
                }
                // open without a transition animation
                openUser.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this@AccountActivity.startActivity(openUser)
                // set animation for activity transition to none
                this@AccountActivity.overridePendingTransition(0, 0)
                true
            }
            R.id.navigation_dashboard -> {
                val openMapsMain = Intent(this@AccountActivity,MapsActivity::class.java)
                // open without a transition animation
                openMapsMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this@AccountActivity.startActivity(openMapsMain)
                // set animation for activity transition to none
                this@AccountActivity.overridePendingTransition(0, 0)
                true
            }
            R.id.navigation_schedule -> {
                val openSchedule = Intent(this@AccountActivity,ScheduleActivity::class.java)
                // open without a transition animation
                openSchedule.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this@AccountActivity.startActivity(openSchedule)
                // set animation for activity transition to none
                this@AccountActivity.overridePendingTransition(0, 0)
                true
            }
            R.id.navigation_animals -> {
                val openSpeciesGrid = Intent(this@AccountActivity,SpeciesGridActivity::class.java)
                // open without a transition animation
                openSpeciesGrid.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this@AccountActivity.startActivity(openSpeciesGrid)
                // set animation for activity transition to none
                this@AccountActivity.overridePendingTransition(0, 0)
                true
            }
            else -> false
        }
    }

    private var storedLanguage: String = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()

        val signoutButton: Button = findViewById(R.id.button_signout_account)
        // FLAG_ACTIVITY_CLEAR_TOP means that if a LoginActivity is already in the task, the
        // activities above it are finished rather than a second login screen being stacked on top.
        signoutButton.setOnClickListener {
            val signout = Intent(this,LoginActivity::class.java)
            signout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(signout)
        }
        // localize sets only labels and fetchContactJson sets only values, so the two touch
        // different views and neither overwrites the other.
        this.localize()

        this.fetchContactJson()

    }

    override fun onStart() {
        super.onStart()
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        val menu = navView.menu
        // Index 4 is the fifth menu item, which this code treats as the account tab; the menu must
        // have at least five items for this call to succeed.
        val menuItem = menu.getItem(4)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        // Checking the item here keeps the account tab highlighted, because this screen can be
        // opened by an Intent rather than by a tap on the bar itself.
        menuItem.isChecked = true
        // This call runs on every start, after the one in onCreate, so the labels are re-read from
        // LocaleStringHelper whenever the screen returns to view.
        this.localize()

    }

    // update all the dynamic information on the screen from the ATMSContact JSon and display on textviews
    private fun fetchContactJson() {
        // create a Gson builder to build objects to work with the Json
        val gsonBuilder = GsonBuilder()
        // create a Gson
        val gson = gsonBuilder.create()
        // create an ATMSContact using Json as a reference to the stored Json in preferences
        // With no stored contact Gson returns null for "", and the fields keep their layout text.
        val contact = gson.fromJson(mPreferences.getString("ATMSContact",""), ATMSContact::class.java) ?: return
        // Called from onCreate on the main thread, runOnUiThread runs this block at once rather
        // than queuing it.
        this.runOnUiThread(object : Runnable {
            override fun run() {
                // show real data
                val nameTextView: TextView = findViewById(R.id.textView_name_account)
                // First and last names are joined with one space, so "Ana" and "Ruiz" display as
                // "Ana Ruiz".
                nameTextView.text = contact.FirstName + " " + contact.LastName
                val addressTextView: TextView = findViewById(R.id.textView_address_account)
                addressTextView.text = contact.Address
                val cityTextView: TextView = findViewById(R.id.textView_city_account)
                // City and Province share one line with a space between them, so "Denver" and "CO"
                // display as "Denver CO".
                cityTextView.text = contact.City + " " + contact.Province
                val zipTextView: TextView = findViewById(R.id.textView_zip_account)
                zipTextView.text = contact.PostalCode
                val phoneTextView: TextView = findViewById(R.id.textView_phone_account)
                phoneTextView.text = contact.Phone
                val emailTextView: TextView = findViewById(R.id.textView_email_account)
                emailTextView.text = contact.Email
            }
        })
    }

    /**
     * Sets the title, the field labels and the sign-out text through LocaleStringHelper; the
     * contact values are left to fetchContactJson, so repeating this in onStart keeps the loaded
     * data.
     */
    private fun localize() {
        val titleText: TextView = findViewById(R.id.textView_title_account)
        titleText.text = LocaleStringHelper.localeStringResource(R.string.contact_information, this)
        val nameLabel: TextView = findViewById(R.id.textView_name_label_account)
        nameLabel.text = LocaleStringHelper.localeStringResource(R.string.name, this)
        val addressLabel: TextView = findViewById(R.id.textView_address_label_account)
        addressLabel.text = LocaleStringHelper.localeStringResource(R.string.address, this)
        val cityLabel: TextView = findViewById(R.id.textView_city_label_account)
        cityLabel.text = LocaleStringHelper.localeStringResource(R.string.city, this)
        val zipLabel: TextView = findViewById(R.id.textView_zip_label_account)
        zipLabel.text = LocaleStringHelper.localeStringResource(R.string.zip, this)
        val phoneLabel: TextView = findViewById(R.id.textView_phone_label_account)
        phoneLabel.text = LocaleStringHelper.localeStringResource(R.string.telephone, this)
        // Button extends TextView, so looking the button up as a TextView is enough to set its
        // text.
        val signoutButton: TextView = findViewById(R.id.button_signout_account)
        signoutButton.text = LocaleStringHelper.localeStringResource(R.string.sign_out, this)
    }

}
