/*
 * Covers the edge rules of the audio helpers more than their normal path: a download that repeats,
 * runs twice at once or fails; pause, resume and nested plays in PlayerHelperTask; stale progress
 * in OnlineAudioPlayer; the encodings of FileUtils; AsyncStorageHelper before and after its table
 * exists; recording without permission; and Mp3ToPcm on files that lack an audio track or a sample
 * rate. js is lazy, so the JS host starts only in tests that touch it. Robolectric shadows stand
 * in for audio output, media players and extractor tracks, and listeners record what they receive
 * for the asserts.
 */
package com.normetix

import android.Manifest
import android.media.MediaFormat
import com.facebook.react.bridge.Callback
import com.normetix.helper.AudioPlayerHelper
import com.normetix.helper.PlaybackListener
import com.normetix.host.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import unnamed.PlayerHelperTask
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * Lazy: the PlayerHelperTask and FileUtils tests never touch js, so no host starts for them.
     */
    private val js by lazy { JsSide.start() }
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun downloadReusesACachedFileRefusesASecondAndReportsAFailedOne() {
        val manager = AudioDownloadManager(js.context)
        // Collects each callback's arguments as one list; the callback may run on another thread,
        // hence the lock.
        fun download(url: String) = mutableListOf<List<Any?>>().also { answers ->
            manager.downloadAudio(url, "1", Callback { args -> synchronized(answers) { answers += args.toList() } })
        }
        // Idles 20 ms at a time with no deadline until an answer arrives, then requires exactly
        // one.
        fun List<List<Any?>>.await() = also { while (synchronized(it) { it.isEmpty() }) js.idle(20) }.single()
        val url = "http://auido.service.example/audio/file-12.wav"
        val first = download(url)
        // A second request for a URL that is still downloading answers at once with a message and
        // a null path.
        assertEquals(listOf("Download already in progress", null), download(url).single())
        // Answers are [error, path]; the path is at index 1.
        val path = first.await()[1] as String
        // The .wav URL is stored under filesDir/audio as file-12.mp3.
        assertEquals(File(js.context.filesDir, "audio/file-12.mp3").path, path)
        // The first four bytes read "RIFF": the served bytes are stored unchanged.
        assertEquals("RIFF", String(File(path).readBytes(), 0, 4))
        // answered at once, from the file
        assertEquals(listOf(null, path), download(url).single())

        val missing = "http://auido.service.example/audio/file-99.wav"
        // Two attempts in a row: a failure does not leave the URL marked as downloading, so the
        // second attempt fails again instead of getting the in-progress answer.
        for (attempt in 1..2) {
            val failed = download(missing).await()
            assertTrue(failed.toString(), failed[0] is String && failed[1] == null)
        }
        assertFalse(manager.isDownloading(missing))
    }

    @Test
    fun playerHelperTaskStreamsPcmAndHandsOtherFilesToMediaPlayer() {
        val players = audioMediaPlayers()
        var written = 0
        // Every write must be at 24000 Hz; written is summed under the test instance's lock
        // because the writes come from the player's thread.
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            assertEquals(24000, format.sampleRate)
            synchronized(this) { written += data.size }
        }
        // Runs next and then counts down; any playback error fails the test by throwing.
        fun ends(done: CountDownLatch, next: () -> Unit = {}) = object : PlaybackListener {
            override fun onPlayComplete() = next().also { done.countDown() }
            override fun onError(message: String) = throw AssertionError(message)
        }
        val task = PlayerHelperTask.create(app)
        val pcm = File(app.filesDir, "a.pcm").apply { writeBytes(ByteArray(9600)) }
        val done = CountDownLatch(1)
        task.play(pcm.path, ends(done))
        // a pause holds the sound, and resume plays it on to its end
        task.pause()
        // Real time passes while paused, since playback runs on its own thread.
        Thread.sleep(100)
        task.resume()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // All 9600 bytes are written exactly once across the pause: none dropped, none repeated.
        assertEquals(9600, synchronized(this) { written })
        // a sound played from the end of another, on its thread, plays on to its own end
        val first = CountDownLatch(2)
        val again = CountDownLatch(1)
        // The outer listener starts a second play only on its first completion (count 2); first
        // ends at 1, so the outer play completes once, and the nested play still runs to its end.
        task.play(pcm.path, ends(first) { if (first.count == 2L) task.play(pcm.path, ends(again)) })
        assertTrue(again.await(5, TimeUnit.SECONDS))
        assertEquals(1L, first.count)
        // 3 × 9600: the first play, the outer play and the nested play.
        assertEquals(3 * 9600, synchronized(this) { written })
        // PCM files never create a MediaPlayer.
        assertTrue(players.isEmpty())

        val mp3 = File(app.filesDir, "a.mp3").apply { writeBytes(ByteArray(64)) }.path
        task.play(mp3)
        // resume while it prepares leaves it to start once prepared
        players.single().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        task.resume()
        // Idling the main looper finishes the prepare, and the player then starts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(3 * 9600, synchronized(this) { written })
        task.stop()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        // the same file started again while it prepares: the first player is released
        val helper = AudioPlayerHelper.create(app)
        assertTrue(helper.startPlayer(mp3) && helper.startPlayer(mp3))
        // players[1] is the helper's first player (index 0 belongs to the task); the second start
        // of the same file ends it.
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
        helper.stopPlayer()
    }

    @Test
    fun onlinePlayerReportsProgressOnItsThreadToTheCurrentPlayOnly() {
        val online = OnlineAudioPlayer(js.context)
        // Synchronized lists, because progress arrives on the player's thread.
        val first = Collections.synchronizedList(mutableListOf<Long>())
        val second = Collections.synchronizedList(mutableListOf<Long>())
        fun until(ok: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            // Fails once 10 s have passed, idling 20 ms between checks.
            while (!ok()) assertTrue(System.currentTimeMillis() < end).also { js.idle(20) }
        }
        online.play("http://auido.service.example/audio/file-11.wav", { at, _ -> first += at })
        until { first.isNotEmpty() }
        online.play("http://auido.service.example/audio/file-12.wav", { at, _ -> second += at })
        val before = first.size
        until { second.size >= 2 }
        // Once the second play starts, the first play's callback gets no more positions.
        assertEquals(before, first.size)
        online.release()
    }

    @Test
    fun fileUtilsWritesAndReadsEachEncoding() {
        val files = FileUtils(app)
        val path = File(app.filesDir, "enc/x.bin").path
        // The default encoding is base64: "aGk=" stores two bytes, which read back as "hi" in
        // UTF-8 and as "104,105" in ASCII, the ASCII form being comma-separated byte values.
        assertTrue(files.writeFile(path, "aGk="))
        assertEquals("hi", files.readFile(path, FileUtils.ENCODE_UTF8))
        assertEquals("104,105", files.readFile(path, FileUtils.ENCODE_ASCII))
        // ASCII input is signed byte values, so "-56" is accepted; the UTF-8 text is then appended
        // after those bytes.
        assertTrue(files.writeFile(path, "200,-56", "ASCII"))
        assertTrue(files.writeFile(path, "语", FileUtils.ENCODE_UTF8, append = true))
        assertEquals("yMjor60=", files.readFile(path))
        // Input that does not parse returns false and leaves the file as it was, as the unchanged
        // read shows.
        assertFalse(files.writeFile(path, "not base64!"))
        assertFalse(files.writeFile(path, "1,x", FileUtils.ENCODE_ASCII))
        assertEquals("yMjor60=", files.readFile(path))
        // Reading a file that does not exist gives null.
        assertNull(files.readFile(File(app.filesDir, "none").path))
    }

    @Test
    fun asyncStorageSetsGetsAndRemoves() {
        // before AsyncStorage's module has made its table, every call answers nothing
        assertFalse(AsyncStorageHelper(app).setValue("audio_path", "/a.mp3"))
        assertNull(AsyncStorageHelper(app).getValue("audio_path"))
        assertEquals(0, AsyncStorageHelper(app).getAllItems().size)
        val storage = AsyncStorageHelper(js.context)
        assertTrue(storage.setValue("audio_path", "/a.mp3"))
        // Writing the same key twice overwrites it; the value lives in the database, so a new
        // helper on app reads it too, and the table holds one item.
        assertTrue(storage.setValue("audio_path", "/b.pcm"))
        assertEquals("/b.pcm", AsyncStorageHelper(app).getValue("audio_path"))
        assertEquals(1, storage.getAllItems().size)
        assertTrue(storage.removeValue("audio_path"))
        assertNull(storage.getValue("audio_path"))
        // Removing a key that is already gone returns false.
        assertFalse(storage.removeValue("audio_path"))
    }

    @Test
    fun recordingWithoutTheMicrophonePermissionAsksForItAndRecordsNothing() {
        val path = File(app.filesDir, "audio/denied.pcm")
        assertEquals("reject PERMISSION_DENIED Microphone permission not granted",
            js.audioCall("AudioRecordModule.startRecording \"$path\""))
        // Without a grant, startRecording rejects and the activity asks for RECORD_AUDIO alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(js.activity).lastRequestedPermission.requestedPermissions.toList())
        val notice = "为了让您正常使用APP的语音变声和录音功能，我们需要访问您的麦克风权限"
        js.find(notice)
        // The notice shown with the request is gone 5.5 s later, after which find throws.
        js.idle(5_500)
        assertThrows(IllegalArgumentException::class.java) { js.find(notice) }
        assertFalse(path.exists())
        // Nothing is recorded: no file and no progress event.
        assertTrue(js.out.none { it.startsWith("event onRecordingProgress") })
    }

    @Test
    fun mp3ToPcmRejectsAFileWithNoAudioTrackOrNoSampleRate() {
        val video = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // The shadow extractor is told that this file holds only a video track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path),
            MediaFormat.createVideoFormat("video/avc", 64, 64), ByteArray(16))
        val pcm = File(app.filesDir, "clip.pcm")
        assertEquals("reject NO_AUDIO_TRACK No audio track found in the MP3 file.",
            js.audioCall("Mp3ToPcm.convertMp3ToPcm \"$video\" \"$pcm\""))
        // On this rejection no PCM file is created.
        assertFalse(pcm.exists())
        val bare = File(app.filesDir, "bare.mp3").apply { writeBytes(ByteArray(16)) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(bare.path),
            MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }, ByteArray(16))
        assertTrue((js.audioCall("Mp3ToPcm.convertMp3ToPcm \"$bare\" \"$pcm\"") as String).startsWith("reject CONVERSION_FAILED"))
    }
}
