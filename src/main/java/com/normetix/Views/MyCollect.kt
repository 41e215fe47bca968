/*
 * A rounded white panel lists the user's favorited audio clips from a server and gives each row
 * controls to select, play or pause, unfavorite and share. show() makes the panel visible and
 * fetches the list, and the request callback posts a rebuild of the rows and of the empty view.
 * The state in audioList, currentIndex and isPlaying is shared by all handlers, and every change
 * to it is followed by reloadAudioList, which recreates all rows from that state. Selecting or
 * playing a row downloads its file through AudioDownloadManager, and the callback acts only if
 * currentIndex still equals that row's index. Playback runs through one PlayerHelperTask, and its
 * listener posts isPlaying back to false when a clip ends or fails.
 */
package com.normetix.Views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.normetix.AsyncStorageHelper
import com.normetix.AudioDownloadManager
import com.normetix.AudioFileEntity
import com.normetix.R
import com.normetix.UserBehaviorArg
import com.normetix.dpToPx
import com.normetix.helper.PlaybackListener

import unnamed.AnimatedView
import unnamed.HttpManager
import unnamed.PlayerHelperTask
import unnamed.UserStorage
import unnamed.UserVipRechargeAccount

/**
 * The children stack in the order init adds them: the scroll view, then the empty view, then the
 * share overlay, so the share overlay draws above the other two.
 */
class MyCollect(context: Context) : FrameLayout(context) {

    private val audioManager = AudioDownloadManager(context)
    /**
     * A single player is shared by all rows, so starting any clip stops the previous one first.
     */
    private val playHelper = PlayerHelperTask.create(context)
    private val emptyView = Empty(context)
    private val storage = AsyncStorageHelper(context)

    // 状态变量
    var audioList: List<AudioFileEntity> = emptyList()
    /**
     * -1 means no row is selected. Row indexes start at 0, so no row matches and none gets the
     * highlight.
     */
    var currentIndex: Int = -1
    /**
     * Becomes true only inside playAudio's posted block, and is cleared when playback completes,
     * fails or is stopped by a tap.
     */
    var isPlaying = false

    /**
     * Starts as a default account and is replaced only when stored user state is found.
     */
    private var vipInfo = UserVipRechargeAccount()

    /**
     * Lenient parsing lets the stored JSON be read even when it is not strictly well formed.
     */
    private val gson: Gson = GsonBuilder().setLenient().create()

    // UI 组件
    var audioInfoLayout: LinearLayout? = null
    var audioListLayout: LinearLayout? = null
    private var shareView: View? = null

    // 初始化
    init {
        // A clickable view consumes touches, so taps on empty parts of the panel do not reach
        // views underneath it.
        isClickable = true
        setupView()
        setupEmptyView()
        getVipInfo()
        setupShareView()
    }

    // 获取 VIP 信息
    fun getVipInfo() {
        // Reads the stored JSON under "user-storage". When nothing is stored, the default account
        // stays in place.
        val vipInfoStore = storage.getValue("user-storage")
        if (vipInfoStore != null) {
            // Runs during construction through init, so any exception from parsing here propagates
            // out of the constructor.
            val vipInfo = gson.fromJson(vipInfoStore, UserStorage::class.java).state.vipInfo
            println("vipInfo: $vipInfo")
            this.vipInfo = vipInfo
        }
    }

    private fun fetchAudioFiles() {

        val httpManager = HttpManager.getInstance(context)
        // Only the first page of up to 200 favorites is requested, and no further pages are
        // fetched.
        val endpoint = "/pt/user/profile/favorite/audio?page=1&size=200"
        val responseType = PageListResponse::class.java

        // Both callbacks touch views only inside post, which runs that work on this view's UI
        // thread.
        httpManager.get(endpoint, responseType, object : HttpManager.RequestCallback<PageListResponse> {
            override fun onSuccess(response: PageListResponse) {
                // 这里的 response 已经是解析好的 PageListResponse 对象
                println("MyCollect: $response")
                audioList = response.entities
                post {
                    // 更新 UI
                    reloadAudioList()
                    reloadEmptyView()
                }
            }

            // audioList is left as it was, so the rows rebuilt below show the previously loaded
            // entries.
            override fun onFailure(exception: Exception) {
                // 处理错误情况
                println("MyCollect Error fetching timbres: ${exception.message}")
                // hide() dropped the rows: the list held so far, or the empty view, comes back.
                post {
                    reloadAudioList()
                    reloadEmptyView()
                }
            }
        })
    }

