/*
 * Checks the local database's change tracking and its queries. Local writes through updateAnimal
 * and insertEvt are counted and listed until setAllUpdated marks them sent. Rows inserted through
 * insertAllAnimals or insertAllEvts replace the row with the same key without counting as changes.
 * Other checks cover the latest mise bas and identification per animal, and the filtering and
 * in-place update of places.
 */
package com.prilara.mobiporc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {

    private val db = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)

    private fun evt(id: String, ref: Int, date: String) = EvtClass().apply {
        // aSynchro is set to 1 on these events, which insertAllEvts then stores without counting
        // them as local changes.
        ID_Evt = id; NID = "N1"; EID = "EN1"; ref_evt = ref; date_evt = date; aSynchro = 1
    }

    @Test
    fun localChangesAreListedUntilSentAndServerRowsReplaceTheirKey() {
        db.updateAnimal("N1", "EN1", "1", "F", "T", "01/01/2025", null, null, null, 1, "f", 9, null, null, "PB", 0, 1)
        db.insertEvt("N1", "EN1", 18, "02/12/2026", commentaire = "vue")
        // updateAnimal counts as one animal change, and insertEvt lists its event as unsent.
        assertEquals(1, db.getNbrOfAnimalChanges())
        assertEquals(listOf("vue"), db.listNoUpdatedEvts().map { it.commentaire })
        assertEquals(listOf("N1"), db.listNoUpdatedAnimals().map { it.NID })

        db.setAllUpdated()
        assertEquals(0, db.getNbrOfAnimalChanges() + db.getNbrOfEvtChanges())
        assertEquals(0, db.listNoUpdatedAnimals().size + db.listNoUpdatedEvts().size)

        // A local change again, then the server's row for the same animal: it replaces it, as sent.
        db.updateAnimal("N1", "EN1", "1", "M", "T", "01/01/2025", null, null, null, 1, "f", 9, null, null, "PB", 0, 1)
        val server = db.getAnimal("N1")[0].apply { sexe = "F"; ID_Lieu = 2 }
        // The server's row overwrites the local change to M, and the animal no longer counts as
        // changed.
        db.insertAllAnimals(listOf(server))
        assertEquals(0, db.getNbrOfAnimalChanges())
        assertEquals(listOf("F" to 2), db.getAnimal("EN1").map { it.sexe to it.ID_Lieu })
        db.insertAllEvts(listOf(evt("e1", 18, "03/12/2026")))
        // The same ID_Evt twice: the second replaces the first and leaves no pending change.
        db.insertAllEvts(listOf(evt("e1", 23, "04/12/2026")))
        assertEquals(0, db.getNbrOfEvtChanges())
    }

    @Test
    fun latestMiseBasAndIdentificationAreByDate() {
        // Inserted out of date order, so the latest must come from the dates, not from insertion
        // order.
        db.insertAllEvts(listOf(
            evt("m2", DatabaseHandler.EVT_MISE_BAS, "05/11/2026"), evt("m1", DatabaseHandler.EVT_MISE_BAS, "01/03/2026"),
            evt("i1", DatabaseHandler.EVT_IDENTIFICATION, "03/03/2026"), evt("i2", DatabaseHandler.EVT_IDENTIFICATION, "08/11/2026"),
            evt("i0", DatabaseHandler.EVT_IDENTIFICATION, "01/01/2026")))
        val miseBas = db.getLastEvtDateMiseBas("N1")
        assertEquals("05/11/2026", miseBas.getDate_evt())
        assertEquals(DatabaseHandler.timestamp("05/11/2026"), miseBas.getDate_evt_ts())
        assertEquals("08/11/2026", db.getLastEvtIdentification("N1").getDate_evt())
        // An animal with no mise bas gives an object whose date is null, not a null result.
        assertNull(db.getLastEvtDateMiseBas("other").getDate_evt())
    }

    @Test
    fun placesOutsideInaoAreFilteredAndUpdatedInPlace() {
        db.insertLieu(1, "Maternité", "0", 3, 1, "20")
        db.insertLieu(2, "Engraissement AOP", "1", 0, 1, "90")
        // Updating id 1 renames it and keeps its place first in the list.
        db.updateLieu(1, "Maternité 1", "0", 5, 1, "20")
        assertEquals(listOf("Maternité 1", "Engraissement AOP"), db.listAllLieux().map { it.nom })
        // Place 2, flagged "1", is left out of the non-INAO list.
        assertEquals(listOf(1), db.listAllNotInaoLieux().map { it.ID_Lieu })
        assertNull(db.checkLieu(3))
    }
}
