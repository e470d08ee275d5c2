/*
 * Shows one species passed in through the launching Intent: its names, note, icon and its active
 * animals, plus a bottom bar that jumps to other screens. onCreate inflates the layout, reads the
 * saved language and scrolls to the top. onStart then fills the views from the Species extra, so
 * it relies on onCreate having set the layout and language first. Tapping an animal row goes
 * through SpeciesAnimalAdapter and its view holder to that animal's own screen.
 */
package com.pelnevex.denverzoo

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso
import com.pelnevex.denverzoomobile.R
import com.pelnevex.denverzoomobile.Constants
import com.pelnevex.denverzoomobile.MainActivity
import com.pelnevex.denverzoomobile.MapsActivity
import com.pelnevex.denverzoomobile.LoginActivity
import com.pelnevex.denverzoomobile.MembershipActivity
import com.pelnevex.denverzoomobile.LocaleStringHelper
import com.pelnevex.denverzoomobile.LoginHelper

class SpeciesActivity : AppCompatActivity() {
    var species: List<Species>? = null
    /**
     * Language code read from default shared preferences in onCreate; only "es" switches the text
     * to Spanish, and any other value shows the default fields.
     */
    private var storedLanguage: String = "en"

    override fun onStart() {
        super.onStart()

        // The item listener is attached to the view with id navigation, while the checked Animals
        // item below is looked up in species_navigation.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.species_navigation)
        val menuView = bottomNavigationView.getMenu()
        // Index 2 is taken as the Animals entry; it is relabelled in the current locale and marked
        // checked so the bar highlights this screen.
        val animalsMenuItem = menuView.getItem(2)
        // The double bang throws if the theme provides no action bar.
        this.getSupportActionBar()!!.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this)
        animalsMenuItem.setTitle(LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this))
        animalsMenuItem.setChecked(true)

        // May be null when the extra is absent; the cast below then throws.
        val speciesExtra: Species? = getIntent().getParcelableExtra("Species")

        runOnUiThread(object: Runnable {
            override fun run() {
                val commonName = findViewById<TextView>(R.id.species_common_name)
                val latinName = findViewById<TextView>(R.id.textView_species_latin)
                val speciesNote = findViewById<TextView>(R.id.textView_species_description)
                val headerTextTop = findViewById<TextView>(R.id.textView_meet_our)

                latinName.setText(speciesExtra?.scientificName)
                if (storedLanguage.equals("es")) {
                    // A species without Spanish text shows its default name and note instead.
                    commonName.setText((speciesExtra?.commonName_es ?: speciesExtra?.commonName)?.trim())
                    speciesNote.setText((speciesExtra?.speciesNote_es ?: speciesExtra?.speciesNote)?.trim())
                    // Builds the header by upper-casing the name and adding S, so a name of Leon
                    // gives CONOCE A NUESTRO LEONS.
                    headerTextTop.text = "CONOCE A NUESTRO ${(speciesExtra?.commonName_es ?: speciesExtra?.commonName)?.trim()?.toUpperCase()}S"
                } else {
                    // Unlike the Spanish branch, the default text is shown untrimmed.
                    commonName.setText(speciesExtra?.commonName)
                    speciesNote.setText(speciesExtra?.speciesNote)
                    // With a common name of Lion this reads MEET OUR LIONS.
                    headerTextTop.text = "MEET OUR ${speciesExtra?.commonName?.toUpperCase()}S"
                }

                // The icon address is the API base plus /ImagesFolder/ and the species' icon name;
                // Picasso loads it asynchronously into the header image.
                val imageUrl = Constants.BASE_API_URL + "/ImagesFolder/${speciesExtra?.iconName}"
                val imageView = findViewById<ImageView>(R.id.imageView_species_icon)
                Picasso.get().load(imageUrl).into(imageView)

                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_species_animals)
                // Only animals whose active flag is set are listed; the layout manager for this
                // list was attached in onCreate.
                recyclerView.adapter = SpeciesAnimalAdapter(speciesExtra?.animals?.filter { it.active } as MutableList<Animal>)
            }
        })


    }



    /**
     * Each handled item opens its screen and calls overridePendingTransition(0, 0) so the switch
     * has no animation. It returns true so the bar shows the item as selected; unknown ids return
     * false.
     */
    private val mOnNavigationItemSelectedListener = object :
        BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@SpeciesActivity, MainActivity::class.java)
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
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@SpeciesActivity, MapsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@SpeciesActivity, SpeciesGridActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account-> {
                    // My Account goes to membership details when LoginHelper reports a signed-in
                    // user, and to the login screen otherwise.
                    var intent = if (LoginHelper.isLoggedIn(this@SpeciesActivity))
                        Intent(this@SpeciesActivity, MembershipActivity::class.java)
                    else
                        Intent(this@SpeciesActivity, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_species)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Read here, before onStart, so the language branch there sees the stored value; a missing
        // preference gives en.
        storedLanguage = preferences.getString(this.getString(R.string.language), "en").toString()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_species_animals)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        runOnUiThread(object: Runnable {
            override fun run() {
                val nestedScrollView = findViewById<NestedScrollView>(R.id.nestedScrollView)
                // Focuses the scroll view and scrolls it to the top so the page opens at its
                // header.
                nestedScrollView.getParent().requestChildFocus(nestedScrollView, nestedScrollView)
                nestedScrollView.fullScroll(View.FOCUS_UP)
                nestedScrollView.smoothScrollTo(0, 0)
            }
        })
    }
}
