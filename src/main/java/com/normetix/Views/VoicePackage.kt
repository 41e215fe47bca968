/*
 * Builds a rounded white panel that fetches up to 200 audio packages and shows each one as an
 * avatar with a name in a three-column grid. Two full-size overlays, a package detail view and a
 * collection view, sit above the grid. The constructor builds all the views first and then starts
 * the fetch, and refreshData runs the fetch again. A successful fetch replaces timbres and, on the
 * UI thread, rebuilds the grid and replays any selection that chooseDetail recorded before the
 * data arrived. Tapping a grid item or the collection header opens the matching overlay and
 * reports a label to itemClickListener.
 */
package com.normetix.Views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.normetix.R
import com.normetix.VoicePackgeDetail
import com.normetix.dpToPx
import com.normetix.dpToPxFloat

import unnamed.HttpManager

class VoicePackage(context: Context) : BaseLayout(context) {

    companion object {
        // 视图尺寸常量
        private const val AVATAR_SIZE_DP = 66
        /**
         * Container side for each avatar; with the 66dp image centred inside, 5dp of the container
         * shows on every side.
         */
        private const val AVATAR_BORDER_SIZE_DP = 76
        /**
         * Applied to all four sides of each cell, so neighbouring cells sit 18dp apart.
         */
        private const val GRID_MARGIN_DP = 9

        // 文本样式常量
        private const val NAME_TEXT_SIZE_SP = 14f

        // 网格布局常量
        private const val GRID_COLUMN_COUNT = 3
        private const val GRID_ROW_COUNT = 3
    }

    // UI组件
    private var gridLayout: GridLayout? = null
    /**
     * Both overlays are created once in setupView and only toggled between visible and gone
     * afterwards.
     */
    private var detailView: VoicePackgeDetail? = null
    private var myCollectView: MyCollect? = null

    // 数据
    private var timbres: List<AudioPackage> = emptyList()

    // 属性
    private var isGame: Boolean = false

    /**
     * Selection requested before the package list loaded; 0 means nothing is pending, and
     * chooseDetail clears both ids once it replays them.
     */
    private var chooseDetailId: Long = 0
    private var chooseItemId: Long = 0

    /**
     * Views must exist before the fetch starts, because the success callback rebuilds gridLayout
     * and shows detailView.
     */
    init {
        setupView()
        fetchAudioPackages()
    }

    override fun refreshData() {
        fetchAudioPackages()
    }

    // region 数据获取

    private fun fetchAudioPackages(name : String? = null) {
        // A null or empty name gives the unfiltered path; otherwise the name is appended as it is
        // as a query parameter. Either way only page 1 with up to 200 entries is requested.
        val path = if (!TextUtils.isEmpty(name)) {
            "/pt/audio-package/page?page=1&size=200&name=$name"
        } else {
            "/pt/audio-package/page?page=1&size=200"
        }
        HttpManager.getInstance(context).get(
            path,
            AudioPackagePage::class.java,
            object : HttpManager.RequestCallback<AudioPackagePage> {
                override fun onSuccess(response: AudioPackagePage) {
                    // The whole list is replaced, not merged with the previous one.
                    timbres = response.entities
                    // post runs the UI work on the view's UI thread; reloadUI runs before
                    // chooseDetail so the grid matches the new list, and reload=true clears the
                    // pending ids so they are replayed only once.
                    post {
                        reloadUI()
                        chooseDetail(chooseDetailId, chooseItemId, true)
                    }
                }

                // A failure is only logged: timbres, the grid and any pending selection stay as
                // they were.
                override fun onFailure(e: Exception) {
                    println("Error fetching timbres: ${e.message}")
                }
            }
        )
    }

    // endregion

    // region UI设置

    private fun setupView() {
        // Order matters: header and scroll view are added first and the two overlays last, so the
        // overlays draw on top.
        background = createRoundedBackground()
        addView(createHeaderView())
        addView(createScrollView())
        setupAudioPackageDetailView()

        setupMyCollectView()
    }

    /**
     * Hides both overlays; the grid beneath is left as it is.
     */
    override fun hideDetail() {
        detailView?.visibility = View.GONE
        myCollectView?.visibility = View.GONE
    }

