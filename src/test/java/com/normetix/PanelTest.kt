/*
 * Shared setup and end-to-end tests for the floating panel, driven through JsSide console lines
 * the way the JavaScript side and a user drive it. Before each test, PanelBase starts a new JsSide
 * and hooks Robolectric's MediaPlayer and AudioTrack shadows, so tests can see which files went to
 * MediaPlayer and which PCM sample rates were written. Its helpers poll with until, find views by
 * text or id across all windows, read persisted values and call the server through the app's
 * HttpManager. PanelTest covers overlay permission, showing and hiding windows, VIP refreshes,
 * rotation, voice changing, voice packages and favourites, text to speech, the material list and
 * the unlock cover.
 */
package com.normetix

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.normetix.Views.MyCollect
import com.normetix.Views.PageListResponse
import com.normetix.host.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import unnamed.HttpManager
import java.io.File
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Stored under user-storage, this marks the user as VIP through vipInfo.valid 1; open stores it
 * unless given null.
 */
const val VIP = """{"state":{"vipInfo":{"valid":1}}}"""
/**
 * Text of the unlock cover that users without VIP see.
 */
const val COVER = "使用此功能需解锁完整版"

/**
 * Builds the showFloatingButton console line. The ids are quoted, so an empty id still arrives as
 * an empty string argument, and the second argument is false in every line this builds.
 */
fun show(expanded: Boolean = false, detailId: String = "", itemId: String = "") =
    "FloatingViewManager.showFloatingButton $expanded false \"$detailId\" \"$itemId\""

/** The app under the JS side, the panel reached as a user reaches it, and what its speaker was given. */
open class PanelBase {
    /**
     * Replaced by start before every test, so no test sees another's windows or output.
     */
    lateinit var js: JsSide
    /** Media files handed to MediaPlayer, and the sample rates of PCM written to an AudioTrack. */
    val played: MutableList<DataSource> = Collections.synchronizedList(mutableListOf())
    /**
     * Synchronized because the shadows' listeners may add from playback threads while until reads
     * on the test thread.
     */
    val pcmRates: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    @Before
    fun start() {
        js = JsSide.start()
        // Replaces the one-second media info that JsSide.start sets: each source is recorded and
        // lasts 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(300, 0) }
        // Each AudioTrack write adds its sample rate; the tests tell converted speech, at 24000,
        // from the original recording, at 16000.
        ShadowAudioTrack.addAudioDataListener { _, _, format -> pcmRates += format.sampleRate }
    }

    /** Stores the user (null: none, so not VIP), shows the button, taps it and picks the tab. */
    fun open(user: String? = VIP, tab: String? = null) {
        if (user != null) js.run("store user-storage $user")
        js.run(show())
        js.run("tap FloatingButton")
        if (tab != null) tap(tab)
    }

