// Stand-in for the device's media extractor and decoders: a file that sox reads is one track of its 16-bit PCM.
package com.normetix.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * A file with no tracks registered is decoded by sox; its PCM becomes one track with the file's MIME type,
 * rate and channel count, and that MIME type's decoder passes its input through. What sox cannot read
 * stays without tracks.
 */
@Implements(MediaExtractor.class)
public class ShadowSoxMediaExtractor extends ShadowMediaExtractor {
  @Implementation
  protected void setDataSource(String path) {
    super.setDataSource(path);
    if (getTrackCount() > 0 || !new File(path).isFile()) return;
    byte[] type = run("soxi", "-t", path), rate = run("soxi", "-r", path), channels = run("soxi", "-c", path);
    byte[] pcm = run("sox", path, "-t", "raw", "-e", "signed-integer", "-b", "16", "-L", "-");
    if (type == null || rate == null || channels == null || pcm == null) return;
    String name = new String(type).trim();
    String mime = name.equals("mp3") ? "audio/mpeg" : name.equals("wav") ? "audio/raw" : "audio/" + name;
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(mime,
        Integer.parseInt(new String(rate).trim()), Integer.parseInt(new String(channels).trim())), pcm);
    ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    super.setDataSource(path);
  }

  /** The command's output, or null when it fails. */
  private static byte[] run(String... command) {
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      byte[] out = process.getInputStream().readAllBytes();
      return process.waitFor() == 0 ? out : null;
    } catch (Exception e) {
      return null;
    }
  }
}
