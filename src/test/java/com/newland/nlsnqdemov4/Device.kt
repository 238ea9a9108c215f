/*
 * Works as a JUnit rule, so its before() runs ahead of each test class's @Before start(). The
 * lookup address, network and camera permission are therefore in place when start() launches
 * MainActivity, and after() closes that activity. Every action (scan, tap, type, photo) ends with
 * idle(), which drains the main looper and lays out Compose, so an assertion made right after it
 * sees the new screen. Reading goes through shown(), which walks the merged semantics tree of
 * every attached window and skips transparent nodes. waitUntil() is for results that come from
 * background threads.
 */
package com.newland.nlsnqdemov4

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.UpcLookupStub

/**
 * Plays the handheld's part around MainActivity under Robolectric: the scanner (result
 * broadcasts), the camera (answers IMAGE_CAPTURE with a picture), the TTS engine (reports ready),
 * a network with internet and free disk space; points the app at the lookup stand-in; and reads
 * and taps the screen through Compose's semantics, as accessibility services do.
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

    /**
     * Set in before(). Tests use it to open the app's databases and to read its broadcasts.
     */
    lateinit var app: Application
    /**
     * Set by start() when the activity launches, and used by photo() and the disk-space setup.
     * Reading it before start() throws.
     */
    lateinit var activity: Activity
    /**
     * Stays null until start(), so after() does nothing for a test that never launched the
     * activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Before MainActivity is launched: lookup address, network, camera permission. */
    override fun before() {
        // Reading the lazy property is what starts the server and sets upc.lookup.url, before the
        // app can make any lookup.
        lookup
        app = ApplicationProvider.getApplicationContext()
        // The view model factory keeps the first Application it saw in a static field; each test
        // has an Application of its own (a device process has just one).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Speech is on at the start of every test.
        TtsHelper.setMuted(false)
        setOnline(true)
        // Granted before launch, so the app finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Starts the app as the launcher does (MainActivity from the manifest), gives it free disk
     * space, and the TTS engine reports that it is ready.
     */
    fun start() {
        // The launcher intent resolves whichever activity the manifest marks for launch.
        // onActivity runs its block on the main thread before it returns, so activity is set
        // before the next line.
        scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .onActivity { activity = it }
        // Both the data directory and the app's files directory get 4,000,000 blocks in total,
        // with 2,000,000 of them free and available.
        for (dir in listOf(Environment.getDataDirectory(), activity.filesDir)) ShadowStatFs.registerStats(dir, 4_000_000, 2_000_000, 2_000_000)
        // Calls the listener the app gave its most recently created TextToSpeech with SUCCESS, as
        // a real engine does once it is bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }

    /** The activity is destroyed after each test, as when the user leaves the app. */
    override fun after() {
        scenario?.close()
    }

    /**
     * Offline means the active network gets capabilities without NET_CAPABILITY_INTERNET, and
     * online adds that one capability. Code that asks the active network for internet therefore
     * sees the switch.
     */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun scan(symbologyId: Int, text: String) {
        // Sends a broadcast limited to this package, carrying the scanner's extras and the scan
        // state "ok". The receiver runs on the main looper, so idle() has the scan handled before
        // scan() returns.
        app.sendBroadcast(
            Intent(NlsConstants.ACTION_SCANNER_RESULT).setPackage(app.packageName)
                .putExtra(NlsConstants.EXTRA_BARCODE1, text)
                .putExtra(NlsConstants.EXTRA_SYMBOLOGY_ID, symbologyId)
                .putExtra(NlsConstants.EXTRA_SCAN_STATE, "ok")
        )
        idle()
    }

    /** Taps what shows this text (a button before a title of the same words), or has it as its description. */
    fun tap(text: String) {
        // Matches whole texts or descriptions exactly, unlike shows(), which accepts a part. Nodes
        // come depth-first and the first clickable one wins; in PosTest, for example, the phone
        // line's "-" is tapped before the soda's.
        val nodes = shown { text in texts(it) || text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val node = nodes.firstOrNull { SemanticsActions.OnClick in it.config } ?: error("nothing on screen to tap shows \"$text\"")
        // Runs the node's click action directly. A node whose OnClick has no action throws here.
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Taps the n-th radio button on screen (1-based): the survey's yes/no answers. */
    fun radio(n: Int) {
        // Radios are counted depth-first over all windows. An n larger than their number throws
        // IndexOutOfBoundsException.
        shown { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }[n - 1]
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Takes the first editable node whose merged texts hold the label exactly, and sets its whole
     * text, replacing what was there.
     */
    fun type(label: String, text: String) {
        val field = shown { SemanticsActions.SetText in it.config && label in texts(it) }.firstOrNull()
            ?: error("no field labelled \"$label\"")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Answers the newest camera request with a 200x150 picture. */
    fun photo() {
        // Answers the recorded start-for-result request with a thumbnail in the "data" extra. That
        // is the form ACTION_IMAGE_CAPTURE uses when it is given no output file.
        val request = shadowOf(activity).nextStartedActivityForResult
        val picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        idle()
    }

    /**
     * The texts the app's most recent TextToSpeech was asked to speak, so last() is the newest
     * utterance.
     */
    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** True when something on screen shows this text, or a text that holds it. */
    fun shows(text: String) = shown { node -> texts(node).any { text in it } }.isNotEmpty()

    /** True when something on screen has this description (an image, an icon). */
    fun showsDescription(text: String) =
        shown { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.isNotEmpty()

    /** The tab that is shown. */
    fun tab(): String? = shown { it.config.getOrNull(SemanticsProperties.Selected) == true && it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
        .firstOrNull()?.let { texts(it).firstOrNull() }

    /** Waits (in real time, for the background threads) until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is 10 seconds of real time, because background threads do not follow the
        // paused main looper's clock.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle() runs first, so callbacks the background work posted to the main thread have
            // run before the condition is read. The condition is checked before the deadline, so a
            // result that lands in the last poll still counts.
            idle()
            if (condition()) return
            // Throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Like shows(), this accepts any shown text that contains the given text.
     */
    fun waitFor(text: String) = waitUntil(text) { shows(text) }

    /**
     * Runs what the main thread has to do, and a few frames. Nothing draws the windows here, so
     * Compose's layout pass (which a frame's draw runs on a device) is run directly.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle() = repeat(4) {
        // Each round moves the paused main looper forward 16 ms and runs whatever is due, then
        // measures and lays out every Compose window. Four rounds make 64 ms of main-thread time
        // in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    /** Lets time pass on the main thread's clock, for work posted with a delay. */
    fun elapse(millis: Long) {
        // idle() adds its own 64 ms, so elapse(700) moves the clock 764 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** The text of every window on screen, one line a node. */
    fun screenText(): String = roots().joinToString("\n---\n") { root ->
        buildList { collect(root, this) }.joinToString("\n")
    }

    /** The nodes on screen that match: the tabs left behind are drawn transparent. */
    fun shown(matches: (SemanticsNode) -> Boolean): List<SemanticsNode> =
        buildList { roots().forEach { addMatching(it, matches, this) } }

    /**
     * A transparent node hides its whole subtree, so nothing under a tab that was left behind is
     * ever matched.
     */
    private fun addMatching(node: SemanticsNode, matches: (SemanticsNode) -> Boolean, out: MutableList<SemanticsNode>) {
        if (isTransparent(node)) return
        if (matches(node)) out += node
        node.children.forEach { addMatching(it, matches, out) }
    }

    /**
     * Only attached windows count. Each window's view tree gives its first ViewRootForTest, so
     * dialogs, which are windows of their own, are read too.
     */
    private fun composeRoots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow }.mapNotNull { composeRoot(it) }

    /**
     * rootSemanticsNode is the merged tree, so a button's or field's inner texts sit on the same
     * node as its click or text action.
     */
    private fun roots(): List<SemanticsNode> = composeRoots().map { it.semanticsOwner.rootSemanticsNode }

    /**
     * Searches depth-first and gives null for a window that has no Compose content.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

    /**
     * Gives all Text entries and then the EditableText, so a field yields both its merged label
     * and the value typed into it.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Calls SemanticsNode's internal isTransparent by reflection. getMethod throws
     * NoSuchMethodException if that member is absent.
     */
    private fun isTransparent(node: SemanticsNode) =
        SemanticsNode::class.java.getMethod("isTransparent\$ui_release").invoke(node) as Boolean

    /**
     * Makes one line per node that has something to show. For example, a disabled button reads
     * "Complete (disabled)", a selected radio "(o) radio" and the selected tab "Home <- shown";
     * descriptions go in parentheses and editable values in brackets.
     */
    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        if (isTransparent(node)) return
        val c = node.config
        val line = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            "<- shown".takeIf { c.getOrNull(SemanticsProperties.Selected) == true && c.getOrNull(SemanticsProperties.Role) == Role.Tab },
            (if (c.getOrNull(SemanticsProperties.Selected) == true) "(o) radio" else "( ) radio")
                .takeIf { c.getOrNull(SemanticsProperties.Role) == Role.RadioButton },
            "(disabled)".takeIf { SemanticsProperties.Disabled in c }
        ).joinToString(" ")
        // Blank lines are dropped, so nodes that only do layout leave no trace.
        if (line.isNotBlank()) out += line
        node.children.forEach { collect(it, out) }
    }
}
