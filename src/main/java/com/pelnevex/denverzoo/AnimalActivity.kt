/*
 * Shows one animal's details. It reads an Animal parcel from the launching intent, loads its photo
 * with Picasso and fills the name, sex, birthday, computed age and weight fields. It also sets the
 * notes and caption labels for the chosen language. localize runs in onCreate and again in
 * onStart, so coming back to the screen refreshes that text from the current preference. A bottom
 * bar switches to the other screens without animation.
 */
package com.pelnevex.denverzoo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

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

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class AnimalActivity : AppCompatActivity() {

    /**
     * Each recognised item starts its target activity with transitions turned off by both the
     * intent flag and overridePendingTransition(0, 0), and returns true so the bar shows that item
     * as selected.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            when (item.itemId) {
                R.id.navigation_home -> {
                    val intent = Intent(this@AnimalActivity, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return true
                }
                R.id.navigation_dashboard -> {
                    val intent = Intent(this@AnimalActivity, MapsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                    return true
                }
                R.id.navigation_animals -> {
                    val intent = Intent(this@AnimalActivity, SpeciesGridActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                R.id.navigation_schedule -> {
                    val intent = Intent(this@AnimalActivity, ScheduleActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
                // The target is chosen at tap time: a logged-in user goes to MembershipActivity,
                // anyone else to LoginActivity.
                R.id.navigation_my_account -> {
                    var intent: Intent
                    if (LoginHelper.isLoggedIn(this@AnimalActivity)) {
                        intent = Intent(this@AnimalActivity, MembershipActivity::class.java)
                    } else {
                        intent = Intent(this@AnimalActivity, LoginActivity::class.java)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
            // Any other item id is not handled, and returning false leaves the bar's selection
            // unchanged.
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_animal)
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // A missing extra gives null, which skips all the detail binding below; onStart reads the
        // same key again.
        val animal = intent.getParcelableExtra<Animal>(SpeciesAnimalCustomViewHolder.ANIMAL_KEY)

        if (animal != null) {

            // onCreate already runs on the main thread, so runOnUiThread runs this block at once
            // instead of posting it.
            runOnUiThread {
                val animalImage = findViewById<ImageView>(R.id.imageView_animal)
                val url = Constants.BASE_API_URL + "/ImagesFolder/" + animal.mediaName
                Picasso.get().load(url).into(animalImage)

                val animalName = findViewById<TextView>(R.id.textView_animal_animal_name)
                animalName.setText(animal.name)

                val animalSex = findViewById<TextView>(R.id.textView_animal_sex)
                animalSex.setText(animal.sex)

                val animalBirthday = findViewById<TextView>(R.id.textView_animal_birthday)
                animalBirthday.setText(animal.birthDate)
                // The birth date is read as MM/dd/yyyy; for example "03/15/2015" parses to March 15
                // 2015. An empty date or one in another form leaves the age blank.
                val birthDate = try { SimpleDateFormat("MM/dd/yyyy").parse(animal.birthDate) } catch (e: ParseException) { null }
                // getAge is only called for a parsed date, so a failed parse keeps age null.
                val age = if (birthDate != null) this.getAge(birthDate) else null
                val animalAge = findViewById<TextView>(R.id.textView_animal_age)
                // For example, an age of 7 shows "7 year(s)".
                animalAge.setText(if (age != null) age.toString() + " year(s)" else "")

                val animalWeight = findViewById<TextView>(R.id.textView_animal_weight)
                animalWeight.setText(animal.weight)

                localize(animal)
            }
        }
    }

    /**
     * The preference key is the text of R.string.language. Spanish notes are used only when the
     * stored value is exactly "es"; any other value, or the "en" default when nothing is stored,
     * shows the English notes. The six caption labels come from LocaleStringHelper rather than
     * from plain getString.
     */
    private fun localize(animal: Animal) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val language = sharedPref.getString(getString(R.string.language), "en")

        if (language == "es") {
            val animalNotes = findViewById<TextView>(R.id.textView_animal_notes)
            animalNotes.setText(animal.notes_es)
        } else {
            val animalNotes = findViewById<TextView>(R.id.textView_animal_notes)
            animalNotes.setText(animal.notes)
        }

        val animalDetailsDisplay = findViewById<TextView>(R.id.textView_animal_details_display)
        animalDetailsDisplay.setText(LocaleStringHelper.localeStringResource(R.string.details, this))

        val animalSexDisplay = findViewById<TextView>(R.id.textView_animal_sex_display)
        animalSexDisplay.setText(LocaleStringHelper.localeStringResource(R.string.sex, this))

        val animalBirthdayDisplay = findViewById<TextView>(R.id.textView_animal_birthday_display)
        animalBirthdayDisplay.setText(LocaleStringHelper.localeStringResource(R.string.birthday, this))

        val animalAgeDisplay = findViewById<TextView>(R.id.textView_animal_age_display)
        animalAgeDisplay.setText(LocaleStringHelper.localeStringResource(R.string.age, this))

        val animalWeightDisplay = findViewById<TextView>(R.id.textView_animal_weight_display)
        animalWeightDisplay.setText(LocaleStringHelper.localeStringResource(R.string.weight, this))

        val animalAboutDisplay = findViewById<TextView>(R.id.textView_animal_about_display)
        animalAboutDisplay.setText(LocaleStringHelper.localeStringResource(R.string.about, this))

    }

    /**
     * Runs on every start, including right after onCreate, so the title, menu label and localized
     * text follow any language change made while the screen was stopped.
     */
    override fun onStart() {
        super.onStart()

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = navigation.getMenu()
        // Index 2 is the third menu item. It is renamed to this screen's title and checked to mark
        // the current section.
        val animalsMenuItem = menu.getItem(2)
        // supportActionBar!! throws if the activity's theme provides no action bar.
        supportActionBar!!.setTitle(LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this))
        animalsMenuItem.setTitle(LocaleStringHelper.localeStringResource(R.string.title_activity_animal, this))
        animalsMenuItem.setChecked(true)

        val animal = intent.getParcelableExtra<Animal>(SpeciesAnimalCustomViewHolder.ANIMAL_KEY)

        if (animal != null) {
            localize(animal)
        }
    }

    /**
     * Counts the whole years elapsed from birthDate to now.
     */
    private fun getAge(birthDate: Date): Int {
        val now = Date()
        val timeBetween = now.getTime() - birthDate.getTime()
        // Milliseconds in an average year of 365.25 days
        val yearsBetween = timeBetween / 3.15576E10
        // Floor drops the partial year, so 10.7 years elapsed gives 10.
        return Math.floor(yearsBetween).toInt()
    }
}
