/*
 * Checks the tag reader end to end. A bonded device is faked through Robolectric's shadows, its
 * socket is fed bytes as if read from tags, and the app's response is awaited. A read tag first
 * opens the animal sheet from search, then adds to an abattoir lot. Closing the stream must show
 * the reader as disconnected. The refusals are also covered: no bonded device, a device that
 * cannot connect, and no Bluetooth adapter at all.
 */
package com.prilara.mobiporc

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private val activity by lazy {
        // The permission is granted before start, so the app sees it from its first check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        App.start()
    }

    private fun pair(vararg addresses: String): List<BluetoothDevice> {
        // Touching activity forces the lazy start, so MobiPorc.mBluetoothAdapter exists before its
        // bonded devices are set.
        activity
        val devices = addresses.map { ShadowBluetoothDevice.newInstance(it) }
        shadowOf(MobiPorc.mBluetoothAdapter).setBondedDevices(devices.toSet())
        return devices
    }

    private fun icon() =
        shadowOf(App.screen(activity).requireView().findViewById<ImageView>(R.id.img_bt).drawable).createdFromResId

    @Test
    fun tagsReadOpenTheSheetThenFillTheLot() {
        val reader = pair("00:11:22:AA:BB:CC")[0]
        App.click(activity, R.id.img_search)
        App.click(activity, R.id.img_bt)
        // Connecting runs off the main thread, so the state is polled rather than checked once.
        App.waitFor { MobiPorc.mIsConnected && icon() == R.drawable.ic_bt_connected }
        // Bytes written to this feeder arrive on the socket's input stream, as tag reads.
        val tags = shadowOf(reader.createRfcommSocketToServiceRecord(BluetoothService.SERIAL_PORT_UUID)).inputStreamFeeder

        tags.write("250269801000101\r\n".toByteArray())
        // The EID read resolves to FR64000101, the sheet that opens.
        App.waitFor { App.at(activity) == R.id.ficheAnimalFragment to "FR64000101" }

        App.click(activity, R.id.img_home)
        App.click(activity, R.id.btn_abattoir)
        App.click(activity, R.id.btn_liste)
        // A bare \n also ends a read, where the first tag used \r\n.
        tags.write("FR64000503\n".toByteArray())
        App.waitFor { App.screen(activity).requireView().findViewById<TextView>(R.id.txt_nb_animaux).text == "1 animal" }

        tags.close()
        // Closing the feed ends the stream, which must drop the connection and swap the icon.
        App.waitFor { !MobiPorc.mIsConnected && icon() == R.drawable.ic_bt_disconnected }
    }

    @Test
    fun noReaderToConnect() {
        pair()
        App.click(activity, R.id.img_bt)
        // showedToast finds the earlier toast, while the latest is the connection failure.
        assertTrue(ShadowToast.showedToast("Pas d'appareils Bluetooth"))
        assertEquals("Connexion au lecteur BT impossible", ShadowToast.getTextOfLatestToast())

        pair("00:11:22:AA:BB:CD")
        App.click(activity, R.id.img_bt)
        assertEquals("Connexion au lecteur BT impossible", ShadowToast.getTextOfLatestToast())

        // A null adapter gives its own message and leaves the reader disconnected.
        MobiPorc.mBluetoothAdapter = null
        App.click(activity, R.id.img_bt)
        assertEquals("Cet appareil ne supporte pas le bluetooth", ShadowToast.getTextOfLatestToast())
        assertFalse(MobiPorc.mIsConnected)
    }
}
