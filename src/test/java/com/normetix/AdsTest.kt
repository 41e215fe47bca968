/*
 * Drives the app's ad code from the JavaScript side inside Robolectric, with a new JsSide host
 * started before each test. Console lines call the native modules as JavaScript would, and the
 * tests then check the host's windows or the ordered event lines that js.events() gathers. The
 * splash test covers both orders in which the ad's close and SplashModule.dismissDialog can
 * arrive. The reward adapter tests build the adapter by name through reflection, drive its load,
 * bid and show paths, and record every listener call in the shared seen list, so the asserts
 * compare the exact order of those calls.
 */
package com.normetix

import android.app.Activity
import com.anythink.core.api.ATBiddingResult
import com.anythink.core.api.ATCustomLoadListener
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener
import com.normetix.host.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Rebuilt in start before every test, so no console state or answered call carries over from
     * one test to the next.
     */
    private lateinit var js: JsSide
    /**
     * Filled by loadListener and by the show listener in the adapter test; JUnit makes a new test
     * instance for each test, so it starts empty each time.
     */
    private val seen = mutableListOf<String>()

    @Before
    fun start() {
        js = JsSide.start()
    }

    /**
     * True while any of the host's windows holds a view with id ad_root, which is how these tests
     * see the splash dialog; it checks only presence, not visibility.
     */
    private fun splashShown() = js.windows().any { it.findViewById<android.view.View>(R.id.ad_root) != null }

    @Test
    fun splashAdShowsAndClosesOnSkip() {
        js.run("MediationAdModule.initMediationAdSdk \"5000001\" \"app\"")
        js.run("MediationAdModule.showSplashAd")
        // find throws when no window shows the text (AudioRulesTest relies on this), so this line
        // fails the test if the splash ad is not on screen before the tap.
        js.find("广告")
        js.run("tap 跳过")
        // the dialog waits 2 s for JavaScript's SplashModule.dismissDialog before it closes by itself
        assertTrue(splashShown())
        // 2100 ms gives the dialog's 2 s wait 100 ms of margin, so it has closed by itself before
        // the next assert.
        js.idle(2100)
        assertFalse(splashShown())
        js.run("MediationAdModule.showSplashAd")
        // JavaScript is ready first: the dialog then closes as soon as the ad does
        js.run("SplashModule.dismissDialog true")
        // dismissDialog alone does not close the dialog; it stays up until the ad itself is
        // skipped.
        assertTrue(splashShown())
        js.run("tap 跳过")
        assertFalse(splashShown())
    }

    @Test
    fun mediationChecksAppsInitsAndPlaysARewardVideo() {
        assertEquals("resolve true", js.answer("MediationAdModule.isAppInstalled \"com.normetix\""))
        assertEquals("resolve false", js.answer("MediationAdModule.isAppInstalled \"com.example.none\""))
        js.run("MediationAdModule.initMediationAdSdk \"5000001\" \"app\"")
        js.run("MediationAdModule.loadRewardVideoAd \"900001\"")
        js.run("MediationAdModule.showRewardVideoAd")
        js.run("MediationAdModule.loadAdData \"900002\"")
        // events() keeps only lines that start with "event ", in arrival order; the last
        // onAdLoaded comes from loadAdData after the reward video closed, and the reward data is
        // compared as JSON text, so its key order matters.
        assertEquals(listOf("event onInitSuccess null", "event onAdLoaded null", "event onAdShow null",
            "event onRewardVerify {\"rewardName\":\"reward\",\"errorCode\":0,\"rewardVerify\":true,\"rewardAmount\":1,\"errorMsg\":\"\"}",
            "event onVideoComplete null", "event onAdClose null", "event onAdLoaded null"), js.events())
    }

    /**
     * Each call builds a new instance through the no-argument constructor, so the loading adapter
     * and the bidding adapter share no state.
     */
    private fun adapter() = Class.forName("com.engine.turbo.g.GAdRewardAdapter")
        .getDeclaredConstructor().newInstance() as CustomRewardVideoAdapter

    private val loadListener = object : ATCustomLoadListener {
        override fun onAdCacheLoaded() { seen += "loaded" }
        override fun onAdLoadError(code: String, message: String) { seen += "error $code" }
    }

    /**
     * Both keys the adapter needs; the failing test drops one key at a time.
     */
    private val ids = mapOf<String, Any>("app_id" to "1000000001", "unit_id" to "2000000002")

    /**
     * Idles the app 20 ms at a time until done() is true, for at most 100 rounds (about 2 s); on
     * timeout it returns quietly and leaves the next assert to fail.
     */
    private fun settle(done: () -> Boolean) {
        for (i in 0 until 100) if (done()) return else js.idle(20)
    }

    @Test
    fun rewardAdapterLoadsBidsShowsAndIsDestroyed() {
        val activity: Activity = js.activity
        val loaded = adapter()
        loaded.internalLoad(activity, ids, HashMap(), loadListener)
        settle { seen.isNotEmpty() }
        assertTrue(loaded.isAdReady)
        loaded.internalShow(activity, object : CustomRewardedVideoEventListener {
            override fun onRewardedVideoAdPlayStart() { seen += "start" }
            override fun onReward() { seen += "reward" }
            override fun onRewardedVideoAdPlayClicked() { seen += "click" }
            override fun onRewardedVideoAdPlayEnd() { seen += "end" }
            override fun onRewardedVideoAdPlayFailed(code: String, message: String) { seen += "failed $code" }
            override fun onRewardedVideoAdClosed() { seen += "closed" }
        })
        // idle(0) runs only the work already queued, so every show callback is in seen before the
        // compare.
        js.idle(0)
        // The compare is exact, so "start" must arrive twice, ahead of the reward, end and close.
        assertEquals(listOf("loaded", "start", "start", "reward", "end", "closed"), seen)
        // One load serves one show: after the close the adapter no longer reports ready.
        assertFalse(loaded.isAdReady)

        val bidder = adapter()
        var bid: ATBiddingResult? = null
        // internalBid returns true when it takes the request; the result comes later through the
        // lambda, which is why settle follows.
        assertTrue(bidder.internalBid(activity, ids, HashMap()) { result, _ -> bid = result })
        settle { bid != null }
        assertTrue(bid!!.isSuccess)
        assertTrue(bidder.isAdReady)
        // Destroying a bid-loaded adapter clears its ready state.
        bidder.destory()
        assertFalse(bidder.isAdReady)
    }

    @Test
    fun rewardAdapterWithoutAppIdOrUnitIdFails() {
        adapter().internalLoad(js.activity, mapOf("app_id" to "1000000001"), HashMap(), loadListener)
        // No settle or idle runs before this compare, so the missing unit_id has to fail
        // synchronously inside internalLoad.
        assertEquals(listOf("error 65321"), seen)
        var bid: ATBiddingResult? = null
        adapter().internalBid(js.activity, mapOf("unit_id" to "2000000002"), HashMap()) { result, _ -> bid = result }
        // bid!! needs the callback to have run before internalBid returned, because nothing idles
        // here: a missing app_id also fails at once.
        assertFalse(bid!!.isSuccess)
    }
}
