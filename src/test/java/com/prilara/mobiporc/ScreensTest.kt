/*
 * Robolectric tests that drive MainActivity through the App helpers: App.start types the user code
 * and runs one synchro against the local farm server, so the app's database holds the data file's
 * animals before any screen is checked. Each test opens an animal sheet through the search screen,
 * checks which buttons the sheet shows for that animal, and taps them to check the destination
 * reached and the animal NID handed to it. Taps that leave the sheet go back to it, so several
 * buttons are tried from one sheet.
 */
package com.prilara.mobiporc

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Lazy, so the app is started and synced on first use; JUnit builds a new test instance for
     * each test method, so each test gets its own started activity.
     */
    private val activity by lazy { App.start() }

    /**
     * Gives null when the screen shown has no view with that id, which is how the castration check
     * below tells a missing button from a hidden one.
     */
    private fun view(id: Int): View? = App.screen(activity).requireView().findViewById(id)

    /**
     * Keeps only the ids whose view is VISIBLE, in the order given, so expected lists must follow
     * the same order; GONE, INVISIBLE and absent ids are all dropped.
     */
    private fun shown(vararg ids: Int) = ids.filter { view(it)?.visibility == View.VISIBLE }

    /** A tap that leaves the sheet: where it lands, then back to the sheet. */
    private fun reach(button: Int, dialogButton: Int? = null): Pair<Int, String?> {
        App.click(activity, button)
        dialogButton?.let { App.clickDialog(it) }
        // Read before popping, because after popBackStack the current entry is the sheet again.
        val at = App.at(activity)
        App.nav(activity).popBackStack()
        // Lets the pop finish so the next tap finds the sheet's views.
        App.idle()
        return at
    }

    @Test
    fun searchOpensTheAnimalSheet() {
        // No animal matches, so a toast is shown and the search screen stays current.
        App.openFiche(activity, "nope")
        assertEquals("Aucun animal pour le numéro nope", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.gallerySearchFragment, App.at(activity).first)
        // The long number still leads to FR64000101's sheet, so the lookup is not by NID alone.
        App.openFiche(activity, "250269801000101")
        assertEquals(R.id.ficheAnimalFragment to "FR64000101", App.at(activity))
        assertEquals(listOf("101", "FR64000101", "T - F", "Maternité 1"),
            listOf(R.id.txt_header_wkid, R.id.txt_header_nid, R.id.txt_header_type, R.id.txt_header_lieu)
                .map { App.screen(activity).requireView().findViewById<android.widget.TextView>(it).text.toString() })
        App.click(activity, R.id.btn_chgt_sexe)
        assertEquals(R.id.chgtSexeFragment to "FR64000101", App.at(activity))
    }

    @Test
    fun sowPanel() {
        App.openFiche(activity, "FR64000101")
        for ((button, target) in listOf(R.id.btn_castration to R.id.castrationFragment, R.id.btn_adoption to R.id.adoptionFragment,
                R.id.btn_portee_sanitaire to R.id.porteeSanitaireFragment, R.id.btn_echographie to R.id.echographieFragment)) {
            // reach returns to the sheet each time, so all four buttons are tapped from the same
            // sheet.
            assertEquals(target to "FR64000101", reach(button))
        }
    }

    @Test
    fun reproductionPanelByTypeAndLastEvent() {
        // Order matters: the shown() results are compared with slices of this list.
        val repro = intArrayOf(R.id.btn_reproduction, R.id.btn_identification, R.id.btn_saillie, R.id.btn_mise_bas,
            R.id.btn_sevrage, R.id.btn_dispo, R.id.btn_av_vide)
        App.openFiche(activity, "FR64000101")
        // Every button but btn_av_vide is visible for FR64000101.
        assertEquals(repro.toList().dropLast(1), shown(*repro))
        assertEquals(R.id.disponibleFragment to "FR64000101", reach(R.id.btn_dispo))
        assertEquals(R.id.miseBasFragment to "FR64000101", reach(R.id.btn_mise_bas))

        App.openFiche(activity, "FR64000103")
        // take(5) keeps btn_reproduction through btn_sevrage; this animal shows btn_av_vide
        // instead of btn_dispo.
        assertEquals(repro.toList().take(5) + R.id.btn_av_vide, shown(*repro))
        // btn_av_vide opens a dialog: the positive button leads to the avortement screen, the
        // negative one to the vide screen.
        assertEquals(R.id.avortementFragment to "FR64000103", reach(R.id.btn_av_vide, BUTTON_POSITIVE))
        assertEquals(R.id.videFragment to "FR64000103", reach(R.id.btn_av_vide, BUTTON_NEGATIVE))

        val db = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)
        val sow = db.getAnimal("FR64000102")[0]
        // Rewrites FR64000102 directly in the database, keeping its NID, EID, wkID, DN, famille
        // and parente and setting the other fields to the values shown; after that, its sheet
        // shows neither btn_dispo nor btn_av_vide.
        db.updateAnimal(sow.NID, sow.EID, sow.wkID, "F", "T", sow.DN, null, null, null, 1, sow.famille, 3, null, null, sow.parente, 0, 1)
        App.openFiche(activity, "FR64000102")
        assertEquals(repro.toList().take(5), shown(*repro))

        App.openFiche(activity, "FR64000201")
        assertEquals(listOf(R.id.btn_reproduction), shown(*repro))
        // Null means the castration button is not in this sheet's layout at all, not just hidden.
        assertNull(view(R.id.btn_castration))
        assertEquals(R.id.reproductionFragment to "FR64000201", reach(R.id.btn_reproduction))
    }

    @Test
    fun managementPanelByPlaceAndType() {
        App.openFiche(activity, "FR64000301")
        // An empty list means the button is either absent or not VISIBLE.
        assertEquals(listOf<Int>(), shown(R.id.btn_selection))
        // For this animal both buttons go straight to the fiche screens, with no dialog.
        assertEquals(R.id.priseSangFicheFragment to "FR64000301", reach(R.id.btn_prise_sang))
        assertEquals(R.id.sanitaireFicheFragment to "FR64000301", reach(R.id.btn_sanitaire))

        App.openFiche(activity, "FR64000503")
        assertEquals(R.id.peseeFragment to "FR64000503", reach(R.id.btn_pesee))
        // Here a dialog asks first: positive opens the general screen, negative the fiche screen.
        assertEquals(R.id.priseSangFragment to "FR64000503", reach(R.id.btn_prise_sang, BUTTON_POSITIVE))
        assertEquals(R.id.priseSangFicheFragment to "FR64000503", reach(R.id.btn_prise_sang, BUTTON_NEGATIVE))
        assertEquals(R.id.sanitaireFragment to "FR64000503", reach(R.id.btn_sanitaire, BUTTON_POSITIVE))
        assertEquals(R.id.sanitaireFicheFragment to "FR64000503", reach(R.id.btn_sanitaire, BUTTON_NEGATIVE))
        assertEquals(R.id.selectionFragment to "FR64000503", reach(R.id.btn_selection))

        App.openFiche(activity, "FR64000504")
        assertEquals(listOf(R.id.btn_selection), shown(R.id.btn_selection))
        App.openFiche(activity, "FR64000101")
        assertEquals(listOf<Int>(), shown(R.id.btn_selection))
    }

    @Test
    fun appBarSearchAndHome() {
        App.click(activity, R.id.btn_abattoir)
        App.click(activity, R.id.btn_liste)
        assertEquals(R.id.lotListeFragment, App.at(activity).first)
        // The search icon is GONE on the lot list.
        assertEquals(View.GONE, view(R.id.img_search)!!.visibility)
        App.click(activity, R.id.img_home)
        assertEquals(R.id.homeFragment, App.at(activity).first)
        App.openFiche(activity, "FR64000101")
        App.click(activity, R.id.img_search)
        assertEquals(R.id.gallerySearchFragment, App.at(activity).first)
    }
}
