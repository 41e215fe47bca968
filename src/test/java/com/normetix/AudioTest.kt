/*
 * Runs the audio features along their normal path: streaming playback through AudioPlayerModule,
 * PCM recording with progress events, the monitor that plays a chosen sound, MP3 decoding into
 * PCM, the foreground RecordingService, and the AudioUtils recorder and player, plus the share
 * sheet's view binding. audioCall runs a line and waits for its answer from the current end of
 * out, so an earlier answer to the same call cannot match, and turns a resolved value into JSON.
 * audioMediaPlayers makes each shadow MediaPlayer a 60 s sound and gathers the players in creation
 * order. Private fields are read by reflection where a test needs the underlying ExoPlayer,
 * MediaRecorder or MediaPlayer.
 */
package com.normetix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.normetix.databinding.VoiceShareBinding
import com.normetix.host.JsSide
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Runs a console line and gives the answer of the call it names ("resolve …", "reject …"), as JSON after resolve. */
internal fun JsSide.audioCall(line: String, ms: Long = 10_000): Any? {
    // Unlike answer, out is not cleared: from marks where this call's lines begin, and earlier
    // events stay available to audioEvents.
    val from = out.size
    run(line)
    val answer = await(line.substringBefore(' ') + " ", ms, from)
    // JSONTokener turns null into JSONObject.NULL, quoted text into a String and {…} into a
    // JSONObject; a rejection comes back as its raw String.
    return if (answer.startsWith("resolve ")) JSONTokener(answer.removePrefix("resolve ")).nextValue() else answer
}

/** The events named so far, with their data. */
internal fun JsSide.audioEvents(name: String) =
    synchronized(out) { out.filter { it.startsWith("event $name ") }.map { it.removePrefix("event $name ") } }

