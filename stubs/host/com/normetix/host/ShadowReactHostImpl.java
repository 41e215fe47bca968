// Stand-in for the JS side of the new architecture: surfaces start at once and are noted; no ReactInstance (JS engine) is built.
package com.normetix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactSurfaceImpl;
import com.facebook.react.runtime.internal.bolts.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ReactHostImpl.class)
public class ShadowReactHostImpl {
  /** Each surface started, in order: the component it runs and its launch options, for the console to print. */
  public static final List<Map.Entry<String, Bundle>> started = Collections.synchronizedList(new ArrayList<>());
  private final Map<ReactSurface, Map.Entry<String, Bundle>> created = new WeakHashMap<>();
  @RealObject private ReactHostImpl host;

  @Implementation
  public ReactSurface createSurface(Context context, String moduleName, Bundle initialProps) {
    ReactSurface surface = reflector(HostReflector.class, host).createSurface(context, moduleName, initialProps);
    created.put(surface, new AbstractMap.SimpleEntry<>(moduleName, initialProps));
    return surface;
  }

  @Implementation
  protected TaskInterface<Void> startSurface(ReactSurfaceImpl surface) {
    started.add(created.get(surface));
    return Task.forResult(null);
  }

  @ForType(ReactHostImpl.class)
  interface HostReflector {
    @Direct
    ReactSurface createSurface(Context context, String moduleName, Bundle initialProps);
  }
}
