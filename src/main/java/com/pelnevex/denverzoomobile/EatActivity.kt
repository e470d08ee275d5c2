/*
 * Displays food locations fetched from the API and lets the user open each location's link.
 * onCreate reads the saved language. onStart sets up the bottom navigation and toolbar, gives the
 * RecyclerView its layout manager and calls fetchJson on every start. fetchJson requests location
 * groups on OkHttp's background thread, parses them with Gson into eatLocationGroups, then
 * switches to the UI thread to install an EatLocationAdapter over the first group only. Location
 * taps come back through OnEatClickListener: a non-empty link opens in a Custom Tab, and an empty
 * one shows a dialog built from the eat_coming_soon layout.
 */
package com.pelnevex.denverzoomobile

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.GsonBuilder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class EatActivity : AppCompatActivity() {

    /**
     * Replaced wholesale by each successful fetch on OkHttp's callback thread, then read inside
     * the runOnUiThread block to build the adapter.
     */
    var eatLocationGroups = mutableListOf<LocationGroup>()
    /**
     * Loaded in onCreate from the "Language" preference, falling back to "en" when the key is
     * absent.
     */
    private var storedLanguage = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_eat)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        storedLanguage = preferences.getString("Language", "en").toString()
    }

    override fun onStart() {
        super.onStart()

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        // Taps on bottom bar items are routed to the listener defined at the end of the class,
        // which switches screens.
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val bottomNavigationView: BottomNavigationView = findViewById(R.id.navigation)
        val menu = bottomNavigationView.menu
        // Index 3 is the fourth menu item; it gets the localized eat title and is checked so the
        // bar marks this screen.
        val menuItem = menu.getItem(3)
        menuItem.setTitle(LocaleStringHelper.localeStringResource(R.string.title_eat, this))
        menuItem.setChecked(true)
        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        bottomNavigationView.disableShiftMode()
        bottomNavigationView.localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_eat, this)
        val toolbarBackButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        // The back button is hidden, and the action bar title is blanked so that only
        // toolbar_title's text is shown.
        toolbarBackButton.visibility = View.GONE
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("")

        findViewById<RecyclerView>(R.id.recyclerView_eat_locations).layoutManager = LinearLayoutManager(this)
        // Because this runs in onStart, every return to the activity sends a new request and, on
        // success, replaces the adapter.
        fetchJson()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        // Returning true makes the inflated settings_menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_chat -> {
                val dialog = ChatDialogFragment.newInstance()
                // The chat entry opens ChatDialogFragment under the tag "chat_dialog_fragment";
                // other items fall through to the default handling.
                dialog.show(supportFragmentManager, "chat_dialog_fragment")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Performs an asynchronous GET of the food location groups; neither callback is on the main
     * thread, so view work is posted with runOnUiThread.
     */
    private fun fetchJson() {
        val url = Constants.BASE_API_URL + "/api/locationgroups/foodlocations"

        val request = Request.Builder().url(url).build()

        // A new client is built for each call.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read once, before the status check, and printed to standard output
                // whether or not the request succeeded.
                val body = response?.body?.string()
                println(body)

                // A non-2xx status only logs code and message, leaving the list and any current
                // adapter as they were.
                if (!response.isSuccessful) {
                    val message = "HTTP error ${response.code}: ${response.message}"
                    println(message)
                    return
                } else {
                    val gson = GsonBuilder().create()

                    // An empty body (null from Gson) or malformed JSON ends here like an HTTP error,
                    // leaving the list unchanged.
                    eatLocationGroups = gson.fromReply(response, body, Array<LocationGroup>::class.java)?.toMutableList() ?: return
                    // An empty array sets no adapter, so the RecyclerView keeps its previous
                    // adapter, or stays blank on first load.
                    if (eatLocationGroups.isNullOrEmpty()) {
                        return
                    }

                    runOnUiThread {
                        // Only the first group is shown; if the response holds three groups,
                        // groups 2 and 3 are ignored.
                        findViewById<RecyclerView>(R.id.recyclerView_eat_locations).adapter = EatLocationAdapter(eatLocationGroups.first(), object: OnEatClickListener {
                            override fun onEatClick(loc: Location) {
                                // Build new custom tab and update to use link from API response
                                if (loc.link.length > 0) {
                                    val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                                    val params: CustomTabColorSchemeParams = CustomTabColorSchemeParams.Builder()
                                            .setToolbarColor(ContextCompat.getColor(this@EatActivity, R.color.colorMenuGray))
                                            .build()
                                    builder.setDefaultColorSchemeParams(params)
                                    var customTabsIntent = builder.build()
                                    try {
                                        // If launching fails, for example when no app can handle
                                        // the URL, the exception is caught and a localized
                                        // browser_error toast is shown.
                                        customTabsIntent.launchUrl(this@EatActivity, Uri.parse(loc.link))
                                    } catch (anfe: Exception) {
                                        Toast.makeText(this@EatActivity, LocaleStringHelper.localeStringResource(R.string.browser_error, this@EatActivity), Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    // A location with an empty link gets a dialog with localized
                                    // "coming soon" title and body text.
                                    var comingSoonView = layoutInflater.inflate(R.layout.eat_coming_soon, null)
                                    var comingSoonTitle = comingSoonView.findViewById<TextView>(R.id.eat_coming_soon_title)
                                    comingSoonTitle.text = LocaleStringHelper.localeStringResource(R.string.eat_coming_soon_title, this@EatActivity)
                                    var comingSoonBody = comingSoonView.findViewById<TextView>(R.id.eat_coming_soon_body)
                                    comingSoonBody.text = LocaleStringHelper.localeStringResource(R.string.eat_coming_soon_body, this@EatActivity)

                                    // The close button's listener captures this dialog and
                                    // dismisses it.
                                    var dialog: Dialog = Dialog(this@EatActivity)
                                    comingSoonView.findViewById<android.widget.Button>(R.id.eat_coming_soon_close_button).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            dialog.dismiss()
                                        }
                                    })

                                    dialog.setContentView(comingSoonView)
                                    dialog.show()
                                }
                            }
                        })
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A network failure is only logged; nothing on screen changes.
                println("Failed to execute locations request")
            }
        })
    }

    // Define listener for bottom navigation view
    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        // Each known item starts its screen with transitions turned off and returns true so the
        // item is shown as selected; any other id returns false.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@EatActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@EatActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@EatActivity, MapsActivity::class.java)
                    // REORDER_TO_FRONT brings an existing MapsActivity forward rather than
                    // creating a new one; startActivityIfNeeded starts it only if it is not
                    // already the target.
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    // The schedule item starts another EatActivity.
                    val intent = Intent(this@EatActivity, EatActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account -> {
                    // The account tab goes to MembershipActivity when LoginHelper reports a login,
                    // and to LoginActivity otherwise.
                    val intent = if (LoginHelper.isLoggedIn(this@EatActivity)) {
                        Intent(this@EatActivity, MembershipActivity::class.java)
                    } else {
                        /* Spawn the Login Activity. */
                        Intent(this@EatActivity, LoginActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }

            return false
        }
    }
}
