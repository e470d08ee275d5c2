/*
 * Shows the zoo's event schedule as a list that switches between today's events and upcoming
 * events through a radio group, with a bottom navigation bar leading to other screens. onCreate
 * and onStart read the saved language and call fetchJson. fetchJson builds the request URL from
 * the date choice and the language, shows a progress bar and sends the request on OkHttp's
 * background thread. The parsed Schedule array is posted back to the UI thread, where it either
 * fills the RecyclerView through a ScheduleAdapter or shows a no-events text; a failed request
 * shows the same text. Which radio button is checked decides which reply is shown, so a reply for
 * the other choice is dropped.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.GsonBuilder
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.Constants
import com.pelnevex.denverzoomobile.fromReply
import com.pelnevex.denverzoomobile.MainActivity
import com.pelnevex.denverzoomobile.MapsActivity
import com.pelnevex.denverzoomobile.LoginActivity
import com.pelnevex.denverzoomobile.MembershipActivity
import com.pelnevex.denverzoomobile.LocaleStringHelper
import com.pelnevex.denverzoomobile.LoginHelper
import com.pelnevex.denverzoomobile.BaseActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ScheduleActivity : BaseActivity() {

    /**
     * Language code read from default shared preferences. "es" makes fetchJson ask for non-English
     * text, and any other value asks for English; it stays "en" until onCreate or onStart reads
     * it.
     */
    private var storedLanguage: String = "en"

    override fun getContentViewId(): Int {
        return R.layout.activity_schedule
    }

    override fun getNavigationMenuItemId(): Int {
        return R.id.navigation_home
    }

    override fun onStart() {
        super.onStart()
        // Read again on every start, so a language changed on another screen applies to the next
        // request and to the labels set by localize.
        storedLanguage = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(this.getString(R.string.language), "en").toString()

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(navigationListener)
        // The fourth item of the bottom menu gets the schedule title and is checked, so the bar
        // marks this screen.
        val menuItem = navView.menu.getItem(3)
        // The !! throws if the activity's theme gives no action bar.
        supportActionBar!!.title = LocaleStringHelper.localeStringResource(R.string.title_activity_schedule, this)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_schedule, this)
        menuItem.isChecked = true
        localize()

        // The checked button's list is loaded, so a return to this screen keeps upcoming events
        // when that button is checked.
        fetchJson(findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId != R.id.radioButton_upcoming_schedule)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        storedLanguage = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(this.getString(R.string.language), "en")
            .toString()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_schedule)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // onStart runs after onCreate and requests again for whichever button is checked, so the
        // first launch sends two requests; only replies that match the checked button are shown.
        fetchJson(true)

        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        // Each change of the checked button starts a new request. The reply check in fetchJson
        // ignores replies for a button that is no longer checked, so quick switching cannot leave
        // the wrong list on screen.
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.radioButton_today_schedule -> {
                        fetchJson(true)
                    }

                    R.id.radioButton_upcoming_schedule -> {
                        fetchJson(false)
                    }
                }
            }
        })
        localize()
    }

    /**
     * Each known tab starts its screen without a transition and returns true so the item shows as
     * selected; any other id returns false. The schedule tab starts a new instance of this same
     * activity.
     */
    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@ScheduleActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_animals -> {
                    val intent =
                        Intent(this@ScheduleActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_dashboard -> {
                    val intent = Intent(this@ScheduleActivity, MapsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_schedule -> {
                    val intent = Intent(this@ScheduleActivity, ScheduleActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }

                R.id.navigation_my_account -> {
                    val myAccountIntent: Intent

                    // My account opens membership when LoginHelper reports a login, and otherwise
                    // opens the login screen.
                    myAccountIntent = if (LoginHelper.isLoggedIn(this@ScheduleActivity)) {
                        Intent(this@ScheduleActivity, MembershipActivity::class.java)
                    } else {
                        Intent(this@ScheduleActivity, LoginActivity::class.java)
                    }

                    myAccountIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
                    startActivity(myAccountIntent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            return false
        }
    }

    fun isEnglish(): String {
        return "&english=true"
    }

    /**
     * today true sends DateHelper's date for today as scheduleDate, and false sends the literal
     * text "null". Example: with storedLanguage "es" and today false, the URL is BASE_API_URL +
     * "/api/ATMSSchedule?scheduleDate=null&english=false".
     */
    fun fetchJson(today: Boolean) {
        val todaysDate = DateHelper.getTodaysDate()
        var url = ""

        if (today) {
            url = Constants.BASE_API_URL + "/api/ATMSSchedule?scheduleDate=$todaysDate"
        } else {
            url = Constants.BASE_API_URL + "/api/ATMSSchedule?scheduleDate=null"
        }

        // Only "es" gives english=false; "en", "fr" or any other stored value gives english=true.
        url = url + if (storedLanguage == "es") "&english=false" else "&english=true"

        val request = Request.Builder().url(url).build()
        val pb = findViewById<ProgressBar>(R.id.schedule_progress)
        // The progress bar is hidden again in each empty, filled or failure branch on the UI
        // thread.
        pb.visibility = View.VISIBLE

        // enqueue runs both callbacks off the main thread, which is why every view change below
        // goes through runOnUiThread.
        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                // An OkHttp body can be read only once, so the string is read here and the same
                // string is both printed and handed to fromReply.
                val body = response?.body?.string()
                println(body)

                val gson = GsonBuilder().create()
                // An error status, an empty body or a body that is not an array is shown the way
                // a failed request is.
                val scheduleArray = gson.fromReply(response, body, Array<Schedule>::class.java)
                    ?: return onFailure(call, IOException("Unexpected response " + response.code))

                val schedules = scheduleArray.toMutableList()

                // The check and the views are read on the UI thread, since views may only be
                // touched there. Example: a today reply (today true) that arrives after upcoming
                // was checked makes both sides of the test true, so it is dropped.
                runOnUiThread {
                    // A reply for the button no longer checked is dropped; the checked one's
                    // own reply shows its list.
                    if (today == (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.radioButton_upcoming_schedule)) return@runOnUiThread
                    // An empty list looks the same as a failure: the list is hidden and the
                    // no-events text is shown.
                    if (schedules.isEmpty()) {
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_schedule)
                        recyclerView.visibility = View.GONE
                        val notFoundTV = findViewById<TextView>(R.id.textView_no_events_found_schedule)
                        notFoundTV.visibility = View.VISIBLE
                        val pb = findViewById<ProgressBar>(R.id.schedule_progress)
                        pb.visibility = View.GONE

                    }
                    else {
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_schedule)
                        recyclerView.visibility = View.VISIBLE
                        val notFoundTV = findViewById<TextView>(R.id.textView_no_events_found_schedule)
                        notFoundTV.visibility = View.GONE
                        // Each reply gets a new adapter, which replaces the previous list as a
                        // whole.
                        recyclerView.adapter = ScheduleAdapter(schedules)
                        val pb = findViewById<ProgressBar>(R.id.schedule_progress)
                        pb.visibility = View.GONE
                    }
                }
            }
            // OkHttp calls this on network errors, and onResponse calls it for bad replies. Unlike
            // onResponse, it shows the no-events text whichever button is checked.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_schedule)
                    recyclerView.visibility = View.GONE
                    val notFoundTV = findViewById<TextView>(R.id.textView_no_events_found_schedule)
                    notFoundTV.visibility = View.VISIBLE
                    val pb = findViewById<ProgressBar>(R.id.schedule_progress)
                    pb.visibility = View.GONE
                }
            }

        })
    }

    fun getTodayURL(): String {
        return ""
    }

    /**
     * Sets the three visible labels through LocaleStringHelper. It is called from both onCreate
     * and onStart, so the labels follow the language read there.
     */
    private fun localize() {
        val noEvents = findViewById<TextView>(R.id.textView_no_events_found_schedule)
        noEvents.text = LocaleStringHelper.localeStringResource(
            R.string.no_events_found, this@ScheduleActivity
        )
        val todaysEvents = findViewById<RadioButton>(R.id.radioButton_today_schedule)
        todaysEvents.text = LocaleStringHelper.localeStringResource(
            R.string.todays_schedule, this@ScheduleActivity
        )
        val upcomingEvents = findViewById<RadioButton>(R.id.radioButton_upcoming_schedule)
        upcomingEvents.text = LocaleStringHelper.localeStringResource(
            R.string.upcoming_events, this@ScheduleActivity
        )
    }

}
