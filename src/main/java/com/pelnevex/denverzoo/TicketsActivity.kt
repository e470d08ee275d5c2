/*
 * Shows the signed-in user's ticket purchases in two tabs, active and history, with a bottom
 * navigation bar that leads to the app's other screens. onCreate loads the active list at once,
 * and a radio group reloads the list whenever the tab changes. onStart wires up the navigation
 * bar, marks the account item and applies localized text. fetchJson asks the sales API for every
 * sale belonging to the user id kept in default shared preferences and filters the reply by date
 * on the OkHttp worker thread. It then switches to the UI thread to show either a TicketsAdapter
 * list or the empty message.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TicketsActivity : AppCompatActivity() {

    private lateinit var mPreferences: SharedPreferences
    private var mEditor: SharedPreferences.Editor? = null

    /**
     * Each known item opens its screen on top of this one without finishing it, with the
     * transition animation turned off. Returning true lets the bar show the item as selected, and
     * any other id falls through to false, so that selection is refused.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val intent = Intent(this, SpeciesGridActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val intent = Intent(this, MapsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this, ScheduleActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            // The account item opens the membership screen when LoginHelper reports a signed-in
            // user and the login screen otherwise.
            R.id.navigation_my_account -> {
                run {
                    val loggedIn = LoginHelper.isLoggedIn(this)

                    var intent: Intent
                    if (loggedIn) {
                        intent = Intent(this, MembershipActivity::class.java)
                    } else {
                        intent = Intent(this, LoginActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0,0)
                    return@OnNavigationItemSelectedListener true
                }
            }
        }
        false
    }

    /**
     * The listener and titles are set here rather than in onCreate, so they are applied again each
     * time the screen comes back into view.
     */
    override fun onStart() {
        super.onStart()
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        run {
            val bottomNavigationView: BottomNavigationView = findViewById(R.id.navigation)
            val menu: Menu = bottomNavigationView.menu
            // Index 4 is the fifth item, treated here as the account item, so the menu needs at
            // least five entries; checking it highlights the account tab while this screen is
            // open. supportActionBar!! throws if the theme provides no action bar.
            val menuItem = menu.getItem(4)
            supportActionBar!!.title = LocaleStringHelper.localeStringResource(R.string.title_my_tickets, this)
            menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
            menuItem.isChecked = true
        }
        localize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickets)

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The first load is the active list, and it is requested before the radio listener is
        // attached, so it does not depend on a check event.
        fetchJson(true)

        val rv: RecyclerView = findViewById(R.id.recyclerView_purchases)
        rv.layoutManager = LinearLayoutManager(this)

        val rg: RadioGroup = findViewById(R.id.radioGroup)
        // Only the two known buttons start a request; any other id, such as the -1 reported when
        // the group is cleared, is ignored.
        rg.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (checkedId == R.id.radioButton_active_tickets) {
                    fetchJson(true)
                }
                else if (checkedId == R.id.radioButton_history_tickets) {
                    fetchJson(false)
                }
            }
        })
    }

    /**
     * Each call makes one asynchronous request with a fresh OkHttpClient, so switching tabs
     * quickly can leave two replies in flight; the check at the top of the UI block decides which
     * one is shown.
     */
    private fun fetchJson(active: Boolean) {
        var mobileUserId = mPreferences.getString("id", "") ?: return
        // With no stored id nothing is requested: the spinner is not shown and whatever list is on
        // screen stays.
        if (mobileUserId.isEmpty()) {
            print("No membership found")
        }
        else {
            // The id is appended to the query exactly as stored, without URL encoding.
            val url: String = Constants.BASE_API_URL + "/api/ATMSSale?mobileuserID=$mobileUserId"

            val progressBar: ProgressBar = findViewById(R.id.ticket_progress)
            progressBar.visibility = View.VISIBLE
            val request = Request.Builder().url(url).build()
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // This runs on an OkHttp background thread, so no view is touched until the
                    // runOnUiThread block below.
                    val body = response?.body?.string()
                    println(body)

                    val gson = GsonBuilder().create()
                    // An error status, an empty body or a body that is not an array is shown the way
                    // a failed request is.
                    val arrSale = gson.fromReply(response, body, Array<ATMSSale>::class.java)?.toMutableList()
                        ?: return onFailure(call, IOException("Unexpected response " + response.code))
                    val sales = ArrayList<ATMSSale>()

                    // Active tickets are dated after now, history tickets before now; a sale
                    // without a date is in neither
                    val todaysDate = Date()
                    // Example: a sale dated one hour from now is kept only by the active pass, and
                    // a sale dated exactly now fails both strict comparisons, so it appears in
                    // neither list.
                    if (active) {
                        for (sale in arrSale) {
                            println(sale.SaleDate)
                            if (sale.SaleDate != null && DateHelper.parseStringToDate(sale.SaleDate) > todaysDate) {
                                sales.add(sale)
                            }
                        }
                    }
                    else {
                        for (sale in arrSale) {
                            println(sale.SaleDate)
                            if (sale.SaleDate != null && DateHelper.parseStringToDate(sale.SaleDate) < todaysDate) {
                                sales.add(sale)
                            }
                        }
                    }

                    // Worked case for the check below: an active request returns after the user
                    // has picked history, so active is true and the history comparison is true.
                    // The two sides are equal and the reply is dropped, leaving the spinner for
                    // the history request to hide. If no button is checked, only an active reply
                    // is shown.
                    runOnUiThread {
                        // A reply for the tab no longer checked is dropped; the checked one's own
                        // reply shows its list.
                        if (active == (findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId == R.id.radioButton_history_tickets)) return@runOnUiThread
                        // An empty filtered list hides the RecyclerView and shows the no-purchases
                        // text, the same view state that onFailure sets.
                        if (sales.isEmpty()) {
                            val rv: RecyclerView = findViewById(R.id.recyclerView_purchases)
                            rv.visibility = View.GONE

                            val noPurchasesText: TextView = findViewById(R.id.textView_no_purchases_found_tickets)
                            noPurchasesText.visibility = View.VISIBLE

                            val progressBar: ProgressBar = findViewById(R.id.ticket_progress)
                            progressBar.visibility = View.GONE
                        } else {
                            val rv: RecyclerView = findViewById(R.id.recyclerView_purchases)
                            rv.visibility = View.VISIBLE

                            val noPurchasesText: TextView = findViewById((R.id.textView_no_purchases_found_tickets))
                            noPurchasesText.visibility = View.GONE

                            // A new adapter is built for each reply instead of updating the old
                            // one, so the list holds exactly the sales from this reply.
                            rv.adapter = TicketsAdapter(sales)
                            val progressBar: ProgressBar = findViewById(R.id.ticket_progress)
                            progressBar.visibility = View.GONE
                        }
                    }
                }
                // OkHttp calls this for network errors, and the elvis return above calls it for
                // replies that fromReply rejects. Unlike onResponse it does not check which tab is
                // checked, so a late failure can replace a list already on screen.
                override fun onFailure(call: Call, e: IOException) {

                    runOnUiThread {
                        val progressBar: ProgressBar = findViewById(R.id.ticket_progress)
                        progressBar.visibility = View.GONE

                        val rv: RecyclerView = findViewById(R.id.recyclerView_purchases)
                        rv.visibility = View.GONE

                        val noPurchasesText: TextView = findViewById(R.id.textView_no_purchases_found_tickets)
                        noPurchasesText.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Sets localized text for the two tab buttons and the empty message; it is called from
     * onStart, so the text is set again each time the screen appears.
     */
    private fun localize() {
        val activeButton: RadioButton = findViewById(R.id.radioButton_active_tickets)
        activeButton.text = LocaleStringHelper.localeStringResource(R.string.active, this)

        val historyButton: RadioButton = findViewById(R.id.radioButton_history_tickets)
        historyButton.text = LocaleStringHelper.localeStringResource(R.string.history, this)

        val npf: TextView = findViewById(R.id.textView_no_purchases_found_tickets)
        npf.text = LocaleStringHelper.localeStringResource(R.string.no_purchases_found, this)
    }

}
