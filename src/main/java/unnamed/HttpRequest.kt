/*
 * Declares two compile-time constant base addresses, one general and one for audio.
 */
package unnamed

const val baseURL = "https://app.service.example"
const val baseAudioURL = "http://auido.service.example"
