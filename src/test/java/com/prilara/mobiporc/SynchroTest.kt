/*
 * Robolectric tests of the app's synchro against the local farm server, which App.start launches
 * and which serves the data file. App.start already runs one synchro from the home screen; the
 * tests then check the MobiPorc globals, the synchro icon's drawable, notifications and the rows
 * stored in the local database. The first test also sends a pending event, checks that a later tap
 * does nothing more, and reads the event back from the server.
 */
package com.prilara.mobiporc

import android.app.NotificationManager
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SynchroTest {

    /**
     * A getter, so each use opens a fresh handler on the app's database and sees what the app
     * wrote last.
     */
    private val db get() = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorc.dbVersion)

    /**
     * The drawable resource the synchro icon was last set from, read through Robolectric's shadow.
     */
    private fun icon(activity: MainActivity) =
        shadowOf(App.screen(activity).requireView().findViewById<ImageView>(R.id.img_synchro).drawable).createdFromResId

    @Test
    fun firstSynchroThenPendingEventIsSentThenNothingToDo() {
        val activity = App.start()
        assertTrue(MobiPorc.mSynchro)
        assertEquals(R.drawable.ic_synchro_on, icon(activity))
        assertEquals("Ferme du Bois", MobiPorc.mUser!!.user)
        assertEquals("00:11:22:AA:BB:CC", db.getUser()!!.mac_baton)
        // These counts come from the data file's entry for user code 1234.
        assertEquals(4, db.listAllLieux().size)
        assertEquals(2, db.getAnimal("501").size)
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertEquals(2, shadowOf(notifications).allNotifications.size)

        // A pending change skips check_synchro, which would answer ALREADY_UP_TO_DATE.
        db.insertEvt("FR64000101", "250269801000101", 18, "01/12/2026", commentaire = "envoyé")
        val id = db.listNoUpdatedEvts()[0].ID_Evt
        App.synchro(activity, "Synchro réussie")
        // The successful synchro leaves no event still to send.
        assertEquals(0, db.getNbrOfEvtChanges())

        // Nothing pending: the server says up to date, and no synchro follows.
        MobiPorc.mUser = db.getUser()
        val shown = ShadowDialog.getShownDialogs().size
        MobiPorc.mSynchro = false
        App.click(activity, R.id.img_synchro)
        // The app sets the flag back once its check is done; an unchanged dialog count then shows
        // no synchro was started.
        App.waitFor { MobiPorc.mSynchro }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // The event is on the server: another device's first synchro gets it.
        val onServer = nbgrService.synchro("1234", "0", "{}").execute().body()!!.evts
        assertTrue(onServer.any { it.ID_Evt == id && it.commentaire == "envoyé" })
    }

    @Test
    fun staleOrMissingStampSyncs() {
        val activity = App.start()
        val user = db.getUser()!!
        db.updateUser(user.user!!, "1234", user.user_pwd!!, "1", user.mac_baton!!, user.EID_agrement!!)
        // The app's global user is refreshed so the synchro uses the value just written.
        MobiPorc.mUser = db.getUser()
        App.synchro(activity, "Synchro réussie")
        assertTrue(db.getUser()!!.last_dbts!!.toInt() > 1)

        // A user with no stamp yet gets a first synchro.
        MobiPorc.mUser = db.getUser()!!.apply { last_dbts = null }
        App.synchro(activity, "Synchro réussie")
        assertTrue(db.getUser()!!.last_dbts!!.toInt() > 1)
    }

    @Test
    fun unknownUserFails() {
        // The code is not in the data file, and synced=false stops start from waiting for a
        // success toast that never comes.
        val activity = App.start("0000", synced = false)
        App.synchro(activity, "Synchro échouée")
        assertFalse(MobiPorc.mSynchro)
        assertEquals(R.drawable.ic_synchro_off, icon(activity))
        // The failed synchro stores no places.
        assertEquals(0, db.listAllLieux().size)
    }
}
