/*
 * Decodes the first audio track of a media file into raw PCM bytes in a file, for JavaScript
 * through a promise. MediaExtractor feeds compressed samples into a MediaCodec decoder, and each
 * decoded buffer is appended to the output stream until the decoder flags end of stream. The
 * promise resolves with the output path, or rejects with NO_AUDIO_TRACK or CONVERSION_FAILED.
 */
package com.normetix

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.FileOutputStream

class Mp3ToPcmModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "Mp3ToPcm"
    }

    @ReactMethod
    fun convertMp3ToPcm(mp3Path: String, pcmPath: String, promise: Promise) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var outputStream: FileOutputStream? = null
        try {
            extractor.setDataSource(mp3Path)

            // Picks the first track whose MIME type starts with "audio/"; a file with video as
            // track 0 and audio as track 1 yields 1.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                val format = extractor.getTrackFormat(index)
                format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: run {
                extractor.release()
                promise.reject("NO_AUDIO_TRACK", "No audio track found in the MP3 file.")
                return
            }

            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Falls back to 16-bit PCM when the track format states no encoding.
            val pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                AudioFormat.ENCODING_PCM_16BIT
            }

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            // The decoder is chosen from the track's own MIME type, so any audio format the device
            // can decode is accepted, not only MP3.
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            outputStream = FileOutputStream(pcmPath)
            val codecInputBuffers = codec.inputBuffers
            val codecOutputBuffers = codec.outputBuffers
            val bufferInfo = MediaCodec.BufferInfo()
            var isEOS = false
            var isInputEOS = false

            // Each pass queues at most one input buffer and drains at most one output buffer, each
            // wait capped at 10000 microseconds. Looping continues until an output buffer carries
            // the end-of-stream flag.
            while (!isEOS) {
                if (!isInputEOS) {
                    val inputIndex = codec.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        val buffer = codecInputBuffers[inputIndex]
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush, and no further input
                        // is queued.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputEOS = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                // Negative indexes, which report try-again or format and buffer changes, are
                // skipped.
                if (outputIndex >= 0) {
                    val outputBuffer = codecOutputBuffers[outputIndex]
                    // Copies exactly bufferInfo.size bytes, so a 4608-byte decoded frame adds 4608
                    // bytes to the file.
                    val chunk = ByteArray(bufferInfo.size)
                    outputBuffer.get(chunk)
                    outputStream.write(chunk)
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        isEOS = true
                    }
                }
            }

            // Everything is closed before resolving, so the file is complete when JavaScript
            // receives pcmPath.
            outputStream.close()
            codec.stop()
            codec.release()
            extractor.release()

            promise.resolve(pcmPath)
        } catch (e: Exception) {
            // Failures from setDataSource, an unusable track format, the decoder or the output
            // file release what was opened and reject with CONVERSION_FAILED.
            outputStream?.close()
            codec?.release()
            extractor.release()
            promise.reject("CONVERSION_FAILED", e.message)
        }
    }
}
