/*
 * Tests the app's own native modules one at a time from the JavaScript side, and defines the
 * console helpers that the other test files in this package share. answer clears out, runs a line,
 * and then lets await poll out under its lock, idling the app 50 ms between checks, until a line
 * starts with the called module and method. events filters out down to the event lines. Each test
 * compares these answer strings, or checks side effects through Robolectric shadows: started
 * activities, installed packages, window flags, the media store and printed output.
 */
package com.normetix

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.Button
import com.facebook.react.ReactFragment
import com.normetix.host.JsSide
import com.umeng.commonsdk.UMConfigure
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

/** Runs a console line and waits until the call it names answers; gives that answer ("resolve …", "reject …"). */
internal fun JsSide.answer(line: String, ms: Long = 10_000): String {
    // Clearing first lets await scan from index 0 without matching an answer left by an earlier
    // call; earlier event lines are dropped with it.
    out.clear()
    run(line)
    // The prefix is the call name plus a space, e.g. "RCTQQAPI.login " for the line RCTQQAPI.login
    // "get_simple_userinfo"; what is returned starts with resolve, reject or callback.
    return await(line.substringBefore(' ') + " ", ms)
}

/** Lets the app run until a line of out, from index from on, starts with prefix; gives the rest of that line. */
internal fun JsSide.await(prefix: String, ms: Long = 10_000, from: Int = 0): String {
    // The deadline is in wall-clock ms, and the loop checks out before the deadline, so a line
    // that is already present is returned even after ms has passed.
    val end = System.currentTimeMillis() + ms
    while (true) {
        // out is read under its own lock because answers can be appended from other threads;
        // drop(from) skips lines older than the caller's start index, and only the first match
        // counts.
        synchronized(out) { out.drop(from).firstOrNull { it.startsWith(prefix) } }?.let { return it.removePrefix(prefix) }
        // The message carries all of out, to show what did arrive.
        if (System.currentTimeMillis() > end) throw AssertionError("no \"$prefix\" in $out")
        idle(50)
    }
}

/**
 * Copies the event lines under the lock, keeping their order.
 */
