/*
 * Lets the user switch the app language between English and Spanish, sign out, and move to the
 * other screens through the bottom navigation bar. A language click first rewrites the resources'
 * configuration and relaunches this activity from its own intent. It then stores the language code
 * in the default shared preferences under the key named by R.string.language. Labels are filled by
 * localize() through localeStringResource, which runs on every onStart and after each language
 * click. The preferences and editor are set up in onCreate before any click listener is attached,
 * so the listeners can rely on them.
 */
package com.pelnevex.denverzoo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnevex.denverzoomobile.LocaleStringHelper.Companion.localeStringResource
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.MainActivity
import com.pelnevex.denverzoomobile.MapsActivity
import com.pelnevex.denverzoomobile.LoginActivity
import com.pelnevex.denverzoomobile.MembershipActivity
import com.pelnevex.denverzoomobile.LocaleStringHelper
import com.pelnevex.denverzoomobile.LoginHelper

import java.util.Locale

/**
 * Screen for language choice and sign-out, with the account tab marked as selected in the shared
 * bottom navigation.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; reading it before then throws because it is lateinit.
     */
    private lateinit var mPreferences: SharedPreferences;
    /**
     * One editor shared by both language buttons; each click puts one value and commits it
     * synchronously.
     */
    private var mEditor: SharedPreferences.Editor? = null;

    /**
     * Applies the locale to this activity's resources, then restarts the activity so every view is
     * inflated again with the new configuration.
     */
    private fun setLocale(locale: Locale) {

        val resources = resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        // Configuration.setLocale exists only from API 17; older devices get the field assigned
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }
        // Every API level updates the resources: createConfigurationContext would only return a
        // new context, which nothing here would use.
        resources.updateConfiguration(configuration, displayMetrics)
        // restart this activity to update the text with the new locale
        val refresh = intent
        // Suppressing transitions around both finish() and startActivity makes the restart look
        // like an in-place refresh; relaunching the original intent keeps any extras it carried.
        overridePendingTransition(0, 0)
        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // finish() only schedules the teardown, so code after this call and the caller's remaining
        // statements still run on this instance.
        finish()

        overridePendingTransition(0, 0)
        startActivity(refresh)
    }
    /**
     * Each tab starts its screen on top of this one without finishing it, and with no transition
     * animation.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                R.id.navigation_home -> {
                    val mainIntent = Intent(this@SettingsActivity, MainActivity::class.java)
                    startActivity(mainIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val mapIntent = Intent(this@SettingsActivity, MapsActivity::class.java)
                    startActivity(mapIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val speciesGridIntent = Intent(this@SettingsActivity, SpeciesGridActivity::class.java)
                    startActivity(speciesGridIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    val scheduleIntent = Intent(this@SettingsActivity, ScheduleActivity::class.java)
                    startActivity(scheduleIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
                // The account tab goes to the membership screen when LoginHelper reports a login,
                // otherwise to the login screen.
                R.id.navigation_my_account -> {
                    val loggedIn = LoginHelper.isLoggedIn(this@SettingsActivity)
                    var membershipIntent: Intent? = null
                    if(loggedIn) {
                        membershipIntent = Intent(this@SettingsActivity, MembershipActivity::class.java)
                    } else {
                        membershipIntent = Intent(this@SettingsActivity, LoginActivity::class.java)
                    }
                    membershipIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(membershipIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            // Returning false for an unknown id tells the navigation view not to mark that item as
            // selected.
            return false
        }

    }

    override fun onStart() {
        super.onStart()
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val menuView = navView.getMenu()
        // Index 4 is the fifth menu item, which this screen treats as the account tab it relabels
        // and checks.
        val item = menuView.getItem(4)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.title = localeStringResource(R.string.title_my_settings, this)
        item.title = localeStringResource(R.string.title_my_account, this)
        item.isChecked = true
        // Runs on each start, so labels are rebuilt after the restart that setLocale triggers.
        localize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Both language buttons and the sign-out button read and write this same default
        // preferences file.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()

        findViewById<Button>(R.id.button_english_settings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val locale = Locale.ENGLISH
                setLocale(locale)
                // The language code is saved after setLocale has already called finish(); the
                // click handler still completes, so the code is stored for the relaunched
                // activity.
                mEditor!!.putString(getString(R.string.language), Locale.ENGLISH.getLanguage())
                mEditor!!.commit()
                localize()
            }
        })



        findViewById<Button>(R.id.button_spanish_settings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The Spanish locale carries a country, but only its language code, es, is
                // persisted.
                val locale = Locale("es", "ES")
                setLocale(locale)
                mEditor!!.putString(getString(R.string.language), locale.getLanguage())
                mEditor!!.commit()
                localize()
            }
        })

        val signOutButton = findViewById<Button>(R.id.button_signout_settings)
        signOutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Overwrites the stored User entry and commits it synchronously before the login
                // screen opens.
                mPreferences.edit().putString("User", "").commit()
                val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                // CLEAR_TOP removes activities above an existing login screen in the task instead
                // of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        })
    }

    /**
     * Sets the texts that follow the chosen language; the English button label is never set here.
     */
    private fun localize(){
        val context: Context = this

        findViewById<TextView>(R.id.textView_language_settings_label_settings).text = localeStringResource(R.string.language_settings, context)
        findViewById<TextView>(R.id.textView_language_settings_label_settings2).text = localeStringResource(R.string.security_settings, context)
        findViewById<TextView>(R.id.textView_security_settings_label_settings2).text = "1.24.41"
        findViewById<Button>(R.id.button_spanish_settings).text = localeStringResource(R.string.spanish, context)
        findViewById<Button>(R.id.button_signout_settings).text = localeStringResource(R.string.sign_out, context)
    }
}
