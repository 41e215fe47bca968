/*
 * Builds a rounded white panel that lists voice timbres as tiles in a three-column grid inside a
 * scroll view, with an unlock overlay and a hidden detail view stacked above it. Timbres arrive
 * first from a cached JSON copy in AsyncStorageHelper and then from a network request. Both paths
 * replace the timbres list and post a rebuild of the grid plus a VIP-button update based on the
 * first timbre. VIP state is read once from stored user JSON during construction. reloadUnlockView
 * combines it with the simulation flag to show or hide the overlay, and tapping a tile opens the
 * detail view for that timbre.
 */
package com.normetix.Views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.GsonBuilder
import com.normetix.AsyncStorageHelper
import com.normetix.R
import com.normetix.dpToPx
import com.normetix.dpToPxFloat

import unnamed.HttpManager
import unnamed.Unlock
import unnamed.UserStorage
import unnamed.UserVipRechargeAccount

class VoiceChanger(context: Context) : BaseLayout(context) {

    private var scrollView: ScrollView? = null
    private var gridLayout: GridLayout? = null

    /**
     * Replaced as a whole list and never edited in place. It is empty until the cache or the
     * network fills it, and while it is empty reloadUI leaves the grid untouched.
     */
    private var timbres = listOf<StsTimbre>()
    private var vipView: Button? = null
    private var detailView: VoiceChangerDetail? = null
    private val unlockView = Unlock(context)
    /**
     * Stays a default instance until getVipInfo finds stored user data. reloadUnlockView and
     * reloadVIPView treat VIP as active only when valid is exactly 1.
     */
    private var vipInfo = UserVipRechargeAccount()
    private val storage = AsyncStorageHelper(context)
    /**
     * Lenient parsing lets the stored JSON strings be read with relaxed syntax.
     */
    private val gson = GsonBuilder().setLenient().create()
    private var currentActivity: Activity? = null

    companion object {
        private const val GRID_COLUMN_COUNT = 3
        private const val GRID_ROW_COUNT = 3
        private const val GRID_MARGIN_DP = 9
        private const val AVATAR_SIZE_DP = 66
        private const val AVATAR_BORDER_SIZE_DP = 76
        private const val NAME_TEXT_SIZE_SP = 14f
    }

    /**
     * The order matters. The grid must exist before any posted reload touches gridLayout. VIP info
     * is loaded before the cached timbres so reloadVIPView sees the stored state. The overlay is
     * added before reloadUnlockView sets its visibility.
     */
    init {
        setupView()
        getVipInfo()
        getLocalStsTimbres()
        fetchAudioPackages()
        setupUnlockView()
        reloadUnlockView()
        setupDetailView()


        // 初始化时直接尝试转换
        if (context is Activity) {
            currentActivity = context
        } else if (context is ContextWrapper) {
            // Activity is itself a ContextWrapper, so this walks the baseContext chain until an
            // Activity appears. If the chain ends at a non-wrapper first, currentActivity stays
            // null.
            var tempContext: Context = context
            while (tempContext is ContextWrapper) {
                if (tempContext is Activity) {
                    currentActivity = tempContext
                    break
                }
                tempContext = tempContext.baseContext
            }
        }
    }

    /**
     * Only re-requests the network list. The cached timbres and the stored VIP info are not read
     * again.
     */
    override fun refreshData() {
        fetchAudioPackages()
    }

