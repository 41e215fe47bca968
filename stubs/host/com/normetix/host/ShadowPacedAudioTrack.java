// Stand-in for the device's speaker: an AudioTrack plays written PCM at its own pace, pause holding it.
package com.normetix.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * The head moves through the written frames at the track's rate while it plays (not while paused, nor
 * past what was written). Like a device's track it holds one buffer: a non-blocking write takes what
 * fits, a blocking one returns once the rest fits, waiting out a pause, until stopped or released.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long written;       // frames
  private long headNanos;     // playing time of the frames played
  private long since = -1;    // System.nanoTime() of the last update while playing, else -1

  @Implementation
  protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
    int take = fitting(size, blocking);
    return take <= 0 ? take : paced(super.native_write_byte(data, offset, take, format, blocking), blocking);
  }

  @Implementation(minSdk = Build.VERSION_CODES.Q)
  protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
    int take = fitting(size, blocking);
    return take <= 0 ? take : paced(super.native_write_native_bytes(data, position, take, format, blocking), blocking);
  }

  @Implementation
  protected int getPlaybackHeadPosition() {
    return (int) (head() * track.getSampleRate() / 1_000_000_000L);
  }

  @Implementation
  protected void native_start() {
    synchronized (this) {
      if (since < 0) since = System.nanoTime();
    }
  }

  @Implementation
  protected void native_pause() {
    synchronized (this) {
      head();
      since = -1;
    }
  }

  @Implementation
  protected void flush() {
    super.flush();
    synchronized (this) {
      written = 0;
      headNanos = 0;
    }
  }

  private int frameBytes() {
    int encoding = track.getAudioFormat();
    int sample = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
        : encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
    return sample * track.getChannelCount();
  }

  private long nanos(long frames) {
    return frames * 1_000_000_000L / track.getSampleRate();
  }

  /** The playing time of the frames played so far; the head stops at the end of what was written. */
  private synchronized long head() {
    if (since >= 0) {
      long now = System.nanoTime();
      headNanos = Math.min(nanos(written), headNanos + now - since);
      since = now;
    }
    return headNanos;
  }

  private synchronized long unplayed() {
    return nanos(written) - head();
  }

  private long buffer() {
    int frames = track.getBufferSizeInFrames();
    return nanos(frames > 0 ? frames : track.getSampleRate() / 10);
  }

  /** The bytes taken: all of a blocking write, else whole frames up to the buffer's free room. */
  private int fitting(int size, boolean blocking) {
    if (blocking) return size;
    long room = (buffer() - unplayed()) * track.getSampleRate() / 1_000_000_000L * frameBytes();
    return (int) Math.max(0, Math.min(size, room));
  }

  private int paced(int taken, boolean blocking) {
    synchronized (this) {
      head();
      written += taken / frameBytes();
    }
    while (blocking && unplayed() > buffer() && track.getState() == AudioTrack.STATE_INITIALIZED
        && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED && !Thread.currentThread().isInterrupted()) {
      LockSupport.parkNanos(2_000_000);
    }
    return taken;
  }
}