    /**
     * Idles in 50 ms steps, which runs the main looper, until ok holds. After ms of wall-clock
     * time it fails with "never: what". ok is checked before any idling, so a condition that
     * already holds returns at once.
     */
    fun until(what: String, ms: Long = 30000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("never: $what")
            js.idle(50)
        }
    }

    /**
     * js.find throws IllegalArgumentException when no shown view matches, which becomes false.
     * find also matches class and id names, so those count as shown too.
     */
    fun shows(text: String) = try { js.find(text); true } catch (e: IllegalArgumentException) { false }

    fun tap(text: String) {
        // Waits for the text first because views appear after asynchronous loads; the console tap
        // idles once afterwards.
        until(text) { shows(text) }
        js.run("tap $text")
    }

    fun tap(view: View) {
        // A zero-length press on the view's centre, then one idle step so that its click handlers
        // run.
        js.touch(view, 0)
        js.idle(0)
    }

    /** The i-th child of the list row that reads name: 2 play, 3 favourite, 4 share. */
    fun icon(name: String, i: Int): View {
        until(name) { shows(name) }
        // The row is the title TextView's direct parent, so the index depends on the row layout's
        // child order.
        return (js.find(name).parent as ViewGroup).getChildAt(i)
    }

    /**
     * Windows are searched from last to first, so the topmost window wins when several hold the
     * id. Views that are not shown are skipped with their children.
     */
    fun shownById(id: Int): View = js.windows().reversed().firstNotNullOfOrNull { byId(it, id) } ?: error("no view $id")

    private fun byId(view: View, id: Int): View? = when {
        !view.isShown -> null
        view.id == id -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { byId(view.getChildAt(it), id) }
        else -> null
    }

    /** Whether the sound downloaded as name went to MediaPlayer. */
    fun played(name: String) = DataSource.toDataSource(js.context, Uri.parse("${js.context.filesDir}/audio/$name")) in played

    /**
     * Reads what the app persisted under key as text, so counters compare as strings such as "3".
     */
    fun stored(key: String) = AsyncStorageHelper(js.context).getValue(key)

    /**
     * Names of the panel's shown overlay windows, in window order; empty once the panel is hidden.
     */
    fun panel() = js.windows().filter { it is FloatingButton || it is ExpandedView }.map { it.javaClass.simpleName }

    fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    fun dp(dp: Int) = dpToPx(js.context, dp)

    /** Presses the record button for ms, as a finger does. */
    fun record(ms: Long) {
        // Waits for the record button, then holds it for ms of idling through JsSide.touch.
        until("record button") { shows("按住录音") }
        js.touch(js.find("按住录音"), ms)
        js.idle(0)
    }

    fun touch(view: View, action: Int) {
        // Unlike tap, this sends a single event, so a test can hold the button down across other
        // steps and release it later.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        js.idle(0)
    }

    /** The ids the stand-in holds as favourites, asked through the app's own HttpManager. */
    fun favourites(): List<Long?> {
        val answer = CompletableFuture<PageListResponse>()
        HttpManager.getInstance(js.context).get("/pt/user/profile/favorite/audio?page=1&size=200",
            PageListResponse::class.java, object : HttpManager.RequestCallback<PageListResponse> {
                override fun onSuccess(response: PageListResponse) { answer.complete(response) }
                override fun onFailure(e: Exception) { answer.completeExceptionally(e) }
            })
        return answer.get(20, TimeUnit.SECONDS).entities.map { it.id }
    }

    /** Set-up: the stand-in is shared and keeps favourites while it runs. */
    fun unfavourite(id: Long) {
        // Blocks until the server answers, so the favourite is gone before the test adds it again.
        val done = CompletableFuture<Boolean>()
        HttpManager.getInstance(js.context).deleteForBoolean("/pt/audio-package/interactive",
            UserBehaviorArg("audioFile", id.toString(), "favorite"), object : HttpManager.RequestCallback<Boolean> {
                override fun onSuccess(response: Boolean) { done.complete(response) }
                override fun onFailure(e: Exception) { done.completeExceptionally(e) }
            })
        done.get(20, TimeUnit.SECONDS)
    }

    /**
     * Drains Robolectric's queue of started activities, so each call returns only those started
     * since the last one.
     */
    fun startedIntents() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
}

@RunWith(RobolectricTestRunner::class)
class PanelTest : PanelBase() {