    /**
     * The row is removed from local state and redrawn before the server call. The server result is
     * only logged, and a failed request does not restore the row.
     */
    private fun cancelFavoriteAudio(audio: AudioFileEntity) {
        // 创建一个新的列表来存储过滤后的音频项
        val updatedAudioList = mutableListOf<AudioFileEntity>()

        // 遍历原列表并添加不匹配的音频项
        for (item in audioList) {
            // Matching is by id, so every entry sharing the removed id is dropped.
            if (item.id != audio.id) {
                updatedAudioList.add(item)
            }
        }

        // Rows removed above the selected one move it up with them.
        if (currentIndex > 0) currentIndex -= audioList.take(currentIndex).count { it.id == audio.id }
        // 更新 audioList
        audioList = updatedAudioList


        // With ids [a, b, c, d] and c selected at index 2, removing b counts one match in the
        // first two rows, so currentIndex becomes 1 and the rebuilt rows still highlight c.
        reloadAudioList()
        reloadEmptyView()

        // Names the target as an audioFile with this id and the favorite action, then sends it to
        // the interactive endpoint through deleteForBoolean.
        val params = UserBehaviorArg(
            "audioFile",
            audio.id.toString(),
            "favorite"
        )

        val httpManager = HttpManager.getInstance(context)
        val endpoint = "/pt/audio-package/interactive"

        httpManager.deleteForBoolean(endpoint, params, object : HttpManager.RequestCallback<Boolean> {
            override fun onSuccess(response: Boolean) {
                // 这里的 response 已经是解析好的 boolean 对象
                println("cancelFavoriteAudio: $response")
            }

            // onFailure 方法接受一个 Exception 参数
            override fun onFailure(exception: Exception) {
                println("cancelFavoriteAudio: ${exception.message}")
            }
        })
    }

    // 重新加载音频列表
    private fun reloadAudioList() {
        // All rows are recreated so each one picks up the current currentIndex and isPlaying. An
        // empty list leaves no rows.
        audioListLayout?.removeAllViews()
        // forEachIndexed passes each list position, so row numbers and the highlight check follow
        // list order.
        if(audioList.isNotEmpty()) {
            audioList.forEachIndexed { index, audio ->
                audioListLayout?.addView(createVoiceItem(audio, index))
            }
        }
    }

