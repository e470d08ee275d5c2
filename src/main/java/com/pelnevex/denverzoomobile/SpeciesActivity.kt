/*
 * Shows one species passed in the launching intent under "Species": its names, description, icon
 * and a list of its active animals, with a bottom navigation bar, a custom toolbar and adopt and
 * donate buttons that open web pages in a Custom Tab. onCreate reads the saved language, sets the
 * list's layout manager, wires the two web buttons and scrolls to the top. onStart runs after it
 * on every return to the screen, rebinding the navigation, the toolbar and all species content.
 * The language read in onCreate decides in onStart whether the Spanish or the English fields are
 * shown.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.squareup.picasso.Picasso

class SpeciesActivity : AppCompatActivity() {

    var species: List<Species>? = null
    /**
     * Set from the "Language" preference in onCreate before onStart reads it; any value other than
     * "es" shows the English fields.
     */
    private var storedLanguage = "en"

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@SpeciesActivity, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@SpeciesActivity, MapsActivity::class.java)
                    // Reorder-to-front brings an existing MapsActivity in the task forward instead
                    // of stacking a new one, unlike the home, animals and schedule tabs, which
                    // start a fresh activity each time.
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@SpeciesActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(this@SpeciesActivity, ScheduleActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account ->{
                    // The same tab leads to membership when logged in and to the login screen
                    // otherwise, so the target is chosen at each tap.
                    val intent = if(LoginHelper.isLoggedIn(this@SpeciesActivity)) {
                        Intent(this@SpeciesActivity, MembershipActivity::class.java)

                    } else {
                        Intent(this@SpeciesActivity, LoginActivity::class.java)
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            // Returning false for any other id leaves the tapped item unselected.
            return false
        }
    }

    override fun onStart(){
        super.onStart()


        val bottomNavigationView : BottomNavigationView = findViewById(R.id.navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // The third menu item gets the same localized title as the toolbar and is checked, so this
        // screen's tab shows as active.
        val menuItem = bottomNavigationView.menu.getItem(2)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)
        menuItem.isChecked = true

        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)
        navigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        navigationView.disableShiftMode()

        navigationView.localizeMenu(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)

        findViewById<AppCompatImageButton>(R.id.toolbar_back_button).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        setSupportActionBar(toolbar)

        // Clearing the action bar title leaves only the custom toolbar_title text visible.
        getSupportActionBar()!!.setTitle("")

        // When the extra is missing, the screen keeps its layout defaults.
        val speciesExtra = this@SpeciesActivity.intent.getParcelableExtra<Species>("Species")



        if(speciesExtra != null){

            // onStart already runs on the UI thread, so this block runs at once rather than being
            // queued.
            runOnUiThread {
                val nameTextView = findViewById<TextView>(R.id.textView_name)
                val latinTextView = findViewById<TextView>(R.id.textView_species_latin)
                val textView_species_description = findViewById<TextView>(R.id.textView_species_description)
                val textView_meet_our = findViewById<TextView>(R.id.textView_meet_our)

                latinTextView.text = speciesExtra.scientificName

                // Spanish fields are nullable and fall back to an empty string before trimming,
                // while the English fields are used as they are; e.g. a commonName of "Lion" gives
                // "MEET OUR LIONS".
                if(storedLanguage == "es"){
                    nameTextView.text = (speciesExtra.commonName_Es ?: "").trim()
                    textView_species_description.text = (speciesExtra.speciesNote_Es ?: "").trim()
                    textView_meet_our.text = "CONOCE A NUESTRO " + (speciesExtra.commonName_Es ?: "").trim().toUpperCase() + "S"
                } else {
                    nameTextView.text = speciesExtra.commonName
                    textView_species_description.text = speciesExtra.speciesNote
                    textView_meet_our.text = "MEET OUR " + speciesExtra.commonName.toUpperCase() + "S"
                }

                val animalLocationButton = findViewById<Button>(R.id.button_species_location_species)
                animalLocationButton.setOnClickListener{

                    val context = it.context
                    val intent = Intent(context, MapsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    // If MapsActivity is already in the task, the reorder flag brings that
                    // instance forward, so the species id arrives as a new intent on it rather
                    // than in a fresh onCreate.
                    intent.putExtra("SpeciesId", speciesExtra.id)
                    startActivityIfNeeded(intent, 0)
                }


                // The icon name is URL-encoded so characters such as spaces survive in the path;
                // e.g. "red panda.png" becomes "red%20panda.png".
                val url = Constants.BASE_API_URL + "/ImagesFolder/" + Uri.encode(speciesExtra.iconName)

                val imageView = findViewById<ImageView>(R.id.imageView_species_icon)
                Picasso.get().load(url).into(imageView)

                // Only animals marked active are listed; if none are, the list is empty.
                val animals = speciesExtra.animals.filter {
                    return@filter it.active
                }

                // A new adapter is set on every onStart, so the list is rebuilt each time the
                // screen returns to the front; the layout manager it needs was attached earlier in
                // onCreate.
                findViewById<RecyclerView>(R.id.recyclerView_species_animals).adapter = SpeciesAnimalAdapter(animals)

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_species)

        val context = this

        val preferences=  PreferenceManager.getDefaultSharedPreferences(context)
        // Read here so it is ready before onStart, which runs after onCreate and chooses the
        // language of the species text.
        storedLanguage = preferences.getString("Language", "en").toString()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_species_animals)
        // The layout manager is attached once here; the adapter is attached later in onStart.
        recyclerView.layoutManager = LinearLayoutManager(context)


        findViewById<android.widget.Button>(R.id.button_adopt).text = LocaleStringHelper.localeStringResource(R.string.adopt, context)
        findViewById<android.widget.Button>(R.id.button_adopt).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                val builder = CustomTabsIntent.Builder()

                val colorSchemeParams =  CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(this@SpeciesActivity, R.color.colorMenuGray)).build()
                builder.setDefaultColorSchemeParams(colorSchemeParams)

                val customTabsIntent = builder.build()

                // launchUrl can throw, for instance when no app can open the link, so the failure
                // is shown as a localized toast instead of crashing.
                try {
                    customTabsIntent.launchUrl(this@SpeciesActivity, Uri.parse("https://tickets.wildpark.example/default.aspx?tagid=23"))

                } catch(exception: Exception){
                    Toast.makeText(this@SpeciesActivity, LocaleStringHelper.localeStringResource(R.string.browser_error, this@SpeciesActivity), Toast.LENGTH_LONG).show()
                }
            }})

        findViewById<android.widget.Button>(R.id.button_donate).text = LocaleStringHelper.localeStringResource(R.string.donate, context)
        findViewById<android.widget.Button>(R.id.button_donate).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val builder = CustomTabsIntent.Builder()

                val colorSchemeParams =  CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ContextCompat.getColor(this@SpeciesActivity, R.color.colorMenuGray)).build()
                builder.setDefaultColorSchemeParams(colorSchemeParams)

                val customTabsIntent = builder.build()

                // Same Custom Tab setup and error toast as the adopt button, only with the
                // donation page.
                try {
                    customTabsIntent.launchUrl(this@SpeciesActivity,  Uri.parse("https://wildpark.example/support/donate/"))

                } catch(exception: Exception){
                    Toast.makeText(this@SpeciesActivity, LocaleStringHelper.localeStringResource(R.string.browser_error, this@SpeciesActivity), Toast.LENGTH_LONG).show()
                }
            }
        })

        runOnUiThread {

            val nestedScrollView = findViewById<NestedScrollView>(R.id.nestedScrollView)
            // Requesting focus for the scroll view and then scrolling up makes the screen open at
            // the top rather than at a focused child lower down.
            nestedScrollView.parent.requestChildFocus(nestedScrollView, nestedScrollView)
            nestedScrollView.fullScroll(View.FOCUS_UP);
            nestedScrollView.smoothScrollTo(0, 0);

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.settings_menu, menu)
        // Returning true makes the inflated settings menu show in the action bar.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId){
            R.id.action_chat -> {
                // Only the chat action is handled here; every other item goes to the superclass.
                ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
