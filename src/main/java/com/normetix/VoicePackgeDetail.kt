package com.normetix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.normetix.Views.PageListResponse
import com.normetix.databinding.VoiceShareBinding
import com.normetix.helper.PlaybackListener

import unnamed.AnimatedView
import unnamed.HttpManager
import unnamed.PlayerHelperTask

/**
 * One sound package opened from VoicePackage: show() loads its files into rows like MyCollect's,
 * where a tap selects the sound and the icons play it, favourite it and open the share sheet.
 */
class VoicePackgeDetail(context: Context) : FrameLayout(context) {

    private val audioManager = AudioDownloadManager(context)
    private val playHelper = PlayerHelperTask.create(context)
    private val storage = AsyncStorageHelper(context)

    var audioList: List<AudioFileEntity> = emptyList()
    var currentIndex: Int = -1
    var isPlaying = false

    // A chooseItem made before the list arrived, applied once it does.
    private var chooseItemId: Long = 0
    private var choosePlay = false

    private var audioListLayout: LinearLayout? = null
    private var shareView: View? = null

    init {
        // A clickable root consumes touches so they do not reach the grid behind the panel.
        isClickable = true
        addView(ScrollView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            audioListLayout = LinearLayout(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
            }
            addView(audioListLayout)
        })
        // Added last so the sheet covers the rows; one sheet serves every row's share button.
        shareView = VoiceShareBinding.inflate(LayoutInflater.from(context), this, true).apply {
            close.setOnClickListener { root.visibility = View.GONE }
        }.root
    }

    fun show(packageId: Long, isGame: Boolean) {
        visibility = VISIBLE
        // The previous package's rows go at once, so chooseItem never matches them.
        playHelper.stop()
        audioList = emptyList()
        currentIndex = -1
        isPlaying = false
        audioListLayout?.removeAllViews()
        fetchAudioFiles(packageId)
    }

    /**
     * Selects the row with itemId, and plays it when play is true. Before the list is there the
     * choice is kept and made when it arrives.
     */
    fun chooseItem(itemId: Long, play: Boolean) {
        if (audioList.isEmpty()) {
            chooseItemId = itemId
            choosePlay = play
            return
        }
        val index = audioList.indexOfFirst { it.id == itemId }
        if (index < 0) return
        onSelectAudio(audioList[index], index, play)
    }

    private fun fetchAudioFiles(packageId: Long) {
        HttpManager.getInstance(context).get(
            "/pt/audio-package/$packageId/files?page=1&size=200",
            PageListResponse::class.java,
            object : HttpManager.RequestCallback<PageListResponse> {
                override fun onSuccess(response: PageListResponse) {
                    // The list is set on the UI thread, where chooseItem reads it.
                    post {
                        audioList = response.entities
                        reloadAudioList()
                        if (chooseItemId != 0L) {
                            val itemId = chooseItemId
                            chooseItemId = 0
                            chooseItem(itemId, choosePlay)
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    println("VoicePackgeDetail Error fetching files: ${e.message}")
                }
            })
    }

    private fun favoriteAudio(audio: AudioFileEntity, add: Boolean) {
        val httpManager = HttpManager.getInstance(context)
        val data = UserBehaviorArg("audioFile", audio.id.toString(), "favorite")
        val callback = object : HttpManager.RequestCallback<Boolean> {
            override fun onSuccess(response: Boolean) {
                println("favoriteAudio: $response")
            }

            override fun onFailure(e: Exception) {
                println("favoriteAudio: ${e.message}")
            }
        }
        if (add) {
            httpManager.postForBoolean("/pt/audio-package/interactive", data, callback)
        } else {
            httpManager.deleteForBoolean("/pt/audio-package/interactive", data, callback)
        }
    }

    private fun reloadAudioList() {
        audioListLayout?.removeAllViews()
        audioList.forEachIndexed { index, audio ->
            audioListLayout?.addView(createVoiceItem(audio, index))
        }
    }

    private fun createVoiceItem(audio: AudioFileEntity, index: Int) =
        LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 42)
            )
            setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { onSelectAudio(audio, index) }

            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                if (index == currentIndex) {
                    cornerRadius = dpToPx(context, 6).toFloat()
                    setStroke(dpToPx(context, 3), context.getColor(R.color.red_FF6600))
                } else {
                    setStroke(1, Color.parseColor("#EEEEEE"))
                }
            }
            // The playing row shows the animation in place of its 1-based number.
            if (index == currentIndex && isPlaying) {
                addView(AnimatedView(context, "small").apply {
                    layoutParams = LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                        gravity = Gravity.CENTER
                    }
                    setColor("#FE4A33")
                    elevation = 10f
                })
            } else {
                addView(TextView(context).apply {
                    text = "${index + 1}"
                    setTextColor(Color.parseColor("#333333"))
                    textSize = 13f
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 20))
                })
            }
            addView(TextView(context).apply {
                text = audio.name
                setTextColor(Color.parseColor("#333333"))
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(dpToPx(context, 140), dpToPx(context, 20)).apply {
                    marginStart = dpToPx(context, 6)
                }
            })
            addView(iconView(if (isPlaying && currentIndex == index) R.drawable.pause else R.drawable.play, 12) {
                onPlayAudio(audio, index)
            })
            addView(iconView(if (audio.favorite == true) R.drawable.collect_voice_sel else R.drawable.collect_add, 6) {
                // The request follows the state before the toggle; the flag flips without waiting.
                favoriteAudio(audio, audio.favorite != true)
                audio.favorite = audio.favorite != true
                reloadAudioList()
            })
            addView(iconView(R.drawable.item_share, 6) {
                shareView?.visibility = VISIBLE
            })
        }

    private fun iconView(imageRes: Int, marginStartDp: Int, onClick: () -> Unit) =
        ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                marginStart = dpToPx(context, marginStartDp)
            }
            setImageResource(imageRes)
            setPadding(dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4))
            setOnClickListener { onClick() }
        }

    /**
     * Highlights the row and downloads its sound, which is stored as the picked "audio_path" with
     * "voice_type" "package", as MyCollect does; with play it then plays from the same download.
     * Picking another row stops the one playing, and a download overtaken by another pick is
     * dropped.
     */
    private fun onSelectAudio(audio: AudioFileEntity, index: Int, play: Boolean = false) {
        if (isPlaying && currentIndex != index) {
            isPlaying = false
            playHelper.stop()
        }
        currentIndex = index
        reloadAudioList()
        if (audio.file == null) return

        audioManager.downloadAudio(audio.file, audio.id.toString()) { result ->
            val (error, filePath) = result
            if (error != null) {
                println("Download failed: $error")
            } else if (currentIndex == index) {
                storage.setValue("audio_path", filePath.toString())
                storage.setValue("voice_type", "package")
                if (play) playAudio(filePath.toString())
            }
        }
    }

    /**
     * Tapping the playing row stops it; any other row stops the current sound and plays its own
     * (not a sound whose download ends after yet another row was tapped).
     */
    private fun onPlayAudio(audio: AudioFileEntity, index: Int) {
        if (isPlaying) {
            isPlaying = false
            playHelper.stop()
            reloadAudioList()
            if (currentIndex == index) return
        }

        currentIndex = index
        if (audio.file == null) return

        audioManager.downloadAudio(audio.file, audio.id.toString()) { result ->
            val (error, filePath) = result
            if (error != null) {
                println("Download failed: $error")
            } else if (currentIndex == index) {
                playAudio(filePath.toString())
            }
        }
    }

    private fun playAudio(filePath: String) {
        playHelper.stop()
        post {
            isPlaying = true
            reloadAudioList()
        }

        storage.setValue("audio_path", filePath)

        playHelper.play(filePath, object : PlaybackListener {
            override fun onPlayComplete() {
                post {
                    isPlaying = false
                    reloadAudioList()
                }
            }

            override fun onError(message: String) {
                post {
                    isPlaying = false
                    reloadAudioList()
                }
            }
        })
    }
}
