/*
 * Shows the active species from the zoo API as a sorted grid of icons and names, narrows the grid
 * as the user types, and starts SpeciesActivity with the tapped Species as the "Species" extra.
 * fetchJson runs from both onCreate and onStart. Its OkHttp callback drops inactive species and
 * sorts by the name in the stored language. On the UI thread it then stores the full list in
 * species and installs a new adapter. The search watcher filters that stored list into another new
 * adapter on each keystroke, and a bottom navigation bar moves between the app's top-level
 * screens.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SpeciesGridActivity : AppCompatActivity() {

    /**
     * Never updated in place: each fetch and each keystroke in the search field builds a new
     * adapter and assigns it here.
     */
    var adapter: SpeciesGridAdapter? = null
    /**
     * Full sorted list of active species from the last successful fetch, null until one arrives;
     * the search filter always starts from this list rather than from the subset the grid shows.
     */
    var species: MutableList<Species>? = null
    /**
     * Read once in onCreate with "en" as default; only the value "es" changes how names are
     * filtered and sorted.
     */
    private var storedLanguage = "en"
    var mPreferences: SharedPreferences? = null

    /**
     * Each known item starts its screen with the transition suppressed and returns true so the bar
     * shows it as selected; any other id falls through to false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when(item.itemId){
            R.id.navigation_home -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                // Starts a new instance of this same activity rather than staying on the current
                // one.
                val intent = Intent(this, SpeciesGridActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val intent = Intent(this, MapsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // MembershipActivity when LoginHelper reports a login, LoginActivity otherwise.
                var intent : Intent
                if(LoginHelper.isLoggedIn(this)) {
                    intent = Intent(this, MembershipActivity::class.java)
                } else {
                    intent = Intent(this, LoginActivity::class.java)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this, ScheduleActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Runs after onCreate and on every return to the activity, so the list is fetched each time;
     * on first launch two requests are in flight and the last response to arrive sets the grid.
     */
    override fun onStart() {
        super.onStart()

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.navigation)

        val menu = bottomNavigation.menu
        // Item 2 is retitled with the animal title in the current locale and checked so the bar
        // highlights it.
        val menuItem = menu.getItem(2)

        supportActionBar!!.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)
        menuItem.isChecked = true

        fetchJson(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_species_grid)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Read only here, so the language used for filtering and sorting stays fixed for the life
        // of this activity.
        storedLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString(this.getString(R.string.language), "en").toString()

        fetchJson(this)

        // onCreate already runs on the UI thread, so runOnUiThread runs this block at once.
        runOnUiThread {
            // The position indexes the list of the adapter the grid shows.
            findViewById<GridView>(R.id.species_grid).onItemClickListener = object: AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val intent = Intent(this@SpeciesGridActivity, SpeciesActivity::class.java)
                    intent.putExtra("Species", parent!!.getItemAtPosition(position) as Species)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                }
            }
        }
        findViewById<EditText>(R.id.editText_species_search).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This is a case-insensitive substring match on the name in the stored language.
                // For example, "ion" matches "Lion". Empty text matches every species. A species
                // without a Spanish name is matched on its default name. Before the species are
                // loaded there is nothing to filter.
                if (species == null) return
                var filtered: List<Species>? = if (storedLanguage == "es"){
                    species!!.filter { (it.commonName_es ?: it.commonName).toLowerCase().contains((s!!.toString().toLowerCase())) }
                } else {
                    species!!.filter { it.commonName.toLowerCase().contains((s!!.toString().toLowerCase())) }
                }

                // The listener is replaced along with the adapter; clicked positions index the list
                // of the adapter the grid shows, which a later fetch may replace.
                adapter = SpeciesGridAdapter(this@SpeciesGridActivity, filtered as MutableList<Species>)
                runOnUiThread {
                    findViewById<GridView>(R.id.species_grid).adapter = adapter
                    findViewById<GridView>(R.id.species_grid).onItemClickListener = object: AdapterView.OnItemClickListener{
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            val intent = Intent(this@SpeciesGridActivity , SpeciesActivity::class.java)
                            intent.putExtra("Species", parent!!.getItemAtPosition(position) as Species)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            startActivity(intent)
                        }
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * The parameter only serves as the adapter's context; the callback still reads and writes this
     * activity's own fields and views.
     */
    fun fetchJson(speciesGridActivity: SpeciesGridActivity) {
        val url = Constants.BASE_API_URL + "/api/Species"

        val request = Request.Builder().url(url).build()

        // A new client is built for every call.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object: Callback{
            override fun onResponse(call: Call, response: Response) {
                // This callback runs on an OkHttp background thread. The new list is built here
                // and handed to species, the adapter and the grid on the UI thread.
                val body = response?.body?.string()
                // Prints the whole body to standard output; the body can be read only once, so it
                // is kept in body for parsing.
                println(body)

                val gson = GsonBuilder().create()

                // An error status, an empty body or a body that is not an array takes the failure
                // path.
                val fetched = gson.fromReply(response, body, Array<Species>::class.java)?.toMutableList()
                    ?: return onFailure(call, IOException("Unexpected response " + response.code))

                // Inactive species are removed before sorting, so they never reach the grid or the
                // search.
                fetched.removeAll { !it.active }

                // Kotlin's sortBy orders null before any value, so species with a null Spanish
                // name come first; lists of zero or one species skip the sort.
                if (storedLanguage == "es"){
                    if(fetched.size > 1){
                        fetched.sortBy { it.commonName_es  }
                    }
                } else {
                    if(fetched.size > 1){
                        fetched.sortBy { it.commonName  }
                    }
                }

                // species and adapter are set together on the UI thread, where the text watcher
                // also runs, so a filter sees either the old list or the new one.
                runOnUiThread {
                    species = fetched
                    adapter = SpeciesGridAdapter(speciesGridActivity, fetched)
                    val listView = findViewById<GridView>(R.id.species_grid)
                    listView.adapter = adapter
                }
            }

            // Only logs; the grid keeps the adapter it had, or has none if no fetch has succeeded
            // yet.
            override fun onFailure(call: Call, e: IOException) {
                println("Failed to execute locations request")
            }
        })
    }
}
