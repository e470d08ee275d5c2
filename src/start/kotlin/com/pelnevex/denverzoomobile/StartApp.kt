/*
 * The start (README): runs the app under Robolectric, its host here. It starts the backend
 * stand-in, points the base addresses at it, launches the manifest's LAUNCHER activity (or
 * -Dstart.activity=Name), plays -Dstart.steps, lets the network replies land, prints the texts
 * the screen shows and writes a screenshot (-Dstart.png, default target/screen.png).
 * Steps, separated by ";": pref:Key=Value (before launch), grant (location permissions, before launch),
 * type:viewId=text, click:viewId (a grid: its first item), tap:Text (the shown view with that
 * text, or its clickable parent: list rows, dialog buttons), menu:itemId, fix:lat,lng (a location
 * fix), stop, wait:ms, offline (the backend unreachable from the launch on), online (back again),
 * install:package (e.g. com.google.android.gms: Play services present).
 * start (after stop), marker:Title (taps that map marker; a map screen also prints its camera and markers).
 * A click that starts one of the app's activities continues on that activity; when the activity
 * on top finishes, the run goes back to the last open one below it, resumed.
 */
package com.pelnevex.denverzoomobile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.SupportMapFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp", shadows = [StartApp.StartIfNeeded::class])
class StartApp {
    private lateinit var controller: ActivityController<out Activity>

    @Test
    fun start() {
        val backend = BackendStub.start().pointAppHere()
        val app = RuntimeEnvironment.getApplication()
        // A device creates the manifest's content providers at start; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val steps = System.getProperty("start.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
        steps.filter { it.startsWith("pref:") }.forEach {
            val (key, value) = it.removePrefix("pref:").split("=", limit = 2)
            prefs.putString(key, value)
        }
        prefs.commit()
        if ("grant" in steps) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if ("offline" in steps) System.setProperty("denverzoo.api.url", "http://127.0.0.1:1")
        val name = System.getProperty("start.activity", "")
        val intent = if (name.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(app, Class.forName("com.pelnevex.denverzoomobile.$name"))
        launch(intent)
        for (step in steps.filterNot { it.startsWith("pref:") }) {
            println("> $step")
            val arg = step.substringAfter(":")
            val activity = controller.get()
            when (step.substringBefore(":")) {
                "install" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = arg })
                "type" -> (find(arg.substringBefore("=")) as EditText).setText(arg.substringAfter("="))
                "click" -> find(arg).let { if (it is AdapterView<*>) it.performItemClick(it.getChildAt(0), 0, 0) else it.performClick() }
                "online" -> backend.pointAppHere()
                "tap" -> generateSequence(withText(screen(), arg)) { it.parent as? View }.first { it.isClickable }.performClick()
                "menu" -> activity.onOptionsItemSelected(RoboMenuItem(id(arg)))
                "fix" -> {
                    val fix = android.location.Location(LocationManager.GPS_PROVIDER)
                    fix.latitude = arg.substringBefore(",").toDouble()
                    fix.longitude = arg.substringAfter(",").toDouble()
                    fix.time = System.currentTimeMillis()
                    fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
                }
                "stop" -> controller.pause().stop()
                "start" -> controller.restart().resume()
                "marker" -> map()!!.run { markerClickListener!!.onMarkerClick(markers.first { it.title == arg }) }
                "wait" -> settle(arg.toLong())
            }
            settle(1500)
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                println("started: $next")
                if (next.component?.packageName == app.packageName) launch(next)
            }
            if (controller.get().isFinishing) back()
        }
        ShadowToast.getLatestToast()?.let { println("toast: " + ShadowToast.getTextOfLatestToast()) }
        map()?.run { println("map: camera ${cameraPosition.target} zoom ${cameraPosition.zoom}; markers: " + markers.joinToString { (it.title ?: "position") + if (it.isVisible) "" else " (hidden)" }) }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val popup = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing && shownHere(it.contentView.context) }
        val screen = if (dialog != null && dialog.isShowing && shownHere(dialog.context)) dialog.window!!.decorView else popup?.contentView ?: controller.get().window.decorView
        println("screen: " + controller.get().javaClass.simpleName + if (screen !== controller.get().window.decorView) " (dialog)" else "")
        printTexts(screen, "  ")
        val png = File(System.getProperty("start.png", "target/screen.png"))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + png.absolutePath)
        backend.stop()
    }

    private val opened = ArrayList<ActivityController<out Activity>>()

    /** A new activity, or with REORDER_TO_FRONT an opened one of that class brought forward with the intent, as on a device. */
    private fun launch(intent: Intent) {
        val open = opened.lastOrNull { it.get().javaClass.name == intent.component!!.className }
        controller = if (open != null && intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            stopped(open).newIntent(intent).restart().resume()
        } else Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().also { opened += it }
        settle(3000)
    }

    /** The finishing activity on top goes away and the last open one below it comes back, as on a device. */
    private fun back() {
        val top = controller
        val below = opened.lastOrNull { it !== top && !it.get().isFinishing && !it.get().isDestroyed } ?: return
        println("back: " + below.get().javaClass.simpleName)
        stopped(top).destroy()
        opened -= top
        controller = stopped(below).restart().resume()
        settle(3000)
    }

    /** Pauses and stops the activity as far as it is not yet. */
    private fun stopped(open: ActivityController<out Activity>): ActivityController<out Activity> {
        val lifecycle = (open.get() as LifecycleOwner).lifecycle
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) open.pause()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) open.stop()
        return open
    }

    /** Lets OkHttp's and Picasso's threads answer and runs what they post to the main thread. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether a dialog or pop-up of this context belongs to the activity on top. */
    private fun shownHere(context: Context) = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.any { it === controller.get() }

    private fun map() = (controller.get() as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<SupportMapFragment>()?.firstOrNull()?.map

    private fun id(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.pelnevex.denverzoomobile")

    private fun find(name: String): View {
        val dialog = ShadowDialog.getLatestDialog()
        return dialog?.takeIf { it.isShowing }?.findViewById(id(name))
            ?: shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById(id(name))
            ?: controller.get().findViewById(id(name))
    }

    private fun screen(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: controller.get().window.decorView

    private fun withText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || view is EditText)) {
            println(indent + view.javaClass.simpleName + ": " + view.text + if (view is EditText && view.error != null) "  [error: ${view.error}]" else "")
        }
        if (view is WebView) println(indent + "WebView: " + shadowOf(view).lastLoadData?.data)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }

    /** Robolectric drops startActivityIfNeeded; a device starts the activity (or brings it forward). */
    @Implements(Activity::class)
    class StartIfNeeded : ShadowActivity() {
        @Implementation
        protected fun startActivityIfNeeded(intent: Intent, requestCode: Int, options: android.os.Bundle?): Boolean {
            realActivity.startActivity(intent, options)
            return true
        }
    }
}
