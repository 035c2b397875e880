/*
 * Drives the abattoir departure under Robolectric: the form, the lot list it opens, and the unsent
 * events written when the lot is validated. Helpers open the place dialog and the typed-number
 * dialog. They swipe a row by calling the ItemTouchHelper's callback directly, and pick a calendar
 * day through the calendar's own listener, both reached by reflection. Each test then checks the
 * screen text, the fragment's three parallel lists or the database.
 */
package com.prilara.mobiporc

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.prilara.mobiporc.ui.mouvements.LotListeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AbattoirLotTest {

    /**
     * The lazy activity reads this on first use, so a test must change it before touching
     * activity, as the test without places does.
     */
    private var synced = true
    private val activity by lazy { App.start(synced = synced) }
    /**
     * Each access builds a new handler over the same database.
     */
    private val db get() = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)

    private fun <T : View> view(id: Int): T = App.screen(activity).requireView().findViewById(id)
    /**
     * The cast fails if the current screen is not the lot list.
     */
    private val lot get() = App.screen(activity) as LotListeFragment
    private fun count() = view<TextView>(R.id.txt_nb_animaux).text.toString()

    private fun byPlace(position: Int) {
        App.click(activity, R.id.fab_lieu)
        App.find<Spinner>(App.dialog().window!!.decorView).setSelection(position)
        // Idling lets the spinner's selection reach its listener before Valider reads the chosen
        // position.
        App.idle()
        App.clickDialog(BUTTON_POSITIVE)
    }

    private fun typed(code: String) {
        App.click(activity, R.id.fab_manually)
        App.dialog().findViewById<EditText>(R.id.edit_code_animal).setText(code)
        // Valider sends the typed text to the fragment's receiveBtMsg, the same path as a read
        // tag.
        App.clickDialog(BUTTON_POSITIVE)
    }

    /**
     * The !! fails if that row is not laid out.
     */
    private fun row(position: Int): RecyclerView.ViewHolder =
        view<RecyclerView>(R.id.recyclerLot).findViewHolderForAdapterPosition(position)!!

    private fun swipe(position: Int) {
        val recycler = view<RecyclerView>(R.id.recyclerLot)
        // Assumes the ItemTouchHelper is the recycler's first item decoration.
        val helper = recycler.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(row(position), ItemTouchHelper.LEFT)
        App.idle()
    }

    /** A day chosen in the open calendar dialog, as a tap on it tells the form. */
    private fun pick(day: Calendar) {
        val calendar = App.find<CalendarView>(App.dialog().window!!.decorView)
        // CalendarView has no getter for its date listener, so it is taken from the delegate's
        // private field.
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        val listener = delegate.javaClass.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }.get(delegate)
        (listener as CalendarView.OnDateChangeListener).onSelectedDayChange(calendar,
            day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
    }

    @Test
    fun todayPickedInTheDialogHidesTheForwardStep() {
        App.click(activity, R.id.btn_abattoir)
        val widget = view<View>(R.id.calendar)
        widget.findViewById<View>(R.id.btn_less).performClick()
        widget.findViewById<View>(R.id.btn_calendar).performClick()
        App.idle()
        pick(Calendar.getInstance())
        App.clickDialog(BUTTON_POSITIVE)
        // Moving back a day shows the forward button. Picking today hides it again, since today
        // allows no forward step.
        assertEquals(View.INVISIBLE, widget.findViewById<View>(R.id.btn_more).visibility)
    }

    @Test
    fun departureRoundTrip() {
        App.click(activity, R.id.btn_abattoir)
        view<View>(R.id.calendar).findViewById<View>(R.id.btn_less).performClick()
        val date = view<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
        val hour = view<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
        view<Spinner>(R.id.abattoir_spinner).setSelection(2)
        view<CheckBox>(R.id.checkCamion).isChecked = true
        view<CheckBox>(R.id.checkNonAOP).isChecked = true
        for ((id, text) in listOf(R.id.edit_immat to "AB-123-CD", R.id.edit_nom to "Lafon", R.id.edit_chauffeur to "Paul",
                R.id.edit_agrement to "FR64.001")) view<TextInputLayout>(id).editText!!.setText(text)
        App.idle()
        App.click(activity, R.id.btn_liste)
        assertEquals("Mobiporc - Abattoir", view<TextView>(R.id.appBarTitle).text)

        byPlace(1)
        lot.receiveBtMsg("250269801000201")
        App.idle()
        assertEquals("5 animaux", count())
        row(0).itemView.performClick()
        App.find<Spinner>(App.dialog().window!!.decorView).setSelection(1)
        App.clickDialog(BUTTON_POSITIVE)
        swipe(1)
        App.click(activity, R.id.btn_valider)

        assertEquals(R.id.abattoirFragment, App.at(activity).first)
        assertEquals("4 Animaux Sélectionnés", view<Button>(R.id.btn_liste).text)
        // The hour set on the form comes back unchanged from the lot list.
        assertEquals(hour, view<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text)
        // The step buttons go on from the date brought back.
        view<View>(R.id.calendar).findViewById<View>(R.id.btn_less).performClick()
        view<View>(R.id.calendar).findViewById<View>(R.id.btn_more).performClick()
        assertEquals(date, view<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text)
        App.click(activity, R.id.btn_valider)

        assertEquals(R.id.homeFragment, App.at(activity).first)
        val events = db.listNoUpdatedEvts().filter { it.ref_evt == 4 }
        // Events follow lot order without the swiped FR64000502; the tag's animal comes last.
        assertEquals(listOf("FR64000501", "FR64000503", "FR64000504", "FR64000201"), events.map { it.NID })
        val first = events[0]
        assertEquals(listOf(date, hour, "AB-123-CD", "Lafon", "Paul", "FR64.001"),
            listOf(first.dateMvtVente, first.hourMvtVente, first.immat, first.nom, first.chauffeur, first.agrementAbattoir))
        // The checked boxes come back as 1 on the event.
        assertEquals(listOf(1, 3, 0, 1, 0, 1), listOf(first.camion, first.acheteurVille, first.rienDeclarer, first.notAop,
            first.transport, first.etat))
        // Only the first two are checked: the row given a chaîne in the dialog, then one left
        // unset.
        assertEquals(listOf(1, -2), events.take(2).map { it.chaine })
        // An animal sent to the abattoir is left with ID_Lieu -1.
        assertEquals(listOf(-1), db.getAnimal("FR64000201").map { it.ID_Lieu })
        assertFalse(MobiPorc.mSynchro)
    }

    @Test
    fun lotListAddsByNumberAndPlace() {
        App.click(activity, R.id.btn_abattoir)
        App.click(activity, R.id.btn_liste)
        assertFalse(view<Button>(R.id.btn_valider).isEnabled)

        typed("nope")
        assertEquals("Aucun animal pour ce numéro", ShadowToast.getTextOfLatestToast())
        typed("FR64000101")
        assertEquals("1 animal", count())
        assertTrue(view<Button>(R.id.btn_valider).isEnabled)

        // "501" matches two animals, so the choice dialog opens with two cards.
        typed("501")
        val cards = App.find<RecyclerView>(App.dialog().window!!.decorView)
        assertEquals(2, cards.adapter!!.itemCount)
        cards.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.cardViewAnimal).performClick()
        App.idle()
        assertFalse(App.dialog().isShowing)
        assertEquals(listOf("FR64000101", "FR64000502"), lot.listAnimals.list.map { it.NID })

        byPlace(0)
        byPlace(0)
        assertEquals("12 animaux", count())
        assertEquals(listOf(12, 12, 12), listOf(lot.listAnimals.list.size, lot.listChaine.size, lot.listTransport.size))
        swipe(0)
        assertEquals("11 animaux", count())
        assertEquals(listOf(11, 11), listOf(lot.listChaine.size, lot.listTransport.size))
        assertEquals("FR64000502", lot.listAnimals.list[0].NID)
    }

    @Test
    fun lotListWithoutPlacesOrCompanionLists() {
        synced = false
        App.click(activity, R.id.btn_abattoir)
        App.click(activity, R.id.btn_liste)
        App.click(activity, R.id.fab_lieu)
        App.clickDialog(BUTTON_POSITIVE)
        assertEquals("0 animaux", count())

        val animals = ListAnimalClass().apply { list.add(AnimalClass().apply { NID = "X1"; wkID = "1" }) }
        App.nav(activity).navigate(R.id.lotListeFragment, bundleOf("listAnimals" to animals, "label_frag" to "Abattoir"))
        App.idle()
        swipe(0)
        assertEquals("0 animaux", count())
    }
}
