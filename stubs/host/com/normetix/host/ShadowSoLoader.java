// Stand-in for React Native's native loader on the JVM: no .so file can load here, so loading is a no-op.
package com.normetix.host;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    NativeLoader.initIfUninitialized(new SystemDelegate());
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
