/*
 * Nullable appId plus pitch, speed and volume ratios; the ratios default to 1.0.
 */
package unnamed

data class TTSConfig(
  val appId: String? = null,
  val audio_pitch_ratio: Float? = 1.0f,
  val audio_speed_ratio: Float? = 1.0f,
  val audio_volume_ratio: Float? = 1.0f
)
