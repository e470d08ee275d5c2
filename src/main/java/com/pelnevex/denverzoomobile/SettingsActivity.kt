/*
 * Drives a settings screen that shows the stored user's park status and the app version, and
 * offers English and Spanish buttons plus sign-out. onCreate inflates the layout, opens the
 * default shared preferences and wires the buttons; onStart then wires the bottom navigation and
 * toolbar and applies localized text. A language button changes the resource configuration,
 * restarts this activity through setLocale, stores the language code with the shared editor and
 * relabels the screen and menu. The bottom navigation leaves for the other screens without
 * transition animations.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_LABELED
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    /**
     * Default shared preferences, assigned in onCreate; they hold the "MobileUser" JSON and the
     * chosen language, so no click handler may run before onCreate.
     */
    private lateinit var mPreferences: SharedPreferences
    /**
     * One editor made in onCreate and shared by both language buttons; each click commits through
     * it.
     */
    private var mEditor: SharedPreferences.Editor? = null
    /**
     * Looks the view up on every access, so it only works after setContentView in onCreate.
     */
    private val navigation: BottomNavigationView get() = findViewById(R.id.navigation)
    /**
     * Each matched item starts its screen and returns true so it shows as selected; an unknown id
     * falls through to false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val homeIntent = Intent(this@SettingsActivity, MainActivity::class.java)
                    startActivity(homeIntent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_animals -> {
                    val animalsIntent = Intent(this@SettingsActivity, SpeciesGridActivity::class.java)
                    startActivity(animalsIntent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_schedule -> {
                    val scheduleIntent = Intent(this@SettingsActivity, ScheduleActivity::class.java)
                    startActivity(scheduleIntent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_dashboard -> {
                    val mapsIntent = Intent(this@SettingsActivity, MapsActivity::class.java)
                    // REORDER_TO_FRONT brings an existing MapsActivity forward instead of stacking
                    // a new copy.
                    mapsIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    // Request code 0 only satisfies the call signature.
                    startActivityIfNeeded(mapsIntent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account -> {
                    var myAccountIntent: Intent
                    // Logged-in users go to the membership screen; everyone else is sent to login
                    // first.
                    myAccountIntent = if (LoginHelper.isLoggedIn(this@SettingsActivity)) {
                        Intent(this@SettingsActivity, MembershipActivity::class.java)
                    } else {
                        Intent(this@SettingsActivity, LoginActivity::class.java)
                    }
                    myAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(myAccountIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Runs every time the screen becomes visible, so titles and the menu are localized again after
     * returning from another activity or a language restart.
     */
    override fun onStart() {
        super.onStart()
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val menuItem: MenuItem
        navigation.menu.apply {
            // Index 4 is the fifth menu item; it is retitled and checked so the bar highlights it
            // while this screen is shown.
            menuItem = getItem(4)
        }
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this@SettingsActivity)
        menuItem.isChecked = true
        // Keeps labels visible on every item, not only the selected one.
        navigation.labelVisibilityMode = LABEL_VISIBILITY_LABELED
        navigation.localizeMenu(this@SettingsActivity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolBarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolBarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_my_settings, this)
        val backButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        backButton.setOnClickListener {
            finish()
        }
        setSupportActionBar(toolbar)
        // get a support ActionBar corresponding to this toolbar
        val ab: ActionBar = supportActionBar!!
        // remove default title
        ab.title = ""
        // Runs after the toolbar setup so the screen's labels reflect the stored language.
        this@SettingsActivity.localize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()

        val gson: Gson = GsonBuilder().create()
        // Read from local storage
        val userJSON = mPreferences.getString("MobileUser", "")
        // Gson returns null for the empty default, so with no saved user the status text keeps its
        // layout value.
        var user: MobileUser? = gson.fromJson(userJSON, MobileUser::class.java)
        if (user != null) {
            val textStatus = findViewById<TextView>(R.id.textView_status)
            textStatus.text = if (user.inPark) LocaleStringHelper.localeStringResource(R.string.in_park, this) else LocaleStringHelper.localeStringResource(R.string.out_of_park, this)
        }

        val pInfo: PackageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        val textVersion = findViewById<TextView>(R.id.textView_version_settings)
        // With versionName "2.1" and versionCode 14 this shows the localized label followed by ":
        // 2.1.14".
        textVersion.text = LocaleStringHelper.localeStringResource(R.string.version, this) + ": " + pInfo.versionName + "." + pInfo.versionCode

        val buttonEnglish = findViewById<Button>(R.id.button_english_settings)
        buttonEnglish.setOnClickListener {
            // setLocale finishes and restarts the activity before the following lines run; the
            // preference is still written because the handler carries on to its end.
            setLocale(Locale.ENGLISH)
            // Stores the language code "en" under a key read from a string resource; commit writes
            // it synchronously.
            mEditor!!.putString(getString(R.string.language), Locale.ENGLISH.language)
            mEditor!!.commit()
            this@SettingsActivity.localize()
            navigation.localizeMenu(this@SettingsActivity)
        }
        val buttonSpanish = findViewById<Button>(R.id.button_spanish_settings)
        buttonSpanish.setOnClickListener {
            // Only the "es" language code is persisted; the "ES" region is used for this
            // configuration alone.
            val locale = Locale("es", "ES")
            setLocale(locale)
            mEditor!!.putString(getString(R.string.language), locale.language)
            mEditor!!.commit()
            localize()
            navigation.localizeMenu(this@SettingsActivity)
        }
        val buttonSignOut = findViewById<Button>(R.id.button_signout_settings)
        buttonSignOut.setOnClickListener {
            LoginHelper.logout(this@SettingsActivity)
            val loginIntent = Intent(this@SettingsActivity, LoginActivity::class.java)
            // CLEAR_TOP with NEW_TASK clears activities above the login screen, and finish removes
            // this one so Back cannot return to settings after logout.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(loginIntent);
            finish()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.settings_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_chat -> {
                // User chose the "Chat" item
                val chatDialogFragment = ChatDialogFragment.newInstance()
                // The tag lets the fragment manager find this dialog later.
                chatDialogFragment.show(supportFragmentManager, "chat_dialog_fragment")
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Changes the locale on the app resources and restarts this activity from its own intent so
     * every view is rebuilt with the new strings.
     */
    private fun setLocale(locale: Locale) {
        val resources = resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        // API 17 and above use setLocale; older levels only have the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }

        // Every API level updates the resources: createConfigurationContext would only return a
        // new context, which nothing here would use.
        resources.updateConfiguration(configuration, displayMetrics)

        // Restart this activity without animation so the new locale takes effect
        val restartIntent = getIntent()
        // Called on both sides of finish so neither the closing nor the starting activity
        // animates.
        overridePendingTransition(0, 0)
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()

        overridePendingTransition(0, 0)
        startActivity(restartIntent)
    }

    /**
     * Sets the section labels and two button captions from LocaleStringHelper, which takes this
     * activity as context, so it can be called again after a language change without rebuilding
     * the layout.
     */
    private fun localize() {
        val textLanguageLabel = findViewById<TextView>(R.id.textView_language_settings_label_settings)
        textLanguageLabel.text = LocaleStringHelper.localeStringResource(R.string.language_settings, this)
        // The id says language, but this view is given the security settings label.
        val textSecurityLabel = findViewById<TextView>(R.id.textView_language_settings_label_settings2)
        textSecurityLabel.text = LocaleStringHelper.localeStringResource(R.string.security_settings, this)

        findViewById<Button>(R.id.button_spanish_settings).text = LocaleStringHelper.localeStringResource(R.string.spanish, this)
        findViewById<Button>(R.id.button_signout_settings).text = LocaleStringHelper.localeStringResource(R.string.sign_out, this)

    }

}
