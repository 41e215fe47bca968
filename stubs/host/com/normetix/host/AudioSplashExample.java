// Example playing the part of AudioUtils's and SplashDialog's caller, still to come (not part of this project).
package com.normetix.host;

import android.media.MediaPlayer;

import com.normetix.AudioUtils;
import com.normetix.SplashDialog;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Records with AudioUtils, plays a sound of the stand-in server with it, and shows and closes a SplashDialog. */
@RunWith(RobolectricTestRunner.class)
public class AudioSplashExample {

  @Test
  public void run() throws Exception {
    // the host's media player (each sound plays for a second) and MainActivity
    JsSide js = JsSide.start();
    AudioUtils audio = new AudioUtils(js.activity);

    File take = new File(js.activity.getFilesDir(), "take.m4a");
    print("startRecorder " + audio.startRecorder(take.getPath(), new AudioUtils.RecorderConfig(),
        (ms, db) -> print("record progress " + ms + " ms " + db + " dB")));
    js.idle(1000);
    print("pauseRecorder " + audio.pauseRecorder());
    js.idle(200);
    print("resumeRecorder " + audio.resumeRecorder());
    js.idle(200);
    print("stopRecorder " + audio.stopRecorder());

    // the host's recorder writes no file: the sound played is one of the stand-in server's
    File sound = new File(js.activity.getFilesDir(), "file-11.wav");
    try (InputStream in = new URL("http://auido.service.example/audio/file-11.wav").openStream()) {
      Files.copy(in, sound.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    print("startPlayer " + audio.startPlayer(sound.getPath(),
        (duration, position) -> print("play progress " + position + "/" + duration + " ms"),
        error -> print("play error " + error), () -> print("play complete")));
    js.idle(400);
    print("pausePlayer " + audio.pausePlayer());
    js.idle(200);
    print("resumePlayer " + audio.resumePlayer());
    print("setPlaybackSpeed 1.5 " + audio.setPlaybackSpeed(1.5f));
    print("player speed " + players.get(players.size() - 1).getPlaybackParams().getSpeed());
    print("setVolume 0.5 " + audio.setVolume(0.5f));
    js.idle(1000);
    print("startPlayer " + audio.startPlayer(sound.getPath(), null, null, null));
    js.idle(200);
    print("stopPlayer " + audio.stopPlayer());

    SplashDialog splash = new SplashDialog(js.activity);
    splash.show();
    js.idle(0);
    print("SplashDialog showing " + splash.isShowing());
    splash.dismissDialog();
    js.idle(0);
    print("after dismissDialog showing " + splash.isShowing());
  }

  private static Unit print(String line) {
    System.out.println(line);
    return Unit.INSTANCE;
  }
}
