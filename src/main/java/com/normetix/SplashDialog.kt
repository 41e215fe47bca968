/*
 * Shows a full-screen white dialog with the launch_screen layout that ignores back presses and
 * outside touches. It stays up until dismissDialog is called.
 */
package com.normetix

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window

class SplashDialog(mActivity : Activity) : Dialog(mActivity) {
  init {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.launch_screen)

    window?.let {
      it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      it.setBackgroundDrawable(ColorDrawable(Color.WHITE))
      it.setWindowAnimations(R.style.SplashDialogAnimation)
    }

    setCanceledOnTouchOutside(false)
    setCancelable(false)
  }

  public fun dismissDialog() {
    dismiss()
  }
}
