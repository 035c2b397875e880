package com.prilara.mobiporc

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SynchroTest {

    private val db get() = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)

    @Test
    fun firstSynchroBringsTheFarmThenSendsTheLocalEvent() {
        val activity = App.start()
        assertTrue(MobiPorc.mSynchro)
        assertEquals("Ferme du Bois", MobiPorc.mUser!!.user)
        assertEquals(db.listAllLieux().size, 4)
        assertEquals(1, db.getAnimal("FR64000101").size)
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertEquals(2, shadowOf(notifications).allNotifications.size)

        db.insertEvt("FR64000101", "250269801000101", 18, "01/12/2026", commentaire = "envoyé")
        val before = MobiPorc.mUser!!.last_dbts
        App.synchro(activity, "Synchro réussie")
        assertEquals(0, db.getNbrOfEvtChanges())
        assertTrue(MobiPorc.mUser!!.last_dbts!!.toInt() > before!!.toInt())
    }
}
