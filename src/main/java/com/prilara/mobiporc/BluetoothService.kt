/*
 * The link with the paired tag reader (MobiPorc.mDevice). createService opens one RFCOMM
 * connection on the serial-port UUID off the UI thread, then reads the reader's messages, one tag
 * number a line, and hands each to the receiveBtMsg of the screen that called createService last,
 * while MobiPorc.mIsListening. A lost or refused connection clears MobiPorc.mIsConnected; the
 * img_bt icon shows the state.
 */
package com.prilara.mobiporc

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

class BluetoothService(val context: Context, val receiveBtMsg: (String) -> Unit, val img_bt: ImageView) {

    companion object {
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** The reader thread of the open connection; one at a time. */
        @Volatile private var readerThread: Thread? = null
        @Volatile private var receiver: ((String) -> Unit)? = null
        @Volatile private var icon: ImageView? = null
        @Volatile private var iconContext: Context? = null
    }

    fun createService() {
        receiver = receiveBtMsg
        icon = img_bt
        iconContext = context
        if (readerThread?.isAlive == true) return
        val device = MobiPorc.mDevice ?: return
        val thread = Thread {
            var socket: BluetoothSocket? = null
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                socket.connect()
                MobiPorc.mIsConnected = true
                showState()
                val reader = socket.inputStream.bufferedReader()
                while (true) {
                    val tag = (reader.readLine() ?: break).trim()
                    if (tag.isNotEmpty() && MobiPorc.mIsListening) receiver?.invoke(tag)
                }
            } catch (e: IOException) {
                Log.e("BluetoothService", "Connexion au lecteur: " + e.message)
            } finally {
                try { socket?.close() } catch (e: IOException) { }
                MobiPorc.mIsConnected = false
                showState()
            }
        }
        readerThread = thread
        thread.start()
    }

    private fun showState() {
        Handler(Looper.getMainLooper()).post {
            val context = iconContext ?: return@post
            icon?.setImageDrawable(ContextCompat.getDrawable(context,
                if (MobiPorc.mIsConnected) R.drawable.ic_bt_connected else R.drawable.ic_bt_disconnected))
        }
    }
}