    /**
     * The detail view fills the panel but starts as GONE. Elevation 999 draws it above the grid
     * and the overlay, and clipping to the background outline keeps its content inside the 16dp
     * corners.
     */
    private fun setupDetailView() {
        detailView = VoiceChangerDetail(context).apply {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPxFloat(context, 16)
            }

            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            layoutParams = params
            visibility = View.GONE
            elevation = 999f
            this@VoiceChanger.addView(this)
        }
    }

    override fun hideDetail() {
        detailView?.hide()
    }

    private fun setupUnlockView() {
        unlockView.apply {
            this@VoiceChanger.addView(this)
        }
    }

    /**
     * Only stores the flags. The overlay changes only when reloadUnlockView is called afterwards,
     * and isGame is passed to the detail view on the next tile tap.
     */
    fun updateInputContainer(isSimulation: Boolean, _isGame: Boolean) {
        println("updateInputContainer: $isSimulation $_isGame")
        (this@VoiceChanger).isSimulation = isSimulation
        (this@VoiceChanger).isGame = _isGame
    }

    /**
     * These are declared after the init block, so their initializers run after it and set both
     * flags to false.
     */
    private var isSimulation = false
    private var isGame = false
    /**
     * Simulation hides the overlay whatever the VIP state is. Otherwise the overlay is shown
     * unless valid equals 1, so a valid of 0 or 2 shows it.
     */
    fun reloadUnlockView() {
        if (isSimulation) {
            unlockView.hide()
        } else if (vipInfo.valid != 1) {
            unlockView.show()
        } else {
            unlockView.hide()
        }
    }
    fun getVipInfo() {
        // When the key is missing, the previous vipInfo is kept. The whole user-storage JSON is
        // parsed and only state.vipInfo is taken from it.
        storage.getValue("user-storage")?.let { json ->
            val userStorage = gson.fromJson(json, UserStorage::class.java)
            val vipInfo = userStorage.state.vipInfo
            println("vipInfo: $vipInfo")
            this.vipInfo = vipInfo
        }
    }

    private fun getLocalStsTimbres() {
        // The cached copy is stored in the wrapped ApiResultListTimbreProductEntity form, and its
        // data field becomes the list. The UI work is posted, so it runs from the view's message
        // queue after construction.
        storage.getValue("stsTimbres")?.let { json ->
            this@VoiceChanger.timbres =
                gson.fromJson(json, ApiResultListTimbreProductEntity::class.java).data

            this@VoiceChanger.post {
                reloadUI()
                if(this@VoiceChanger.timbres.isNotEmpty()){
                    this@VoiceChanger.reloadVIPView(this@VoiceChanger.timbres[0])
                }
            }

            println("stsTimbres: $vipInfo")
        }
    }

    private fun fetchAudioPackages() {
        Log.d("VoiceChanger_实时变声_列表", "========== 客户端请求 ==========")
        val url = "/pb/product/sts/timbres"
        Log.d("VoiceChanger_实时变声_列表", "请求URL: ${url}")
        Log.d("VoiceChanger_实时变声_列表", "请求方法: GET")
        Log.d("VoiceChanger_实时变声_列表", "请求时间: ${System.currentTimeMillis()}")

        // The UI work is posted, so grid changes happen on the view's thread whatever thread
        // delivers the callback.
        HttpManager.getInstance(context).getList(url, StsTimbre::class.java, object: HttpManager.RequestCallback<List<StsTimbre>>{
            override fun onSuccess(response: List<StsTimbre>) {
                Log.d("VoiceChanger_实时变声_列表", "========== 服务端响应 ==========")
                Log.d("VoiceChanger_实时变声_列表", "响应成功: 共获取到 ${response.size} 个音色")
                // 打印第一个音色信息
                if (response.isNotEmpty()) {
                    Log.d("VoiceChanger_实时变声_列表", "第一个音色: 名称=${response[0].name}, 编码=${response[0].code}, 服务商=${response[0].isp}")
                }
                // The network result replaces the cached list. The detail view receives the list
                // only on this path, not from the cache.
                timbres = response
                this@VoiceChanger.post {
                    reloadUI()
                    if(this@VoiceChanger.timbres.isNotEmpty()){
                        detailView?.refreshData(timbres)
                        this@VoiceChanger.reloadVIPView(this@VoiceChanger.timbres[0])
                    }
                }
            }
            // A failure is only logged, and the grid keeps whatever tiles the cache or an earlier
            // response produced.
            override fun onFailure(e: Exception) {
                Log.e("VoiceChanger_实时变声_列表", "========== 服务端响应 ==========")
                Log.e("VoiceChanger_实时变声_列表", "响应失败: ${e.message}")
            }
        })
    }

    /**
     * The scroll view is added first, so children added later, such as the overlay and the detail
     * view, stack above it.
     */
    private fun setupView() {
        background = createRoundedBackground()
        addView(createScrollView())
        setupDetailView()
    }

    // let: 空安全方法
    private fun openApp() {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context. A toast is
        // shown when the package has no launch intent.
        context.packageManager.getLaunchIntentForPackage("com.normetix")?.let { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } ?: Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
    }

    /**
     * Hidden for free timbres, hidden for an active VIP, and visible otherwise. Callers pass only
     * the first timbre. This check is case-sensitive, while the lock badge compares "charge"
     * ignoring case.
     */
    private fun reloadVIPView(timbre: StsTimbre) {
        if(timbre.unlockType == "free") {
            vipView?.visibility = View.GONE
        }else if(vipInfo.valid == 1) {
            vipView?.visibility = View.GONE
        }else{
            vipView?.visibility = View.VISIBLE
        }
    }

    private fun createRoundedBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(context, 16).toFloat()
            setColor(Color.WHITE)
        }
    }

    private fun createScrollView(): ScrollView {
        return ScrollView(context).apply {
            scrollView = this
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val grid = createGridLayout()
            addView(grid)
            gridLayout = grid
        }
    }

    private fun createGridLayout(): GridLayout {
        return GridLayout(context).apply {
            columnCount = GRID_COLUMN_COUNT
            rowCount = GRID_ROW_COUNT
            layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8))
        }
    }

    private fun reloadUI() {
        // An empty list keeps the existing tiles instead of clearing the grid.
        if (timbres.isNotEmpty()) {
            reloadTimbre(timbres)
        }
    }

    private fun reloadTimbre(timbres: List<StsTimbre>) {
        // The grid is cleared before rebuilding, so repeated reloads do not duplicate tiles. Tiles
        // fill three columns in list order, so seven timbres give rows of 3, 3 and 1.
        gridLayout?.removeAllViews()
        timbres.forEachIndexed { index, timbre ->
            val itemView = createTimbreItem(timbre, index)
            gridLayout?.addView(itemView, createGridItemParams())
        }
    }

    private fun createTimbreItem(timbre: StsTimbre, index: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            // Reports the click with the fixed label, then opens the detail view with the isGame
            // value current at tap time.
            setOnClickListener {
                this@VoiceChanger.itemClickListener?.onItemClick("实时变声")
                detailView?.show(timbre, isGame)
            }

            addView(createAvatarContainer(timbre, index))
            addView(createTimbreName(timbre))
        }
    }

    /**
     * Launches the package and immediately broadcasts a navigation action whose screenName carries
     * the timbre id. The navigation takes effect only if a receiver for that action is registered.
     */
    private fun openLock(timbre: StsTimbre) {
        val targetPackage = "com.normetix"
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(targetPackage)

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            val sendIntent = Intent("com.normetix.ACTION_NAVIGATE")
            sendIntent.putExtra("screenName", "VoicePack?id=${timbre.id}&type=0&action=lock")
            context.sendBroadcast(sendIntent)
        } else {
            Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The 76dp container around the 66dp centered avatar leaves a 5dp margin on each side.
     */
    private fun createAvatarContainer(timbre: StsTimbre, index: Int): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(context, AVATAR_BORDER_SIZE_DP),
                dpToPx(context, AVATAR_BORDER_SIZE_DP)
            )

            if ("charge".equals(timbre.unlockType, ignoreCase = true)) {
                // The badge is added before the avatar, but its elevation of 10 keeps it drawn on
                // top.
                addView(createLockView())
            }

            addView(createAvatarImage(timbre))
        }
    }

    private fun createAvatarImage(timbre: StsTimbre): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, AVATAR_SIZE_DP),
                dpToPx(context, AVATAR_SIZE_DP)
            ).apply {
                gravity = Gravity.CENTER
            }
            background = createAvatarBackground()
            // A 34dp corner radius on a 66dp image is more than half its side, so the rounded
            // corners meet and the avatar renders as a circle.
            Glide.with(context)
                .load(getImageUrl(timbre.image))
                .centerCrop()
                .transform(CenterCrop(), RoundedCorners(dpToPx(context, 34)))
                .into(this)
        }
    }

    private fun createTimbreName(timbre: StsTimbre): TextView {
        return TextView(context).apply {
            text = timbre.name
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.gray_333))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, NAME_TEXT_SIZE_SP)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
    }

    private fun createGridItemParams(): GridLayout.LayoutParams {
        // A new params object is built for each tile because every child needs its own. Margins of
        // 9dp on all sides put 18dp between neighbouring tiles.
        return GridLayout.LayoutParams().apply {
            width = GridLayout.LayoutParams.WRAP_CONTENT
            height = GridLayout.LayoutParams.WRAP_CONTENT
            val margin = dpToPx(context, GRID_MARGIN_DP)
            setMargins(margin, margin, margin, margin)
        }
    }

    private fun createAvatarBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(context, 34).toFloat()
            setColor(context.getColor(R.color.gray_300))
        }
    }

    private fun createLockView(): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                dpToPx(context, 32),
                dpToPx(context, 20)
            ).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = dpToPx(context, 4)
                rightMargin = dpToPx(context, 2)
            }
            elevation = 10F
            setImageResource(R.drawable.vip_vector)
        }
    }

    /**
     * Writes the chosen value, a fixed "audio" type and the provider under three separate keys.
     */
    private fun saveToStorage(value: String, isp: String) {
        storage.setValue("voice_to_voice", value)
        storage.setValue("voice_type", "audio")
        storage.setValue("voice_isp", isp)
    }

    fun getImageUrl( url: String): String{
          // URLs containing that host substring are returned unchanged. Other URLs get a resize
          // parameter joined with ? or &, so "a.png" becomes
          // "a.png?x-oss-process=image/resize,w_100" and "a.png?v=1" becomes
          // "a.png?v=1&x-oss-process=image/resize,w_100".
          return if(url.contains("images-test.storage.example")){
               url
          }else{
              "$url${if(url.contains("?")) "&" else "?"}x-oss-process=image/resize,w_100"
          }
    }
}