internal fun JsSide.events() = synchronized(out) { out.filter { it.startsWith("event ") } }

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
    private lateinit var js: JsSide
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        js = JsSide.start()
    }

    @Test
    fun appStartsWithMainActivityAsLauncher() {
        assertSame(app, MainApplication.instance())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertFalse(js.activity.isFinishing)
        // the app's ReactNativeHost packages give JavaScript every module of the project
        assertTrue(js.modules.keys.containsAll(listOf("RCTQQAPI", "MediationAdModule", "SplashModule", "AlipayModule",
            "NavigationModule", "ImageSaver", "SecureFlagModule", "DeviceInfoModule", "UMengModule", "RNBDModule", "PushModule")))
    }

    @Test
    fun rotationIsBroadcastAndTheFloatingButtonReplacesItself() {
        js.run("FloatingViewManager.showFloatingButton false false \"\" \"\"")
        val button = js.find("FloatingButton")
        // The button starts 150 dp from the top; dpToPx uses the app's density, so the expected
        // value follows whatever screen Robolectric reports.
        assertEquals(dpToPx(app, 150), (button.layoutParams as WindowManager.LayoutParams).y)
        val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // the system rotates MainActivity, which handles the change itself (manifest configChanges)
        Robolectric.buildActivity(MainActivity::class.java).setup().configurationChange(landscape)
        js.idle(100)
        assertEquals(0, (button.layoutParams as WindowManager.LayoutParams).y)
    }

    @Test
    fun reactActivityButtonAddsFloatingViewFragment() {
        val activity = Robolectric.buildActivity(ReactActivity::class.java).setup().get()
        // The click, then a 100 ms idle, lets the fragment commit and its surface line reach out.
        activity.findViewById<Button>(R.id.react_button).performClick()
        js.idle(100)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.react_native_fragment)
        assertTrue(fragment is ReactFragment)
        assertEquals("FloatingView", fragment!!.requireArguments().getString("arg_component_name"))
        assertNotNull(fragment.view)
        // On failure the message shows the whole of out.
        assertTrue(js.out.toString(), "surface FloatingView {\"message\":\"my value\"}" in js.out)
    }

    @Test
    fun floatingPermissionChecksAndOpensTheOverlaySettings() {
        // The callback gets [error, granted]; overlay drawing stays off in the shadow settings
        // until setCanDrawOverlays turns it on.
        assertEquals("callback [null,false]", js.answer("FloatingPermissionModule.checkPermission"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("callback [null,true]", js.answer("FloatingPermissionModule.checkPermission"))
        // requestPermission answers with the current state and also opens the overlay settings
        // screen for this package, read back from the shadow app's queue of started activities.
        assertEquals("callback [null,true]", js.answer("FloatingPermissionModule.requestPermission"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals(Uri.parse("package:com.normetix"), opened.data)
    }

    @Test
    fun qqLogsInWithUnionIdAndBindsIt() {
        js.run("RCTQQAPI.initQQ")
        // The answer follows the package manager: false until the shadow installs that package
        // name.
        assertEquals("resolve false", js.answer("RCTQQAPI.isQQInstalled"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        assertEquals("resolve true", js.answer("RCTQQAPI.isQQInstalled"))
        // login resolves a JSON object; its openid and unionid go straight back into bindUnionId
        // along with the id "42".
        val login = JSONObject(js.answer("RCTQQAPI.login \"get_simple_userinfo\"").removePrefix("resolve "))
        assertTrue(login.getString("unionid").startsWith("UID_"))
        assertEquals("resolve true", js.answer("RCTQQAPI.bindUnionId \"42\" \"${login.getString("openid")}\" \"${login.getString("unionid")}\""))
    }

    @Test
    fun qqLoginBeforeInitQQIsRefused() {
        // Each test gets a new JsSide and this one never calls initQQ, so login is rejected.
        assertEquals("reject initApp required", js.answer("RCTQQAPI.login \"get_simple_userinfo\""))
    }

    @Test
    fun alipayAnswersUnpaidWithPaymentFailed() {
        // Runs with a 20 s wait instead of the default 10 s; the rejection carries a code followed
        // by a message.
        assertEquals("reject PAYMENT_FAILED 支付未完成", js.answer("AlipayModule.pay \"app_id=1&biz_content={}\"", 20_000))
    }

    @Test
    fun navigationReachesJavaScriptFromACallAndFromTheBroadcast() {
        js.run("NavigationModule.navigateToScreen \"Home\"")
        // what the panel's unlock buttons send
        app.sendBroadcast(Intent("com.normetix.ACTION_NAVIGATE").putExtra("screenName", "Ads"))
        // The broadcast is delivered on the main looper, so the idle lets it run; the direct
        // call's event must come before the broadcast's.
        js.idle(50)
        assertEquals(listOf("event NAVIGATE_TO_SCREEN \"Home\"", "event NAVIGATE_TO_SCREEN \"Ads\""), js.events())
    }

    @Test
    fun imageSaverCopiesAnImageIntoTheGallery() {
        val png = File(app.cacheDir, "shot.png")
        // A real 8×8 PNG is written so that the saved copy can be decoded afterwards.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val answer = js.answer("ImageSaver.saveImageToGallery \"$png\"")
        // The resolved value is a JSON string; JSONTokener removes its quotes.
        val saved = JSONTokener(answer.removePrefix("resolve ")).nextValue() as String
        assertTrue(saved, saved.startsWith("Image saved to gallery: content://media/"))
        val uri = Uri.parse(saved.removePrefix("Image saved to gallery: "))
        // Opening and decoding the content URI shows that the bytes reached the media store, not
        // just that a URI was built.
        assertNotNull(app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) })
    }

    @Test
    fun secureFlagIsSetAndCleared() {
        js.run("SecureFlagModule.enableSecureFlag")
        // The flag is checked on the host activity's window; enable and disable act on that same
        // window.
        assertTrue(js.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        js.run("SecureFlagModule.disableSecureFlag")
        assertEquals(0, js.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun deviceInfoGivesImeiOaidDeviceIdAndAppInfo() {
        // The IMEI answer comes from the device id set on the TelephonyManager shadow.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("861234567890123")
        assertEquals("resolve \"861234567890123\"", js.answer("DeviceInfoModule.getImei"))
        val deviceId = js.answer("DeviceInfoModule.getDeviceId")
        // The whole "resolve …" string is kept so that it can be compared with getOaid below.
        assertTrue(deviceId, deviceId.matches(Regex("resolve \"\\w+\"")))
        // An empty OAID leaves getOaid answering with the device id; a non-empty one sent later
        // replaces it.
        js.run("RNBDModule.sendLaunchEvent \"\"")
        assertEquals(deviceId, js.answer("DeviceInfoModule.getOaid"))
        js.run("RNBDModule.sendLaunchEvent \"OAID-1\"")
        assertEquals("resolve \"OAID-1\"", js.answer("DeviceInfoModule.getOaid"))
        // Compared as exact JSON text, so the order of the keys matters.
        assertEquals("resolve {\"versionName\":\"1.0.0\",\"channelValue\":\"official\"}", js.answer("DeviceInfoModule.getAppBaseInfo"))
    }

    @Test
    fun umengInitsAndAnswersOaidErrorWhereTheDeviceHasNone() {
        js.run("UMengModule.init")
        assertTrue(UMConfigure.getInitStatus())
        // In this host the device gives no OAID, so getOAID rejects even after a successful init.
        assertEquals("reject OAID_ERROR Failed to get OAID", js.answer("UMengModule.getOAID"))
    }

    @Test
    fun launchEventCarriesTheOaidFromJavaScript() {
        val printed = java.io.ByteArrayOutputStream()
        val out = System.out
        // Captures printed output with autoflush; finally restores System.out even when the answer
        // times out.
        System.setOut(java.io.PrintStream(printed, true))
        try {
            assertEquals("resolve null", js.answer("RNBDModule.sendLaunchEvent \"OAID-7\""))
        } finally {
            System.setOut(out)
        }
        assertTrue(printed.toString().contains("BDConvert launch event: package=com.normetix, oaid=OAID-7"))
    }

    @Test
    fun pushWithPlatformNoneStartsNothing() {
        // With no push platform, initialize resolves false, getPlatform resolves null, and nothing
        // asks for a permission or emits an event.
        assertEquals("resolve false", js.answer("PushModule.initialize true"))
        assertEquals("resolve null", js.answer("PushModule.getPlatform"))
        assertNull(shadowOf(js.activity).lastRequestedPermission)
        assertTrue(js.events().isEmpty())
    }

    @Test
    fun splashDialogShowsLaunchScreenUntilDismissed() {
        // Built directly on the host activity, without going through SplashModule.
        val dialog = SplashDialog(js.activity)
        dialog.show()
        js.idle(0)
        // The text of app_name is found in the dialog's own window: both views share the same
        // root.
        assertSame(dialog.window!!.decorView.rootView, js.find(app.getString(R.string.app_name)).rootView)
        dialog.dismissDialog()
        js.idle(0)
        assertFalse(dialog.isShowing)
        // After dismissal, the dialog's decor view is no longer among the host's windows.
        assertFalse(dialog.window!!.decorView in js.windows())
    }
}
