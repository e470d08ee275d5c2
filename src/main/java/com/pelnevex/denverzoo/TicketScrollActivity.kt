/*
 * Loads the tickets of one sale for the mobile user id stored in preferences and shows them in a
 * tabbed pager, with a bottom bar linking to the app's other screens. onCreate sets the layout and
 * preferences. Then, if the intent carries a sale key, fetchJson requests the tickets with OkHttp.
 * The reply is parsed with Gson, and all view changes are posted back to the main thread. A
 * progress bar shows during the request and is hidden on success, on an empty list and on failure.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TicketScrollActivity : AppCompatActivity() {

    private lateinit var mPreferences: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor
    lateinit var viewPager: ViewPager
    lateinit var pagerAdapter: TicketPagerAdapter


    /**
     * Each branch opens its screen with no transition animation and returns true so the item
     * counts as handled. An unknown item id falls through to false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent = Intent(this@TicketScrollActivity, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val intent = Intent(this@TicketScrollActivity, MapsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this@TicketScrollActivity, ScheduleActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val intent = Intent(this@TicketScrollActivity, SpeciesGridActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // The account item opens the membership screen when LoginHelper reports a login,
                // and the login screen otherwise.
                val intent: Intent = if (LoginHelper.isLoggedIn(this@TicketScrollActivity)) {
                    Intent(this@TicketScrollActivity, MembershipActivity::class.java)
                } else {
                    Intent(this@TicketScrollActivity, LoginActivity::class.java)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Must run before fetchJson is called in onCreate, because the lateinit mPreferences is read
     * there and reading it uninitialised throws UninitializedPropertyAccessException.
     */
    private fun setLanguagePreferences() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()
    }

    override fun onStart() {
        super.onStart()
        val nav_view: BottomNavigationView = findViewById(R.id.navigation)
        nav_view.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.navigation)
        val bottomNavigationMenu = bottomNavigation.menu
        // Index 4 is used as the account item, so the menu needs at least five items or getItem
        // throws.
        val personIcon = bottomNavigationMenu.getItem(4)
        // The !! throws if the activity's theme provides no support action bar. Titles are re-read
        // from the current locale on every start.
        supportActionBar!!.setTitle(LocaleStringHelper.localeStringResource(R.string.title_my_tickets, this))
        personIcon.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        personIcon.isChecked = true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_scroll)
        setLanguagePreferences()
        // Without a sale key nothing is fetched, and the pager never gets an adapter.
        val saleKey = intent.getStringExtra(SaleCustomViewHolder.SALE_KEY)
        if (saleKey != null) {
            // A missing stored id falls back to the default passed to getString.
            fetchJson(saleKey, mPreferences.getString("id","").toString())
        }
    }

    private fun fetchJson(saleKey: String, mobileUserId:String) {

        // For id "42" and sale key "7" this gives BASE_API_URL followed by
        // "/api/MobileUser/42/ATMSSale/7/Tickets".
        val url = Constants.BASE_API_URL + "/api/MobileUser/"+ mobileUserId +"/ATMSSale/$saleKey/Tickets"
        val request = Request.Builder().url(url).build()
        // A new client is created for each fetch.
        val client = OkHttpClient()
        val progressBar: ProgressBar = findViewById(R.id.ticket_scroll_progress)
        progressBar.visibility = View.VISIBLE

        // enqueue runs these callbacks on an OkHttp worker thread, which is why every view change
        // below goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                // The body stream can be read only once, so its text is kept in body and handed to
                // fromReply.
                val body = response.body?.string()
                println(body)
                val gson = GsonBuilder().create()
                // An error status, an empty body or a body that is not an array takes the failure
                // path.
                val  tickets = gson.fromReply(response, body, Array<ATMSTicket>::class.java)?.toMutableList()
                    ?: return onFailure(call, IOException("Unexpected response " + response.code))

                // Reached only when parsing gave a list. The views and the lateinit fields are set
                // here on the main thread.
                runOnUiThread {
                    viewPager = findViewById<ViewPager>(R.id.ticketViewPager)
                    // The adapter's page count comes from tickets.size.
                    pagerAdapter = TicketPagerAdapter(supportFragmentManager, tickets)
                    val tabLayout : TabLayout = findViewById(R.id.tab_layout)
                    // The tab layout is linked to the pager before any adapter is set. With an
                    // empty list the adapter is never attached.
                    tabLayout.setupWithViewPager(viewPager)

                    // An empty array from the server shows the no-tickets text in place of the
                    // pager.
                    if(tickets.isEmpty()) {
                        val textViewNoTickets : TextView = findViewById(R.id.textView_scroll_no_tickets)
                        textViewNoTickets.visibility = View.VISIBLE
                        //Hide spinner
                        val progressBar: ProgressBar = findViewById(R.id.ticket_scroll_progress)
                        progressBar.visibility = View.GONE
                    }else {
                        val textViewNoTickets : TextView = findViewById(R.id.textView_scroll_no_tickets)
                        textViewNoTickets.visibility = View.GONE
                        viewPager.adapter = pagerAdapter
                        //Hide spinner
                        val progressBar: ProgressBar = findViewById(R.id.ticket_scroll_progress)
                        progressBar.visibility = View.GONE
                    }

                }
            }

            // Also called directly from onResponse when parsing fails. It only hides the spinner
            // and shows no message.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    //Hide spinner
                    val progressBar: ProgressBar = findViewById(R.id.ticket_scroll_progress)
                    progressBar.visibility = View.GONE
                }
            }
        })

    }
}
