// Stand-in for React Native's native maps and arrays on the JVM: Arguments makes the Java-only ones.
package com.normetix.host;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  // a surface's initial props (launch options) go to its native surface handler, which takes only a native map
  @Implementation
  protected static WritableMap fromBundle(Bundle bundle) {
    return new WritableNativeMap();
  }
}
