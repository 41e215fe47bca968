/*
 * Shows one voice's detail card as a rounded overlay that stays hidden until show() is given a
 * TtsTimbre and loads its image and name; hide() stops playback and clears the conversion and
 * playback state. Typed text goes to the TTS helper with the voice's parameters when the convert
 * button is tapped. A successful result is stored in textFilePath, played at once and counted in
 * storage under the voice id. For charged voices that are still locked, that count limits further
 * conversions, and past the limit a dialog offers to open the main app's unlock screen. The voice
 * sample and the converted text both play through one player, and isPlaying and playPath decide
 * which play icon shows pause.
 */
package com.normetix.Views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.normetix.AndroidTTSHelper
import com.normetix.AsyncStorageHelper
import com.normetix.AudioDownloadManager
import com.normetix.R
import com.normetix.dpToPx
import com.normetix.helper.PlaybackListener

import unnamed.PlayerHelperTask

/**
 * A FrameLayout whose first child is the vertical content column. The send bar, share popup and
 * count popup are added after it, so as later children they draw on top of it.
 */
class TextVoiceDetail(context: Context) : FrameLayout(context) {

    // 模型数据
    lateinit var itemData: TtsTimbre

    // Helpers
    private val ttsHelper: AndroidTTSHelper by lazy {
        // Built on first use, which is the first conversion.
        AndroidTTSHelper(context)
    }
    /**
     * One player serves both the voice sample and the converted text, and playAudio stops it
     * before every start, so only one sound plays at a time.
     */
    private val playHelper = PlayerHelperTask.create(context)
    private val audioManager = AudioDownloadManager(context)
    private val storage = AsyncStorageHelper(context)

    // 状态
    private var textFilePath: String? = null
    /**
     * playPath is the file now playing, or null. reloadUI compares it with sourcePath and
     * textFilePath to pick which icon shows pause.
     */
    private var playPath: String? = null
    private var sourcePath: String? = null
    /**
     * isLoading stays true from the posted start of a conversion until its result is posted back.
     * The convert and listen buttons refuse taps while it is set.
     */
    private var isLoading = false
    private var isPlaying = false
    /**
     * Mirrors the edit field through its TextWatcher and is the text the convert button sends.
     */
    private var inputText = ""
    private var isTrans = false

    // UI 引用
    private var bgView: ImageView? = null
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var playImg: ImageView? = null
    private var listenImg: ImageView? = null
    private var listenView: View? = null
    private var shareBtn: View? = null
    private var shareView: View? = null
    private var countView: View? = null
    private var inputField: EditText? = null
    private var playBtnText: TextView? = null

    init {
        // A clickable view consumes touch events, so taps on the card do not fall through to views
        // beneath the overlay.
        isClickable = true
        setupView()
    }

    // 对外方法
    fun show(itemData: TtsTimbre, isGame: Boolean) {
        // The voice must be set before updateDataUI runs, because that method reads the lateinit
        // itemData.
        this.itemData = itemData
        visibility = VISIBLE
        updateDataUI()
    }

    fun refreshData(timbres: List<TtsTimbre>) {
        // Returns early before the first show. Only the model is swapped, so the unlock fields are
        // read fresh on the next convert tap, while the name and images keep what updateDataUI
        // last drew. If no entry has the same id, nothing changes.
        if (!this::itemData.isInitialized) return
        val latest = timbres.find { it.id == itemData.id }
        if (latest != null) {
            itemData = latest
        }
    }

    fun hide() {
        visibility = GONE

        // 重置状态
        textFilePath = null
        playPath = null
        sourcePath = null
        isLoading = false
        isPlaying = false

        // 重置 UI
        inputField?.setText("")
        playBtnText?.text = "试听"
        listenView?.background = renderBg(context.getColor(R.color.gray_F4F4F4))

        // Dimmed to match the state with no result. Alpha changes only the look; the send tap
        // itself is gated by textFilePath.
        shareBtn?.alpha = 0.5f
        playHelper.stop()

        // 隐藏弹窗
        shareView?.visibility = GONE
        countView?.visibility = GONE
    }

