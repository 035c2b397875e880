/*
 * The app's start as it is used here: the stubs/ farm server on this machine, then MainActivity
 * under Robolectric (the Android host) to its start screen. It prints what the screen shows and
 * writes target/start-screen.png. Run by the README's start command.
 */
package com.prilara.mobiporc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.prilara.mobiporc.stubs.FarmServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * NATIVE graphics mode makes root.draw paint real pixels into the bitmap, which the PNG written
 * below depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = FarmServer(File("stubs/farm.json")).start()
        // Set before the activity is built, so anything that reads mobiporc.server while starting
        // sees the stub's url.
        System.setProperty("mobiporc.server", server.url)
        println("Farm server (stubs/): ${server.url}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Running the main looper's queued work lets posted fragment and navigation steps finish,
        // so the start screen is in place before it is printed.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("== Start screen ==")
        show(activity.findViewById(android.R.id.content), "")
        // Only the most recent dialog is printed, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Dialog ==")
            show(it.findViewById(android.R.id.content), "")
        }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // Quality 100 has no effect for PNG, which is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        server.stop()
    }

    private fun show(view: View, indent: String) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown) return
        when (view) {
            is TextView -> println("$indent${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
            is ImageView -> view.contentDescription?.let { println("${indent}Icon: $it") }
        }
        // Each level of nesting adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
