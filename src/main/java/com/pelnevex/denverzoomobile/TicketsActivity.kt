/*
 * Shows the signed-in user's zoo tickets on two tabs, active and history, chosen with a radio
 * group. onCreate sets up the list and the tab listener. onStart wires the bottom navigation and
 * toolbar, empties the list and loads the checked tab. fetchJson reads the stored MobileUser and
 * downloads that user's tickets. It keeps those matching the tab, groups them by ScheduleDetailKey
 * into Event rows, and hands them to TicketsAdapter on the UI thread. onEventCancelled sends a
 * cancellation request for one event and, once it succeeds, reloads the checked tab the same way.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Passes itself to every TicketsAdapter it creates and implements EventCancelListener, whose
 * onEventCancelled handler is defined below.
 */
class TicketsActivity : AppCompatActivity(), EventCancelListener {
    /**
     * Every branch ends with overridePendingTransition(0, 0), so switching screens from the bottom
     * bar has no animation; a handled item returns true.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_animals -> {
                    val intent = Intent(this@TicketsActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@TicketsActivity, MapsActivity::class.java)
                    // REORDER_TO_FRONT brings an existing MapsActivity instance forward instead of
                    // stacking a new one, and startActivityIfNeeded skips the launch when that
                    // activity is already the one in front.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_home -> {
                    val intent = Intent(this@TicketsActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account -> {
                    val intent: Intent
                    // The account tab opens MembershipActivity for a logged-in user and
                    // LoginActivity otherwise.
                    if (LoginHelper.isLoggedIn(this@TicketsActivity)) {
                        intent = Intent(this@TicketsActivity, MembershipActivity::class.java)
                    } else {
                        intent = Intent(this@TicketsActivity, LoginActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(this@TicketsActivity, ScheduleActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            // Menu ids not listed above are reported as unhandled.
            return false
        }
    }

    /**
     * Runs each time the screen becomes visible, so the ticket list is reloaded on every return,
     * not just on first creation.
     */
    override fun onStart() {
        super.onStart()
        val navLayout = findViewById<BottomNavigationView>(R.id.navigation)
        navLayout.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val bottomNavView: BottomNavigationView = findViewById(R.id.navigation)
        val topLevelMenu = bottomNavView.menu
        // Index 4 is the fifth menu item; it is retitled and marked checked so that item shows as
        // the current tab.
        val navMyAccount = topLevelMenu.getItem(4)
        navMyAccount.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        navMyAccount.isChecked = true

        bottomNavView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        bottomNavView.disableShiftMode()
        bottomNavView.localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        title.text = LocaleStringHelper.localeStringResource(R.string.title_my_tickets, this, )

        val toolbarBackButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        toolbarBackButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        setSupportActionBar(toolbar)
        // The action bar's own title is blanked because the toolbar_title view set above carries
        // the visible title.
        supportActionBar!!.title = ""

        localize()

        // Clears any list from an earlier visit before the new request, so old rows are not shown
        // while loading.
        findViewById<RecyclerView>(R.id.recyclerView_purchases).adapter = TicketsAdapter(arrayListOf(), this)

        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        // Loads the tab that is checked now, because the radio listener only fires when the
        // selection changes.
        fetchJson(radioGroup.checkedRadioButtonId == R.id.radioButton_active_tickets)

    }

