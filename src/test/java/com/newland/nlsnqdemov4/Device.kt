package com.newland.nlsnqdemov4

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.UpcLookupStub

/**
 * Plays the handheld's part around MainActivity under Robolectric: the scanner (result
 * broadcasts), the camera (answers IMAGE_CAPTURE with a picture), the TTS engine (reports ready),
 * a network with internet and free disk space; and points the app at the lookup stand-in.
 */
class Device : ExternalResource() {

    companion object {
        /** The stand-in for the online lookup, started once for the whole run. */
        val lookup by lazy {
            UpcLookupStub.start().also {
                System.setProperty("upc.lookup.url", "http://127.0.0.1:${it.address.port}/prod/trial/lookup")
            }
        }
    }

    lateinit var app: Context
    lateinit var activity: Activity
    private lateinit var rule: AndroidComposeTestRule<*, *>

    /** Before MainActivity is launched: network, camera permission, lookup address. */
    override fun before() {
        lookup
        app = ApplicationProvider.getApplicationContext()
        // The view model factory keeps the first Application it saw in a static field; each test
        // has an Application of its own (a device process has just one).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        TtsHelper.setMuted(false)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** After the launch: free disk space, and the TTS engine reports that it is ready. */
    fun started(rule: AndroidComposeTestRule<*, *>, activity: Activity) {
        this.rule = rule
        this.activity = activity
        for (dir in listOf(Environment.getDataDirectory(), activity.filesDir)) ShadowStatFs.registerStats(dir, 4_000_000, 2_000_000, 2_000_000)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun scan(symbologyId: Int, text: String) {
        app.sendBroadcast(
            Intent(NlsConstants.ACTION_SCANNER_RESULT).setPackage(app.packageName)
                .putExtra(NlsConstants.EXTRA_BARCODE1, text)
                .putExtra(NlsConstants.EXTRA_SYMBOLOGY_ID, symbologyId)
                .putExtra(NlsConstants.EXTRA_SCAN_STATE, "ok")
        )
        idle()
    }

    /** Taps the visible node that shows this text, or else has it as its description. */
    fun tap(text: String) {
        val nodes = shown(hasText(text)) + shown(hasContentDescription(text))
        // A button before a title of the same words.
        val node = nodes.firstOrNull { SemanticsActions.OnClick in it.config } ?: nodes.firstOrNull()
            ?: error("nothing on screen shows \"$text\"")
        val target = rule.onNode(SemanticsMatcher("node ${node.id}") { it.layoutInfo === node.layoutInfo })
        // Tabs past the edge of the tab row are scrolled into view first, as a user would.
        runCatching { target.performScrollTo() }
        target.performClick()
        idle()
    }

    /** Taps the n-th radio button on screen (1-based): the survey's yes/no answers. */
    fun radio(n: Int) {
        val node = shown(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[n - 1]
        rule.onNode(SemanticsMatcher("radio $n") { it.layoutInfo === node.layoutInfo }).performClick()
        idle()
    }

    /** The nodes that match and are on screen: the tabs left behind are drawn transparent. */
    fun shown(matcher: SemanticsMatcher): List<SemanticsNode> =
        rule.onAllNodes(matcher).fetchSemanticsNodes().filter { !isTransparent(it) }

    private fun isTransparent(node: SemanticsNode) =
        SemanticsNode::class.java.getMethod("isTransparent\$ui_release").invoke(node) as Boolean

    fun type(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        idle()
    }

    /** Answers the newest camera request with a 200x150 picture. */
    fun photo() {
        val request = shadowOf(activity).nextStartedActivityForResult
        val picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        idle()
    }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** Waits (real time, for the IO threads) until a node on screen shows this text. */
    fun waitFor(text: String) {
        rule.waitUntil(10_000) { idle(); shown(hasText(text, substring = true)).isNotEmpty() }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    /** Lets time pass on the main thread's clock, for work posted with a delay. */
    fun elapse(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** The text of every window on screen, one line a node. */
    fun screenText(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n---\n") { root ->
        buildList { collect(root, this) }.joinToString("\n")
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        val c = node.config
        if (isTransparent(node)) return
        val line = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            "<- shown".takeIf { c.getOrNull(SemanticsProperties.Selected) == true }
        ).joinToString(" ")
        if (line.isNotBlank()) out += line
        node.children.forEach { collect(it, out) }
    }
}
