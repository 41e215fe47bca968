/*
 * Shows a button that, when tapped, builds a React Native fragment rendering the FloatingView
 * component with a message launch option and puts it in the layout container. Back presses that
 * React Native leaves unhandled fall back to the activity's default behaviour.
 */
package com.normetix

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.ReactFragment
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

class ReactActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler {
  private var reactRootView: ReactRootView? = null
  private var reactInstanceManager: ReactInstanceManager? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null rather than savedInstanceState means no saved state is restored after
    // recreation, including earlier fragments.
    super.onCreate(null)
    setContentView(R.layout.react_activity)
    val button = findViewById<Button>(R.id.react_button)
    button.setOnClickListener {
      val reactNativeFragment = ReactFragment.Builder()
                    .setComponentName("FloatingView")
                    .setLaunchOptions(Bundle().apply {
                        putString("message", "my value") // 传递额外的参数
                    })
                    .build()

      // Each tap replaces the ReactFragment in the container, so only the newest one stays.
      supportFragmentManager.beginTransaction()
                    .replace(R.id.react_native_fragment, reactNativeFragment)
                    .commit()
    }

  }

  public override fun invokeDefaultOnBackPressed() {
    super.onBackPressed()
  }
}
