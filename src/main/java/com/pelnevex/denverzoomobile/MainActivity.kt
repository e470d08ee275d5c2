/*
 * Runs the home screen: a self-advancing image slideshow, English and Spanish buttons, bottom-tab
 * navigation and a one-time fetch of a mobile user id. onCreate loads the default shared
 * preferences and one editor, which the language buttons and the network callback then share, so
 * both must exist before checkForMobileUserId runs. A language tap saves the choice and restarts
 * the activity through setLocale. The slideshow runnable reposts itself on the handler until
 * onDestroy removes it.
 */
package com.pelnevex.denverzoomobile

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {
    /**
     * Created once in onCreate; the OkHttp callback writes through it off the main thread, and
     * each commit writes to disk synchronously.
     */
    private var mEditor: SharedPreferences.Editor? = null
    private lateinit var mPreferences: SharedPreferences
    private var viewPager: ViewPager? = null
    /**
     * Built on the main thread with the activity, so the slideshow runnable runs there and may
     * touch viewPager.
     */
    private var handler: Handler = Handler()

    /**
     * Runs on every return to the screen, so the Home tab is re-checked and retitled after another
     * tab was opened.
     */
    @SuppressLint("ResourceAsColor")
    override fun onStart() {
        super.onStart()
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.navigation)
        val menu = bottomNavigationView.menu
        // The first menu item gets the Home title, so the menu layout must list Home first.
        val menuItem = menu.getItem(0)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_home, this)
        menuItem.setChecked(true)
        // The other tabs follow the stored language too, as on every other screen.
        bottomNavigationView.localizeMenu(this)

    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so the inflated views use this theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Requires a theme that provides an action bar; otherwise the !! throws.
        supportActionBar!!.hide()

        mPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()


        checkForMobileUserId()
        val englishButton: Button = findViewById(R.id.button_slideshow_english)
        val spanishButton: Button = findViewById(R.id.button_slideshow_spanish)

        englishButton.text = LocaleStringHelper.localeStringResource(R.string.english, this)
        spanishButton.text = LocaleStringHelper.localeStringResource(R.string.spanish, this)

        val boldFont: Typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val defaultFont: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)

        val config: Configuration = resources.configuration
        // Logs the current locale: locales[0] from API 24 (N) on, the older single locale field
        // before.
        println(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale)
        val userLangPreference = getLanguagePreference()
        // Anything other than "en" bolds Spanish: a stored "es" bolds Spanish, and with nothing
        // stored the "en" default bolds English.
        if ( userLangPreference == Locale.ENGLISH.language) {
            englishButton.typeface = boldFont
            spanishButton.typeface = defaultFont
        } else {
            englishButton.typeface = defaultFont
            spanishButton.typeface = boldFont
        }
        englishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setLocale(Locale.ENGLISH)
                // setLocale only calls finish and queues the restart, so this handler still runs
                // on and the commit lands before the new instance reads the preference.
                mEditor!!.putString(getString(R.string.language), Locale.ENGLISH.language)
                mEditor!!.commit()
            }
        })
        spanishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val locale = Locale("es", "ES")
                setLocale(locale)
                mEditor!!.putString(getString(R.string.language), locale.language)
                mEditor!!.commit()
            }
        })

        viewPager = findViewById(R.id.viewPager)
        val adapter = ImageAdapter(this)
        viewPager?.adapter = adapter
        // The first page change comes after 100 ms; later ones every 5000 ms.
        handler.postDelayed(runnable, 100)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending repost so the slideshow stops with the activity.
        handler.removeCallbacks(runnable)
    }

    private fun getLanguagePreference(): String? {
        return mPreferences.getString(getString(R.string.language),"en")

    }

    private fun checkForMobileUserId() {
       // An empty string, including the default when no id is saved, triggers the request; a saved
       // id skips it.
       val mobileUserId = mPreferences.getString(("id"), "")
        if (mobileUserId!!.isEmpty())  {
            val url = Constants.BASE_API_URL + "/api/MobileUser"
            val request = Request.Builder().url(url).build()
            // enqueue runs the call asynchronously; its callbacks arrive on an OkHttp worker
            // thread, not the main thread.
            val client = OkHttpClient()
            client.newCall(request).enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body  = response?.body?.string()
                    val gson = GsonBuilder().create()

                    // An error status, an empty body or a body of another shape stores nothing, as a
                    // failed request does.
                    val mobileUser = gson.fromReply(response, body, MobileUser::class.java) ?: return
                    // Once saved under "id", later launches skip the request.
                    mEditor!!.putString("id", mobileUser.id)
                    mEditor!!.commit()

                }
                override fun onFailure(call: Call, e: IOException){
                    // Nothing is stored, so the id stays empty and the next onCreate tries again.
                    println("Failed to execute locations request")
            }
            })
        }
    }

    /**
     * Each known tab starts its activity with transitions suppressed and returns true so the tab
     * shows as selected; Home starts a fresh MainActivity even when already on it.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            when (item.itemId) {
                R.id.navigation_home -> {

                    val intent = Intent(this@MainActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return@onNavigationItemSelected true
                }
                R.id.navigation_dashboard -> {

                    val intent = Intent(this@MainActivity, MapsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)


                    return@onNavigationItemSelected true
                }
                R.id.navigation_animals -> {

                    val intent = Intent(this@MainActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return@onNavigationItemSelected true
                }
                R.id.navigation_my_account -> {
                    var intent : Intent
                    // Logged-in users go to membership, others to login; only this branch also
                    // sets FLAG_ACTIVITY_NO_ANIMATION on the intent.
                    if (LoginHelper.isLoggedIn(this@MainActivity)) {
                        intent = Intent(this@MainActivity, MembershipActivity::class.java)
                    } else {
                        intent = Intent(this@MainActivity, LoginActivity::class.java)
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return@onNavigationItemSelected true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(this@MainActivity, ScheduleActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return@onNavigationItemSelected true
                }
            }
            // An unknown item id returns false, leaving the selection unchanged.
            return@onNavigationItemSelected false
        }
    }

    // Advances the slideshow every five seconds, wrapping back to the first page.
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            // Page 0 goes to 1, 1 to 2, 2 to 3, 3 to 4, and any other page to 0; with a null
            // viewPager every call does nothing.
            if (viewPager?.getCurrentItem() == 0) {
                viewPager?.setCurrentItem(1)
            } else if (viewPager?.getCurrentItem() == 1) {
                viewPager?.setCurrentItem(2)
            }else if (viewPager?.getCurrentItem() == 2){
                viewPager?.setCurrentItem(3)
            }else if (viewPager?.getCurrentItem() == 3){
                viewPager?.setCurrentItem(4)
            }
            else {
                viewPager?.setCurrentItem(0)
            }
            // Reposting here keeps the slideshow going; only removeCallbacks in onDestroy ends it.
            handler.postDelayed(this, 5000)
        }
    }

    private fun setLocale(locale: Locale?) {
        val resources = resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        // Configuration.setLocale exists from API 17 (JELLY_BEAN_MR1); older levels assign the
        // locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }
        // Every API level updates the resources: createConfigurationContext would only return a
        // new context, which nothing here would use.
        resources.updateConfiguration(configuration, displayMetrics)
        overridePendingTransition(0, 0)

        // Reuses the intent that launched this activity, so its extras carry over to the new
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        // Called around finish so neither closing nor reopening plays a transition.
        overridePendingTransition(0, 0)

        startActivity(intent)
    }

}
