/*
 * Shows a panel for one voice timbre. In it the user records speech, has it converted to that
 * timbre, and plays the original, converted and sample audio. The panel also offers a share popup
 * and an unlock dialog. show() sets itemData and makes the panel visible, and hide() clears every
 * path and flag and stops playback. A recording goes from RecordButton into filePath, through
 * audioChange() and the speech-to-speech helper into recordFilePath, and then to playAudio(). One
 * player and the shared isPlaying/playPath pair drive the three play icons through reloadUI(), and
 * callbacks post their state changes to the view.
 */
package com.normetix.Views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.normetix.AndroidSTSHelper
import com.normetix.AsyncStorageHelper
import com.normetix.AudioDownloadManager
import com.normetix.R
import com.normetix.dpToPx
import com.normetix.helper.PlaybackListener

import unnamed.PlayerHelperTask

class VoiceChangerDetail(context: Context) : FrameLayout(context) {
    /**
     * Must be set by show() before updateDataUI(), audioChange(), playSourceAudio(), the count
     * helpers or openLock() read it; until then any such read throws.
     */
    lateinit var itemData: StsTimbre

    // 核心状态控制
    private var filePath: String? = null // 录音临时路径
    /**
     * Holds the converted file for the current recording; audioChange() replays it instead of
     * sending a new request, so a new recording clears it first.
     */
    private var recordFilePath: String? = null // 变声后路径
    private var isLoading = false
    private var isPlaying = false
    /**
     * Path of the audio now playing, or null; reloadUI() compares it with sourcePath, filePath and
     * recordFilePath to pick which icon shows pause.
     */
    private var playPath: String? = null // 正在播放的路径

    /**
     * One player serves all three audio sources, so starting any of them stops the others through
     * playHelper.stop().
     */
    private val playHelper = PlayerHelperTask.create(context)
    private val audioManager = AudioDownloadManager(context)
    /**
     * Created on the first audioChange() call, not when the view is built.
     */
    private val stsHelper by lazy { AndroidSTSHelper(context) }
    private val storage = AsyncStorageHelper(context)

    // UI 引用
    private var bgView: ImageView? = null
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var listenView: View? = null
    private var originalView: View? = null
    private var listenImg: ImageView? = null
    private var originalImg: ImageView? = null
    private var listenBtnText: TextView? = null
    private var shareBtn: View? = null
    private var playImg: ImageView? = null
    private var shareView: View? = null
    private var recordButton: RecordButton? = null
    private var countView: View? = null
    private var sourcePath: String? = null

    /**
     * Clickable so that touches on the panel's empty areas are consumed by it and do not reach
     * views behind it.
     */
    init {
        this.isClickable = true
        setupView()
    }

    // 核心：数据刷新方法
    fun refreshData(timbres: List<StsTimbre>) {
        // Without this check, reading itemData.id before any show() would throw; in that case the
        // call does nothing.
        if (!this::itemData.isInitialized) return
        // Only the entry with the same id replaces itemData, and with no match the old data stays.
        // Images and name are not redrawn here, only by the next show().
        val newData = timbres.find { it.id == itemData.id }
        if (newData != null) {
            itemData = newData
        }
    }

    // MARK: - Public API
    fun show(itemData: StsTimbre, isGame: Boolean) {
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "========== 进入详情页 ==========")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "音色名称: ${itemData.name}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "音色ID: ${itemData.id}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "音色编码: ${itemData.code}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "服务商: ${itemData.isp}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "服务商参数: ${itemData.ispParameter}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "解锁类型: ${itemData.unlockType}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "是否已解锁: ${itemData.unlocked}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "是否游戏模式: $isGame")

