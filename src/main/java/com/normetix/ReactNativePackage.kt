/*
 * Registers this app's native modules with React Native. createNativeModules builds a fresh
 * instance of each of the seventeen listed modules, all bound to the same application context. No
 * custom view managers are exposed.
 */
package com.normetix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.normetix.modules.BDModule
import com.normetix.modules.PushModule

class ReactNativePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      AudioPlayerModule(reactContext),
      AudioRecordModule(reactContext),
      AudioMonitorModule(reactContext),
      FloatingViewModule(reactContext),
      FloatingPermissionModule(reactContext),
      QQModule(reactContext),
      MediationAdModule(reactContext),
      Mp3ToPcmModule(reactContext),
      SplashModule(reactContext),
      AlipayModule(reactContext),
      NavigationModule(reactContext),
      ImageSaverModule(reactContext),
      SecureFlagModule(reactContext),
      DeviceInfoModule(reactContext),
      UMengModule(reactContext),
      BDModule(reactContext),
      PushModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // An empty list means this package gives JavaScript no native UI components.
    return emptyList()
  }
}
