/*
 * Shows the text-to-speech timbres as a grid of avatar tiles inside a scroll view. Tapping a tile
 * reports the tab title through itemClickListener and opens the shared TextVoiceDetail with that
 * timbre and the game flag. Timbres come first from the cached "ttsTimbres" value and then from
 * the server; each source replaces the list and redraws on the UI thread, and a server answer also
 * refreshes the detail view. VIP state is read from "user-storage" in init, and the Unlock cover
 * follows that state and the simulation flag as they stand whenever reloadUnlockView runs.
 */
package com.normetix.Views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.normetix.AsyncStorageHelper
import com.normetix.R
import com.normetix.dpToPx

import unnamed.HttpManager
import unnamed.Unlock
import unnamed.UserStorage
import unnamed.UserVipRechargeAccount

/**
 * The 文字转语音 tab: a grid of TTS timbres that opens TextVoiceDetail, covered by Unlock for
 * non-VIP users outside simulation mode.
 */
class TextToVoice(context: Context) : BaseLayout(context) {

    private var gridLayout: GridLayout? = null

    /**
     * Replaced whole by the cache read and by each fetch; reloadUI and the detail view both read
     * it.
     */
    private var timbres = listOf<TtsTimbre>()
    private var detailView: TextVoiceDetail? = null
    private val unlockView = Unlock(context)
    /**
     * The defaults stay until getVipInfo finds a stored user; only valid equal to 1 hides the
     * cover.
     */
    private var vipInfo = UserVipRechargeAccount()
    private val storage = AsyncStorageHelper(context)
    /**
     * Lenient parsing accepts JSON that strict Gson parsing would reject.
     */
    private val gson = GsonBuilder().setLenient().create()
    private var isSimulation = false
    /**
     * Read on each tile tap, so a change applies from the next tap on.
     */
    private var isGame = false

    companion object {
        private const val GRID_COLUMN_COUNT = 3
        private const val GRID_ROW_COUNT = 3
        /**
         * 9 dp on every side, so neighbouring tiles end up 18 dp apart.
         */
        private const val GRID_MARGIN_DP = 9
        private const val AVATAR_SIZE_DP = 66
        /**
         * The 76 dp container leaves 5 dp around the 66 dp avatar on each side, and the VIP badge
         * sits in that border.
         */
        private const val AVATAR_BORDER_SIZE_DP = 76
        private const val NAME_TEXT_SIZE_SP = 14f
    }

    /**
     * The grid goes first, then the unlock cover, then the detail, which its elevation keeps on
     * top of both.
     */
    init {
        setupView()
        // Has to run before reloadUnlockView, which reads vipInfo.
        getVipInfo()
        // The cache is read synchronously, but drawing is deferred; fetchTimbres then overwrites
        // timbres whenever its response arrives.
        getLocalTtsTimbres()
        fetchTimbres()
        addView(unlockView)
        reloadUnlockView()
        setupDetailView()
    }

    override fun refreshData() {
        // Only the timbres reload; VIP state and the cover stay as they are.
        fetchTimbres()
    }

    override fun hideDetail() {
        detailView?.hide()
    }

    /**
     * Only stores the flags; the cover changes on the next reloadUnlockView call.
     */
    fun updateInputContainer(isSimulation: Boolean, _isGame: Boolean) {
        this.isSimulation = isSimulation
        isGame = _isGame
    }

    fun reloadUnlockView() {
        // A simulation session or a valid VIP hides the cover; any other value of valid shows it.
        if (isSimulation || vipInfo.valid == 1) {
            unlockView.hide()
        } else {
            unlockView.show()
        }
    }

    fun getVipInfo() {
        // With no stored value, vipInfo keeps what it had.
        storage.getValue("user-storage")?.let { json ->
            vipInfo = gson.fromJson(json, UserStorage::class.java).state.vipInfo
        }
    }

    /**
     * The cached list, stored as {"data": [...]} like "stsTimbres", is drawn first so the grid is
     * not blank while fetchTimbres waits.
     */
    private fun getLocalTtsTimbres() {
        storage.getValue("ttsTimbres")?.let { json ->
            val data = gson.fromJson(json, JsonObject::class.java).get("data")
            // The "data" member is parsed as an array and copied into a list; with no cached
            // value, timbres stays empty and nothing is drawn.
            timbres = gson.fromJson(data, Array<TtsTimbre>::class.java).toList()
            // post queues the redraw on the UI thread, so it runs after init has finished.
            post { reloadUI() }
        }
    }

