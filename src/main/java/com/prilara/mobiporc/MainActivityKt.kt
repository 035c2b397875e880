/*
 * Synchronises local farm data with a remote server and attaches a paired Bluetooth reader.
 * initialisationSynchro checks the network and the logged user, may ask the server whether
 * anything changed, and then calls synchro. synchro posts the unsynchronised local animals, events
 * and formules. On success, updateDb writes the server's data into DatabaseHandler on an IO
 * coroutine, raises alert notifications and reloads the user. Shared state lives on MobiPorc:
 * mUser, the mSynchro flag and the Bluetooth fields that getDevice sets.
 */
package com.prilara.mobiporc

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Created on first access and then reused by every request in this file.
 */
val nbgrService: MbprcClass by lazy {
    MbprcClass.create()
}


fun initialisationSynchro(
    context: Context,
    myDb: DatabaseHandler,
    activity: Activity,
    receiveBtMsg : ((String) -> Unit)? = null,
    img_bt: ImageView,
    img_synchro: ImageView
) {
    // The dialog is only built here; synchro shows it, so no dialog appears when the server
    // reports nothing to update.
    val mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_synchro, null);
    val builder = AlertDialog.Builder(context)
    builder.setTitle("Synchronisation en cours")
    builder.setView(mDialogView);
    val dialog: AlertDialog = builder.create()

    val cm = activity.getSystemService(MainActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // activeNetworkInfo can be null with no network; comparing with == true turns that into false,
    // so offline nothing happens and no message is shown.
    val isConnected: Boolean = activeNetwork?.isConnected == true

    if (isConnected){

        try {
            // Throwing into the catch below reports the missing user code to Sentry and skips any
            // synchro.
            if (MobiPorc.mUser?.user_code == null) {
               throw(Exception("MobiPorc.mUser.User_code null"))
            } else {
                // Ask the server first when nothing changed locally since the last synchro
                if (MobiPorc.mUser?.last_dbts != null  &&
                    MobiPorc.mUser?.last_dbts != "0" &&
                    myDb.getNbrOfFormuleChanges() == 0 &&
                    myDb.getNbrOfAnimalChanges() == 0 &&
                    myDb.getNbrOfEvtChanges() == 0
                )
                {
                    // The !! operators rely on the user_code and last_dbts checks just above.
                    val call: Call<String> = nbgrService.check_synchro(MobiPorc.mUser!!.user_code!!,MobiPorc.mUser!!.last_dbts!!)
                    call.enqueue(object: Callback<String> {
                        // A network failure is only reported; the icon and mSynchro keep their
                        // previous values and no synchro follows.
                        override fun onFailure(call: Call<String>, t: Throwable) {
                            Sentry.captureException(t)
                        }

                        override fun onResponse(call: Call<String>, response: Response<String>) {

                            // An unsuccessful status or any body other than the two expected
                            // strings leaves everything unchanged.
                            if(response.isSuccessful){
                                if (response.body() == "ALREADY_UP_TO_DATE"){
                                    MobiPorc.mSynchro = true
                                    try {
                                        img_synchro.setImageDrawable(ContextCompat.getDrawable(context,
                                            R.drawable.ic_synchro_on)
                                        )
                                    }catch (e:Exception){
                                        Log.e("Crash: ", e.message.toString())
                                    }
                                }else if (response.body() == "NEED_TO_UPDATE") {
                                    MobiPorc.mSynchro = false
                                    try {
                                        img_synchro.setImageDrawable(ContextCompat.getDrawable(context,
                                            R.drawable.ic_synchro_off)
                                        )
                                    }catch (e:Exception){
                                        Log.e("Crash: ", e.message.toString())
                                    }
                                    // Only a NEED_TO_UPDATE answer leads to a full synchro from
                                    // this path.
                                    synchro(context, myDb, activity, receiveBtMsg, img_bt,img_synchro,dialog)
                                }
                            }
                        }
                    })
                }else {
                    // Reached when last_dbts is null or "0", or when any local animal, evt or
                    // formule change is pending, so pending local changes are pushed without
                    // asking the server first.
                    synchro(context, myDb, activity, receiveBtMsg, img_bt,img_synchro,dialog)
                }
            }
        }catch (e: Exception){
            Sentry.captureException(e)
        }
    }

}

