/*
 * Shows a member's saved audio files as a scrolling list of rows with play, favorite and share
 * buttons, gated by VIP status. Construction reads the VIP record from local storage, requests the
 * file list, then builds the scroll container and adds the empty, unlock and share views. Fetch
 * results, favorite taps and playback events write to the shared audioList, currentIndex or
 * isPlaying, then call reloadAudioList, which throws away and rebuilds the rows from that state.
 * Playback first downloads the file through AudioDownloadManager, then hands the local path to
 * PlayerHelperTask, whose callbacks clear isPlaying again.
 */
package com.normetix.Views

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

import com.google.gson.GsonBuilder
import com.normetix.AsyncStorageHelper
import com.normetix.AudioDownloadManager
import com.normetix.AudioFileEntity
import com.normetix.dpToPx
import com.normetix.R
import com.normetix.UserBehaviorArg
import com.normetix.helper.PlaybackListener

import unnamed.AnimatedView
import unnamed.HttpManager
import unnamed.PlayerHelperTask
import unnamed.Unlock
import unnamed.UserStorage
import unnamed.UserVipRechargeAccount

class Material(context: Context) : BaseLayout(context) {

    private val audioManager = AudioDownloadManager(context)
    private val playHelper = PlayerHelperTask.create(context)
    private val unlockView = Unlock(context)
    private val emptyView = Empty(context)
    /**
     * Inflated in setupShareView and made visible by each row's share button; its own close button
     * hides it again.
     */
    private var shareView: View? = null
    /**
     * Stays a default record until getVipInfo finds a stored one; only valid == 1 counts as an
     * active membership in this class.
     */
    private var vipInfo = UserVipRechargeAccount()

    private val storage = AsyncStorageHelper(context)
    /**
     * Lenient parsing lets the stored user-storage string be read even when it is not strict JSON.
     */
    private val gson = GsonBuilder().setLenient().create()

    /**
     * Each successful fetch replaces this list whole; rows are built from it by position, so every
     * index argument below refers to it.
     */
    var audioList: List<AudioFileEntity> = listOf()
    /**
     * Position of the row being played or last tapped; together with isPlaying it picks the row
     * that shows the animation and the pause icon.
     */
    var currentIndex: Int = 0
    var isPlaying: Boolean = false

    /**
     * vipInfo is loaded before the fetch so the response callback can test membership, and the
     * list request can start before the views exist because its result is applied later through
     * post.
     */
    init {
        getVipInfo()
        fetchAudioFiles()
        setupView()
        setupEmptyView()
        setupUnlockView()
        setupShareView()
    }


    override fun refreshData() {
        fetchAudioFiles()
    }

    fun getVipInfo() {
        // With no stored value, vipInfo keeps its default, so reloadEmptyView treats the user as a
        // non-member.
        storage.getValue("user-storage")?.let {

            val store = gson.fromJson(it, UserStorage::class.java)
            vipInfo = store.state.vipInfo

        }
    }

    private fun fetchAudioFiles() {
        val httpManager = HttpManager.getInstance(context)
        // Only the first page of at most 100 files is requested; on failure only a log line is
        // written, and the list, empty view and unlock view keep their earlier state.
        httpManager.get("/pt/user-audio-package/files?page=1&size=100", PageListResponse::class.java, object : HttpManager.RequestCallback<PageListResponse> {
            override fun onSuccess(response: PageListResponse) {
                println("MyCollect: $response")
                audioList = response.entities

                // The UI work is queued on the view's thread; rows are rebuilt only for members,
                // while the empty and unlock views are refreshed in either case.
                post {
                    if (vipInfo.valid == 1) reloadAudioList()
                    reloadEmptyView()
                }
            }

            override fun onFailure(e: Exception) {
                println("MyCollect Error fetching timbres: ${e.message}")
            }
        })
    }

    private fun favoriteAudio(audio: AudioFileEntity) {
        val httpManager = HttpManager.getInstance(context)
        // The same type, id and action identify the favorite for adding and for removing; only the
        // HTTP method differs (POST here, DELETE in cancelFavoriteAudio).
        val data = UserBehaviorArg("audioFile", audio.id.toString(), "favorite")
        httpManager.postForBoolean("/pt/audio-package/interactive", data, object : HttpManager.RequestCallback<Boolean> {
            override fun onSuccess(response: Boolean) {
                println("favoriteAudio: $response")
            }

            override fun onFailure(e: Exception) {
                println("favoriteAudio: ${e.message}")
                // The row was flipped before the answer; a failed request flips it back.
                post {
                    audio.favorite = false
                    reloadAudioList()
                }
            }
        })
    }

