/*
 * Shows the signed-in member's contact information, read as JSON from default shared preferences
 * under the key "ATMSContact" and parsed with Gson. onCreate wires the bottom navigation and
 * sign-out button, then loads preferences before fetchContactJson reads them. Labels are localized
 * through localeStringResource both in onCreate and again in onStart, so they refresh whenever the
 * screen returns to view. onStart also marks the account tab as selected and sets up the custom
 * toolbar. The bottom navigation listener routes to the other main screens without transition
 * animations.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelnevex.denverzoomobile.LocaleStringHelper.Companion.localeStringResource

class AccountActivity : AppCompatActivity() {

    private lateinit var mPreferences: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor
    private var storedLanguage = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        //Register Custom Bottom Navigation
        val bottomNavigationView = findViewById<View>(R.id.navigation) as BottomNavigationView
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        //Set up preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()

        //Sign out button
        val signoutButton = findViewById<Button>(R.id.button_signout_account)
        signoutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val myIntent = Intent(this@AccountActivity, LoginActivity::class.java)
                // CLEAR_TOP finishes any activities above an existing LoginActivity in the task,
                // so pressing back from the login screen does not return to this account page.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(myIntent)
            }
        })

        // Sets the label texts once the layout exists; onStart repeats this.
        localize()

        //Fetch members data
        fetchContactJson()
    }

    override fun onStart() {
        super.onStart()
        //Bottom Navigation
        var menuItem: MenuItem
        var bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = bottomNavigationView.menu
        // Index 4 is the fifth menu item, the account tab; checking it highlights the tab for this
        // screen.
        menuItem = menu.getItem(4)
        menuItem.setTitle(localeStringResource(R.string.title_my_account, this))
        menuItem.isChecked = true
        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        bottomNavigationView.disableShiftMode()
        bottomNavigationView.localizeMenu(this)

        //Title bar
        val toolbarView = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        val toolbarBackbutton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        toolbarTitle.text = localeStringResource(R.string.title_my_account, this)
        toolbarBackbutton.setOnClickListener {
            finish()
        }
        // Clearing the action bar's own title leaves the custom toolbar_title view as the only
        // visible title.
        setSupportActionBar(toolbarView)
        supportActionBar!!.setTitle("")

        localize()
    }

    /**
     * Each branch opens the target screen with FLAG_ACTIVITY_NO_ANIMATION plus
     * overridePendingTransition(0, 0), so switching tabs shows no slide effect. Returning true
     * marks the tapped item as selected; unknown ids return false and leave the selection
     * unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_schedule -> {
                    val myIntent = Intent(this@AccountActivity, ScheduleActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(myIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_home -> {
                    val myIntent = Intent(this@AccountActivity, MainActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(myIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@AccountActivity, MapsActivity::class.java)
                    // REORDER_TO_FRONT brings an existing MapsActivity in the task forward instead
                    // of creating a second one.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val myIntent = Intent(this@AccountActivity, SpeciesGridActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(myIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account -> {
                    // The account tab chooses its target by login state: MembershipActivity when
                    // LoginHelper reports a login, LoginActivity otherwise.
                    val myIntent = if (LoginHelper.isLoggedIn(this@AccountActivity)) {
                        Intent(this@AccountActivity, MembershipActivity::class.java)
                    } else {
                        Intent(this@AccountActivity, LoginActivity::class.java)
                    }
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(myIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            return false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The chat action opens the chat dialog under a fixed fragment tag; any other item is
        // handled by the superclass.
        if (id == R.id.action_chat) {
            ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Gson fills ATMSContact by matching JSON keys to its property names, so the stored JSON must
     * use keys such as "FirstName" and "PostalCode". The parsed object then fills the read-only
     * value fields; the label texts are set separately in localize.
     */
    private fun fetchContactJson() {
        val gson: Gson = GsonBuilder().create()
        val membersContact = gson.fromJson(mPreferences.getString("ATMSContact", ""), ATMSContact::class.java)
        runOnUiThread(Runnable {
            //Name
            val nameTextView = findViewById<TextView>(R.id.textView_name_account)
            // Joins the two names with a space, for example "Ana" and "Ruiz" give "Ana Ruiz".
            nameTextView.text = membersContact.FirstName + " " + membersContact.LastName

            //Address
            val addressTextView = findViewById<TextView>(R.id.textView_address_account)
            addressTextView.text = membersContact.Address

            //City
            val cityTextView = findViewById<TextView>(R.id.textView_city_account)
            // City and province share one line, for example "Denver" and "CO" give "Denver CO".
            cityTextView.text = membersContact.City + " " + membersContact.Province

            //Zip
            val zipTextView = findViewById<TextView>(R.id.textView_zip_account)
            zipTextView.text = membersContact.PostalCode

            //Phone
            val phoneTextView = findViewById<TextView>(R.id.textView_phone_account)
            // Phone is nullable; a null value makes the TextView show no text.
            phoneTextView.text = membersContact.Phone

            //Email
            val emailTextView = findViewById<TextView>(R.id.textView_email_account)
            emailTextView.text = membersContact.Email
        })
    }

    /**
     * Sets every label and the sign-out button from localeStringResource, so the text follows the
     * app's chosen language rather than only the device locale.
     */
    private fun localize() {
        //Title
        val topTitle = findViewById<TextView>(R.id.textView_title_account)
        topTitle.setText(localeStringResource(R.string.contact_information, this))

        //Name
        val nameTextView = findViewById<TextView>(R.id.textView_name_label_account)
        nameTextView.setText(localeStringResource(R.string.name, this))

        //Address
        val addressTextView = findViewById<TextView>(R.id.textView_address_label_account)
        addressTextView.setText(localeStringResource(R.string.address, this))

        //City
        val cityTextView = findViewById<TextView>(R.id.textView_city_label_account)
        cityTextView.setText(localeStringResource(R.string.city, this))

        //Zip
        val zipTextView = findViewById<TextView>(R.id.textView_zip_label_account)
        zipTextView.setText(localeStringResource(R.string.zip, this))

        //Phone
        val phoneTextView = findViewById<TextView>(R.id.textView_phone_label_account)
        phoneTextView.setText(localeStringResource(R.string.telephone, this))

        val button = findViewById<TextView>(R.id.button_signout_account)
        button.setText(localeStringResource(R.string.sign_out, this))
    }
}