fun synchro(context: Context, myDb: DatabaseHandler, activity: Activity, receiveBtMsg : ((String) -> Unit)? = null, img_bt: ImageView, img_synchro: ImageView, dialog: AlertDialog) {
    // Every outcome below dismisses this dialog: the failure callback, an unsuccessful response,
    // or the end of updateDb.
    dialog.show()
    val listAnimal = myDb.listNoUpdatedAnimals()
    val listEvt = myDb.listNoUpdatedEvts()
    val listFormule = myDb.listNoUpdatedFormule()
    // The three lists are spliced into JSON text, parsed into SynchroClass and serialised again,
    // so the request carries only keys that match SynchroClass fields; Gson drops the others.
    val json = """{
            "animals": ${Gson().toJson(listAnimal)},
            "evts": ${Gson().toJson(listEvt)},
            "formules": ${Gson().toJson(listFormule)}
        }"""
    val synchroJson = Gson().fromJson(json, SynchroClass::class.java)
    val synchroEntry = Gson().toJson(synchroJson)
    // The whole payload is written to the log and attached to Sentry as a breadcrumb.
    Log.i("Home","Synchro String : $synchroEntry")
    val breadcrumb = Breadcrumb().apply {
        category = "synchro"
        message = synchroEntry
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumb)
    // Uses the same user_code and last_dbts as the check_synchro request; a user with no
    // last_dbts yet sends "0", which brings everything, as on the first start.
    val call: Call<MbprcModel.SynchroResult> = nbgrService.synchro(
        MobiPorc.mUser!!.user_code!!,
        MobiPorc.mUser!!.last_dbts ?: "0",
        synchroEntry
    )
    call.enqueue(object: Callback<MbprcModel.SynchroResult> {
        override fun onFailure(call: Call<MbprcModel.SynchroResult>, t: Throwable) {
            // UI changes are posted to the UI thread; the error is reported to Sentry afterwards.
            activity.runOnUiThread{
                Toast.makeText(context,"Erreur: "+t.toString(), Toast.LENGTH_SHORT).show()
                MobiPorc.mSynchro = false
                dialog.dismiss()
                img_synchro.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchro_off))
            }
            Sentry.captureException(t)
        }

        override fun onResponse(
            call: Call<MbprcModel.SynchroResult>,
            response: Response<MbprcModel.SynchroResult>
        ) {

            if (response.isSuccessful) {
                // A fresh scope with its own Job for each response runs the database writes on the
                // IO dispatcher, independent of the activity's lifecycle.
                val scope = CoroutineScope(Job() + Dispatchers.IO)
                scope.launch {
                    updateDb(
                        response.body()!!,
                        dialog,
                        context,
                        myDb,
                        activity,
                        receiveBtMsg,
                        img_bt,
                        img_synchro
                    )
                }

            } else {
                // For a non-success HTTP status, the throw and catch wrap a fixed message so
                // Sentry receives an exception while the state and icon are reset.
                Toast.makeText(context,"Synchro échouée", Toast.LENGTH_SHORT).show()
                try {
                    throw (Exception("Synchro échouée"))
                }catch (e: Exception){
                    Sentry.captureException(e)
                    MobiPorc.mSynchro = false
                    dialog.dismiss()
                    img_synchro.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchro_off))
                }

            }
        }
    })
}
private fun updateDb(data:MbprcModel.SynchroResult,dialog: AlertDialog, context: Context, myDb: DatabaseHandler, activity: Activity, receiveBtMsg : ((String) -> Unit)?, img_bt: ImageView, img_synchro: ImageView){
    // Local rows are marked as updated before the server's rows are inserted.
    myDb.setAllUpdated()
    myDb.insertAllAnimals(data.animals)
    myDb.insertAllEvts(data.evts)
    myDb.insertAllBoucles(data.boucles)
    // Each lieu is inserted when checkLieu finds no row for its ID_Lieu, otherwise updated in
    // place; nb_porcelets and utilisable are converted with toInt before storing.
    data.lieux.forEach {
        val nbPorcelets = it.nb_porcelets!!.toInt()
        val utilisable = it.utilisable!!.toInt()
        val surface = it.surface!!
        val lieuExist = myDb.checkLieu(it.ID_Lieu)
        if (lieuExist == null) myDb.insertLieu(it.ID_Lieu,it.nom!!,it.inao!!,nbPorcelets,utilisable,surface)
        else {
            myDb.updateLieu(it.ID_Lieu,it.nom!!,it.inao!!,nbPorcelets,utilisable,surface)
        }
    }
    myDb.insertAllParentes(data.parente)
    myDb.insertAllFormules(data.formules)
    //Showing notifications
    data.alertes.forEachIndexed {index, s ->
        showNotification(index, s, context,activity)

    }
    System.out.print(data.user)
    // Stores the user as returned by the server, including the last_dbts that the next
    // check_synchro sends.
    myDb.updateUser(
        data.user.user!!,
        data.user.user_code!!,
        data.user.user_pwd!!,
        data.user.last_dbts!!,
        data.user.mac_baton!!,
        data.user.EID_agrement!!
    )
    // Reloads mUser from the database so the in-memory user matches the stored row.
    MobiPorc.mUser = myDb.checkIfUserIsLogged(data.user.user_code!!)
    // The two breadcrumbs record mac_baton as received and as read back from the database, so any
    // difference shows up in Sentry.
    val breadcrumb = Breadcrumb().apply {
        category = "baton"
        message = "update "+ data.user.mac_baton!!
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumb)
    val breadcrumb2 = Breadcrumb().apply {
        category = "baton"
        message = "update "+ MobiPorc.mUser?.mac_baton
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumb2)
    // updateDb runs on an IO thread, so the toast and the icon change are posted to the UI thread.
    activity.runOnUiThread{
        Toast.makeText(context,"Synchro réussie", Toast.LENGTH_SHORT).show()
        MobiPorc.mSynchro = true
        img_synchro.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchro_on))
    }
    dialog.dismiss()
}