    private fun cancelFavoriteAudio(audio: AudioFileEntity) {
        val httpManager = HttpManager.getInstance(context)
        val data = UserBehaviorArg("audioFile", audio.id.toString(), "favorite")
        httpManager.deleteForBoolean("/pt/audio-package/interactive", data, object : HttpManager.RequestCallback<Boolean> {
            override fun onSuccess(response: Boolean) {
                println("cancelFavoriteAudio: $response")
            }

            override fun onFailure(e: Exception) {
                println("cancelFavoriteAudio: ${e.message}")
                post {
                    audio.favorite = true
                    reloadAudioList()
                }
            }
        })
    }

    /**
     * Clears and re-adds every row so numbers and icons follow the current state; when audioList
     * is empty nothing is removed or added.
     */
    private fun reloadAudioList() {
        if (audioList.isNotEmpty()) {
            audioListLayout?.removeAllViews()
            audioList.forEachIndexed { index, audio ->
                audioListLayout?.addView(createVoiceItem(audio, index))
            }
        }
    }

    private fun setupEmptyView() {
        addView(emptyView)
    }

    private fun setupUnlockView() {
        addView(unlockView)
    }

    private fun setupShareView() {
        // attachToRoot is false so the addView call below attaches the view exactly once.
        shareView = LayoutInflater.from(context).inflate(R.layout.voice_share, this, false)
        shareView?.let {

            it.findViewById<View>(R.id.close)?.let { view ->
                view.setOnClickListener {
                    shareView?.visibility = View.GONE
                }
            }
        }
        addView(shareView)
    }

    /**
     * There are three outcomes: a non-member sees the unlock view and no empty view; a member with
     * no files sees the empty view; a member with files sees neither. For example, valid 0 with
     * ten files still shows the unlock view.
     */
    fun reloadEmptyView() {
        if (vipInfo.valid == 1) {
            unlockView.hide()
            if (audioList.isEmpty()) {
                emptyView.show()
            } else {
                emptyView.hide()
            }
        } else {
            unlockView.show()
            emptyView.hide()
        }
    }

    var audioListLayout: LinearLayout? = null
    var audioInfoLayout: LinearLayout? = null

