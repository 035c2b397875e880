package com.prilara.mobiporc

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputLayout
import com.prilara.mobiporc.stubs.FarmServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What the tests share: the stubs/ farm server, the app started as a user starts it, and waits. */
object App {
    /** One server for the run: the app's Retrofit service keeps the first URL it is given. */
    val server: FarmServer by lazy {
        FarmServer(File(System.getProperty("mobiporc.stubData", "stubs/farm.json"))).start()
            .also { System.setProperty("mobiporc.server", it.url) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds; the app's threads and the server answer meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** First start: the user code typed in the dialog, then, when synced, one synchro from the app bar. */
    fun start(userCode: String = "1234", synced: Boolean = true): MainActivity {
        server
        MobiPorc.mSynchro = false
        MobiPorc.mIsConnected = false
        MobiPorc.mIsListening = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find<EditText>(dialog.window!!.decorView).setText(userCode)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        if (synced) synchro(activity, "Synchro réussie")
        return activity
    }

    /** Taps the synchro icon of the screen shown and waits for the toast that ends it. */
    fun synchro(activity: MainActivity, toast: String) {
        ShadowToast.reset()
        click(activity, R.id.img_synchro)
        waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    fun nav(activity: MainActivity): NavController = Navigation.findNavController(activity, R.id.nav_host_fragment)

    /** The screen shown. */
    fun screen(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** The search icon, the code typed, Rechercher. */
    fun openFiche(activity: MainActivity, code: String) {
        click(activity, R.id.img_search)
        screen(activity).requireView().findViewById<TextInputLayout>(R.id.edit_search_code).editText!!.setText(code)
        click(activity, R.id.btn_rechercher)
    }

    /** Where the app is, and the animal it was given. */
    fun at(activity: MainActivity): Pair<Int, String?> {
        val entry = nav(activity).currentBackStackEntry!!
        return entry.destination.id to (entry.arguments?.get("animal") as AnimalClass?)?.NID
    }

    fun click(activity: MainActivity, id: Int) {
        screen(activity).requireView().findViewById<View>(id).performClick()
        idle()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun clickDialog(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    inline fun <reified T : View> find(root: View): T = all(root).filterIsInstance<T>().first()

    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()
}
