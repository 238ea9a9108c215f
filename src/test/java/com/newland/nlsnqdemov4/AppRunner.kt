package com.newland.nlsnqdemov4

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric and plays the handheld for the steps in -Dsteps (separated by
 * ";"): scan:<symbologyId>:<text>, tap:<text or description>, type:<label>=<text>, photo,
 * radio:<n> (the n-th radio button on screen).
 * After each step it prints the text of every window and what was spoken. Not run by a plain
 * `mvn test` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @get:Rule
    val device = Device()

    @Test
    fun run() {
        device.start()
        println("== start\n${device.screenText()}")
        var toasts = 0
        for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            val said = device.spoken().size
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "scan" -> device.scan(arg.substringBefore(':').toInt(), arg.substringAfter(':'))
                "tap" -> device.tap(arg)
                "type" -> device.type(arg.substringBefore('='), arg.substringAfter('='))
                "photo" -> device.photo()
                "radio" -> device.radio(arg.toInt())
                else -> error("unknown step: $step")
            }
            // Lookups and database reads run on background threads, and some work is posted with
            // a delay: give both a moment.
            Thread.sleep(500)
            device.elapse(1000)
            val toast = ShadowToast.getTextOfLatestToast()?.takeIf { ShadowToast.shownToastCount() > toasts }
            toasts = ShadowToast.shownToastCount()
            println("== $step\n${device.screenText()}\nspoken: ${device.spoken().drop(said).joinToString(" | ").ifEmpty { "-" }}")
            if (toast != null) println("toast: $toast")
        }
        println("== finished: ${if (device.activity.isFinishing) "the app has exited" else "the app is running"}")
    }
}
