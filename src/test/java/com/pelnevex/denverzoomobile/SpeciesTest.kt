/*
 * Tests the species grid, the species screen and the animal screen under Robolectric, using seed
 * records from the stub backend. The record, species and animal helpers build Species and Animal
 * parcelables straight from backend.data, and these are passed to the detail screens through open.
 * The edit lambdas change the seed JsonObject in place, so the backend serves the edited record as
 * well for the rest of that test. The grid tests read the laid-out cells and check sorting,
 * search, opening a species, and the offline snackbar with its retry. The detail tests check the
 * shown texts, the intents their buttons start, the analytics event, and how a broken species
 * reply is handled.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Species grid, species and animal screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp", shadows = [StartApp.StartIfNeeded::class])
class SpeciesTest : AppTest() {
    @Before
    fun clearAnalytics() {
        // Clearing the log before each test lets the animal test require exactly one event.
        FirebaseAnalytics.getInstance(app).events.clear()
    }

    /**
     * Throws if no seed species has this id, so a mistyped id fails the test at once.
     */
    private fun record(id: String) = backend.data["species"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == id }
    /**
     * The edit runs on the record inside backend.data, not on a copy, so the stub's species reply
     * changes too.
     */
    private fun species(id: String, edit: JsonObject.() -> Unit = {}) = Gson().fromJson(record(id).also(edit), Species::class.java)
    /**
     * Picks the animal by name from that species' animals array and applies the same in-place
     * edit.
     */
    private fun animal(species: String, name: String, edit: JsonObject.() -> Unit = {}) =
        Gson().fromJson(record(species)["animals"].asJsonArray.map { it.asJsonObject }.first { it["name"].asString == name }.also(edit), Animal::class.java)
    private fun GridView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.textView_species_name).text.toString() }
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The parcelable is put on the intent under key, the way the app passes a species or animal to
     * its screen.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, key: String, value: android.os.Parcelable) = launch(type, Intent(app, type).putExtra(key, value)).get()

    @Test
    fun gridListsActiveSpeciesByNameAndSearchOpensOne() {
        prefs.edit().putString("Language", "es").commit()
        val grid = launch(SpeciesGridActivity::class.java).get()
        val view = grid.findViewById<GridView>(R.id.species_grid)
        val icons = { (0 until view.childCount).map { view.getChildAt(it).findViewById<ImageView>(R.id.imageView_species).drawable } }
        // Waits for all four cells and their icons, since the images load after the names.
        settle { view.childCount == 4 && icons().all { it != null } }
        // In Spanish the grid sorts by the Spanish name.
        assertEquals(listOf("Elefante asiático", "León africano", "Panda rojo", "Pingüino de Humboldt"), view.names())
        icons().forEach(::assertNotNull)
        // The search matches part of the Spanish name, leaving only the penguin.
        grid.findViewById<EditText>(R.id.editText_species_search).setText("pin")
        settle { view.childCount == 1 }
        assertEquals(listOf("Pingüino de Humboldt"), view.names())
        view.performItemClick(view.getChildAt(0), 0, 0)
        // The opened Species still carries its English commonName, even though the grid showed the
        // Spanish one.
        assertEquals("Humboldt Penguin", nextStarted(grid)!!.getParcelableExtra<Species>("Species")!!.commonName)
    }

    @Test
    fun englishSortsAndSearchesByTheEnglishName() {
        // Reversing the seed order shows that the app does the sorting itself and does not rely on
        // the order the backend sends.
        backend.data.add("species", JsonArray().apply { backend.data["species"].asJsonArray.reversed().forEach(::add) })
        val grid = launch(SpeciesGridActivity::class.java).get()
        val view = grid.findViewById<GridView>(R.id.species_grid)
        settle { view.childCount == 4 }
        assertEquals(listOf("African Lion", "Asian Elephant", "Humboldt Penguin", "Red Panda"), view.names())
        // Upper-case "PAN" still finds "Red Panda", so the search ignores case.
        grid.findViewById<EditText>(R.id.editText_species_search).setText("PAN")
        settle { view.childCount == 1 }
        assertEquals(listOf("Red Panda"), view.names())
    }

    @Test
    fun offlineShowsTheSnackbarAndRetryLoadsTheGridOnceTheBackendIsBack() {
        System.setProperty("denverzoo.api.url", "http://127.0.0.1:1")
        val grid = launch(SpeciesGridActivity::class.java).get()
        // Null until the snackbar appears, which is what the wait below relies on.
        val retry = { grid.findViewById<View?>(com.google.android.material.R.id.snackbar_action) }
        settle { retry() != null }
        assertEquals("You seem to be offline. Check your connection.", grid.text(com.google.android.material.R.id.snackbar_text))
        // The API property is reset to the stub before the retry tap, so the retry request reaches
        // it.
        backend.pointAppHere()
        retry()!!.performClick()
        val view = grid.findViewById<GridView>(R.id.species_grid)
        settle { view.childCount == 4 }
        assertEquals(4, view.childCount)
    }

    @Test
    fun speciesShowsItsTextsAndActiveAnimalsAndItsButtonsOpenMapBrowserAndAnimal() {
        val screen = open(SpeciesActivity::class.java, "Species", species("sp-redpanda"))
        val animals = screen.findViewById<RecyclerView>(R.id.recyclerView_species_animals)
        settle { animals.childCount > 0 }
        // The heading is the species name in upper case with an S added, for example "Red Panda"
        // giving "MEET OUR RED PANDAS".
        assertEquals(listOf("Red Panda", "Ailurus fulgens", record("sp-redpanda")["speciesNote"].asString, "MEET OUR RED PANDAS"),
            listOf(R.id.textView_name, R.id.textView_species_latin, R.id.textView_species_description, R.id.textView_meet_our).map { screen.text(it) })
        // Only active animals are listed, which leaves Pabu alone.
        assertEquals(listOf("Pabu"), (0 until animals.childCount).map { animals.getChildAt(it).findViewById<TextView>(R.id.textView_species_animal).text.toString() })
        screen.findViewById<View>(R.id.button_species_location_species).performClick()
        // The map button starts an intent that carries only the species id.
        assertEquals("sp-redpanda", nextStarted(screen)!!.getStringExtra("SpeciesId"))
        for ((button, url) in listOf(R.id.button_adopt to "https://tickets.wildpark.example/default.aspx?tagid=23", R.id.button_donate to "https://wildpark.example/support/donate/")) {
            screen.findViewById<View>(button).performClick()
            // Action and data are joined into one string, so a failure shows both values.
            assertEquals(Intent.ACTION_VIEW + " " + url, nextStarted(screen)!!.let { it.action + " " + it.dataString })
        }
        animals.getChildAt(0).performClick()
        assertEquals("Pabu", nextStarted(screen)!!.getParcelableExtra<Animal>("Animal")!!.name)
    }

    @Test
    fun spanishSpeciesNamesAreTrimmed() {
        prefs.edit().putString("Language", "es").commit()
        // The padded Spanish name with its newline is put into the seed as well, so the screen and
        // the backend both see it.
        val screen = open(SpeciesActivity::class.java, "Species", species("sp-redpanda") { addProperty("commonName_Es", "  Panda rojo \n") })
        assertEquals("Panda rojo", screen.text(R.id.textView_name))
        // The Spanish heading is built from the trimmed name in the same way: upper case with an S
        // added.
        assertEquals("CONOCE A NUESTRO PANDA ROJOS", screen.text(R.id.textView_meet_our))
    }

    @Test
    fun animalShowsItsDetailsLogsTheViewAndItsMapButtonOpensItsSpecies() {
        // Thirty days past the tenth birthday keep the age at ten full years on any run date; the
        // format matches how the birthday is shown.
        val born = LocalDate.now().minusYears(10).minusDays(30).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        val screen = open(AnimalActivity::class.java, "Animal", animal("sp-lion", "Kamau") { addProperty("birthDate", born) })
        val map = screen.findViewById<View>(R.id.button_species_location_animal)
        // The map button gets its listener only after a good species reply, as the broken-reply
        // test below checks, so the test waits for that and for the image.
        settle { map.hasOnClickListeners() && screen.findViewById<ImageView>(R.id.imageView_animal).drawable != null }
        assertNotNull(screen.findViewById<ImageView>(R.id.imageView_animal).drawable)
        assertEquals(listOf("Kamau", "Male", born, "10 year(s)", "420 lbs", "Kamau roars at dawn to greet the keepers."),
            listOf(R.id.textView_animal_animal_name, R.id.textView_animal_sex, R.id.textView_animal_birthday, R.id.textView_animal_age,
                R.id.textView_animal_weight, R.id.textView_animal_notes).map { screen.text(it) })
        // The clear in clearAnalytics is what makes single() hold: opening the animal logs one
        // ViewAnimal event with its name.
        val (event, params) = FirebaseAnalytics.getInstance(app).events.single()
        assertEquals("ViewAnimal Kamau", event + " " + params!!.getString("name"))
        map.performClick()
        // One start, and it carries the species.
        assertEquals(listOf("sp-lion"), generateSequence { nextStarted(screen) }.map { it.getStringExtra("SpeciesId") }.toList())
    }

    @Test
    fun anErrorOrNonArraySpeciesReplyShowsTheGridOfflineAndLeavesTheAnimalMapButtonUnset() {
        // Built once, before the loop breaks the backend.
        val kamau = animal("sp-lion", "Kamau")
        // A 404 with an empty body, then a 200 whose body is the number 1.
        for (broken in listOf({ System.setProperty("denverzoo.api.url", backend.url + "/none") }, { backend.pointAppHere().data.add("species", JsonPrimitive(1)) })) {
            broken()
            val grid = launch(SpeciesGridActivity::class.java).get()
            settle { grid.findViewById<View?>(com.google.android.material.R.id.snackbar_text) != null }
            assertEquals("You seem to be offline. Check your connection.", grid.text(com.google.android.material.R.id.snackbar_text))
            lateinit var screen: AnimalActivity
            // Opening the animal with no usable species data must not throw, even on a background
            // thread during the wait.
            assertEquals(emptyList<Throwable>(), uncaughtDuring { screen = open(AnimalActivity::class.java, "Animal", kamau); settle(1500) })
            // Without species data the map button gets no listener.
            assertFalse(screen.findViewById<View>(R.id.button_species_location_animal).hasOnClickListeners())
        }
    }

    @Test
    fun animalWithoutBirthdayIsUnknownAndSpanishShowsSpanishNotes() {
        prefs.edit().putString("Language", "es").commit()
        val screen = open(AnimalActivity::class.java, "Animal", animal("sp-elephant", "Chandra"))
        // The unknown age stays in English while the notes use the Spanish field.
        assertEquals("Unknown", screen.text(R.id.textView_animal_age))
        assertEquals("Chandra llegó rescatada; se desconoce su edad.", screen.text(R.id.textView_animal_notes))
    }
}
