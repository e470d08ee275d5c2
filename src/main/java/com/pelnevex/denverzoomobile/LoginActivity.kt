/*
 * Runs the account sign-in screen: it wires the bottom navigation and toolbar, shows the app
 * version and any stored mobile user id, localizes the form, and checks the typed email and
 * password. A valid submission is posted as JSON with the stored mobile user id. If no usable
 * mobile user is stored, one is fetched and saved first instead. The default SharedPreferences
 * hold the shared state ("MobileUser" JSON, the contact JSON and key, and "id"), and onCreate must
 * set mPreferences and mEditor before any request can run. OkHttp callbacks write preferences on
 * their own thread, then switch to the UI thread to hide the spinner that showProgress(true)
 * showed.
 */
package com.pelnevex.denverzoomobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.jaredrummler.android.device.DeviceName

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The login task in progress, if any.
     */
    private var mAuthTask: UserLoginTask? = null
    /**
     * A single editor is created in onCreate and shared by both network callbacks. Each write
     * chain ends in apply(), which saves asynchronously. Because the field is lateinit, touching
     * it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var mEditor: SharedPreferences.Editor
    /**
     * This is the source of the stored "MobileUser" JSON and the "id" value read by attemptLogin
     * and getNewMobileUser.
     */
    private lateinit var mPreferences: SharedPreferences

    /**
     * Each known item starts its screen and returns true so the item is shown as selected. Any
     * other id falls through to false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                // Passing zero for both animations, together with FLAG_ACTIVITY_NO_ANIMATION,
                // makes the screen switch instantly.
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_animals -> {
                val intent = Intent(this@LoginActivity, SpeciesGridActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                val intent = Intent(this@LoginActivity, MapsActivity::class.java)
                // Plain assignment replaces any existing flags. REORDER_TO_FRONT with
                // startActivityIfNeeded brings a running MapsActivity forward rather than creating
                // another one.
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivityIfNeeded(intent, 0)
                overridePendingTransition(0, 0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                val intent = Intent(this@LoginActivity, ScheduleActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_account -> {
                // Picking My Account starts a fresh LoginActivity on top of this one.
                val intent = Intent(this@LoginActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0,0)
                return@OnNavigationItemSelectedListener true
            }
        }
        // This is reached only for item ids not matched above.
        false
    }

    /**
     * Order matters here: the layout is inflated first, then the views are looked up, and the
     * preferences are loaded before the stored mobile user is read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Select current screen in navigation menu
        val navView =
            findViewById<BottomNavigationView>(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val view = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = view.menu
        // Index 4 is the fifth menu item, so the menu must have at least five items or getItem
        // throws.
        val menuItem = menu.getItem(4)
        menuItem.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        menuItem.isChecked = true
        //this disable shift mode is needed for 5 items or more
        view.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        //localize menu
        view.localizeMenu(this)
        view.disableShiftMode()

        // navigation header
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolBarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolBarTitle.text = LocaleStringHelper.localeStringResource(R.string.title_my_account, this)
        val backButton = findViewById<AppCompatImageButton>(R.id.toolbar_back_button)
        backButton.visibility = View.GONE
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null. Its
        // own title is blanked so only the custom toolbar_title text shows.
        supportActionBar!!.title = ""

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // One editor is reused for every later write from the network callbacks.
        mEditor = mPreferences.edit()

        val packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES)

        val versionTV = findViewById<TextView>(R.id.version_tv)
        // For example, versionName "2.1" and versionCode 15 give "<localized label>: 2.1.15".
        versionTV.text = LocaleStringHelper.localeStringResource(R.string.version, this) +
                ": ${packageInfo.versionName}.${packageInfo.versionCode}"

        val gson = GsonBuilder().create()
        // The parsed object is null-checked because parsing may yield no object. Either a missing
        // object or an empty id leads to the fallback text.
        val mobileUser = gson.fromJson(mPreferences.getString("MobileUser", ""), MobileUser::class.java)
        if (mobileUser!=null && !mobileUser.mobileUserId.isNullOrEmpty()) {
            val mobileUserIdTV = findViewById<TextView>(R.id.mobile_user_id_tv)
            mobileUserIdTV.text = mobileUser.mobileUserId
        } else {
            val mobileUserIdTV = findViewById<TextView>(R.id.mobile_user_id_tv)
            mobileUserIdTV.text = "No mobile user ID"
        }

        localize()

        // Both the keyboard Done action and IME_NULL, which a hardware Enter key sends, submit the
        // form. Returning true consumes the event, and other actions return false for default
        // handling.
        findViewById<EditText>(R.id.password).setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@OnEditorActionListener true
            }
            false
        })

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener { attemptLogin() }

        // OR-ing in the underline flag keeps the paint flags the view already has.
        findViewById<TextView>(R.id.forgot_password_tv).paintFlags = findViewById<TextView>(R.id.forgot_password_tv).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Opens the password page in a Custom Tab with a gray toolbar. Any exception while
        // launching, such as no app being able to show it, becomes a long toast instead of a
        // crash.
        findViewById<TextView>(R.id.forgot_password_tv).setOnClickListener {
            val builder = CustomTabsIntent.Builder()

            val params = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(this@LoginActivity, R.color.colorMenuGray))
                .build()

            builder.setDefaultColorSchemeParams(params)

            val customTabsIntent = builder.build()

            try {
                customTabsIntent.launchUrl(this@LoginActivity, Uri.parse("https://tickets.animalpark.example/ForgotPassword.aspx?action=pass"))
            } catch (e: Exception) {
                // Inside this click lambda, this still refers to the activity, so it serves as the
                // toast's context.
                Toast.makeText(this, LocaleStringHelper.localeStringResource(R.string.browser_error, this), Toast.LENGTH_LONG).show()
            }
        }

        findViewById<TextView>(R.id.create_account_tv).paintFlags = findViewById<TextView>(R.id.create_account_tv).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Works the same way as the forgot-password link, but opens the registration page.
        findViewById<TextView>(R.id.create_account_tv).setOnClickListener {
            val builder = CustomTabsIntent.Builder()

            val params = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(this@LoginActivity, R.color.colorMenuGray))
                .build()

            builder.setDefaultColorSchemeParams(params)

            val customTabsIntent = builder.build()

            try {
                customTabsIntent.launchUrl(this@LoginActivity, Uri.parse("https://tickets.animalpark.example/Register.aspx"))
            } catch (e: Exception) {
                Toast.makeText(this, LocaleStringHelper.localeStringResource(R.string.browser_error, this), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.settings_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The chat item opens the chat dialog fragment under a fixed tag. Every other item is left
        // to the superclass.
        if (item.itemId == R.id.action_chat) {
            ChatDialogFragment.newInstance().show(supportFragmentManager, "chat_dialog_fragment")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the layout's static labels and hints with strings from LocaleStringHelper for the
     * current locale.
     */
    private fun localize() {
        findViewById<TextView>(R.id.textView6).text = LocaleStringHelper.localeStringResource(R.string.login_text, this)
        findViewById<TextInputLayout>(R.id.email_layout).hint = LocaleStringHelper.localeStringResource(R.string.prompt_email, this)
        findViewById<TextInputLayout>(R.id.password_layout).hint = LocaleStringHelper.localeStringResource(R.string.prompt_password, this)
        findViewById<Button>(R.id.email_sign_in_button).text = LocaleStringHelper.localeStringResource(R.string.action_sign_in, this)
        findViewById<TextView>(R.id.forgot_password_tv).text = LocaleStringHelper.localeStringResource(R.string.forgot_password_clickable, this)
        findViewById<TextView>(R.id.create_account_tv).text = LocaleStringHelper.localeStringResource(R.string.create_account, this)
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    fun attemptLogin() {
        // Returns immediately while mAuthTask holds a task, so a second submit cannot start an
        // overlapping attempt.
        if (mAuthTask != null) {
            return
        }

        // Reset errors.
        findViewById<AutoCompleteTextView>(R.id.email).error = null
        // Old errors are cleared first so that only problems from this attempt stay visible.
        findViewById<EditText>(R.id.password).error = null

        // Store values at the time of the login attempt.
        val emailStr = findViewById<AutoCompleteTextView>(R.id.email).text.toString()
        val passwordStr = findViewById<EditText>(R.id.password).text.toString()

        // cancel records any failed check, and focusView holds the field to focus. The email
        // checks run after the password check, so a bad email takes focus even when both fields
        // fail.
        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(passwordStr) && !isPasswordValid(passwordStr)) {
            findViewById<EditText>(R.id.password).error = LocaleStringHelper.localeStringResource(R.string.error_incorrect_password, this)
            focusView = findViewById<EditText>(R.id.password)
            // An empty password skips this check entirely. A non-empty one needs at least five
            // characters, so "abcd" fails here but "" does not.
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<AutoCompleteTextView>(R.id.email).error = LocaleStringHelper.localeStringResource(R.string.error_field_required, this)
            focusView = findViewById<AutoCompleteTextView>(R.id.email)
            // An empty email gets the required-field error. Otherwise the "@" check below decides.
            cancel = true
        } else if (!isEmailValid(emailStr)) {
            findViewById<AutoCompleteTextView>(R.id.email).error = LocaleStringHelper.localeStringResource(R.string.error_invalid_email, this)
            focusView = findViewById<AutoCompleteTextView>(R.id.email)
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            val gson = GsonBuilder().create()

            // get user info
            val contactSvcUrl = Constants.BASE_API_URL + "/api/ATMSContact"

            // The login is sent only if the stored mobile user parses and has an id. Otherwise
            // control falls through to getNewMobileUser, which only fetches and stores a user, so
            // the user has to submit again afterwards.
            val mu : MobileUser?
            var userStr = mPreferences.getString("MobileUser","")
            mu = gson.fromJson(userStr, MobileUser::class.java)
            if (mu!=null) {
                if (!mu.mobileUserId.isNullOrEmpty()) {
                    // The spinner stays up until one of the callbacks below hides it.
                    showProgress(true)

                    // The body carries three fields: email, password and the stored mobileUserId.
                    val json = JSONObject()
                    json.put("email", emailStr)
                    json.put("password", passwordStr)
                    json.put("mobileUserId", mu.mobileUserId)

                    val request = Request.Builder()
                        .url(contactSvcUrl)
                        .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                        .build()

                    // A new client is built for each call.
                    val client = OkHttpClient()

                    // enqueue returns at once, and both callbacks run on an OkHttp worker thread,
                    // not on the UI thread.
                    client.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // On an I/O failure the form comes back without any field error being
                            // set.
                            runOnUiThread { showProgress(false) }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // isSuccessful means an HTTP code from 200 to 299. Any other code is
                            // handled as a rejected password below.
                            val success = response.isSuccessful
                            // On success the body is the signed-in contact; reading it closes the
                            // response before any UI work.
                            val contactJson = response.body?.string()
                            if (success) {
                                // Remember the signed-in user and contact for later launches.
                                userStr = gson.toJson(mu)
                                // The same mobile user is written back, along with the raw contact
                                // JSON and the ContactKey parsed from that JSON.
                                mEditor.putString("MobileUser", userStr)
                                    .putString(Constants.Preferences.ATMS_CONTACT, contactJson)
                                    .putInt(Constants.Preferences.CONTACT_KEY, gson.fromJson(contactJson, ATMSContact::class.java).ContactKey)
                                    .apply()
                            }
                            // View changes have to run on the main thread, so the callback hands
                            // them off here.
                            runOnUiThread {
                                showProgress(false)
                                if (!success) {
                                    findViewById<EditText>(R.id.password).error =
                                        LocaleStringHelper.localeStringResource(R.string.error_incorrect_password, this@LoginActivity)
                                } else {
                                    // On success the activity finishes and the user returns to the
                                    // screen below it.
                                    finish()
                                }
                            }
                        }
                    })
                    // Returning here keeps a mobile user that already exists from also going
                    // through getNewMobileUser.
                    return
                }
            }

            // Need to get a new mobile user
            getNewMobileUser()
        }
    }

    /**
     * Sends a GET for a mobile user. If "id" is missing or empty, the path is
     * /api/mobileuser/ostype/Android/devicetype/<name>; otherwise it is /api/mobileuser/<id>. On a
     * valid reply it stores the body as "MobileUser" and shows the new id.
     */
    private fun getNewMobileUser() {
        showProgress(true)
        val deviceName = DeviceName.getDeviceName()
        // Encoding keeps spaces and slashes in the device name inside one path segment. For
        // example, "Pixel 7" becomes "Pixel%207".
        val encodedDeviceName = Uri.encode(deviceName)
        val mobileUserSvcUrl = Constants.BASE_API_URL + "/api/mobileuser"
        var suffix = mPreferences.getString("id","")
        suffix = if (suffix.isNullOrEmpty()) {
            "/ostype/Android/devicetype/$encodedDeviceName"
        } else {
            "/$suffix"
        }
        val svcUrl = "$mobileUserSvcUrl$suffix"

        val request = Request.Builder()
            .url(svcUrl)
            .build()

        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showProgress(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                // A missing body or malformed JSON leaves newUser null, so nothing is stored and
                // the shown id stays the same.
                val newUser = try {
                    GsonBuilder().create().fromJson(responseBody, MobileUser::class.java)
                } catch (e: Exception) {
                    null
                }
                if (newUser != null && !newUser.mobileUserId.isNullOrEmpty()) {
                    // The raw response text is stored as-is, which is the same JSON that
                    // attemptLogin later parses as a MobileUser.
                    mEditor.putString("MobileUser", responseBody).apply()
                }
                // The spinner is hidden in every response case. The label changes only when a
                // usable id came back.
                runOnUiThread {
                    showProgress(false)
                    if (newUser != null && !newUser.mobileUserId.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.mobile_user_id_tv).text = newUser.mobileUserId
                    }
                }
            }
        })
    }

    /**
     * The only check is for an "@", so "a@" passes and "a.b" fails.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    private fun isPasswordValid(password: String): Boolean {
        // A password must be longer than four characters, which means five or more.
        return password.length > 4
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // This uses the platform's short animation duration for both fades.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
            findViewById<ScrollView>(R.id.login_form).animate().setDuration(shortAnimTime).alpha(
                (if (show) 0 else 1).toFloat()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime).alpha(
                (if (show) 1 else 0).toFloat()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Builds a loader over the data rows of the device owner's profile contact. It keeps only
     * email rows and sorts primary addresses first.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        return CursorLoader(
            this,
            // Retrieve data rows for the device user's "profile" contact.
            Uri.withAppendedPath(
                ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY
            ),
            ProfileQuery.PROJECTION,

            // Select only email addresses.
            ContactsContract.Contacts.Data.MIMETYPE + " = ?", arrayOf(
                ContactsContract.CommonDataKinds.Email
                    .CONTENT_ITEM_TYPE
            ),

            // Show primary email addresses first. Note that there won't be
            // a primary email address if the user hasn't specified one.
            ContactsContract.Contacts.Data.IS_PRIMARY + " DESC"
        )
    }

    /**
     * For an empty cursor, isAfterLast is already true after moveToFirst, so the list stays empty
     * and the adapter is still set.
     */
    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        val emails = ArrayList<String>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // ProfileQuery.ADDRESS is column 0, which matches the first entry of PROJECTION.
            emails.add(cursor.getString(ProfileQuery.ADDRESS))
            cursor.moveToNext()
        }

        addEmailsToAutoComplete(emails)
    }

    /**
     * Nothing is released here, so the adapter keeps the last list of emails.
     */
    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {

    }

    /**
     * The given emails become the dropdown suggestions for the email field, one line per address.
     */
    private fun addEmailsToAutoComplete(emailAddressCollection: List<String>) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line, emailAddressCollection
        )

        findViewById<AutoCompleteTextView>(R.id.email).setAdapter<ArrayAdapter<String>>(adapter)
    }

    /**
     * The column constants are positions in PROJECTION, so reordering PROJECTION requires updating
     * them too.
     */
    object ProfileQuery {
        val PROJECTION = arrayOf(
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY
        )
        val ADDRESS = 0
        val IS_PRIMARY = 1
    }


    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    inner class UserLoginTask internal constructor(private val mEmail: String, private val mPassword: String) :
        AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            try {
                val requestBody = FormBody.Builder()
                    .add("username", mEmail)
                    .add("password", mPassword)
                    .build()

                val svcUrl = Constants.BASE_API_URL + "/api/ATMSContact?username=${Uri.encode(mEmail)}&password=${Uri.encode(mPassword)}"
                val request = Request.Builder()
                    .url(svcUrl)
                    .get()
                    .build()

                val client = OkHttpClient()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                })
            } catch (e: InterruptedException) {
                return false
            }

            return DUMMY_CREDENTIALS
                .map { it.split(":") }
                .firstOrNull { it[0] == mEmail }
                ?.let {
                    // Account exists, return true if the password matches.
                    it[1] == mPassword
                }
                ?: true
        }

        /**
         * Clears mAuthTask so the guard in attemptLogin lets a new attempt through, then brings
         * the form back. True finishes the activity; false marks the password field and focuses
         * it.
         */
        override fun onPostExecute(success: Boolean?) {
            mAuthTask = null
            showProgress(false)

            if (success!!) {
                finish()
            } else {
                findViewById<EditText>(R.id.password).error = getString(R.string.error_incorrect_password)
                findViewById<EditText>(R.id.password).requestFocus()
            }
        }

        /**
         * On cancellation the same reset runs, but no error is shown and the screen stays open.
         */
        override fun onCancelled() {
            mAuthTask = null
            showProgress(false)
        }
    }

    companion object {

        /**
         * Id to identity READ_CONTACTS permission request.
         */
        private val REQUEST_READ_CONTACTS = 0

        /**
         * A dummy authentication store containing known user names and passwords.
         */
        private val DUMMY_CREDENTIALS = arrayOf("foo@example.com:hello", "bar@example.com:world")
    }
}
