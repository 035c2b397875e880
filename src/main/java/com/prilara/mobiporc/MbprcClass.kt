package com.prilara.mobiporc

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The farm server's synchro API. */
interface MbprcClass {

    /** Answers "ALREADY_UP_TO_DATE" or "NEED_TO_UPDATE". */
    @FormUrlEncoded
    @POST("check_synchro")
    fun check_synchro(@Field("user_code") user_code: String, @Field("last_dbts") last_dbts: String): Call<String>

    @FormUrlEncoded
    @POST("synchro")
    fun synchro(
        @Field("user_code") user_code: String,
        @Field("last_dbts") last_dbts: String,
        @Field("synchro") synchroEntry: String
    ): Call<MbprcModel.SynchroResult>

    companion object {
        /** The server's base URL: the setting mobiporc.server, by default a server on this machine. */
        val serverUrl: String get() = System.getProperty("mobiporc.server", "http://localhost:8089/")

        fun create(): MbprcClass {
            val mainThread = Handler(Looper.getMainLooper())
            return Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread, as Retrofit does on a device.
                .callbackExecutor { mainThread.post(it) }
                .build()
                .create(MbprcClass::class.java)
        }
    }
}