    // 构建 UI
    private fun setupView() {
        visibility = GONE
        val bg = GradientDrawable().apply {
            cornerRadius = context.dpToPx(16).toFloat()
            setColor(Color.WHITE)
        }
        // With the BACKGROUND outline provider, the children are clipped to the 16dp rounded white
        // background set just below.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        background = bg

        // attachToRoot is false so the inflated card can go into the column built below rather
        // than straight into this frame.
        val detailView = LayoutInflater.from(context).inflate(R.layout.voice_changer_detail, this, false)

        bgView = detailView.findViewById(R.id.bg)
        bgView?.clipToOutline = true

        nameView = detailView.findViewById(R.id.name)
        avatarView = detailView.findViewById(R.id.avatar)

        playImg = detailView.findViewById(R.id.play)
        // The round play image on the card plays the voice's own sample, not the converted text.
        playImg?.setOnClickListener { playSourceAudio() }
        playImg?.setColorFilter(Color.BLACK)

        val hint = detailView.findViewById<TextView>(R.id.hint)
        hint.text = "您输入得文字将被转换为语音播放，请开始输入"

        val containerLayout = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL

            addView(detailView)
            addView(createInputButtonContainer())
            addView(createPlayView())
        }

        addView(containerLayout)

        setupShareView()
        setupCountView()
    }

    private fun updateDataUI() {
        // The same resized URL is loaded into both the background and the avatar with 34dp rounded
        // corners. The !! calls rely on the inflated layout containing both ids.
        Glide.with(context)
            .load(getImageUrl(itemData.image))
            .centerCrop()
            .transform(CenterCrop(), RoundedCorners(context.dpToPx(34)))
            .into(bgView!!)

        Glide.with(context)
            .load(getImageUrl(itemData.image))
            .centerCrop()
            .transform(CenterCrop(), RoundedCorners(context.dpToPx(34)))
            .into(avatarView!!)

        nameView?.text = itemData.name
    }

    // 按钮区
    private fun createPlayView(): LinearLayout {
        val layout = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // 变声按钮
        val changeBtn = playBtn("变声", context.getColor(R.color.red_FFD1CD), R.drawable.text_change, false).apply {
            setOnClickListener {
                if (isLoading) {
                    Toast.makeText(context, "语音正在转换中", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (inputText.isEmpty()) {
                    Toast.makeText(context, "请输入文字", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Clearing the old result first means listen and send refuse to act until this
                // conversion succeeds.
                textFilePath = null

                val isCharge = itemData.unlockType.equals("charge", ignoreCase = true)

                // Only charged voices that are not yet unlocked are limited, and only once 3
                // successes are counted. With a stored count of 2 the tap goes through and a
                // success raises the count to 3, so the next tap is stopped here.
                if (isCharge && !itemData.unlocked && getCount() >= 3) {
                    countView?.visibility = visibility
                    return@setOnClickListener
                }

                textToSpeech(inputText)
            }
        }
        layout.addView(changeBtn)

        // 试听按钮
        val listenBtn = playBtn("试听", context.getColor(R.color.gray_F4F4F4), R.drawable.source_play, true).apply {
            setOnClickListener {
                if (isLoading) {
                    Toast.makeText(context, "语音正在转换中", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val path = textFilePath
                if (path == null) {
                    Toast.makeText(context, "请先进行语音转换", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // playAudio toggles, so tapping while this same file is playing stops it.
                playAudio(path)
            }
        }
        listenView = listenBtn
        layout.addView(listenBtn)

        return layout
    }

    /**
     * Builds a 130x32dp pill with an 8dp left margin, holding a 14dp icon and a 12sp dark label.
     */
    private fun playBtn(title: String, bgColor: Int, iconRes: Int, isListen: Boolean): LinearLayout {
        val btnLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(context.dpToPx(130), context.dpToPx(32)).apply {
                setMargins(context.dpToPx(8), 0, 0, 0)
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = context.dpToPx(20).toFloat()
                setColor(bgColor)
            }
        }

        val icon = ImageView(context).apply {
            if (isListen) listenImg = this
            layoutParams = FrameLayout.LayoutParams(context.dpToPx(14), context.dpToPx(14)).apply {
                setMargins(0, 0, context.dpToPx(4), 0)
            }
            setImageResource(iconRes)
        }
        btnLayout.addView(icon)

        val text = TextView(context).apply {
            if (isListen) playBtnText = this
            setTextColor(Color.parseColor("#333333"))
            textSize = 12f
            this.text = title
        }
        btnLayout.addView(text)

        return btnLayout
    }

    // 原声播放
    private fun playSourceAudio() {
        // Fetches the sample through the download manager, keyed by the voice id, then hands the
        // resulting path to playAudio.
        audioManager.downloadAudio(itemData.audio, itemData.id.toString()) { result ->
            val (error, filePath) = result

            if (error != null) {
                println("Download failed: $error")
                // Posted so the toast is shown from the view's UI thread.
                post { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
            } else {
                println("Download succeeded: $filePath")
                // Recorded so reloadUI can tell sample playback apart from playback of converted
                // text.
                sourcePath = filePath.toString()
                playAudio(filePath.toString())
            }
        }
    }

    private fun createInputButtonContainer(): LinearLayout {
        val layout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.dpToPx(40)
            ).apply {
                setMargins(context.dpToPx(16), context.dpToPx(5), context.dpToPx(16), context.dpToPx(10))
            }
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = context.dpToPx(20).toFloat()
                setColor(Color.parseColor("#F4F4F4"))
            }
            orientation = LinearLayout.HORIZONTAL
        }

        layout.addView(createInputField())
        return layout
    }

    private fun createInputField(): EditText {
        val editText = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                context.dpToPx(38)
            ).apply {
                // A zero width with weight 1 lets the field fill the 40dp pill row.
                weight = 1f
                topMargin = context.dpToPx(2)
            }
            hint = "请输入生成语音的文字"
            setTextColor(context.getColor(R.color.gray_999))
            setHintTextColor(context.getColor(R.color.gray_999))
            textSize = 14f
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
            }
            setPadding(context.dpToPx(16), 0, context.dpToPx(16), 0)

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    inputText = s.toString()
                }
            })
        }
        inputField = editText
        return editText
    }

    /**
     * Rounded 20dp pill in the given color.
     */
    private fun renderBg(bgColor: Int): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.dpToPx(20).toFloat()
            setColor(bgColor)
        }
    }

    // 分享功能
    private fun setupShareView() {
        // The send bar is pinned to the bottom of the card, over the content column.
        val container = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            setPadding(context.dpToPx(12), 0, context.dpToPx(12), 0)
        }

        val shareButton = Button(context).apply {
            shareBtn = this
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                context.dpToPx(40)
            ).apply {
                setMargins(0, 0, 0, context.dpToPx(12))
            }
            text = "发送"
            setTextColor(Color.WHITE)
            textSize = 14f
            background = renderBg(context.getColor(R.color.red_FE4A33))

            setOnClickListener {
                // Send opens the share popup only once a converted file exists.
                if (textFilePath == null) return@setOnClickListener
                shareView?.visibility = VISIBLE
            }
        }

        container.addView(shareButton)
        addView(container)

        val share = LayoutInflater.from(context).inflate(R.layout.voice_share, this, false)
        shareView = share.apply {
            findViewById<View>(R.id.close)?.setOnClickListener {
                // Inside apply the receiver is the inflated popup, so this hides the share popup
                // and not the whole card.
                visibility = GONE
            }
        }
        addView(share)
    }

    // 弹窗
    private fun setupCountView() {
        // The dialog's cancel and unlock buttons are built in code and added into the count_warp
        // row of the inflated layout.
        val count = LayoutInflater.from(context).inflate(R.layout.voice_count, this, false)
        countView = count

        count.findViewById<LinearLayout>(R.id.count_warp)?.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            addView(Button(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    context.dpToPx(120),
                    context.dpToPx(40)
                ).apply {
                    setMargins(0, 0, context.dpToPx(4), 0)
                }
                text = "取消"
                setTextColor(Color.parseColor("#000000"))
                textSize = 14f
                background = renderBg(context.getColor(R.color.gray_F4F4F4))

                setOnClickListener {
                    countView?.visibility = GONE
                }
            })

            addView(Button(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    context.dpToPx(120),
                    context.dpToPx(40)
                ).apply {
                    setMargins(context.dpToPx(4), 0, 0, 0)
                }
                text = "去解锁"
                setTextColor(Color.parseColor("#FFFFFF"))
                textSize = 14f
                background = renderBg(context.getColor(R.color.red_FE4A33))

                setOnClickListener {
                    countView?.visibility = GONE
                    // The dialog is closed first, then the unlock hand-off to the main app starts
                    // for the voice now shown.
                    openLock(itemData)
                }
            })
        }
        addView(count)
    }

    // 更新 UI
    private fun reloadUI() {
        // For example, if sourcePath and playPath both hold the sample file and isPlaying is true,
        // the card's play image shows pause while the listen icon stays on play.
        val isSourcePlaying = sourcePath != null && sourcePath == playPath && isPlaying
        playImg?.setImageResource(if (isSourcePlaying) R.drawable.detail_pause else R.drawable.detail_play)

        val isTextPlaying = textFilePath != null && textFilePath == playPath && isPlaying
        listenImg?.setImageResource(if (isTextPlaying) R.drawable.pause else R.drawable.source_play)
    }

    private fun updatePlayButtonStateUI() {
        // While loading, the listen pill turns grey and reads as loading and the send bar is
        // dimmed. When loading ends, the pill turns red, reads 试听 and send goes back to full
        // opacity.
        playBtnText?.text = if (isLoading) "加载中..." else "试听"
        listenView?.background = renderBg(
            context.getColor(
                if (isLoading) R.color.gray_F4F4F4
                else R.color.red_FFD1CD
            )
        )
        shareBtn?.alpha = if (isLoading) 0.5f else 1.0f
    }

    // 业务逻辑
    private fun textToSpeech(text: String) {
        // The loading flag and the button state change through post, so they are written on the UI
        // thread like the rest of the state.
        post {
            isLoading = true
            updatePlayButtonStateUI()
        }

        // The voice is captured here so that, when the result arrives, it can be compared with
        // whatever itemData is then.
        val timbre = itemData
        // Asks for pcm output using the voice's isp and ispParameter. The callback gives either an
        // error or a file path.
        ttsHelper.textToSpeech(text, itemData.ispParameter, itemData.isp, "pcm") { res ->
            val (error, filePath) = res

            post {
                isLoading = false
                isTrans = true
                updatePlayButtonStateUI()

                // A result that comes while the panel or this detail is hidden, or for a voice no
                // longer shown, is neither kept nor played; a success still counts as before.
                if (!isShown || timbre.id != itemData.id) {
                    if (error == null) saveToCount()
                    return@post
                }
                if (error == null) {
                    textFilePath = filePath.toString()
                    playAudio(textFilePath!!)
                    // Counted only after a successful result. Failed conversions are never counted
                    // toward the limit of 3.
                    saveToCount()
                } else {
                    Toast.makeText(context, "语音生成失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun playAudio(filePath: String) {
        // Stopping first means a tap that toggles playback off ends the sound at once, even before
        // the posted flag changes run.
        playHelper.stop()

        // isPlaying and playPath are only written on the UI thread (in posted blocks and hide()), so
        // this check sees the state as of the last block that has run.
        if (isPlaying && filePath == playPath) {
            // The same file is already playing, so this call acts as stop: the state is cleared
            // and no new playback starts.
            post {
                isPlaying = false
                playPath = null
                reloadUI()
            }
            return
        }

        post {
            isPlaying = true
            playPath = filePath
            reloadUI()
        }

        // The path of the last started file is saved under audio_path in storage.
        storage.setValue("audio_path", filePath)

        // Completion and error both clear the same state, so the icons return to play either way.
        playHelper.play(filePath, object : PlaybackListener {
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
        })
    }

    /**
     * Adds a 100px-wide resize parameter unless the URL contains the excluded host marker. For
     * example, a URL ending in a.png gets ?x-oss-process=image/resize,w_100 appended, and one
     * ending in a.png?v=1 gets the same parameter after &.
     */
    private fun getImageUrl(url: String): String {
        val code = "x-oss-process=image/resize,w_100"
        return if (url.contains("media-cdn.example")) {
            url
        } else {
            "$url${if (url.contains("?")) "&" else "?"}$code"
        }
    }

    /**
     * Starts the main app's launch activity in a new task, then broadcasts a navigate action whose
     * screenName carries the voice id with type 2 and action lock. If the package has no launch
     * intent, only a toast is shown.
     */
    private fun openLock(timbre: TtsTimbre) {
        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage("com.normetix")

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            val broadcastIntent = Intent("com.normetix.ACTION_NAVIGATE").apply {
                putExtra("screenName", "VoicePack?id=${timbre.id}&type=2&action=lock")
            }
            context.sendBroadcast(broadcastIntent)
        } else {
            Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads, increments and writes back the per-voice success count under text_ plus the id of the
     * current itemData, stored as a string.
     */
    private fun saveToCount() {
        val count = getCount()
        storage.setValue("text_${itemData.id}", (count + 1).toString())
    }

    private fun getCount(): Int {
        val countStr = storage.getValue("text_${itemData.id}")
        // A missing value or a stored value that is not a number counts as 0.
        return countStr?.toIntOrNull() ?: 0
    }
}