/** Robolectric plays no media: its MediaPlayer takes any source as a minute long sound. */
internal fun audioMediaPlayers(): List<ShadowMediaPlayer> {
    val players = mutableListOf<ShadowMediaPlayer>()
    // MediaInfo(60_000, 0) is a duration of 60000 ms with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    // The create listener is static on ShadowMediaPlayer, so each call redirects new players into
    // its own new list.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    return players
}

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private lateinit var js: JsSide
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        js = JsSide.start()
    }

    /**
     * Reads isPlaying from the object that getPlayStatus resolves.
     */
    private fun playing() = (js.audioCall("AudioPlayerModule.getPlayStatus") as JSONObject).getBoolean("isPlaying")

    @Test
    fun playerStreamsAUrlPausesResumesAndReportsItsEnd() {
        assertEquals(JSONObject.NULL, js.audioCall("AudioPlayerModule.play \"http://auido.service.example/audio/file-12.wav\""))
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the stream to start; the same deadline is reused for the seek wait
        // below.
        while (!playing()) assertTrue(System.currentTimeMillis() < end).also { js.idle(20) }
        val manager = AudioPlayerManager.getInstance(js.context)
        // Reads the manager's field player, then that object's own field player, to reach the
        // ExoPlayer; renaming either field breaks this test.
        val online = manager.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(manager)
        val exo = online.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(online) as ExoPlayer
        // a short sound: the host's audio track plays it at its own pace; the calls are seen on the player too
        assertEquals(JSONObject.NULL, js.audioCall("AudioPlayerModule.pause"))
        assertFalse(playing() || exo.playWhenReady)
        // a seek while paused: the player gets ready again and stays paused
        (online as OnlineAudioPlayer).seekTo(100)
        // A seek sends the player back through buffering, so the test waits for READY before
        // checking that it stayed paused.
        while (exo.playbackState != Player.STATE_READY) assertTrue(System.currentTimeMillis() < end).also { js.idle(20) }
        assertFalse(playing() || exo.playWhenReady)
        js.audioCall("AudioPlayerModule.resume")
        assertTrue(exo.playWhenReady)
        js.audioCall("AudioPlayerModule.setVolume 0.25")
        assertEquals(0.25f, exo.volume)
        // await scans out from its start, so an end event that has already arrived also counts.
        js.await("event onPlaybackComplete null")
        assertFalse(playing())
        assertEquals(JSONObject.NULL, js.audioCall("AudioPlayerModule.stop"))
        // After stop, the ExoPlayer sits in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        js.audioCall("AudioPlayerModule.play \"http://auido.service.example/audio/none.wav\"")
        // A URL that does not exist yields an error event with an "error" key, within 30 s.
        assertTrue(js.await("event onPlaybackError ", ms = 30_000).contains("\"error\""))
    }

    @Test
    fun recordingWritesAFileThatGrowsWithTheRecordingTime() {
        // The console grants the permission, so recording can start.
        js.run("grant android.permission.RECORD_AUDIO")
        val path = File(app.filesDir, "audio/take.pcm").path
        assertEquals(JSONObject.NULL, js.audioCall("AudioRecordModule.startRecording \"$path\""))
        js.idle(1000)
        assertEquals(path, js.audioCall("AudioRecordModule.stopRecording"))
        val positions = js.audioEvents("onRecordingProgress").map { JSONObject(it).getLong("position") }
        // About 1 s of recording gives at least 7 progress events, in ascending order, the last at
        // 700 ms or later.
        assertTrue(positions.toString(), positions.size >= 7 && positions == positions.sorted() && positions.last() >= 700)
        // 16 kHz mono 16-bit: 32 bytes a millisecond
        assertTrue(File(path).length() >= positions.last() * 32)
    }

    @Test
    fun monitorPlaysThePickedSoundWhileRecordingAndEndsAfterTenSeconds() {
        val players = audioMediaPlayers()
        val sound = File(app.filesDir, "audio/pick.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        // Puts audio_path into the storage that the monitor reads.
        js.run("store audio_path $sound")
        // the panel starts the monitor
        js.run("FloatingViewManager.showFloatingButton false false \"\" \"\"")
        js.run("AudioMonitorModule.startRecordAction")
        js.idle(100)
        val player = players.single()
        // The monitor's player takes the stored path as its source and is already playing.
        assertEquals(DataSource.toDataSource(app, Uri.parse(sound.path)), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        js.run("AudioMonitorModule.stopRecordAction")
        // stopRecordAction releases the player at once, with no idle needed.
        assertEquals(ShadowMediaPlayer.State.END, player.state)

        assertEquals(JSONObject.NULL, js.audioCall("AudioMonitorModule.startMonitoring \"$sound\""))
        js.idle(9_500)
        assertTrue(js.audioEvents("onMonitoringTimeout").isEmpty())
        // After 9.5 s there is no timeout event yet; it must arrive within the next 5 s, with null
        // data.
        assertEquals("null", js.await("event onMonitoringTimeout ", ms = 5_000))
    }

    @Test
    fun mp3IsDecodedIntoPcm() {
        val mp3 = File(app.filesDir, "in.mp3").apply { writeBytes(ByteArray(16)) }
        val pcm = File(app.filesDir, "out.pcm")
        val samples = ByteArray(4096) { (it % 256).toByte() }
        // Robolectric decodes nothing: the device's extractor and decoder are told what the file holds
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.path),
            MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), samples)
        // The decoder copies each input buffer to the output unchanged, in 1024-byte buffers, so
        // the PCM file must match the samples byte for byte.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        assertEquals(pcm.path, js.audioCall("Mp3ToPcm.convertMp3ToPcm \"$mp3\" \"$pcm\""))
        assertTrue(samples.contentEquals(pcm.readBytes()))
    }

    @Test
    fun recordingServiceStartedByAnIntentRecordsPcmAndBroadcastsIt() {
        val data = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { data += intent }
        }, IntentFilter("com.example.RECORDING_DATA"), Context.RECEIVER_EXPORTED)
        app.startForegroundService(Intent(app, RecordingService::class.java))
        // The service is built from the intent that startForegroundService queued, then created
        // and started with start id 1.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notice = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification's text is read from its extras.
        assertEquals("Recording in progress", notice.extras.getString("android.text"))
        // a second start records into the same file anew; a stop leaves no recorder sending
        js.idle(300)
        service.startCommand(0, 2)
        js.idle(1_300)
        service.destroy()
        js.idle(0)
        val sent = data.size
        js.idle(300)
        // After destroy and idle(0), no broadcast arrives in the next 300 ms.
        assertEquals(sent, data.size)
        val file = File(data.last().getStringExtra("filePath")!!)
        assertTrue(file.path.startsWith(File(app.filesDir, "audio").path) && file.name.endsWith(".pcm"))
        // The last broadcast reports a duration of 1 after about 1.3 s of recording since the
        // second start, and the file holds at least 32000 bytes, one second at 32 bytes per ms.
        assertEquals(1L, data.last().getLongExtra("duration", -1))
        assertTrue(file.length() >= 32 * 1_000)
    }

    @Test
    fun audioUtilsRecordsAndPlays() {
        val audio = AudioUtils(app)
        val progress = mutableListOf<Long>()
        assertTrue(audio.startRecorder(File(app.filesDir, "u.m4a").path) { ms, _ -> synchronized(progress) { progress += ms } })
        // The recorder is taken from the private field mediaRecorder so that its shadow state can
        // be checked.
        val recorder = shadowOf(audio.javaClass.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(audio) as android.media.MediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        // Sleeps are real time, because progress comes from another thread.
        Thread.sleep(250)
        assertTrue(audio.pauseRecorder())
        Thread.sleep(250)
        val beforeResume = synchronized(progress) { progress.size }
        assertTrue(audio.resumeRecorder())
        Thread.sleep(250)
        assertTrue(audio.stopRecorder())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        // progress goes on after the resume
        assertTrue(progress.toString(), progress.size >= 3 && progress.size > beforeResume)

        val players = audioMediaPlayers()
        val done = mutableListOf<String>()
        val sound = File(app.filesDir, "s.mp3").apply { writeBytes(ByteArray(64)) }
        // Before any player exists, setPlaybackSpeed answers false.
        assertFalse(audio.setPlaybackSpeed(1.5f))
        val positions = mutableListOf<Int>()
        assertTrue(audio.startPlayer(sound.path, { _, at -> synchronized(positions) { positions += at } }, onComplete = { done += "complete" }))
        js.idle(250)
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(audio.pausePlayer())
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.state)
        js.idle(250)
        // a second start resumes the paused player, which then pauses, resumes and reports progress as before
        val atPause = synchronized(positions) { positions.size }
        assertTrue(audio.startPlayer(sound.path))
        // A second start on the paused path restarts the same shadow player instead of creating a
        // new one.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        js.idle(250)
        assertTrue(synchronized(positions) { positions.size } > atPause)
        assertTrue(audio.pausePlayer())
        assertTrue(audio.resumePlayer())
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(audio.setVolume(0.5f))
        assertEquals(0.5f, player.leftVolume)
        assertTrue(audio.setPlaybackSpeed(1.5f))
        val media = audio.javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(audio) as android.media.MediaPlayer
        assertEquals(1.5f, media.playbackParams.speed)
        // Advancing the main looper 61 s passes the 60 s duration: completion fires once and the
        // player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(listOf("complete"), done)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertTrue(audio.startPlayer(sound.path))
        assertTrue(audio.stopPlayer())
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
        // a playback error frees the player, so the next start builds a new one
        assertTrue(audio.startPlayer(sound.path, onError = { done += it }))
        js.idle(0)
        // The error listener reports MEDIA_ERROR_UNKNOWN, and onError receives the text the app
        // gives for that code.
        players.last().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(listOf("complete", "未知错误"), done)
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
        assertTrue(audio.startPlayer(sound.path))
        // Four players: the first, the restart after completion, the one ended by the error, and
        // this last one.
        assertEquals(4, players.size)
    }

    @Test
    fun voiceShareBindingInflatesAndBindsTheShareSheet() {
        val parent = FrameLayout(app)
        val binding = VoiceShareBinding.inflate(LayoutInflater.from(app), parent, true)
        // Inflating with attach set to true puts the RelativeLayout root into parent as its first
        // child; bind on that root finds the same close view, and inflating without a parent still
        // binds it.
        assertTrue(binding.root is RelativeLayout)
        assertSame(binding.root, parent.getChildAt(0))
        assertSame(binding.root.findViewById<LinearLayout>(R.id.close), binding.close)
        assertSame(binding.close, VoiceShareBinding.bind(binding.root).close)
        assertNotNull(VoiceShareBinding.inflate(LayoutInflater.from(app)).close)
    }
}
