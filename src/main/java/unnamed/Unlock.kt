/*
 * Builds a full-size overlay entirely in code that starts hidden and covers the views beneath it,
 * showing an image, an unlock notice and a bordered button. Tapping the button runs openApp, which
 * launches a fixed external package and broadcasts a navigation request; callers toggle the
 * overlay with show and hide.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.normetix.R
import com.normetix.dpToPx

class Unlock @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  init {
    // 拦截点击，防止穿透到下层视图
    setOnClickListener {

    }
    visibility = View.GONE
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )

    // 设置背景为半透明白色
    val backgroundDrawable = GradientDrawable()
    backgroundDrawable.setColor(Color.argb(204, 255, 255, 255)) // 80% 不透明白色
    background = backgroundDrawable

    // 顶部图片
    val imageView = ImageView(context)
    val imageParams = LayoutParams(dpToPx(context, 100), dpToPx(context, 62))
    imageParams.topMargin = dpToPx(context, 60)
    imageView.layoutParams = imageParams
    imageView.setImageResource(R.drawable.unlock_bg)
    addView(imageView)

    // 说明文字
    val textView = TextView(context)
    val textParams = LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    )
    textParams.topMargin = dpToPx(context, 20)
    textView.layoutParams = textParams
    textView.text = "使用此功能需解锁完整版"
    textView.setTextColor(Color.parseColor("#666666")) // 浅灰色文字
    textView.textSize = 14f
    addView(textView)

    // A horizontal row that holds the label and the arrow; its padding and the rounded background
    // set below make the pair read as one button.
    val unlockLayout = LinearLayout(context)
    unlockLayout.orientation = LinearLayout.HORIZONTAL
    unlockLayout.gravity = Gravity.CENTER_VERTICAL
    val unlockParams = LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    )
    unlockParams.topMargin = dpToPx(context, 20)
    unlockLayout.layoutParams = unlockParams
    unlockLayout.setPadding(dpToPx(context, 10), 0, dpToPx(context, 10), 0)

    // "去解锁"文字
    val unlockTextView = TextView(context)
    val unlockTextParams = LayoutParams(
      dpToPx(context, 55),
      dpToPx(context, 32)
    )
    unlockTextView.layoutParams = unlockTextParams
    unlockTextView.text = "去解锁"
    unlockTextView.setTextColor(Color.parseColor("#FF5B5B"))
    unlockTextView.textSize = 14f
    unlockTextView.setPadding(dpToPx(context, 5), dpToPx(context, 6), dpToPx(context, 5), dpToPx(context, 6))
    unlockLayout.addView(unlockTextView)

    // 右箭头图片
    val arrowImageView = ImageView(context)
    val arrowParams = LayoutParams(dpToPx(context, 13), dpToPx(context, 13))
    arrowImageView.layoutParams = arrowParams
    arrowImageView.setImageResource(R.drawable.arrow)
    unlockLayout.addView(arrowImageView)

    // 设置unlockLayout的圆角背景
    val unlockBackgroundDrawable = GradientDrawable()
    unlockBackgroundDrawable.setColor(Color.WHITE) // 背景颜色
    unlockBackgroundDrawable.setStroke(dpToPx(context, 1), Color.parseColor("#FE4A33")) // 描边颜色
    // The row is 32 tall (the label's height, with no vertical padding), so a radius of 16 is half
    // its height and turns both ends into semicircles.
    unlockBackgroundDrawable.cornerRadius = dpToPx(context, 16).toFloat() // 圆角半径
    unlockLayout.background = unlockBackgroundDrawable

    // 设置点击事件
    unlockLayout.setOnClickListener {
      openApp()
    }

    // 将unlockLayout添加到主布局
    addView(unlockLayout)
  }

  /**
   * A null launch intent, which means nothing launchable was found under that package name, falls
   * through to the toast.
   */
  private fun openApp() {
    val packageName = "com.normetix"

    val packageManager: PackageManager = context.packageManager
    val intent = packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
      // Needed because context may not be an Activity, and starting an activity from a
      // non-Activity context without a new task throws.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      // After the launch, a broadcast with no target package asks receivers of this action to open
      // the screen named in the screenName extra.
      val intent = Intent("com.normetix.ACTION_NAVIGATE")
      intent.putExtra("screenName", "Ads")
      context.sendBroadcast(intent)
    } else {
      Toast.makeText(context, "目标应用未安装", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Both only switch visibility; the views built in init stay in place between calls.
   */
  fun show() {
    visibility = View.VISIBLE
  }

  fun hide() {
    visibility = View.GONE
  }
}