        // itemData is assigned before updateDataUI(), which reads its image and name.
        this.itemData = itemData
        this.visibility = View.VISIBLE
        updateDataUI()
    }

    fun hide() {
        this.visibility = View.GONE

        // 重置所有状态
        filePath = null
        recordFilePath = null
        playPath = null
        sourcePath = null
        isLoading = false
        isPlaying = false

        // 停止所有播放
        playHelper.stop()

        // 重置所有UI状态，防止下次进入时出现问题
        listenBtnText?.text = "试听"
        listenView?.background = renderBg(context.getColor(R.color.gray_F4F4F4))
        shareBtn?.alpha = 0.45f  // 重置为禁用状态
        originalView?.background = renderBg(context.getColor(R.color.gray_F4F4F4))
        shareView?.visibility = View.GONE
        countView?.visibility = View.GONE
    }

    // MARK: - UI 构建
    private fun setupView() {
        // Hidden until show() is called.
        this.visibility = View.GONE
        val bgDrawable = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 16).toFloat()
            setColor(Color.WHITE)
        }
        // Clipping to the background outline makes the 16dp rounded corners cut the children too,
        // not just the white fill.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        background = bgDrawable // 按背景轮廓切圆角

        val detailView =
            LayoutInflater.from(context).inflate(R.layout.voice_changer_detail, this, false)
        bgView = detailView.findViewById(R.id.bg)
        bgView?.clipToOutline = true
        nameView = detailView.findViewById(R.id.name)
        avatarView = detailView.findViewById(R.id.avatar)
        playImg = detailView.findViewById<ImageView>(R.id.play)?.apply {
            setOnClickListener { playSourceAudio() }
        }
        playImg?.setColorFilter(Color.BLACK)

        detailView.findViewById<TextView>(R.id.hint).text =
            "录制时请保持安静环境，语速适中，发音清晰，请将手机靠近自己，确保声音录入效果最佳。"

        recordButton = RecordButton(context).apply {
            // The first callback gets the new recording's path. Clearing recordFilePath stops
            // audioChange() from replaying the previous conversion, so the new file is sent at
            // once.
            setOnRecordButtonListener({ path ->
                recordFilePath = null
                filePath = path
                originalView?.background = renderBg(context.getColor(R.color.red_FFD1CD))
                audioChange() // 录制成功直接请求接口
            }, {
                // The second callback stops all playback and blanks the stored audio_path.
                playStopAll()
                storage.setValue("audio_path", "")
            })
            showLayout()
        }
        val container = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            addView(detailView)
            addView(recordButton!!)
            addView(createPlayView())
        }
        // In a FrameLayout later children draw on top. The order gives the content column, then
        // the share bar at the bottom, the share popup, the unlock dialog, and last the recording
        // overlay above everything.
        addView(container)
        setupShareView()
        setupCountView()
        recordButton?.recordContent()?.let { addView(it) } // 浮层
    }

    private fun updateDataUI() {
        // Both images load the resized URL from getImageUrl(). The avatar also gets an 8dp corner
        // radius after cropping.
        Glide.with(context).load(getImageUrl(itemData.image)).centerCrop().into(bgView!!)
        Glide.with(context).load(getImageUrl(itemData.image)).centerCrop()
            .transform(CenterCrop(), RoundedCorners(dpToPx(context, 8))).into(avatarView!!)
        nameView?.text = itemData.name
    }

    // 试听与原声按钮排布
    private fun createPlayView(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(context, 12) }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // The listen button will not act without a recording or while a conversion is running.
            // Otherwise it goes to audioChange(), which either replays the cached result or starts
            // a request.
            listenView = playBtn(
                "试听",
                context.getColor(R.color.gray_F4F4F4),
                R.drawable.listener,
                true
            ).apply {
                setOnClickListener {
                    if (filePath == null) {
                        Toast.makeText(context, "请先录制语音", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (isLoading) {
                        Toast.makeText(context, "语音正在转换中", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    audioChange()
                }
            }

            originalView = playBtn(
                "原声",
                context.getColor(R.color.gray_F4F4F4),
                R.drawable.source_play,
                false
            ).apply {
                setOnClickListener {
                    // 使用 filePath 判断，只要录制成功（filePath 不为空）就允许播放
                    filePath?.let { path ->
                        playAudio(path, true)
                    } ?: run {
                        Toast.makeText(context, "请先录制语音", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            addView(listenView!!)
            addView(originalView!!)
        }
    }

    private fun renderBg(bgColor: Int): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(context, 20).toFloat()
            setColor(bgColor)
        }
    }

    /**
     * Makes a 125x32dp rounded pill with a 14dp icon and a label, placed 8dp from its left
     * neighbour.
     */
    private fun playBtn(
        title: String,
        bgColor: Int,
        iconRes: Int,
        isListen: Boolean
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams =
                LayoutParams(dpToPx(context, 125), dpToPx(context, 32)).apply {
                    setMargins(dpToPx(context, 8), 0, 0, 0)
                }
            background = renderBg(bgColor)

            ImageView(context).apply {
                // The same builder serves both buttons. isListen picks which icon and label fields
                // receive the created views.
                if (isListen) listenImg = this else originalImg = this
                layoutParams = LayoutParams(dpToPx(context, 14), dpToPx(context, 14)).apply {
                    setMargins(0, 0, dpToPx(context, 4), 0)
                }
                setImageResource(iconRes)
                addView(this)
            }
            TextView(context).apply {
                // Only the listen label is kept, because only its text changes, to the loading
                // text and back.
                if (isListen) {
                    listenBtnText = this
                }
                setTextColor(Color.parseColor("#333333"))
                textSize = 12f
                text = title
                addView(this)
            }
        }
    }


    private fun setupShareView() {
        LinearLayout(context).apply {
            layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0)

            Button(context).apply {
                shareBtn = this
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 40)).apply {
                    setMargins(0, 0, 0, dpToPx(context, 12))
                }
                text = "发送"
                setTextColor(Color.parseColor("#FFFFFF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                background = renderBg(context.getColor(R.color.red_FE4A33))
                // Starts dimmed. updateRecordStateUI() and hide() change this alpha.
                alpha = 0.5f
                elevation = 0f
                setOnClickListener {
                    // Sharing is possible only after a successful conversion has set
                    // recordFilePath; before that the tap does nothing.
                    if (recordFilePath == null) return@setOnClickListener
                    // 弹窗 shareView
                    shareView?.visibility = View.VISIBLE
                }
                addView(this)
            }
            this@VoiceChangerDetail.addView(this)
        }
        // Starts hidden, since neither the layout nor this code sets it visible until the send
        // button is tapped.
        shareView = LayoutInflater.from(context).inflate(R.layout.voice_share, this, false)
        shareView?.findViewById<View>(R.id.close)?.setOnClickListener {
            shareView?.visibility = View.GONE
        }
        addView(shareView!!) // 覆盖在 shareBtn上方的弹窗
    }

    // MARK: - 解锁弹窗逻辑
    private fun setupCountView() {
        // The dialog holds a cancel button and an unlock button, both added in code to count_warp
        // and each 120x40dp. The dialog is shown by audioChange() once the trial limit is reached.
        countView = LayoutInflater.from(context).inflate(R.layout.voice_count, this, false)
        val countWarp = countView!!.findViewById<LinearLayout>(R.id.count_warp)
        countWarp?.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // 取消
            Button(context).apply {
                layoutParams =
                    LayoutParams(dpToPx(context, 120), dpToPx(context, 40)).apply {
                        setMargins(0, 0, dpToPx(context, 4), 0)
                    }
                text = "取消"
                setTextColor(Color.parseColor("#000000"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                background = renderBg(context.getColor(R.color.gray_F4F4F4))
                setOnClickListener {
                    countView?.visibility = View.GONE
                }
                addView(this)
            }
            // 去解锁
            Button(context).apply {
                layoutParams =
                    LayoutParams(dpToPx(context, 120), dpToPx(context, 40)).apply {
                        setMargins(dpToPx(context, 4), 0, 0, 0)
                    }
                text = "去解锁"
                setTextColor(Color.parseColor("#FFFFFF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                background = renderBg(context.getColor(R.color.red_FE4A33))
                setOnClickListener {
                    countView?.visibility = View.GONE
                    // The dialog hides before openLock() switches to the launched app.
                    openLock(itemData)
                } // 跳转点
                addView(this)
            }
        }
        addView(countView!!)
    }

    // MARK: - 核心业务逻辑
    private fun updateRecordStateUI() {
        // Driven by isLoading. While loading, the record button is told to change state, the label
        // shows the loading text, the pill is grey and share is at 0.5 alpha. Otherwise the label
        // is back, the pill is pink and share is at full alpha.
        recordButton?.setChangeStatus(isLoading)
        listenBtnText?.text = if (isLoading) "加载中..." else "试听"
        listenView?.background =
            renderBg(context.getColor(if (isLoading) R.color.gray_F4F4F4 else R.color.red_FFD1CD))
        shareBtn?.alpha = if (isLoading) 0.5f else 1.0f
    }

    /**
     * Starts or replays the conversion of filePath. It returns early with the cached result or
     * with the unlock dialog, otherwise it sets loading and calls the helper, and the callback
     * stores, plays and counts the result.
     */
    private fun audioChange() {
        // 已有变声文件（缓存在 recordFilePath）就直接播放
        recordFilePath?.let { existingPath ->
            android.util.Log.d("VoiceChangerDetail_实时变声_详情", "已有变声文件，直接播放: $existingPath")
            playRecordAudio(existingPath)
            return
        }

        // 判断是否免费音色，不是免费音色就计算是否超过使用次数
        if ("charge".equals(itemData.unlockType, ignoreCase = true) && !itemData.unlocked) {
            if (getCount() >= 3) {
                android.util.Log.d("VoiceChangerDetail_实时变声_详情", "已达到试用次数限制，展示解锁弹窗")
                // Takes the panel's own visibility, which is VISIBLE while the panel is in use.
                countView?.visibility = visibility
                return
            }
        }

        // 当前页面把状态 isLoading 修改为 true（转圈）
        post {
            isLoading = true
            updateRecordStateUI()
        }

        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "========== 发起变声请求 ==========")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "录音文件路径: $filePath")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "目标音色: ${itemData.name}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "服务商参数: ${itemData.ispParameter}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "服务商: ${itemData.isp}")
        android.util.Log.d("VoiceChangerDetail_实时变声_详情", "编码格式: pcm")

        // Captures which recording this request belongs to. The callback compares it with filePath
        // to spot stale results.
        val recording = filePath
        stsHelper.speechToSpeech(
            filePath ?: "",
            itemData.ispParameter,
            itemData.isp,
            "pcm"
        ) { result ->
            post {
                // The loading flag is cleared for every result, including stale or failed ones, so
                // the buttons never stay stuck in loading.
                isLoading = false
                updateRecordStateUI()
                // The result is read by position: index 0 is the error (null on success) and index
                // 1 is the output path.
                val error = result.toList()[0]
                // A result that comes while the panel is hidden, or for an older recording (hide()
                // clears filePath and a new recording replaces it), is neither kept nor played; a
                // success still counts as before.
                if (!isShown || recording != filePath) {
                    if (error == null) saveToCount()
                    return@post
                }
                if (error == null) {
                    val resPath = result.toList()[1].toString()

                    android.util.Log.d("VoiceChangerDetail_实时变声_详情", "========== 变声成功 ==========")
                    android.util.Log.d("VoiceChangerDetail_实时变声_详情", "变声后文件路径: $resPath")
                    // 完成后可以点击试听，本地已经有文件路径了，可以调用 playAudio方法播放
                    recordFilePath = resPath
                    // Plays through playRecordAudio(), which also stores the path under
                    // audio_path, then counts the use.
                    playRecordAudio(resPath) // 变声成功后：自动播放
                    saveToCount() // 保存使用次数到本地
                } else {
                    android.util.Log.e("VoiceChangerDetail_实时变声_详情", "========== 变声失败 ==========")
                    android.util.Log.e("VoiceChangerDetail_实时变声_详情", "错误信息: $error")
                    Toast.makeText(context, "语音生成失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    private fun reloadUI() {
        // Each icon shows pause only when its own path is non-null, equals playPath and isPlaying
        // is true. Example: with playPath equal to filePath, only the original-voice icon shows
        // pause.
        val isSourceActive = sourcePath != null && sourcePath == playPath && isPlaying
        // 通过ImageView显示播放/停止图标
        playImg?.setImageResource(if (isSourceActive) R.drawable.detail_pause else R.drawable.detail_play)

        val isOriginalActive = filePath != null && filePath == playPath && isPlaying
        // 原声播放按钮状态
        originalImg?.setImageResource(if (isOriginalActive) R.drawable.pause else R.drawable.source_play)

        val isListenActive = recordFilePath != null && recordFilePath == playPath && isPlaying
        // 试听按钮状态（变声后的录音）
        listenImg?.setImageResource(if (isListenActive) R.drawable.pause else R.drawable.listener)
    }

    /**
     * Storing the path under audio_path before playing makes the last converted file readable by
     * other storage users; the record button's reset callback blanks it again.
     */
    private fun playRecordAudio(path: String) {
        storage.setValue("audio_path", path)
        playAudio(path, false)
    }

    private fun playSourceAudio() {
        // Downloads the timbre's sample audio using the id as the second argument, then plays it
        // at 24000 Hz. Setting sourcePath first lets reloadUI() mark the sample icon as playing.
        audioManager.downloadAudio(itemData.audio, itemData.id.toString()) { result ->
            val (error, resultPath) = result
            if (error != null) {
                println("Download failed: $error")
                // The toast is posted because the download callback's thread is not known here.
                post { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
            } else {
                println("Download succeeded: $resultPath")
                sourcePath = resultPath.toString()  // 设置原声路径，用于播放状态判断
                playAudio(resultPath.toString(), false)
            }
        }
    }


    /**
     * Called from the record button's reset callback. It stops the player and clears the shared
     * playing state so that every icon returns to play.
     */
    private fun playStopAll() {
        playHelper.stop()
        post {
            isPlaying = false
            playPath = null
            reloadUI()
        }
    }

    /**
     * Toggles playback of one path. Tapping the path that is playing only stops it, while any
     * other path stops the current clip and starts itself. recode picks the sample rate.
     */
    private fun playAudio(path: String, recode: Boolean) {
        // 1. 先停止当前播放
        playHelper.stop()

        // 2. 如果有音频在播放且当前点击的是同一个文件，则停止播放并返回（切换功能）
        if (isPlaying && path == playPath) {
            post {
                isPlaying = false
                playPath = null
                reloadUI()
            }
            return
        }

        // 3. 更新 isPlaying 为 true，同时记录下 path 到 playPath 中
        post {
            isPlaying = true
            playPath = path
            reloadUI()
        }

        // Recordings (recode = true) play at 16000 Hz. Converted output and the sample play at
        // 24000 Hz.
        val sampleRate = if (recode) 16000 else 24000
        playHelper.play(
            path, object : PlaybackListener {
                // Playback ending normally or with an error resets the same state, so the icon
                // returns to play either way.
                override fun onPlayComplete() {
                    post {
                        isPlaying = false
                        playPath = null
                        reloadUI()
                    }
                }

                override fun onError(message: String) {
                    post {
                        isPlaying = false
                        playPath = null
                        reloadUI()
                    }
                }
            }, sampleRate
        )
    }

    // --- 工具方法与业务拦截 ---
    private fun getImageUrl(url: String): String {
        // URLs containing that host are returned unchanged. Any other URL gets a resize parameter,
        // joined with & if it already has a query. Example: "a.jpg" gives
        // "a.jpg?x-oss-process=image/resize,w_100", and "a.jpg?v=1" gives
        // "a.jpg?v=1&x-oss-process=image/resize,w_100".
        if (url.contains("media-bucket.oss.example")) return url
        return "$url${if (url.contains("?")) "&" else "?"}x-oss-process=image/resize,w_100"
    }

    /**
     * Starts the package's launch activity in a new task, then broadcasts a navigate action whose
     * screenName carries the timbre id and the lock action. If the package has no launch intent,
     * it shows a toast instead.
     */
    private fun openLock(timbre: StsTimbre) {
        // 通过Intent启动目标应用，并传递参数
        val packageName = "com.normetix"
        val intent =
            context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            // 在应用启动后发送广播跳转页面
            val navigateIntent = Intent("com.normetix.ACTION_NAVIGATE")
            navigateIntent.putExtra("screenName", "VoicePack?id=${timbre.id}&type=0&action=lock")
            context.sendBroadcast(navigateIntent)
        } else {
            Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Reads and writes the per-timbre key voice_<id>. A missing or non-numeric value counts as 0,
     * so a success then stores "1".
     */
    private fun saveToCount() {
        val current = getCount()
        storage.setValue("voice_${itemData.id}", (current + 1).toString())
    }

    private fun getCount(): Int {
        return storage.getValue("voice_${itemData.id}")?.toIntOrNull() ?: 0
    }
}
