/*
 * Shows a list of scheduled items fetched from the web API, either for today's date or for
 * upcoming dates, with a two-button radio group choosing between them, and wires the bottom
 * navigation bar to the app's other screens. onCreate sets up the list and the radio listener and
 * fetches today's set. onStart re-reads the language preference, localizes the toolbar, bar and
 * labels, and fetches the checked set again. fetchJson builds the URL from the date choice and the
 * stored language, runs the request on OkHttp's background thread, and hands the parsed Schedule
 * array back to the UI thread. There it either fills a ScheduleAdapter or shows the no-events
 * text, with the spinner, list and text set to a matching state.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ScheduleActivity : BaseActivity() {

    /**
     * Language code read from the default shared preferences under "Language". fetchJson sends
     * english=false only when it is exactly "es", so any other value, including the "en" default,
     * asks for English.
     */
    private var storedLanguage: String = "en"

    /**
     * Each tab starts its activity with transitions suppressed. The Maps tab reorders an existing
     * instance to the front, while the others, including Schedule itself, start a new instance.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@ScheduleActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@ScheduleActivity, MapsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@ScheduleActivity, SpeciesGridActivity::class.java)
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
                    // The login check is made at each tap: a logged-in user goes to the membership
                    // screen and anyone else to login.
                    val intent = if (LoginHelper.isLoggedIn(this@ScheduleActivity)) {
                        Intent(this@ScheduleActivity, MembershipActivity::class.java)
                    } else {
                        Intent(this@ScheduleActivity, LoginActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            // An unknown id returns false, so the bar does not mark that item as selected.
            return false
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_schedule
    }

    override fun getNavigationMenuItemId(): Int {
        return R.id.navigation_home
    }

    override fun onStart() {
        super.onStart()
        // Read again here, not only in onCreate, so a language changed on another screen applies
        // when this one returns to the foreground. The "en" default keeps the string from being
        // null.
        this.storedLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString("Language", "en").toString()

        this.findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(this.mOnNavigationItemSelectedListener)
        val menu = this.findViewById<BottomNavigationView>(R.id.navigation).menu
        // Index 3 is the fourth item of the bar. It is retitled from the localized string and
        // checked, so the bar highlights it while this screen is shown.
        val menuItem = menu.getItem(3)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_schedule, this)
        menuItem.isChecked = true

        this.findViewById<BottomNavigationView>(R.id.navigation).labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        this.findViewById<BottomNavigationView>(R.id.navigation).disableShiftMode()

        this.findViewById<BottomNavigationView>(R.id.navigation).localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle: AppCompatTextView = this.findViewById(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_activity_schedule, context = this)
        val backbutton: AppCompatImageButton = this.findViewById(R.id.toolbar_back_button)
        backbutton.visibility = View.GONE

        setSupportActionBar(toolbar)
        // The visible title is the custom toolbar_title view set above, so the action bar's own
        // title is blanked to keep it from showing as well.
        supportActionBar!!.title = ""

        // Reapplies the radio and no-events labels, since the stored language may have changed
        // since onCreate.
        localize()

        // onCreate also fetches, so a cold start issues two requests for today. A return to the
        // screen fetches the set of the checked button.
        fetchJson(findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId != R.id.radioButton_upcoming_schedule)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lookups below. Without it they find no views, and the
        // first property access fails.
        setContentView(R.layout.activity_schedule)

        this.storedLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString("Language", "en").toString()

        this.findViewById<RecyclerView>(R.id.recyclerView_schedule).layoutManager = LinearLayoutManager(this)
        // Fetches today's set on creation, whichever button the layout checks, before the radio
        // listener is attached.
        fetchJson(true)

        this.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Only the two known buttons trigger a fetch. Any other id, such as -1 when the
                // check is cleared, is ignored.
                if (checkedId == R.id.radioButton_today_schedule) {
                    fetchJson(true)
                }
                else if (checkedId == R.id.radioButton_upcoming_schedule) {
                    fetchJson(false)
                }
            }
        })

        localize()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.settings_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the chat action is handled here: it opens ChatDialogFragment under a fixed tag and
        // consumes the event. Every other item falls through to the base class.
        if (item.itemId == R.id.action_chat) {
            val chatFragment =
                ChatDialogFragment.newInstance()
            chatFragment.show(supportFragmentManager, "chat_dialog_fragment")

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The today flag chooses which set is requested and also how the adapter formats start times.
     * Each call hides the no-events text and starts its own request, so several requests can be in
     * flight at once.
     */
    fun fetchJson(today: Boolean) {
        val noEventsFoundTextView = findViewById<TextView>(R.id.textView_no_events_found_schedule)
        noEventsFoundTextView.visibility = View.GONE

        val todaysDate = DateHelper.getTodaysDate()

        // For example, today with a stored language of "es" gives BASE_API_URL +
        // "/api/ATMSSchedule?scheduleDate=" + today's date + "&english=false". Upcoming with "en"
        // gives "...scheduleDate=null&english=true", with the literal text null sent in place of a
        // date.
        var urlString = Constants.BASE_API_URL + "/api/ATMSSchedule?scheduleDate="
        if (today) {
            urlString += todaysDate
        }
        else {
            urlString += "null"
        }
        urlString += if (this.storedLanguage == "es") "&english=false"
        else "&english=true"

        val request = Request.Builder().url(urlString).build()

        // Every path through the callbacks below hides this spinner again, including empty results
        // and network failure; a dropped reply leaves that to the fetch of the checked set.
        this.findViewById<ProgressBar>(R.id.schedule_progress).visibility = View.VISIBLE

        // A new client is built for each fetch. enqueue runs the call off the main thread and
        // invokes one of the callbacks below on a background thread, which is why every view
        // change inside them goes through runOnUiThread.
        val okhttpClient = OkHttpClient()
        okhttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response body can be read only once, so it is kept as a string for both the
                // log line and the parse. A missing body gives null.
                val body = response.body?.string()
                println(body)

                val gson = GsonBuilder().create()

                // An error status, an empty body or a body that is no array counts as no events.
                val schedulesArray = gson.fromReply(response, body, Array<Schedule>::class.java)
                // A null parse result becomes an empty list, which leads to the no-events branch
                // below.
                val schedules = schedulesArray?.toMutableList() ?: mutableListOf()

                // An empty array shows the "no events" text instead of the list. A reply for the
                // set that is no longer checked is dropped, so it cannot replace the checked one.
                runOnUiThread {
                    // The checked set is derived exactly as in onStart: any checked id other than
                    // the upcoming button, including none, counts as today.
                    if (today != (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId != R.id.radioButton_upcoming_schedule)) return@runOnUiThread
                    if (schedules.isEmpty()) {
                        this@ScheduleActivity.findViewById<RecyclerView>(R.id.recyclerView_schedule).visibility = View.GONE

                        val noEventsFoundTextView = this@ScheduleActivity.findViewById<TextView>(R.id.textView_no_events_found_schedule)
                        noEventsFoundTextView.visibility = View.VISIBLE

                        this@ScheduleActivity.findViewById<ProgressBar>(R.id.schedule_progress).visibility = View.GONE
                    } else {
                        this@ScheduleActivity.findViewById<RecyclerView>(R.id.recyclerView_schedule).visibility = View.VISIBLE

                        val noEventsFoundTextView = this@ScheduleActivity.findViewById<TextView>(R.id.textView_no_events_found_schedule)
                        noEventsFoundTextView.visibility = View.GONE

                        // A fresh adapter replaces the old one on every accepted reply. It carries
                        // today, so rows show only a time for today's set and a full date
                        // otherwise.
                        this@ScheduleActivity.findViewById<RecyclerView>(R.id.recyclerView_schedule).adapter = ScheduleAdapter(schedules, today)

                        this@ScheduleActivity.findViewById<ProgressBar>(R.id.schedule_progress).visibility = View.GONE
                    }
                }
            }

            // A network failure, cancellation or timeout shows the same no-events state as an
            // empty reply, with no error text of its own.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    this@ScheduleActivity.findViewById<RecyclerView>(R.id.recyclerView_schedule).visibility = View.GONE

                    val noEventsFoundTextView = this@ScheduleActivity.findViewById<TextView>(R.id.textView_no_events_found_schedule)
                    noEventsFoundTextView.visibility = View.VISIBLE

                    this@ScheduleActivity.findViewById<ProgressBar>(R.id.schedule_progress).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Texts come through LocaleStringHelper rather than straight from resources, so they follow
     * the stored language. Both onCreate and onStart call this.
     */
    private fun localize() {
        this.findViewById<TextView>(R.id.textView_no_events_found_schedule).text = LocaleStringHelper.localeStringResource(R.string.no_events_found, this)
        this.findViewById<RadioButton>(R.id.radioButton_today_schedule).text = LocaleStringHelper.localeStringResource(R.string.todays_schedule, this)
        this.findViewById<RadioButton>(R.id.radioButton_upcoming_schedule).text = LocaleStringHelper.localeStringResource(R.string.upcoming_events, this)
    }

}
