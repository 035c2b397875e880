/*
 * Fills the event forms of an animal sheet and reads back the unsent events and animal fields.
 * record opens a sheet, presses an event button, types a comment and validates it. sevrage copies
 * a fixture sow under a new NID, with mise bas and identification events set a given number of
 * days ago, then opens weaning. Dates are compared as dd/MM/yyyy strings built by daysAgo, in the
 * same pattern the forms show.
 */
package com.prilara.mobiporc

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EventFormsTest {

    private val activity by lazy { App.start() }
    private val db get() = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)

    private fun <T : View> view(id: Int): T = App.screen(activity).requireView().findViewById(id)
    private fun pending(ref: Int) = db.listNoUpdatedEvts().filter { it.ref_evt == ref }

    private fun daysAgo(days: Int): String {
        val day = Calendar.getInstance()
        day.add(Calendar.DAY_OF_MONTH, -days)
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(day.time)
    }

    /** On the form of the animal, the comment typed, Valider. */
    private fun record(nid: String, button: Int, comment: String) {
        App.openFiche(activity, nid)
        App.click(activity, button)
        view<TextInputLayout>(R.id.commentaire_txt).editText!!.setText(comment)
        // Set true first so the later check proves Valider cleared it.
        MobiPorc.mSynchro = true
        App.click(activity, R.id.btn_valider)
        assertEquals(R.id.ficheAnimalFragment to nid, App.at(activity))
        assertFalse(MobiPorc.mSynchro)
    }

    @Test
    fun selectionRecordsEvent18() {
        record("FR64000503", R.id.btn_selection, "belle")
        record("FR64000504", R.id.btn_selection, "à garder")
        assertEquals(listOf(Triple("FR64000503", "belle", daysAgo(0)), Triple("FR64000504", "à garder", daysAgo(0))),
            pending(18).map { Triple(it.NID, it.commentaire, it.date_evt) })
    }

    @Test
    fun changeOfSexSwapsTheSexAndRecordsEvent23() {
        record("FR64000501", R.id.btn_chgt_sexe, "erreur")
        record("FR64000502", R.id.btn_chgt_sexe, "")
        // FR64000501 goes from M to F and FR64000502 from F to M. The header shows the last sheet
        // opened.
        assertEquals(listOf("F", "M"), listOf("FR64000501", "FR64000502").map { db.getAnimal(it)[0].sexe })
        assertEquals("P - M", view<TextView>(R.id.txt_header_type).text)
        assertEquals(listOf("erreur", ""), pending(23).map { it.commentaire })
        // Each sex change is one animal change.
        assertEquals(2, db.getNbrOfAnimalChanges())
    }

    /** A sow just farrowed, whose mise bas and identification are so many days ago (null: none). */
    private fun sevrage(nid: String, miseBas: Int?, identification: Int?) {
        // Touching activity starts the app and its data before the fixture sow is read.
        val sow = activity.let { db.getAnimal("FR64000101")[0] }.apply { NID = nid; EID = "E$nid"; wkID = nid }
        db.insertAllAnimals(listOf(sow))
        db.insertAllEvts(listOfNotNull(miseBas?.let { DatabaseHandler.EVT_MISE_BAS to it },
                identification?.let { DatabaseHandler.EVT_IDENTIFICATION to it }).map { (ref, days) ->
            EvtClass().apply { ID_Evt = "$nid-$ref"; NID = nid; EID = "E$nid"; ref_evt = ref; date_evt = daysAgo(days) }
        })
        App.openFiche(activity, nid)
        App.click(activity, R.id.btn_sevrage)
    }

    private fun message() = App.dialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun sevrageRecordsWeaningOnTheChosenPlace() {
        // 40 days since farrowing, within the 33 to 56 day range checked below.
        sevrage("S1", 40, 38)
        val date = view<View>(R.id.calendar_sevrage)
        assertEquals(daysAgo(0), date.findViewById<TextView>(R.id.txt_date_calendar).text)
        date.findViewById<View>(R.id.btn_less).performClick()
        assertEquals(daysAgo(1), date.findViewById<TextView>(R.id.txt_date_calendar).text)
        date.findViewById<View>(R.id.btn_more).performClick()
        // Forward from yesterday returns to today, where the forward button is GONE.
        assertEquals(View.GONE, date.findViewById<View>(R.id.btn_more).visibility)

        view<Switch>(R.id.lieuSwitch).isChecked = true
        val places = view<Spinner>(R.id.lieux_spinner)
        assertEquals(listOf("Maternité 1", "Post-sevrage A", "Quarantaine"),
            (0 until places.adapter.count).map { places.adapter.getItem(it) })
        places.setSelection(1)
        App.idle()
        App.click(activity, R.id.btn_valider)
        assertEquals(R.id.ficheAnimalFragment to "S1", App.at(activity))
        // Weaning sets dernier_evt_repro to 3.
        assertEquals(3, db.getAnimal("S1")[0].dernier_evt_repro)

        sevrage("S2", 50, 50)
        App.click(activity, R.id.btn_valider)
        // nb_sur is 2 for S1, whose place was chosen at position 1, and -1 for S2, which chose no
        // place.
        assertEquals(listOf(Triple("S1", 2, daysAgo(0)), Triple("S2", -1, daysAgo(0))),
            pending(2).map { Triple(it.NID, it.nb_sur, it.date_evt) })
        assertFalse(MobiPorc.mSynchro)
    }

    @Test
    fun sevrageRefusesOrWarns() {
        // Without a mise bas the form refuses to open and the sheet stays.
        sevrage("S3", null, 3)
        assertEquals("Aucune mise bas détectée !", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.ficheAnimalFragment, App.at(activity).first)

        // Identification 41 days ago is older than the mise bas 40 days ago, so the piglets count
        // as unidentified.
        sevrage("S4", 40, 41)
        assertEquals("Identifiez les porcelets !", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.ficheAnimalFragment, App.at(activity).first)

        // 32 days is under the 33-day minimum: refused, with no event recorded.
        sevrage("S5", 32, 30)
        App.click(activity, R.id.btn_valider)
        assertEquals("Sevrage impossible avant 33 jours", message())
        App.clickDialog(BUTTON_POSITIVE)
        assertEquals(R.id.ficheAnimalFragment, App.at(activity).first)

        // 57 days is past the 56-day limit: a warning only, and the weaning is still recorded.
        sevrage("S6", 57, 50)
        App.click(activity, R.id.btn_valider)
        assertEquals("Vous avez dépassé la limite de 56 jours pour le sevrage", message())
        App.clickDialog(BUTTON_POSITIVE)
        assertEquals(R.id.ficheAnimalFragment, App.at(activity).first)
        assertEquals(listOf("S6"), pending(2).map { it.NID })
        assertEquals(3, db.getAnimal("S6")[0].dernier_evt_repro)
    }
}