    /**
     * Only the game flag is kept; it is passed to detailView.show on later selections.
     */
    fun updateInputContainer(isSimulation: Boolean, _isGame: Boolean) {
        isGame = _isGame
    }

    /**
     * Example: chooseDetail(5, 12) before loading stores 5 and 12 and returns; after the fetch
     * succeeds the callback calls chooseDetail(5, 12, true), which clears the pending ids, finds
     * package 5, opens its detail and selects item 12. A detailId of 0 does nothing at all.
     */
    fun chooseDetail(detailId: Long, itemId: Long, reload: Boolean = false) {
        if (detailId == 0L) return
        if (reload) {
            chooseDetailId = 0
            chooseItemId = 0
        }

        // 数据未加载时先记录选择，加载完成后再恢复
        if (timbres.isEmpty()) {
            // During a replay that still finds no data, the ids are not written back, so the
            // pending selection is dropped.
            if (!reload) {
                chooseDetailId = detailId
                chooseItemId = itemId
            }
            return
        }

        // An id that is not in the list is ignored without notice; on a replay the pending ids are
        // already cleared by then.
        val audioPackage = timbres.firstOrNull { it.id == detailId } ?: return
        detailView?.show(audioPackage.id, isGame)
        detailView?.chooseItem(itemId, false)
        // Notifies the listener with the same label that a grid item tap sends.
        itemClickListener?.onItemClick("语音包")
    }