    @Test
    fun overlayPermissionButtonPanelAndHiding() {
        // Without overlay permission the check resolves false. After granting it, both the check
        // and the request resolve true, and a settings intent for this package is started.
        js.run("FloatingViewManager.checkOverlayPermission")
        ShadowSettings.setCanDrawOverlays(true)
        js.run("FloatingViewManager.checkOverlayPermission")
        js.run("FloatingViewManager.requestOverlayPermission")
        assertEquals(listOf("resolve false", "resolve true", "resolve true"),
            js.out.filter { it.startsWith("FloatingViewManager.") }.map { it.substringAfter(" ") })
        val settings = startedIntents().single { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        assertEquals("package:com.normetix", settings.dataString)

        js.run(show())
        assertEquals(listOf("FloatingButton"), panel())
        js.run("tap FloatingButton")
        assertEquals(listOf("ExpandedView"), panel())
        val expanded = js.windows().single { it is ExpandedView } as ViewGroup
        tap(expanded.getChildAt(expanded.childCount - 1)) // the collapse button
        assertEquals(listOf("FloatingButton"), panel())
        js.run("tap FloatingButton")
        assertEquals(listOf("ExpandedView"), panel())
        js.run("FloatingViewManager.hideFloatingView")
        assertEquals(emptyList<String>(), panel())
        // Hiding detaches the expanded window from the window manager rather than only making it
        // invisible.
        assertFalse(expanded.isAttachedToWindow)

        // show(true) opens straight to the expanded view. hideExpandedView false collapses it to
        // the button, and each hide call answers its callback with [null, true].
        js.run(show(true))
        assertEquals(listOf("ExpandedView"), panel())
        js.run("FloatingViewManager.hideExpandedView false")
        assertEquals(listOf("FloatingButton"), panel())
        js.run("tap FloatingButton")
        assertEquals(listOf("ExpandedView"), panel())
        assertEquals(listOf("callback [null,true]", "callback [null,true]"),
            js.out.filter { it.startsWith("FloatingViewManager.hide") }.map { it.substringAfter(" ") })
    }

    @Test
    fun simulationVipInfoAndRefreshAll() {
        open(user = null)
        until("cover") { shows(COVER) }
        // This clears the cover on the current tab, yet 我的 still covers its list until a VIP user
        // is stored and its info is pushed.
        js.run("FloatingViewManager.updateExpandedView true false")
        js.run("FloatingViewManager.updateExpandedViewVipInfo")
        assertFalse(shows(COVER))
        tap("我的")
        assertTrue(shows(COVER))
        js.run("store user-storage $VIP")
        js.run("FloatingViewManager.updateExpandedViewVipInfo")
        assertFalse(shows(COVER))
        // The VIP refresh lifts the cover but does not load the user's sounds; only refreshAll
        // fetches them.
        assertFalse(shows("我的录音一"))
        js.run("FloatingViewManager.refreshAll")
        until("the user's sounds") { shows("我的录音一") }
    }

    @Test
    fun rotationReplacesTheWindows() {
        fun rotate(to: String) {
            // The + qualifier changes only the orientation; the activity's onConfigurationChanged
            // is called directly so that the panel hears of it.
            RuntimeEnvironment.setQualifiers("+$to")
            js.activity.onConfigurationChanged(js.activity.resources.configuration)
            js.idle(0)
        }
        js.run(show())
        val button = js.windows().single { it is FloatingButton }
        rotate("land")
        val width = Resources.getSystem().displayMetrics.widthPixels
        // In landscape the button is placed at width - 99dp and at the top.
        assertEquals(width - dp(99), params(button).x)
        assertEquals(0, params(button).y)
        js.run("tap FloatingButton")
        val expanded = js.windows().single { it is ExpandedView }
        // The expanded window sits at width - 332dp. After rotating back, the same window's x
        // follows the new width and y becomes 220dp.
        assertEquals(width - dp(332), params(expanded).x)
        rotate("port")
        assertEquals(Resources.getSystem().displayMetrics.widthPixels - dp(332), params(expanded).x)
        assertEquals(dp(220), params(expanded).y)
    }

    @Test
    fun voiceChangerRecordsConvertsAndPlays() {
        open()
        tap("甜美少女")
        val button = js.find("按住录音")
        // Down and up go separately, so the recording runs while until idles, long enough for the
        // timer to read 00:01.
        touch(button, MotionEvent.ACTION_DOWN)
        until("RecordingView counts a second", 5000) { shows("00:01") }
        touch(button, MotionEvent.ACTION_UP)
        assertFalse(shows("00:01"))
        assertTrue(shows("转换中…"))
        until("converted") { stored("audio_path")?.endsWith(".pcm") == true }
        assertTrue(File(stored("audio_path")!!).length() > 0)
        // Converted speech is written at 24 kHz, and no 16 kHz PCM appears until 原声 plays the
        // original recording.
        until("converted voice played") { 24000 in pcmRates }
        assertFalse(16000 in pcmRates)
        tap("原声")
        until("original played") { 16000 in pcmRates }
        // The play button hands the timbre's sample file to MediaPlayer.
        tap(shownById(R.id.play))
        until("sample played") { played("sts-1.mp3") }
    }

    @Test
    fun voicePackageListFavouriteAndMyCollect() {
        // Favourites stay on the server between tests, so 11 is removed first to let adding it be
        // seen.
        unfavourite(11)
        open(tab = "搞笑语音包")
        tap("搞笑日常")
        tap("早上好")
        // Picking an item downloads its file into audio_path and sets voice_type to package.
        until("picked") { stored("audio_path")?.endsWith("/audio/file-11.mp3") == true }
        assertEquals("package", stored("voice_type"))
        tap(icon("早上好", 2))
        until("played") { played("file-11.mp3") }
        tap(icon("早上好", 3))
        until("favourite added") { 11L in favourites() }
        tap(shownById(R.id.back))
        tap("我的收藏")
        until("favourites") { shows("早上好") }
        val collect = js.find("MyCollect") as MyCollect
        // Leaves only 早上好 in the list, so un-favouriting it empties the list and shows 暂无数据 at
        // once, before the server confirms.
        collect.audioList = collect.audioList.filter { it.id == 11L } // 早上好 as the last one left
        tap(icon("早上好", 3))
        assertFalse(shows("早上好"))
        assertTrue(shows("暂无数据"))
        until("favourite removed") { 11L !in favourites() }
    }

    @Test
    fun chooseItemFromShowFloatingButton() {
        js.run("store user-storage $VIP")
        // Detail 1 and item 12 pick a package item as the panel opens: file-12 is downloaded and
        // the 语音包 tab shows the item's title.
        js.run(show(true, "1", "12"))
        until("chosen") { stored("audio_path")?.endsWith("/audio/file-12.mp3") == true }
        assertEquals("package", stored("voice_type"))
        assertTrue(shows("语音包"))
        assertTrue(shows("我太难了"))
    }

    @Test
    fun textToVoiceConvertsAndPlays() {
        open(tab = "文字转语音")
        tap("温柔女声")
        tap("变声")
        // With no text the panel only shows a toast.
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast())
        js.run("type 你好")
        tap("变声")
        until("spoken") { stored("audio_path")?.endsWith(".pcm") == true }
        assertTrue(File(stored("audio_path")!!).length() > 0)
        until("played") { 24000 in pcmRates }
        // played at its own pace (24 kHz mono 16-bit: 48 bytes a millisecond); 试听 while it plays would stop it
        js.idle(File(stored("audio_path")!!).length() / 48 + 300)
        // Cleared so that only the replay can add 24000.
        pcmRates.clear()
        tap("试听")
        until("played again") { 24000 in pcmRates }
    }

