/*
 * Shows purchased tickets in a swipeable pager with tabs and lets the user cancel one through the
 * server. onCreate takes the ticket list from the launching Intent and either wires the ViewPager,
 * TabLayout and adapter or shows the "no tickets" text. onStart sets up the bottom navigation, the
 * toolbar and the localized titles each time the screen becomes visible. onTicketCancelled sends
 * the stored mobile user's id and the ticket key in a PUT request. On a confirmed success it drops
 * the ticket from the list and refreshes the pager, or closes the screen if that was the last
 * ticket; every failure path shows the same localized toast.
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
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class TicketScrollActivity : AppCompatActivity(), TicketCancelListener {
    /**
     * Null or empty means the "no tickets" text is shown. onTicketCancelled removes entries from
     * this list and then calls notifyDataSetChanged on the adapter built from it.
     */
    var tickets : MutableList<ATMSTicket>? = null
    /**
     * Set only when onCreate finds tickets or when fetchJson gets a response. onTicketCancelled
     * runs its guard on the same non-empty condition before it touches this field.
     */
    lateinit var pagerAdapter: TicketPagerAdapter
    lateinit var viewPager: ViewPager
    /**
     * Assigned in setLanguagePreferences during onCreate. onTicketCancelled reads the "MobileUser"
     * JSON from it, so that read needs onCreate to have run first.
     */
    private lateinit var mPreferences: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor

    /**
     * Each branch opens another screen with no transition animation and returns true so the tapped
     * item shows as selected. Any other item id falls through to false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val mainIntent = Intent(this, MainActivity::class.java)
                startActivity(mainIntent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val mapIntent = Intent(this, MapsActivity::class.java)
                // REORDER_TO_FRONT brings a running map screen forward instead of stacking a new
                // one.
                mapIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivityIfNeeded(mapIntent, 0)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this, ScheduleActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val animalsIntent = Intent(this, SpeciesGridActivity::class.java)
                startActivity(animalsIntent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {

                // The account tab goes to the membership screen when logged in and to the login
                // screen otherwise.
                val intent: Intent = if(LoginHelper.isLoggedIn(this)) {
                    Intent(this, MembershipActivity::class.java)
                } else {
                    Intent(this, LoginActivity::class.java)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }

        }
        false
    }

    private fun setLanguagePreferences() {
        // Must run before onTicketCancelled, or the lateinit read of mPreferences throws.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        mEditor = mPreferences.edit()
    }
    //Localize strings when onStart() is called
    override fun onStart() {
        super.onStart()
        // navView and bottom are the same view, looked up twice.
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val bottom = findViewById<BottomNavigationView>(R.id.navigation)
        val bottomMenu = bottom.menu
        // Index 4 is the fifth menu item; this screen treats it as the account tab and marks it
        // checked.
        val myAccountTab = bottomMenu.getItem(4)
        myAccountTab.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        myAccountTab.isChecked = true
        bottom.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        bottom.disableShiftMode()
        bottom.localizeMenu(this)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        val toolbarTitle : AppCompatTextView = findViewById(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_my_tickets, this)
        // The custom back button closes this screen and returns to whatever launched it.
        findViewById<AppCompatImageButton>(R.id.toolbar_back_button).setOnClickListener{
            finish()
        }
        setSupportActionBar(toolbar)
        // The title is cleared because toolbar_title already shows the localized text; the !!
        // holds because setSupportActionBar ran on the line above.
        supportActionBar!!.title = ""

    }
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_scroll)

        setLanguagePreferences()

         // The extra is read under the key SaleCustomViewHolder defines and cast without a check,
         // so a missing extra gives null and leads to the else branch.
         tickets = intent.getSerializableExtra(SaleCustomViewHolder.TICKETS_KEY) as MutableList<ATMSTicket>?


         if(tickets != null && tickets!!.isNotEmpty()) {


             viewPager = findViewById(R.id.ticketViewPager)

             pagerAdapter = TicketPagerAdapter(supportFragmentManager, tickets!!)

             val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
             // TabLayout tracks the pager's adapter, so tabs appear once the adapter is set below
             // even though it is linked first.
             tabLayout.setupWithViewPager(viewPager)
             findViewById<TextView>(R.id.textView_scroll_no_tickets).visibility = View.GONE

             viewPager.adapter = pagerAdapter
         } else {
             findViewById<TextView>(R.id.textView_scroll_no_tickets).visibility = View.VISIBLE

         }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.settings_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the chat item is handled here, by showing the chat dialog under a fixed tag; every
        // other item goes to the superclass.
        return if( item.itemId == R.id.action_chat ) {

            ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
            true
        } else super.onOptionsItemSelected(item)

    }


    /**
     * Builds the ticket URL from the user id and sale key and shows the spinner before the GET
     * request is queued. The response is parsed on OkHttp's worker thread, and the visibility
     * changes then move to the UI thread.
     */
    private fun fetchJson(saleKey: String, mobileUserId: String) {

        val client = OkHttpClient()
        val url = Constants.BASE_API_URL + "/api/MobileUser/$mobileUserId/ATMSSale/$saleKey/Tickets"

        val request = Request.Builder().url(url).build()

        val progress = findViewById<ProgressBar>(R.id.ticket_scroll_progress)
        progress.visibility = View.VISIBLE


        client.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                println(body)

                val gson = GsonBuilder().create()
                // The body must be a JSON array of tickets; "[]" yields an empty list, which shows
                // the "no tickets" text instead of the pager.
                val tixArray = gson.fromJson(body, Array<ATMSTicket>::class.java)

                val tix = tixArray.toMutableList()

                viewPager = findViewById(R.id.ticketViewPager)

                pagerAdapter = TicketPagerAdapter(supportFragmentManager, tix)

                val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                tabLayout.setupWithViewPager(viewPager)



                runOnUiThread {
                    if(tix.isEmpty()) {
                        findViewById<TextView>(R.id.textView_scroll_no_tickets).visibility = View.VISIBLE
                        progress.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.textView_scroll_no_tickets).visibility = View.GONE

                        viewPager.adapter = pagerAdapter
                        progress.visibility = View.GONE

                    }
                }
            }

            // A network failure only hides the spinner and leaves the rest of the screen
            // unchanged.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progress.visibility = View.GONE
                }
            }

        })
    }

    override fun onTicketCancelled(ticket: ATMSTicket) {

        // With no tickets loaded there is nothing to cancel, and the else branch shows the failure
        // toast.
        if(tickets != null && !tickets.isNullOrEmpty()) {
            val gson = GsonBuilder().create()
            // The stored user JSON is needed for its id; without a usable id no request is sent.
            val mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)

            if (mobileUser != null && mobileUser.mobileUserId != null && mobileUser.mobileUserId.isNotEmpty()) {

                // The request body has the form {"mobileUserId": <id>, "ticketKey": <key>}.
                val json = JSONObject()
                json.put("mobileUserId", mobileUser.mobileUserId)
                json.put("ticketKey", ticket.TicketKey)
                val jsonString = json.toString()

                val body: RequestBody =
                    jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

                val request: Request = Request
                    .Builder()
                    .url(Constants.BASE_API_URL + "/api/tickets/cancel")
                    .put(body)
                    .build()

                // Callbacks run on OkHttp's worker thread, so every toast is posted through
                // runOnUiThread.
                OkHttpClient().newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                Toast.makeText(
                                    this@TicketScrollActivity,
                                    LocaleStringHelper.localeStringResource(
                                        R.string.cancel_ticket_fail,
                                        this@TicketScrollActivity
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            if (!response.isSuccessful) {
                                // The response is closed before returning so its connection is
                                // released, since its body is never read on this path.
                                response.close()
                                runOnUiThread {
                                    Toast.makeText(
                                        this@TicketScrollActivity,
                                        LocaleStringHelper.localeStringResource(
                                            R.string.cancel_ticket_fail,
                                            this@TicketScrollActivity
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return
                            }
                            // A missing body becomes an empty string, which then fails the JSON
                            // parse below.
                            val rspBody = response.body?.string() ?: ""
                            // An empty or non-JSON body, or a "success" that is absent or not a
                            // boolean, counts as a refusal.
                            val success = try { JSONObject(rspBody).getBoolean("success") } catch (e: JSONException) { false }
                            if (!success) {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@TicketScrollActivity,
                                        LocaleStringHelper.localeStringResource(
                                            R.string.cancel_ticket_fail,
                                            this@TicketScrollActivity
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return
                            }

                            // With one ticket left, the screen closes instead of showing an empty
                            // pager. With three tickets, one cancel leaves two and the pager
                            // refreshes.
                            if (tickets!!.size == 1) {
                                finish()
                            } else {
                                runOnUiThread {
                                    // Every ticket sharing the cancelled key is removed. This runs
                                    // on the UI thread because the pager reads the list there.
                                    tickets!!.removeAll { t -> t.TicketKey == ticket.TicketKey }
                                    pagerAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    })
            } else {
                // No stored user id was found, so the toast appears at once and nothing is sent.
                Toast.makeText(
                    this,
                    LocaleStringHelper.localeStringResource(R.string.cancel_ticket_fail, this),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            // Reached when tickets is null or empty.
            Toast.makeText(
                this,
                LocaleStringHelper.localeStringResource(R.string.cancel_ticket_fail, this),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
