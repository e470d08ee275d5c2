/*
 * Shows one animal's details, taken from the Animal parcelled into the launching Intent under
 * SpeciesAnimalCustomViewHolder.ANIMAL_KEY, and links the bottom navigation bar to the app's other
 * screens. onCreate fills in the photo, name, sex, birthday, computed age and weight, then starts
 * a background request for the species list. When the reply lists a species containing this
 * animal, the location button is set to open MapsActivity for that species. Language-dependent
 * text is set by localize, which runs from both onCreate and onStart, so labels and notes follow
 * the stored "Language" preference each time the screen comes back into view. The options menu
 * opens a chat dialog.
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AnimalActivity : AppCompatActivity() {

    /**
     * Each branch starts its screen with animation suppressed twice, by the flag and by
     * overridePendingTransition(0, 0), and returns true so the tapped item shows as selected. An
     * id outside these five returns false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@AnimalActivity, MainActivity::class.java)
                    // Switch screens without a transition animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@AnimalActivity, SpeciesGridActivity::class.java)
                    // Switch screens without a transition animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@AnimalActivity, MapsActivity::class.java)
                    // Bring an existing MapsActivity to the front without animation
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivityIfNeeded(intent, 0)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(this@AnimalActivity, ScheduleActivity::class.java)
                    // Switch screens without a transition animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_my_account -> {
                    val intent: Intent
                    // The destination is decided by the login state at the moment of the tap:
                    // MembershipActivity when logged in, otherwise the login screen.
                    if (LoginHelper.isLoggedIn(this@AnimalActivity)) {
                        intent = Intent(this@AnimalActivity, MembershipActivity::class.java)
                    } else {
                        intent = Intent(this@AnimalActivity, LoginActivity::class.java)
                    }
                    // Switch screens without a transition animation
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
        setContentView(R.layout.activity_animal)
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Without this extra every field keeps its layout default and no species request is sent.
        val animal = intent.getParcelableExtra<Animal>(SpeciesAnimalCustomViewHolder.ANIMAL_KEY)
        if (animal != null) {
            val context: Context = this@AnimalActivity
            AnalyticsLogger(this).logAnimal(animal)
            val animalImageView: ImageView = findViewById(R.id.imageView_animal)
            // Uri.encode percent-escapes the media name so it stays one path segment, e.g. "Red
            // Panda.jpg" becomes "Red%20Panda.jpg".
            val animalImageUrl =
                Constants.BASE_API_URL + "/ImagesFolder/" + Uri.encode(animal.mediaName)
            val animalNameTextView: TextView = findViewById(R.id.textView_animal_animal_name)
            val animalSexTextView: TextView = findViewById(R.id.textView_animal_sex)
            val animalBirthdayTextView: TextView = findViewById(R.id.textView_animal_birthday)
            // Age stays null unless a non-empty birth date is present; a value such as
            // "03/15/2015" is parsed as month/day/year.
            var animalAge: Int? = null
            val animalBirthday = animal.birthDate
            if (animalBirthday != null) {
                if (animalBirthday.isNotEmpty()) {
                    val animalBirthdayDate = SimpleDateFormat("MM/dd/yyyy").parse(animalBirthday)
                    animalAge = getAge(animalBirthdayDate)
                }
            }

            val animalAgeTextView: TextView = findViewById(R.id.textView_animal_age)
            val animalWeightTextView: TextView = findViewById(R.id.textView_animal_weight)
            // onCreate already runs on the UI thread, so runOnUiThread executes this block
            // immediately rather than queuing it.
            runOnUiThread {
                // Picasso loads the image asynchronously and sets it into the view once it
                // arrives.
                Picasso.get().load(animalImageUrl).into(animalImageView)
                animalNameTextView.text = animal.name
                animalSexTextView.text = animal.sex
                animalBirthdayTextView.text = animal.birthDate
                var animalAgeString: String = "Unknown"
                // Only a missing or empty birth date shows as "Unknown"; an animal younger than
                // one year shows "0 year(s)".
                if (animalAge != null) {
                    animalAgeString = animalAge.toString() + " year(s)"
                }
                animalAgeTextView.text = animalAgeString
                animalWeightTextView.text = animal.weight

                localize(animal)
            }

            // Look up the animal's species so the location button can show it on the map
            fetchJson(animal, context)

        }
    }

    override fun onStart()
    {
        super.onStart()
        // Runs on every return to the foreground, not only the first. The toolbar, menu titles and
        // notes are therefore rebuilt from the current language each time.
        val navigation: BottomNavigationView = findViewById(R.id.navigation)
        val navigationMenu:Menu = navigation.menu
        // The item at index 2 gets this screen's title and is checked, so the bar highlights it
        // while an animal is shown.
        val menuItem= navigationMenu.getItem(2)
        val context: Context = this@AnimalActivity
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_activity_animal, context)
        menuItem.isChecked = true
        navigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        navigation.disableShiftMode()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val toolbarTitle: AppCompatTextView = findViewById(R.id.toolbar_title)
        toolbarTitle.setText(
            LocaleStringHelper.localeStringResource(
                R.string.title_activity_animal,
                context
            )
        )
        val backButton: AppCompatImageButton = findViewById(R.id.toolbar_back_button)
        backButton.setOnClickListener {
            // The toolbar's back button only finishes this screen, returning to whatever launched
            // it.
            finish()
        }
        setSupportActionBar(toolbar)
        // The visible title comes from toolbar_title, so the action bar's own title is blanked to
        // avoid showing it twice.
        supportActionBar!!.setTitle("")


        val animal = intent.getParcelableExtra<Animal>(SpeciesAnimalCustomViewHolder.ANIMAL_KEY)
        if (animal != null) {
            localize(animal)
        }
        navigation.localizeMenu(context)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the chat item is handled here; every other item goes to the default handling.
        if (item.itemId == R.id.action_chat) {
            val dialog = ChatDialogFragment.newInstance()
            dialog.show(supportFragmentManager, "chat_dialog_fragment")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the "Language" preference on each call, defaulting to "en". Only the exact value "es"
     * selects the Spanish notes; every other value shows the default notes. The section labels
     * come from LocaleStringHelper in either case.
     */
    private fun localize(animal: Animal) {
        val context: Context = this@AnimalActivity
        val pref = PreferenceManager.getDefaultSharedPreferences(this@AnimalActivity)
        val language = pref.getString("Language", "en")
        if (language == "es") {
            val animalNotesTextView: TextView = findViewById(R.id.textView_animal_notes)
            animalNotesTextView.text = animal.notes_es
        } else {
            val animalNotesTextView: TextView = findViewById(R.id.textView_animal_notes)
            animalNotesTextView.text = animal.notes
        }
        val animalDetailsDisplayTextView: TextView =
            findViewById((R.id.textView_animal_details_display))
        animalDetailsDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.details, context)
        val animalSexDisplayTextView: TextView = findViewById(R.id.textView_animal_sex_display)
        animalSexDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.sex, context)
        val animalBirthdayDisplayTextView: TextView = findViewById(R.id.textView_animal_birthday_display)
        animalBirthdayDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.birthday, context)
        val animalAgeDisplayTextView: TextView = findViewById(R.id.textView_animal_age_display)
        animalAgeDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.age, context)
        val animalWeightDisplayTextView: TextView = findViewById(R.id.textView_animal_weight_display)
        animalWeightDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.weight, context)
        val animalAboutDisplayTextView: TextView = findViewById(R.id.textView_animal_about_display)
        animalAboutDisplayTextView.text = LocaleStringHelper.localeStringResource(R.string.about, context)

    }

    /**
     * Converts elapsed milliseconds to years of 365.25 days, i.e. 31,557,600,000 ms each, and
     * rounds down. A birthday 700 days ago gives 700 / 365.25 ≈ 1.92, reported as 1.
     */
    private fun getAge(birthday: Date): Int {
        val now = Date()
        var diff = now.getTime() - birthday.getTime()

        val years = diff / (1000.0 * 60 * 60 * 24 * 365.25);
        return Math.floor(years).toInt();
    }

    /**
     * Fetches the whole species list from BASE_API_URL + "/api/Species" on OkHttp's own thread.
     * enqueue returns at once, so the location button has no click listener until a reply arrives
     * and a match is found.
     */
    private fun fetchJson(animal: Animal, context: Context)
    {
        val url = Constants.BASE_API_URL + "/api/Species"

        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                //We fetched the animals data. Let's allow the user to click the second button to see their location on the map.
                val body = response.body?.string()
                println(body)

                val gson = GsonBuilder().create()
                // An error status, an empty body or a body that is no species array ends as a
                // failed request does: the location button stays without a listener.
                val speciesArray = gson.fromReply(response, body, Array<Species>::class.java) ?: return
                // convert array into mutable list
                val speciesList = speciesArray.toMutableList()
                // looping through the species list to get animal id's
                for (species in speciesList)
                {
                    // Every species is scanned, and each match with this animal's id replaces the
                    // button's listener. If the id appeared under several species, the last one in
                    // the array decides which map opens.
                    for (speciesAnimal in species.animals)
                    {
                        if (speciesAnimal.id == animal.id)
                        {
                            val secondButton = findViewById<Button>(R.id.button_species_location_animal)
                            secondButton.setOnClickListener{
                                val intent = Intent(context, MapsActivity::class.java)
                                // Bring an existing MapsActivity to the front without animation
                                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                // The map screen receives the matching species' id under the
                                // "SpeciesId" extra.
                                intent.putExtra("SpeciesId", species.id)
                                startActivityIfNeeded(intent, 0)
                            }
                        }
                    }
                }
            }

            // A network failure only prints a line, and the location button never gets a listener.
            override fun onFailure(call: Call, e: IOException) {
                println("Failed to execute locations request")
            }
        })
    }

}//end of class
