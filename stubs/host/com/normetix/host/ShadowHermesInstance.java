// Stand-in for the Hermes JS engine, which cannot load on the JVM: its native peer is an empty HybridData.
package com.normetix.host;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.hermes.HermesInstance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HermesInstance.class)
public class ShadowHermesInstance {
  @Implementation
  protected static HybridData initHybrid(Object reactNativeConfig, boolean allocInOldGenBeforeTTI) {
    return new HybridData();
  }
}
