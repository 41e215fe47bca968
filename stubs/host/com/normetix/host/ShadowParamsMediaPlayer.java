// Stand-in for the device's media player's playback params, which Robolectric's media player lacks: it keeps what it is given.
package com.normetix.host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts with the default params; getPlaybackParams reads back a copy of the last ones set. */
@Implements(MediaPlayer.class)
public class ShadowParamsMediaPlayer extends ShadowMediaPlayer {
  private PlaybackParams params = new PlaybackParams().allowDefaults();

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    Parcel parcel = Parcel.obtain();
    try {
      params.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      return PlaybackParams.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    this.params = params;
  }
}