    @Test
    fun materialPlaysFavouritesAndShares() {
        unfavourite(101)
        open(tab = "我的")
        tap(icon("我的录音二", 2))
        // Tapping a second row before the first download ends: only the last tapped sound plays,
        // and the earlier download is not played when it finishes.
        tap(icon("我的录音一", 2)) // before the first download ends
        until("played") { played("file-101.mp3") }
        until("first download ended") { File("${js.context.filesDir}/audio/file-102.mp3").exists() }
        js.idle(300)
        assertFalse(played("file-102.mp3"))
        tap(icon("我的录音一", 3))
        until("favourite added") { 101L in favourites() }
        tap(icon("我的录音一", 3))
        until("favourite removed") { 101L !in favourites() }
        // 取消 appears only on the share sheet, so it must be absent before sharing.
        assertFalse(shows("取消"))
        tap(icon("我的录音一", 4))
        assertTrue("share sheet", shows("取消"))
    }

    @Test
    fun unlockCoverOpensTheAppOnAds() {
        open(user = null, tab = "我的")
        // Drains earlier intents so that single() sees only what the unlock tap starts.
        startedIntents()
        tap("去解锁")
        // The unlock cover brings the app's main activity forward and asks the JS side to open the
        // Ads screen.
        assertEquals(Intent.ACTION_MAIN, startedIntents().single().action)
        assertTrue(js.out.contains("event NAVIGATE_TO_SCREEN \"Ads\""))
    }
}