    // 设置空视图
    private fun setupEmptyView() {
        // Fills the panel but starts 50dp below its top.
        emptyView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            topMargin = dpToPx(emptyView.context, 50)
        }
        addView(emptyView)
    }

    // 根据音频列表状态重新加载空视图
    private fun reloadEmptyView() {
        // Called after every change to audioList, so the empty view shows exactly when no rows
        // exist.
        if (audioList.isEmpty()) {
            emptyView.show()
        } else {
            emptyView.hide()
        }
    }

    // 设置主视图
    private fun setupView() {
        // The panel starts hidden, and only show() makes it visible.
        visibility = GONE
        val radius = dpToPx(context, 16).toFloat()
        background = GradientDrawable().apply {
            cornerRadius = radius
            setColor(Color.WHITE)
        }
        // Clipping to the background outline keeps the children inside the 16dp rounded corners.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND

        addView(
            ScrollView(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                addView(
                    createContentView()
                )
            }
        )
    }

    private fun setupShareView() {
        // Inflating with attachToRoot false applies the XML layout params for this parent. The
        // explicit addView below then attaches the overlay last, above the list.
        shareView = LayoutInflater.from(context).inflate(R.layout.voice_share, this, false)
        shareView?.let { view ->
            view.findViewById<View>(R.id.close)?.setOnClickListener {
                shareView?.visibility = View.GONE
            }
        }
        addView(shareView)
    }

    // 创建内容视图
    private fun createContentView() = LinearLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        // This is the only container rows are added to, and reloadAudioList clears and refills it.
        audioListLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }
        addView(audioListLayout)
    }

    // 创建单个语音项
    private fun createVoiceItem(audio: AudioFileEntity, index: Int) =
        LinearLayout(context).apply {
            // Every row has a fixed height of 42dp.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 42)
            )
            setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { onSelectAudio(audio, index) }

            // The selected row gets a 3dp orange stroke with 6dp corners, and the others get a 1px
            // light grey border.
            if (index == currentIndex) {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(context, 6).toFloat()
                    setStroke(dpToPx(context, 3), context.getColor(R.color.red_FF6600))
                }
            } else {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setStroke(1, Color.parseColor("#EEEEEE"))
                }
            }
            // The leading slot shows the animated indicator for the playing row and otherwise
            // shows a 1-based number, so index 0 shows "1".
            if (index == currentIndex && isPlaying) {
                addView(createAnimatedView())
            } else {
                addView(
                    TextView(context).apply {
                        text = "${index + 1}"
                        setTextColor(Color.parseColor("#333333"))
                        textSize = 13f
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 20))
                    }
                )
            }
            addView(
                TextView(context).apply {
                    text = audio.name
                    setTextColor(Color.parseColor("#333333"))
                    textSize = 13f
                    layoutParams = LinearLayout.LayoutParams(dpToPx(context, 140), dpToPx(context, 20)).apply {
                        marginStart = dpToPx(context, 6)
                    }
                }
            )
            addView(
                ImageView(context).apply {
                    // Only the playing row shows the pause icon.
                    val imageResId = if (isPlaying && currentIndex == index) {
                        R.drawable.pause
                    } else {
                        R.drawable.play
                    }
                    layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                        marginStart = dpToPx(context, 12)
                    }
                    setImageResource(imageResId)
                    setPadding(
                        dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4)
                    )
                    // A child with its own click listener consumes the tap, so pressing this
                    // button calls onPlayAudio and not the row's onSelectAudio.
                    setOnClickListener { onPlayAudio(audio, index) }
                }
            )
            addView(
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                        marginStart = dpToPx(context, 6)
                    }
                    setPadding(
                        dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4)
                    )
                    // Every listed row is a favorite, so each one shows the collected icon, and
                    // tapping it unfavorites that row.
                    setImageResource(R.drawable.collect_voice_sel)
                    setOnClickListener {
                        cancelFavoriteAudio(audio)
                    }
                }
            )
            addView(
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                        marginStart = dpToPx(context, 6)
                    }
                    setImageResource(R.drawable.item_share)
                    setPadding(
                        dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4), dpToPx(context, 4)
                    )
                    // Every row opens the same shared overlay, and no audio data is passed to it.
                    setOnClickListener {
                        shareView?.visibility = VISIBLE
                    }
                }
            )
        }

    // 打开应用
    private fun openApp() {
        val packageName = "com.normetix"
        // Returns null when the package has no launchable activity, which leads to the toast
        // branch.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            // NEW_TASK lets the activity start from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
        }
    }

    // 创建动画视图
    private fun createAnimatedView() =
        AnimatedView(context, "small").apply {
            // A 24dp square, centered, taking the place of the row number.
            layoutParams = LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                gravity = Gravity.CENTER
            }
            setColor("#FE4A33")
            elevation = 10f
        }

    // 选择音频
    fun onSelectAudio(audio: AudioFileEntity, index: Int) {
        // The highlight is redrawn right away, before the download finishes. Selecting does not
        // start playback, and selecting another row stops the one playing.
        if (isPlaying && currentIndex != index) {
            isPlaying = false
            playHelper.stop()
        }
        currentIndex = index
        reloadAudioList()

        // A row without a file is only highlighted, with nothing downloaded or stored.
        if (audio.file == null) {
            return
        }

        // 下载音频文件
        audioManager.downloadAudio(audio.file, audio.id.toString()) { result ->
            val error = result[0]
            // The callback result is read by position: index 0 holds an error or null, and index 1
            // holds the local path.
            val filePath = result[1]
            // A download that ends after another row was picked is not stored.
            if (error != null) {
                println("Download failed: $error")
            } else if (currentIndex == index) {
                println("Download succeeded: $filePath")
                // Only a selection that is still current writes audio_path, along with voice_type
                // set to "package".
                storage.setValue("audio_path", filePath.toString())
                storage.setValue("voice_type", "package")
            }
        }
    }

    // 显示视图
    fun show() {
        // Each show refetches the list, because hide clears the rows.
        visibility = VISIBLE
        fetchAudioFiles()
    }

    // 隐藏视图
    fun hide() {
        audioInfoLayout?.setBackgroundColor(Color.WHITE)
        // Rows are dropped while hidden, and the fetch started by the next show rebuilds them.
        audioListLayout?.removeAllViews()
        visibility = GONE
    }

    // 播放音频
    fun onPlayAudio(audio: AudioFileEntity, index: Int) {

        // When row 2 is playing, tapping row 2 stops it and returns. Tapping row 4 stops row 2,
        // then sets index 4 and downloads its file.
        if (isPlaying) {
            isPlaying = false
            playHelper.stop()
            reloadAudioList()

            if (currentIndex == index) {
                return
            }
        }

        // Set before the download so its callback can see whether a later tap changed the row. The
        // highlight is redrawn later by playAudio's posted block.
        currentIndex = index

        if (audio.file == null) {
            return
        }

        // 下载音频文件
        audioManager.downloadAudio(audio.file, audio.id.toString()) { result ->
            val error = result[0]
            val filePath = result[1]
            // A download that ends after another row was tapped does not play.
            if (error != null) {
                println("Download failed: $error")
            } else if (currentIndex == index) {
                println("Download succeeded: $filePath")
                playAudio(filePath.toString())
            }
        }
    }

    // 播放指定路径的音频
    private fun playAudio(filePath: String) {
        // Stopping first keeps at most one clip playing at a time.
        playHelper.stop()
        // The flag and the redraw are queued on the UI thread before play is called, so they run
        // after this method returns.
        post {
            isPlaying = true
            reloadAudioList()
        }

        // 更新 AsyncStorageHelper 中的文件路径
        storage.setValue("audio_path", filePath)

        // 播放音频
        playHelper.play(filePath, object : PlaybackListener {
            // Completion and error both reset the state the same way, clearing isPlaying and
            // redrawing the rows on the UI thread.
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
