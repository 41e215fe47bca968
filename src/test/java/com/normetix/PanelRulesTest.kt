/*
 * Exercises rules of the floating voice panel through a fresh JsSide per test. One test checks how
 * HttpManager reports server errors to onFailure. Others check the three free conversions on a
 * paid timbre before the unlock prompt, results that arrive late being dropped, the material cover
 * and empty view following VIP, and the floating button's shrinking, dragging and edge snapping.
 * Each test sets only the storage keys it needs through store lines, opens the panel through
 * PanelBase, then polls with until while JsSide idles the looper.
 */
package com.normetix

import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.normetix.Views.AudioPackagePage
import com.normetix.Views.Material
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.HttpManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PanelRulesTest : PanelBase() {

    @Test
    fun httpManagerHandsNonZeroCodesAndHttpErrorsToOnFailure() {
        // Issues one GET and blocks up to 20 seconds on a future that the callback completes. A
        // success becomes a string starting with "success", so an unexpected success fails the
        // equality check readably. A failure unwraps the ExecutionException to the message of the
        // exception that onFailure received.
        fun failure(path: String): String {
            val answer = CompletableFuture<AudioPackagePage>()
            HttpManager.getInstance(js.context).get(path, AudioPackagePage::class.java,
                object : HttpManager.RequestCallback<AudioPackagePage> {
                    override fun onSuccess(response: AudioPackagePage) { answer.complete(response) }
                    override fun onFailure(e: Exception) { answer.completeExceptionally(e) }
                })
            return try {
                "success ${answer.get(20, TimeUnit.SECONDS)}"
            } catch (e: ExecutionException) {
                e.cause!!.message!!
            }
        }
        // page=0 is refused by the server with a non-zero code, which HttpManager turns into a
        // failure whose message is the code, a colon and the server's text.
        assertEquals("code 400: page and size must be positive", failure("/pt/audio-package/page?page=0&size=1"))
        // An unknown path gives an HTTP error status, reported through onFailure with a message
        // that starts with HTTP and the status.
        assertTrue(failure("/pt/no-such-thing").startsWith("HTTP 404"))
    }

    @Test
    fun voiceChangerGivesThreeTriesOnAPaidTimbre() {
        // voice_3 at 2 leaves one free try on 萌娃, timbre 3, so the next recording uses the third
        // and the one after is refused; voice_1 at 9 lets the test show that the free timbre
        // counts on past 3.
        js.run("store voice_3 2")
        js.run("store voice_1 9")
        open()
        tap("萌娃")
        record(400)
        // The count alone is not enough: the second recording waits until the converting label is
        // gone too.
        until("third try") { stored("voice_3") == "3" }
        until("converted") { !shows("转换中…") }
        record(400)
        // The fourth recording is refused with the prompt and does not raise the count.
        assertTrue(shows("免费次数已用完，解锁后可继续使用"))
        assertEquals("3", stored("voice_3"))
        tap("去解锁")
        // The unlock button asks the JS side to open the voice pack screen for id 3 in lock mode.
        assertTrue(js.out.contains("event NAVIGATE_TO_SCREEN \"VoicePack?id=3&type=0&action=lock\""))

        tap(shownById(R.id.back))
        tap("甜美少女")
        record(400)
        assertFalse(shows("免费次数已用完，解锁后可继续使用"))
        // voice_1 goes from 9 to 10 without a prompt: a free timbre keeps counting but is never
        // refused.
        until("free timbre converted") { stored("voice_1") == "10" }

        // a result that comes after another timbre is opened is neither kept nor played (it still costs a try)
        record(400)
        tap(shownById(R.id.back))
        tap("萌娃")
        // The late recording was made on 甜美少女 while 萌娃 is now open; the sum reaches 14 when its
        // result lands and voice_1 becomes 11 beside voice_3's 3. An empty audio_path then shows
        // the result was not kept as the current sound.
        until("late result") { stored("voice_1")!!.toInt() + stored("voice_3")!!.toInt() == 14 }
        assertEquals("", stored("audio_path"))
    }

    @Test
    fun textVoiceGivesThreeTriesOnAPaidTimbre() {
        // text_3 at 2 leaves one free try on 播音腔, spent by the first 变声.
        js.run("store text_3 2")
        open(tab = "文字转语音")
        tap("播音腔")
        js.run("type 你好")
        tap("变声")
        until("third try") { stored("text_3") == "3" }
        tap("变声")
        assertTrue(shows("免费次数已用完，解锁后可继续使用"))
        // Cancelling closes the prompt without spending a try, so text_3 stays at 3.
        tap("取消")
        assertFalse(shows("免费次数已用完，解锁后可继续使用"))
        assertEquals("3", stored("text_3"))

        // a result that comes after the panel is hidden is neither kept nor played (it still costs a try)
        tap(shownById(R.id.back))
        tap("温柔女声")
        js.run("type 你好")
        // Kept so the late result can be shown to leave audio_path as it was.
        val before = stored("audio_path")
        tap("变声")
        val expanded = js.windows().single { it is ExpandedView } as ViewGroup
        tap(expanded.getChildAt(expanded.childCount - 1)) // the collapse button
        // text_1 reaching 1 means 温柔女声's conversion came back after the panel had collapsed.
        until("late result") { stored("text_1") == "1" }
        assertEquals(before, stored("audio_path"))
    }

    @Test
    fun materialCoverAndEmptyViewFollowVip() {
        // With no user stored there is no VIP: the 我的 tab still fetches its list but covers it,
        // and shows neither the list's items nor the empty view.
        open(user = null, tab = "我的")
        until("list fetched") { material().audioList.isNotEmpty() }
        assertTrue(shows(COVER))
        assertFalse(shows("暂无数据"))
        assertFalse(shows("我的录音一"))

        // Hides the panel so that open can store the VIP user and show it again.
        js.run("FloatingViewManager.hideFloatingView")
        open(tab = "我的")
        until("the user's sounds") { shows("我的录音一") }
        assertFalse(shows(COVER))
        assertFalse(shows("暂无数据"))
        // Emptying the list and pushing VIP info again brings up 暂无数据, so once the cover is gone
        // the empty view follows the list.
        material().audioList = emptyList()
        js.run("FloatingViewManager.updateExpandedViewVipInfo")
        assertTrue(shows("暂无数据"))
    }

    @Test
    fun floatingButtonShrinksToTheEdgeTabAndSnapsAfterADrag() {
        js.run(show())
        val button = js.windows().single { it is FloatingButton }
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        // A fresh button is 60dp square at width - 72dp, which is 60dp of button plus a 12dp gap
        // from the right edge.
        assertEquals(listOf(dp(60), dp(60), width - dp(72)), params(button).let { listOf(it.width, it.height, it.x) })
        js.idle(3100)
        // By 3.1 seconds of idling it has shrunk to a 38 by 50dp tab flush with the right edge, at
        // width - 38dp.
        assertEquals(listOf(dp(38), dp(50), width - dp(38)), params(button).let { listOf(it.width, it.height, it.x) })

        fun drag(action: Int, x: Float, y: Float) {
            // Events go straight to the button with down time 0, at the given coordinates rather
            // than at the view's centre as JsSide.touch uses.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            js.idle(0)
        }
        drag(MotionEvent.ACTION_DOWN, width - 10f, 200f)
        // Dragging far below the screen near the left: on release the tab docks at x 0 and y is
        // clamped to the height less the 50dp tab and a 12dp margin.
        drag(MotionEvent.ACTION_MOVE, 40f, height + 500f)
        drag(MotionEvent.ACTION_UP, 40f, height + 500f)
        assertEquals(listOf(dp(38), dp(50), 0), params(button).let { listOf(it.width, it.height, it.x) })
        assertEquals(height - dp(50) - dp(12), params(button).y)
        // A drag is not a tap, so the panel stays collapsed.
        assertEquals(listOf("FloatingButton"), panel())

        // left edge left of the middle, centre right of it: docks right and expands there
        drag(MotionEvent.ACTION_DOWN, 0f, 200f)
        // Moving from 0 to width/2 - 10dp puts the tab's left edge 10dp left of the middle, but
        // its centre, 19dp further on, lies 9dp right of it, so it docks right.
        drag(MotionEvent.ACTION_MOVE, width / 2f - dp(10), 200f)
        drag(MotionEvent.ACTION_UP, width / 2f - dp(10), 200f)
        assertEquals(width - dp(38), params(button).x)
        js.run("tap FloatingButton")
        // Expanding on the right puts the window back at the full button's x, width - 72dp.
        assertEquals(width - dp(72), params(button).x)
    }

    /**
     * Depth-first search through every shown window for the first Material view; firstNotNullOf
     * throws NoSuchElementException when there is none.
     */
    private fun material(): Material {
        fun find(view: View): Material? = view as? Material
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return js.windows().firstNotNullOf { find(it) }
    }
}