/**
 * Callers pass the alert's position as notificationId, so each synchro reuses ids 0, 1, 2 and so
 * on and replaces earlier notifications with the same index.
 */
fun showNotification(notificationId: Int, notificationText: String, context: Context, activity:Activity) {
    val notificationManager: NotificationManagerCompat =
        NotificationManagerCompat.from(context)

    // The collapsed and expanded layouts both show the same text.
    val collapsedView = RemoteViews(activity.packageName, R.layout.notification_collapsed)
    val expandedView = RemoteViews(activity.packageName, R.layout.notification_expanded)
    collapsedView.setTextViewText(R.id.text_collapsed, notificationText)
    expandedView.setTextViewText(R.id.text_expanded, notificationText)
    // Posts on MobiPorc.CHANNEL_ID; from Android 8 a notification only appears if that channel has
    // been created.
    val notification: Notification = NotificationCompat.Builder(context, MobiPorc.CHANNEL_ID)
        .setSmallIcon(R.drawable.nbgr_logo)
        .setCustomContentView(collapsedView)
        .setCustomBigContentView(expandedView)
        .build()

    notificationManager.notify(notificationId, notification)
}

/**
 * Finds the bonded device whose address equals deviceAddress, stores it in MobiPorc.mDevice and
 * starts a BluetoothService for it; otherwise it shows a toast and returns.
 */
fun getDevice(deviceAddress: String, context: Context, receiveBtMsg : (String) -> Unit, img_bt: ImageView){
    // Cleared first so a device from an earlier call never remains when the address is not found.
    MobiPorc.mDevice =null
    if (MobiPorc.mBluetoothAdapter == null) {
        Toast.makeText(context, "Cet appareil ne supporte pas le bluetooth", Toast.LENGTH_SHORT).show()
        return
    }
    val mBluetoothAdapter=MobiPorc.mBluetoothAdapter
    val mPairedDevice= mBluetoothAdapter?.bondedDevices!!
    // An empty list only warns; the loop then finds nothing and the null check below also shows
    // the connection error.
    if (mPairedDevice.isEmpty()) {
        Toast.makeText(context, "Pas d'appareils Bluetooth", Toast.LENGTH_SHORT).show()
    }
    mPairedDevice.forEach{
        // Bonded addresses are unique, so at most one device matches.
        if (it.address == deviceAddress) MobiPorc.mDevice=it
    }
    if(MobiPorc.mDevice==null){
        Toast.makeText(context, "Connexion au lecteur BT impossible", Toast.LENGTH_LONG ).show()
        return
    }else{
        Log.i("CREATE", "Home Fragment")
        // The search icon is set only when no connection is active yet.
        if(!MobiPorc.mIsConnected) {
            img_bt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bt_search));
        }
        // mIsListening is set before the service is created.
        MobiPorc.mIsListening=true
        BluetoothService(context, receiveBtMsg, img_bt).createService()
    }
}