    private fun setupAudioPackageDetailView() {
        detailView = VoicePackgeDetail(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // 设置白色背景和16dp圆角
            val drawable = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = context.dpToPxFloat(16)
            }

            // 按背景轮廓裁剪圆角
            clipToOutline = true
            // The outline follows the rounded background, so the overlay's children are clipped to
            // the 16dp corners.
            outlineProvider = ViewOutlineProvider.BACKGROUND

            // 设置背景
            background = drawable

            visibility = GONE
            // High elevation keeps the overlay above the header and grid while it is visible.
            elevation = 999f
            this@VoicePackage.addView(this)
        }
    }

    /**
     * Same setup as the detail overlay; this one is opened from the header's collection button.
     */
    private fun setupMyCollectView() {
        myCollectView = MyCollect(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // 设置白色背景和16dp圆角
            val drawable = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = context.dpToPxFloat(16)
            }

            // 按背景轮廓裁剪圆角
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND

            // 设置背景
            background = drawable

            visibility = GONE
            elevation = 999f
            this@VoicePackage.addView(this)
        }
    }

    private fun createRoundedBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The panel's own 16dp rounded white background, matching the overlays' corners.
            cornerRadius = context.dpToPx(16).toFloat()
            setColor(Color.WHITE)
        }
    }

    private fun createHeaderView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.dpToPx(30)
            ).apply {
                topMargin = context.dpToPx(10)
            }
            gravity = Gravity.CENTER
            setPadding(context.dpToPx(12), 0, context.dpToPx(12), 0)

            val collectContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = context.dpToPx(8).toFloat()
                    setColor(Color.parseColor("#F4F4F4"))
                }
                // Fills the header width; the icon and label are centred together inside it.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.dpToPx(33)
                )
                gravity = Gravity.CENTER
                setPadding(context.dpToPx(12), 0, context.dpToPx(12), 0)

                addView(ImageView(context).apply {
                    setImageResource(R.drawable.collect)
                    layoutParams = LinearLayout.LayoutParams(
                        context.dpToPx(16),
                        context.dpToPx(13)
                    ).apply { gravity = Gravity.CENTER_VERTICAL }
                })

                addView(TextView(context).apply {
                    text = "我的收藏"
                    setTextColor(Color.parseColor("#3D3D3D"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginStart = context.dpToPx(4) }
                })

                // Reports the click first, then opens the collection overlay.
                setOnClickListener {
                    itemClickListener?.onItemClick("我的收藏")
                    myCollectView?.show()
                }
            }
            addView(collectContainer)
        }
    }

    private fun createScrollView(): ScrollView {
        return ScrollView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                // Clears the header's 10dp top margin plus its 30dp height, leaving a 5dp gap
                // above the grid.
                topMargin = context.dpToPx(45)
            }
            gridLayout = createGridLayout().also { addView(it) }
        }
    }

    private fun createGridLayout(): GridLayout {
        return GridLayout(context).apply {
            // Three columns; cells added without explicit positions wrap onto a new row after
            // every third item.
            columnCount = GRID_COLUMN_COUNT
            rowCount = GRID_ROW_COUNT
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(
                context.dpToPx(8),
                context.dpToPx(8),
                context.dpToPx(8),
                context.dpToPx(8)
            )
        }
    }

    // endregion

    // region 音色显示

    private fun reloadUI() {
        // An empty list leaves the current grid untouched rather than clearing it.
        if (timbres.isNotEmpty()) {
            reloadTimbre(timbres)
        }
    }

    private fun reloadTimbre(timbres: List<AudioPackage>) {
        // Old cells are removed first so a refresh does not duplicate items.
        gridLayout?.removeAllViews()

        // Cells follow the list order, and each one gets fresh layout params with 9dp margins.
        timbres.forEachIndexed { index, timbre ->
            gridLayout?.addView(createTimbreItem(timbre, index), createGridItemParams())
        }
    }

    private fun createTimbreItem(timbre: AudioPackage, index: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            // Opens the detail overlay for this package with the current game flag; unlike
            // chooseDetail, no item inside it is selected.
            setOnClickListener {
                detailView?.show(timbre.id, isGame)
                itemClickListener?.onItemClick("语音包")
            }

            addView(createAvatarContainer(timbre, index))
            addView(createTimbreName(timbre))
        }
    }

    private fun createAvatarContainer(timbre: AudioPackage, index: Int): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                context.dpToPx(AVATAR_BORDER_SIZE_DP),
                context.dpToPx(AVATAR_BORDER_SIZE_DP)
            )

            addView(createAvatarImage(timbre))
        }
    }

    private fun createAvatarImage(timbre: AudioPackage): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                context.dpToPx(AVATAR_SIZE_DP),
                context.dpToPx(AVATAR_SIZE_DP)
            ).apply { gravity = Gravity.CENTER }

            background = createAvatarBackground()

            // Loads the resized image URL, cropped to fill the 66dp square, with corner radius
            // about half its side so the image appears round over the grey background.
            Glide.with(context)
                .load(getImageUrl(timbre.image))
                .centerCrop()
                .transform(
                    CenterCrop(),
                    RoundedCorners(
                        context.dpToPx(34)
                    )
                )
                .into(this)
        }
    }

    private fun createTimbreName(timbre: AudioPackage): TextView {
        return TextView(context).apply {
            text = timbre.name
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.gray_333))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, NAME_TEXT_SIZE_SP)
            // Long names are cut to one line that ends in an ellipsis.
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
    }

    private fun createGridItemParams(): GridLayout.LayoutParams {
        return GridLayout.LayoutParams().apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            setMargins(
                context.dpToPx(GRID_MARGIN_DP),
                context.dpToPx(GRID_MARGIN_DP),
                context.dpToPx(GRID_MARGIN_DP),
                context.dpToPx(GRID_MARGIN_DP)
            )
        }
    }

    private fun createAvatarBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Same 34dp radius as the image corners, so the grey background has the same round
            // shape before and around the loaded image.
            cornerRadius = context.dpToPx(34).toFloat()
            setColor(context.getColor(R.color.gray_300))
        }
    }

    // endregion

    // region 工具方法

    fun getImageUrl(url: String): String {
        // URLs containing this host substring are returned unchanged; all others get a resize
        // parameter for a width of 100.
        if (url.contains("media-bucket.oss.example")) {
            return url
        } else {
            // The separator depends on whether a query already exists: 'a.png' becomes
            // 'a.png?x-oss-process=image/resize,w_100', while 'a.png?v=2' becomes
            // 'a.png?v=2&x-oss-process=image/resize,w_100'.
            return "$url${if (url.contains("?")) "&" else "?"}x-oss-process=image/resize,w_100"
        }
    }

    // endregion
}
