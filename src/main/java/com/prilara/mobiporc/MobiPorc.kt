/*
 * The application: its companion holds the state that every screen shares (the user, the synchro
 * flag and the Bluetooth reader), and the app bar and animal header that every screen shows.
 */
package com.prilara.mobiporc

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.squareup.picasso.Picasso

class MobiPorc : Application() {

    companion object {
        const val CHANNEL_ID = "mobiporc_alertes"
        const val dbVersion = 1

        /** The logged user, loaded at start and reloaded by each synchro. */
        var mUser: UserClass? = null
        /** True when the last synchro left nothing to send. */
        var mSynchro: Boolean = false
        var mBluetoothAdapter: BluetoothAdapter? = null
        /** The paired tag reader that getDevice found. */
        var mDevice: BluetoothDevice? = null
        var mIsConnected: Boolean = false
        /** While true, the tags read go to the screen that started the reader last. */
        var mIsListening: Boolean = false

        /**
         * The app bar of every screen: synchro, tag reader, search (hidden when searchActionId is
         * -1) and home.
         */
        fun setOptionsMenu(
            context: Context, img_bt: ImageView, img_synchro: ImageView, img_search: ImageView,
            img_home: ImageView, navController: NavController, searchActionId: Int, myDb: DatabaseHandler,
            activity: Activity, receiveBtMsg: ((String) -> Unit)?
        ) {
            img_synchro.setImageDrawable(ContextCompat.getDrawable(context,
                if (mSynchro) R.drawable.ic_synchro_on else R.drawable.ic_synchro_off))
            img_synchro.setOnClickListener {
                initialisationSynchro(context, myDb, activity, receiveBtMsg, img_bt, img_synchro)
            }

            img_bt.setImageDrawable(ContextCompat.getDrawable(context,
                if (mIsConnected) R.drawable.ic_bt_connected else R.drawable.ic_bt_disconnected))
            img_bt.setOnClickListener {
                getDevice(mUser?.mac_baton ?: "", context, receiveBtMsg ?: {}, img_bt)
            }

            if (searchActionId == -1) {
                img_search.visibility = View.GONE
            } else {
                img_search.setOnClickListener { navController.navigate(searchActionId) }
            }
            img_home.setOnClickListener { navController.popBackStack(R.id.homeFragment, false) }
        }

        /** Fills the animal header: work number, NID, type and sex, birth date and place. */
        fun setHeaderFiche(animal: AnimalClass, view: View, myDb: DatabaseHandler) {
            view.findViewById<TextView>(R.id.txt_header_wkid).text = animal.wkID
            view.findViewById<TextView>(R.id.txt_header_nid).text = animal.NID
            view.findViewById<TextView>(R.id.txt_header_type).text = "${animal.type} - ${animal.sexe}"
            view.findViewById<TextView>(R.id.txt_header_dn).text = animal.DN
            view.findViewById<TextView>(R.id.txt_header_lieu).text = myDb.checkLieu(animal.ID_Lieu)?.nom ?: ""
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Alertes", NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Picasso's provider is not in this manifest, so the app gives Picasso its context.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
            // Already set by an earlier start in this process.
        }
    }
}
