// Stand-in for the JS side of the new architecture: surfaces start at once and no ReactInstance (JS engine) is built.
package com.normetix.host;

import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactSurfaceImpl;
import com.facebook.react.runtime.internal.bolts.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactHostImpl.class)
public class ShadowReactHostImpl {
  @Implementation
  protected TaskInterface<Void> startSurface(ReactSurfaceImpl surface) {
    return Task.forResult(null);
  }
}