    private fun fetchTimbres() {
        // Callbacks arrive on OkHttp's thread, so the list is assigned there but drawn and handed
        // to the detail view through post.
        HttpManager.getInstance(context).getList("/pb/product/tts/timbres", TtsTimbre::class.java, object : HttpManager.RequestCallback<List<TtsTimbre>> {
            override fun onSuccess(response: List<TtsTimbre>) {
                timbres = response
                post {
                    reloadUI()
                    // An empty answer leaves the detail view's earlier list, just as reloadUI
                    // leaves the earlier grid.
                    if (timbres.isNotEmpty()) {
                        detailView?.refreshData(timbres)
                    }
                }
            }

            override fun onFailure(e: Exception) {
                // A failure only logs, so the cached or earlier grid stays on screen.
                println("TextToVoice Error fetching timbres: ${e.message}")
            }
        })
    }

    private fun setupView() {
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A 16 dp rounded white card behind the grid.
            cornerRadius = dpToPx(context, 16).toFloat()
            setColor(Color.WHITE)
        }
        addView(ScrollView(context).apply {
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Kept in a field so reloadUI can refill it without rebuilding the scroll view.
            gridLayout = GridLayout(context).apply {
                columnCount = GRID_COLUMN_COUNT
                rowCount = GRID_ROW_COUNT
                layoutParams =
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8))
            }
            addView(gridLayout)
        })
    }

    private fun setupDetailView() {
        detailView = TextVoiceDetail(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            elevation = 999f
            this@TextToVoice.addView(this)
        }
    }

    private fun reloadUI() {
        // An empty list leaves the grid from the last load in place.
        if (timbres.isEmpty()) return
        // Clearing before adding makes each load replace the tiles instead of appending to them.
        gridLayout?.removeAllViews()
        timbres.forEach { timbre ->
            gridLayout?.addView(createTimbreItem(timbre), GridLayout.LayoutParams().apply {
                width = GridLayout.LayoutParams.WRAP_CONTENT
                height = GridLayout.LayoutParams.WRAP_CONTENT
                val margin = dpToPx(context, GRID_MARGIN_DP)
                setMargins(margin, margin, margin, margin)
            })
        }
    }

    private fun createTimbreItem(timbre: TtsTimbre): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            setOnClickListener {
                // The title sent is fixed for this tab, whichever timbre was tapped.
                this@TextToVoice.itemClickListener?.onItemClick("文字转语音")
                // isGame is read at tap time, so the latest updateInputContainer value applies.
                detailView?.show(timbre, isGame)
            }

            addView(createAvatarContainer(timbre))
            addView(TextView(context).apply {
                text = timbre.name
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.gray_333))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, NAME_TEXT_SIZE_SP)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            })
        }
    }

    private fun createAvatarContainer(timbre: TtsTimbre): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(context, AVATAR_BORDER_SIZE_DP),
                dpToPx(context, AVATAR_BORDER_SIZE_DP)
            )

            // Paid timbres carry the VIP badge in the top corner.
            if ("charge".equals(timbre.unlockType, ignoreCase = true)) {
                addView(ImageView(context).apply {
                    // A 32×20 dp badge, 4 dp from the top and 2 dp from the right edge of the 76
                    // dp container.
                    layoutParams = FrameLayout.LayoutParams(dpToPx(context, 32), dpToPx(context, 20)).apply {
                        gravity = Gravity.END or Gravity.TOP
                        topMargin = dpToPx(context, 4)
                        rightMargin = dpToPx(context, 2)
                    }
                    // The avatar is added after the badge and would otherwise draw over it; the
                    // raised elevation keeps the badge on top.
                    elevation = 10F
                    setImageResource(R.drawable.vip_vector)
                })
            }

            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, AVATAR_SIZE_DP),
                    dpToPx(context, AVATAR_SIZE_DP)
                ).apply { gravity = Gravity.CENTER }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // A 34 dp radius on a 66 dp square is more than half the side, so the grey
                    // placeholder shows as a circle.
                    cornerRadius = dpToPx(context, 34).toFloat()
                    setColor(context.getColor(R.color.gray_300))
                }
                // The loaded image is center-cropped and then given the same 34 dp rounding, so it
                // matches the placeholder shape.
                Glide.with(context)
                    .load(timbre.image)
                    .centerCrop()
                    .transform(CenterCrop(), RoundedCorners(dpToPx(context, 34)))
                    .into(this)
            })
        }
    }
}