    private fun setupView() {
        // A white card with 16dp rounded corners behind all children.
        background = GradientDrawable().apply {
            cornerRadius = context.dpToPx(16).toFloat()
            setColor(Color.WHITE)
        }

        // 创建滚动视图
        val scrollView = ScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                topMargin = context.dpToPx(16)
                bottomMargin = context.dpToPx(16)
            }
            setBackgroundColor(Color.WHITE)
        }

        // 创建内容容器
        val contentView = createContentView()
        scrollView.addView(contentView)

        addView(scrollView)
    }

    /**
     * The outer container wraps its content height, so the ScrollView can scroll once the rows are
     * taller than it.
     */
    private fun createContentView(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL

            // 创建音频列表容器
            audioListLayout = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.VERTICAL
            }
            addView(audioListLayout)
        }
    }

    /**
     * Builds one row of fixed 42dp height: a leading slot, the name in 140dp, then play, favorite
     * and share buttons. The leading slot is the animation for the playing row and otherwise the
     * 1-based number, so index 0 shows "1".
     */
    private fun createVoiceItem(audio: AudioFileEntity, index: Int): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.dpToPx(42)
            )
            setPadding(context.dpToPx(12), context.dpToPx(6), context.dpToPx(12), context.dpToPx(6))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setStroke(1, Color.parseColor("#EEEEEE"))
            }

            if (index == currentIndex && isPlaying) {
                addView(createAnimatedView())
            } else {
                addView(TextView(context).apply {
                    text = (index + 1).toString()
                    setTextColor(Color.parseColor("#333333"))
                    textSize = 13f
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        context.dpToPx(24),
                        context.dpToPx(20)
                    )
                })
            }

            addView(TextView(context).apply {
                text = audio.name
                setTextColor(Color.parseColor("#333333"))
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(
                    context.dpToPx(140),
                    context.dpToPx(20)
                ).apply {
                    marginStart = context.dpToPx(6)
                }
            })

            val playIconRes = if (isPlaying && currentIndex == index) {
                R.drawable.pause
            } else {
                R.drawable.play
            }
            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    context.dpToPx(24),
                    context.dpToPx(24)
                ).apply {
                    marginStart = context.dpToPx(12)
                }
                setImageResource(playIconRes)
                setPadding(context.dpToPx(4), context.dpToPx(4), context.dpToPx(4), context.dpToPx(4))
                // The listener captures this row's audio and index when the row is built; each
                // rebuild creates fresh listeners.
                setOnClickListener { onPlayAudio(audio, index) }
            })

            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    context.dpToPx(24),
                    context.dpToPx(24)
                ).apply {
                    marginStart = context.dpToPx(6)
                }
                setPadding(context.dpToPx(4), context.dpToPx(4), context.dpToPx(4), context.dpToPx(4))
                // Only an explicit true shows the selected icon; false and null both show the add
                // icon.
                setImageResource(if (audio.favorite == true) R.drawable.collect_voice_sel else R.drawable.collect_add)
                setOnClickListener { onFavoriteAudio(audio, index) }
            })

            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    context.dpToPx(24),
                    context.dpToPx(24)
                ).apply {
                    marginStart = context.dpToPx(6)
                }
                setImageResource(R.drawable.item_share)
                setPadding(context.dpToPx(4), context.dpToPx(4), context.dpToPx(4), context.dpToPx(4))
                setOnClickListener {
                    shareView?.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Takes the place of the row number while that row plays.
     */
    private fun createAnimatedView(): AnimatedView {
        return AnimatedView(context, "small").apply {
            layoutParams = FrameLayout.LayoutParams(
                context.dpToPx(24),
                context.dpToPx(24)
            ).apply {
                gravity = Gravity.CENTER
            }
            setColor("#FE4A33")
            elevation = 10f
        }
    }

    /**
     * The request is chosen from the flag before it flips, so true sends the delete and false or
     * null sends the add.
     */
    fun onFavoriteAudio(audio: AudioFileEntity, index: Int) {
        if (audio.favorite == true) {
            cancelFavoriteAudio(audio)
        } else {
            favoriteAudio(audio)
        }

        // The local flag flips without waiting for the request's result (a failure flips it back),
        // and null counts as false, so it becomes true.
        audioList[index].favorite = !(audioList[index].favorite ?: false)
        reloadAudioList()
    }

    /**
     * Tapping the playing row stops it and returns; tapping another row while one plays stops the
     * old one and then starts fresh. For example, with row 2 playing, tapping row 5 stops
     * playback, sets currentIndex to 5 and downloads row 5's file.
     */
    fun onPlayAudio(audio: AudioFileEntity, index: Int) {
        // 正在播放时先停止；点击的是当前音频则不再重新播放
        if (isPlaying) {
            isPlaying = false
            playHelper.stop()

            reloadAudioList()

            if (currentIndex == index) {
                return
            }
        }

        currentIndex = index
        // currentIndex has already moved, so a row with no file becomes current, nothing plays and
        // isPlaying stays false.
        if (audio.file == null) {
            return
        }

        // The download is keyed by the audio id as a string.
        audioManager.downloadAudio(audio.file, audio.id.toString()) { res ->
            val (error, filePath) = res
            // A failed download leaves isPlaying false and the row shows the play icon. A download
            // that ends after another row was tapped does not play.
            if (error != null) {
                println("Download failed: $error")
            } else if (currentIndex == index) {
                println("Download succeeded: $filePath")

                // 播放下载的音频文件
                playAudio(filePath.toString())
            }
        }
    }

    /**
     * Stops any earlier playback, marks the row as playing, stores the path under audio_path, then
     * starts the player.
     */
    private fun playAudio(filePath: String) {
        // 停止当前播放
        playHelper.stop()
        // post keeps the isPlaying change and the rebuild on the view's thread, since this method
        // is reached from the download callback.
        post {
            isPlaying = true
            reloadAudioList()
        }

        storage.setValue("audio_path", filePath)
        // 开始播放音频并处理完成回调
        playHelper.play(filePath, object : PlaybackListener {
            // Completion and error both clear isPlaying, so the row goes back to its number and
            // play icon.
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

    /**
     * Empty override of BaseLayout's hook.
     */
    override fun hideDetail() {}
}
