/*
 * Shows a searchable grid of active zoo species loaded from the web API, and routes
 * bottom-navigation taps to the app's other screens. onCreate wires the navigation, reads the
 * stored language, starts an asynchronous fetch and attaches a search watcher. The fetch callback
 * drops inactive species, sorts by the language's common name and publishes the list and adapter
 * on the UI thread. Each search keystroke builds a new adapter from a filtered copy and rebinds
 * the grid's click listener to it. A failed or unusable response shows an offline snackbar whose
 * action retries the fetch.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SpeciesGridActivity : AppCompatActivity() {

    /**
     * Returns true for the five known item ids so the tapped item is shown as selected; any other
     * id falls through to false. Each branch calls overridePendingTransition(0, 0) right after
     * starting the activity to suppress the transition animation.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val activityIntent = Intent(this, MainActivity::class.java)
                startActivity(activityIntent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val mapIntent = Intent(this, MapsActivity::class.java)
                // REORDER_TO_FRONT brings an already running map screen to the top of the task
                // instead of stacking a new one.
                mapIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivityIfNeeded(mapIntent, 0)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val scheduleIntent = Intent(this, ScheduleActivity::class.java)
                startActivity(scheduleIntent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                // Starts this same activity class again, so the species list is fetched anew.
                val speciesIntent = Intent(this, SpeciesGridActivity::class.java)
                startActivity(speciesIntent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // The destination is chosen at tap time: the membership screen when LoginHelper
                // reports a login, otherwise the login screen.
                val dynamicIntent: Intent = if (LoginHelper.isLoggedIn(this)) {
                    Intent(this, MembershipActivity::class.java)
                } else {
                    Intent(this, LoginActivity::class.java)
                }
                dynamicIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(dynamicIntent)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the chat action is handled here; every other item goes to the superclass.
        if (item.itemId == R.id.action_chat) {
            val chatDialog = ChatDialogFragment.newInstance()
            chatDialog.show(supportFragmentManager, "chat_dialog_fragment")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    var mPreferences: SharedPreferences? = null

    /**
     * The full, unfiltered list of active species; it stays null until the fetch callback assigns
     * it on the UI thread.
     */
    var species: MutableList<Species>? = null
    /**
     * Replaced by the fetch and by every search keystroke, so it always refers to whichever list
     * the grid currently shows.
     */
    var adapter: SpeciesGridAdapter? = null
    /**
     * A value of "es" selects Spanish names for sorting and searching; any other value uses
     * commonName.
     */
    private var storedLanguage = "en"
    override fun onStart() {
	super.onStart()
	   val bottomNavigationView =  findViewById<BottomNavigationView>(R.id.navigation)
        val menu = bottomNavigationView.getMenu()
        // Index 2 is taken to be the animals item; it is retitled and checked so the bar reflects
        // the current screen.
        val menuItem = menu.getItem(2)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)
        menuItem.isChecked = true
        
        val searchEditText = findViewById<EditText>(R.id.editText_species_search)
        searchEditText.hint = LocaleStringHelper.localeStringResource(R.string.search_for_animals, this)

        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED

        bottomNavigationView.disableShiftMode()
    
        bottomNavigationView.localizeMenu(this)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        val title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        title.setText(LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this))
        val backbutton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        backbutton.setVisibility(View.GONE)
        // setSupportActionBar lets the toolbar host the options menu; the empty title leaves the
        // custom toolbar_title view as the only visible title.
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("")
   }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_species_grid)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // If getString returns null, toString turns it into the text "null", which takes the
        // non-Spanish branch.
        storedLanguage = prefs.getString("Language", "en").toString()


        // The request is asynchronous, so `species` and the grid adapter are only set later, from
        // the OkHttp callback.
        fetchJson(this)
	  runOnUiThread {
            // Positions index the full species list, matching the adapter the fetch installs; a
            // search later replaces this listener with one over the filtered list.
            val clickListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val intent = Intent(this, SpeciesActivity::class.java).apply {
                    putExtra("Species", species!!.get(position))
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
            }
            val speciesGridView: GridView = findViewById(R.id.species_grid)

            speciesGridView.onItemClickListener = clickListener
        }
        val searchEditText: EditText = findViewById(R.id.editText_species_search)
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This function is called before the text is changed
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing does nothing until the fetch has delivered at least one active species.
                if (species.isNullOrEmpty()) return

                // Matching is a case-insensitive substring test; for example the query "LI"
                // becomes "li" and matches both "Lion" and "African Lion", which keep their sorted
                // order because filter preserves order. A null Spanish name counts as empty, so it
                // matches only an empty query, and an empty query matches every species.
                val filteredList: MutableList<Species> = when (storedLanguage) {
                    "es" -> species!!.filter {
                        it.commonName_Es.orEmpty().toLowerCase().contains(s!!.toString().toLowerCase())
                    }.toMutableList()
                    else -> species!!.filter {
                        it.commonName.toLowerCase().contains(s!!.toString().toLowerCase())
                    }.toMutableList()
                }

                // Searching never modifies species; each keystroke filters the full list again
                // from scratch.
                adapter = SpeciesGridAdapter(this@SpeciesGridActivity,filteredList)
                runOnUiThread {

                    val speciesGridView: GridView = findViewById(R.id.species_grid)
                    speciesGridView.adapter = adapter

                    val clickListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        val intent = Intent(this@SpeciesGridActivity, SpeciesActivity::class.java).apply {
                            // Uses the filteredList captured by this closure, so a tapped position
                            // maps to the species actually shown in that cell.
                            putExtra("Species", filteredList.get(position))
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        startActivity(intent)
                    }
                    speciesGridView.onItemClickListener = clickListener
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // This function is called after the text is changed
            }
        })

    }
    private fun fetchJson(speciesGridActivity: SpeciesGridActivity) {

        // The call is enqueued, so this method returns at once and the result arrives later in
        // onResponse or onFailure on an OkHttp thread.
        val url = Constants.BASE_API_URL + "/api/Species"

        val request = Request.Builder().url(url).build()

        val client = OkHttpClient()
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response?.body?.string()
                println(body)


                val gson = GsonBuilder().create()

                // This runs on the OkHttp thread, not the UI thread, so the list is built here and
                // handed to `species` only when done, before the search reads it. An error status, an
                // empty body or a body that is no species array takes the failure path.
                val fetched = gson.fromReply(response, body, Array<Species>::class.java)?.toMutableList()
                if (fetched != null) {
                    print("Species not null")
                    // Inactive species are removed before sorting, so neither the grid nor the
                    // search ever sees them.
                    fetched.removeAll{!it.active}
                    // sortBy on the nullable Spanish name places species with null names first. In
                    // the English branch, a NullPointerException during sorting is caught and
                    // printed, and the grid is still shown.
                    when(storedLanguage) {
                        "es" ->  if(fetched.size > 1) {fetched.sortBy{it.commonName_Es}}
                        else ->  try {  if(fetched.size > 1) {fetched.sortBy{it.commonName}} }
                        catch (e: NullPointerException) {
                            print("species name null")
                        }
                    }
                    // The adapter is built here off the UI thread, but it is only attached to the
                    // grid inside runOnUiThread.
                    adapter = SpeciesGridAdapter(speciesGridActivity,fetched )

                    runOnUiThread {
                        // species and the grid adapter are set together on the UI thread, so the
                        // search watcher and click listener never see a list that the grid is not
                        // yet showing.
                        species = fetched
                        val speciesGridView: GridView = findViewById(R.id.species_grid)
                        speciesGridView.adapter = adapter
                    }
                } else runOnUiThread { showOfflineSnackbar() }
            }
            // Connection errors and timeouts land here; the snackbar is posted to the UI thread
            // because this callback runs on an OkHttp thread.
            override fun onFailure(call: Call, e: IOException) {
                println("Failed to execute locations request")
                runOnUiThread { showOfflineSnackbar() }

            }
        })
    }

    /**
     * The snackbar's action calls fetchJson again, and a successful retry replaces both species
     * and the grid adapter.
     */
    private fun showOfflineSnackbar() {
        val contentView = findViewById<View>(android.R.id.content)
        val offlineSnackbar = Utils.getOfflineSnackbar(
            contentView,
            View.OnClickListener { fetchJson(this@SpeciesGridActivity) }
        )
        offlineSnackbar.show()
    }

}