    /**
     * Holds the stored MobileUser JSON; it is set in onCreate, which runs before onStart and
     * before any tab change, so both fetch paths find it initialized.
     */
    private lateinit var mPreferences: SharedPreferences
    private var mEditor: SharedPreferences.Editor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickets)

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The layout manager is set once here, while onStart only swaps adapters.
        findViewById<RecyclerView>(R.id.recyclerView_purchases).layoutManager = LinearLayoutManager(this)

        // Switching tabs starts a new download for that tab; the reply check in fetchJson drops a
        // reply for a tab that is no longer checked.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (checkedId == R.id.radioButton_active_tickets) {
                    fetchJson(true)
                } else if (checkedId == R.id.radioButton_history_tickets) {
                    fetchJson(false)
                }
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The chat item opens ChatDialogFragment as a dialog under a fixed tag; other items go
            // to the default handling.
            R.id.action_chat -> {
                val chatFragment: ChatDialogFragment = ChatDialogFragment.newInstance()
                chatFragment.show(supportFragmentManager, "chat_dialog_fragment")
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * active selects tickets whose Active flag is true; false selects those whose flag is false.
     * Any failed or empty outcome hides the progress bar and list and shows the no-purchases text.
     */
    fun fetchJson(active: Boolean) {
        val gson = GsonBuilder().create()
        // A new Gson and OkHttpClient are built on each call; a null MobileUser skips the request
        // entirely, leaving the screen as it was.
        val mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

        if (mobileUser != null) {
            // Without a user id there is nothing to ask for, so the method returns before the
            // progress bar is shown.
            if (mobileUser.mobileUserId.isNullOrEmpty()) {
                return
            }

            findViewById<ProgressBar>(R.id.ticket_progress).visibility = View.VISIBLE

            // For a user id of 42 the request goes to BASE_API_URL + "/api/mobileuser/42/tickets";
            // both tabs use this same endpoint and filter the result locally.
            val url = Constants.BASE_API_URL + "/api/mobileuser/" + mobileUser.mobileUserId + "/tickets"
            val request = Request.Builder().url(url).build()

            OkHttpClient().newCall(request).enqueue(object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A reply for the tab that is no longer checked is dropped, so it cannot
                    // replace the list of the checked one.
                    if (active != (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.radioButton_active_tickets)) {
                        response.close()
                        return
                    }
                    // A non-2xx status is handled like an empty result: the response is closed and
                    // the no-purchases text is shown.
                    if (!response.isSuccessful) {
                        response.close()
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                findViewById<ProgressBar>(R.id.ticket_progress).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.recyclerView_purchases).visibility = View.GONE
                                findViewById<TextView>(R.id.textView_no_purchases_found_tickets).visibility = View.VISIBLE
                            }
                        })
                        return
                    }
                    // The body can be read only once, so the string is kept and passed on with the
                    // response.
                    val body = response.body?.string()
                    val atmsTicketArray = gson.fromReply(response, body, Array<ATMSTicket>::class.java)
                    // A null, empty or non-array body parses to null, which falls back to an empty
                    // list. That leads to the "no purchases" view rather than a crash here.
                    var atmsTickets = atmsTicketArray?.toMutableList() ?: arrayListOf<ATMSTicket>()

                    val ticketList = ArrayList<ATMSTicket>()
                    // The explicit comparisons with true and false mean a ticket whose Active is
                    // null, if the field allows it, lands in neither tab.
                    if (active) {
                        for (ticket in atmsTickets) {
                            if (ticket.Active == true) {
                                ticketList.add(ticket)
                            }
                        }
                    } else {
                        for (ticket in atmsTickets) {
                            if (ticket.Active == false) {
                                ticketList.add(ticket)
                            }
                        }
                    }

                    if (ticketList.isEmpty()) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                findViewById<ProgressBar>(R.id.ticket_progress).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.recyclerView_purchases).visibility = View.GONE
                                findViewById<TextView>(R.id.textView_no_purchases_found_tickets).visibility = View.VISIBLE
                            }
                        })
                        return
                    }

                    val eventList = ArrayList<Event>()
                    // Groups tickets by ScheduleDetailKey in first-seen order: keys A, B, A give
                    // two events, A with two tickets and B with one. Each event takes its
                    // description and date from the first ticket of its group, so every Event has
                    // at least one ticket.
                    for (scheduleDetailKey in ticketList.map { a -> a.ScheduleDetailKey }.distinct()) {
                        val tickets = ticketList.filter { a -> a.ScheduleDetailKey == scheduleDetailKey }
                        eventList.add(Event(tickets.first().ItemDescription, tickets.first().ScheduleDate, tickets))
                    }

                    // Newest dates come first; a single event needs no sort.
                    if (eventList.count() > 1) {
                        eventList.sortByDescending { elt -> elt.date }
                    }

                    // Updating the UI should always be done on the main UI thread
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            findViewById<RecyclerView>(R.id.recyclerView_purchases).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textView_no_purchases_found_tickets).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView_purchases).adapter =
                                    TicketsAdapter(eventList, this@TicketsActivity)
                            findViewById<ProgressBar>(R.id.ticket_progress).visibility = View.GONE
                        }
                    })


                }

                // A network failure, such as no connection or a timeout, shows the same empty
                // state as an empty ticket list.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            findViewById<ProgressBar>(R.id.ticket_progress).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView_purchases).visibility = View.GONE
                            findViewById<TextView>(R.id.textView_no_purchases_found_tickets).visibility = View.VISIBLE
                        }
                    })
                }
            })
        }
    }

    /**
     * Cancels every ticket of the event at once, because the server is sent only the event's
     * ScheduleDetailKey. All of an event's tickets share that key by the grouping in fetchJson.
     */
    override fun onEventCancelled(event: Event) {
        val gson = GsonBuilder().create()
        val mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

        if (mobileUser != null && !mobileUser.mobileUserId.isNullOrEmpty()) {
            val requestParams = JSONObject();
            requestParams.put("mobileUserId", mobileUser.mobileUserId)
            // first() relies on the event holding at least one ticket, which fetchJson guarantees
            // for the events it builds.
            requestParams.put("scheduleDetailKey", event.tickets.first().ScheduleDetailKey)

            val body = requestParams.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // The JSON body is sent with PUT, for example
            // {"mobileUserId":"42","scheduleDetailKey":...}.
            val request = Request.Builder().url(Constants.BASE_API_URL + "/api/tickets/schedulecancel").put(body).build()

            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            Toast.makeText(this@TicketsActivity, LocaleStringHelper.localeStringResource(R.string.cancel_tickets_fail, this@TicketsActivity), Toast.LENGTH_LONG).show()
                        }
                    })
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        response.close()
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@TicketsActivity, LocaleStringHelper.localeStringResource(R.string.cancel_tickets_fail, this@TicketsActivity), Toast.LENGTH_LONG).show()
                            }
                        })
                        return
                    }

                    // A missing body becomes an empty string, which the JSON parse below rejects
                    // and treats as failure.
                    val body = response.body?.string() ?: ""
                    // Cancellation counts as done only when the HTTP status is successful and the
                    // JSON body's "success" field is true. Any other outcome, an empty or non-JSON
                    // body included, shows the same failure toast.
                    val success = try { JSONObject(body).getBoolean("success") } catch (e: JSONException) { false }

                    if (!success) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@TicketsActivity, LocaleStringHelper.localeStringResource(R.string.cancel_tickets_fail, this@TicketsActivity), Toast.LENGTH_LONG).show()
                            }
                        })
                        return
                    }

                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // On success the list is emptied at once and then reloaded for the
                            // checked tab, so the cancelled event disappears or moves once the
                            // server's new data arrives.
                            findViewById<RecyclerView>(R.id.recyclerView_purchases).adapter = TicketsAdapter(arrayListOf(), this@TicketsActivity)
                            fetchJson(findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.radioButton_active_tickets)
                        }
                    })
                }
            })

            return
        }

        // Reached only when no stored user or user id exists, so the failure toast shows without
        // any request being made.
        Toast.makeText(this, LocaleStringHelper.localeStringResource(R.string.cancel_tickets_fail, this), Toast.LENGTH_LONG).show()
    }

    /**
     * Sets the tab labels and the empty-list message through LocaleStringHelper; onStart calls it,
     * so the texts are refreshed on every start.
     */
    private fun localize() {
        findViewById<RadioButton>(R.id.radioButton_active_tickets).text = LocaleStringHelper.localeStringResource(R.string.active, this)
        findViewById<RadioButton>(R.id.radioButton_history_tickets).text = LocaleStringHelper.localeStringResource(R.string.history, this)
        findViewById<TextView>(R.id.textView_no_purchases_found_tickets).text = LocaleStringHelper.localeStringResource(R.string.no_purchases_found, this)
    }
}
