// Stand-in for the app's JavaScript side (not part of this project): calls @ReactMethods, prints what comes back.
package com.normetix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.normetix.MainActivity;
import com.normetix.MainApplication;
import com.reactnativecommunity.asyncstorage.AsyncStorageModule;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Starts MainApplication and MainActivity under Robolectric and joins a BridgeReactContext to a stand-in
 * CatalystInstance, so that the native modules of the app's own ReactNativeHost packages run as the
 * JavaScript side calls them. Every promise, callback and RCTDeviceEventEmitter event is printed and kept
 * in {@link #out}.
 */
public class JsSide {
  public final List<String> out = Collections.synchronizedList(new ArrayList<>());
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  public MainActivity activity;
  public BridgeReactContext context;
  /** The activity in front, which the device's configuration changes reach, and the services started. */
  private ActivityController<? extends Activity> front;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** What the host has shown or carried and the console has printed: toasts, broadcasts, notifications, surfaces. */
  private int toasts, broadcasts, surfaces;
  private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

  public static JsSide start() throws Exception {
    JsSide js = new JsSide();
    // the microphone: silence, delivered at the recording's own pace
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        java.util.concurrent.locks.LockSupport.parkNanos(
            size * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount() * 2));
        return size;
      }
      @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        return readInByteArray(null, 0, size * 2, blocking) / 2;
      }
    });
    // the media player knows no media here: each sound it is given plays for a second
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // each start is a new app process: AsyncStorage's database singleton must not outlive the last one's data folder
    ReactDatabaseSupplier.deleteInstance();
    ShadowReactHostImpl.started.clear();
    js.front = Robolectric.buildActivity(MainActivity.class).setup();
    js.activity = (MainActivity) js.front.get();
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    js.context = new BridgeReactContext(app);
    ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), e -> js.print("exception " + e));
    Object emitter = Proxy.newProxyInstance(JsSide.class.getClassLoader(),
        new Class<?>[] {DeviceEventManagerModule.RCTDeviceEventEmitter.class}, (proxy, method, args) -> {
          // Emitted events reach no JavaScript listener here, unlike React Native's
          // RCTDeviceEventEmitter; emit is the only method handled, and all others return null.
          if (method.getName().equals("emit")) js.print("event " + args[0] + " " + json(args[1]));
          return null;
        });
    CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(JsSide.class.getClassLoader(),
        new Class<?>[] {CatalystInstance.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getReactQueueConfiguration": return queues;
            case "getJSModule": return emitter;
            case "getNativeModules": return js.modules.values();
            case "getNativeModule":
              for (NativeModule module : js.modules.values()) {
                if (module.getName().equals(args[0]) || module.getClass().equals(args[0])) return module;
              }
              return null;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            // Every other CatalystInstance method answers false or null here, unlike React
            // Native's instance, which runs a JavaScript engine, so calls into JavaScript
            // functions go nowhere.
            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
    js.context.initializeWithInstance(instance);
    js.context.onHostResume(js.activity);
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object reactPackage : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
      try {
        for (NativeModule module : ((com.facebook.react.ReactPackage) reactPackage).createNativeModules(js.context)) {
          js.modules.put(module.getName(), module);
        }
      } catch (RuntimeException e) {
        // a core package whose modules need the JS engine: its modules are not reachable here;
        // a library's BaseReactPackage hands each module by name, as the JS side first requires it
        if (reactPackage instanceof BaseReactPackage && !(reactPackage instanceof MainReactPackage)) {
          BaseReactPackage lazy = (BaseReactPackage) reactPackage;
          for (String name : lazy.getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
            js.modules.put(name, lazy.getModule(name, js.context));
          }
        }
      }
    }
    // the app's persisted store loads: it reads user-storage through AsyncStorage
    js.storage("multiGet", JavaOnlyArray.of("user-storage"));
    return js;
  }

  /** Calls the AsyncStorage module as the JS side's AsyncStorage does, and waits for its callback's answer. */
  Object[] storage(String method, ReadableArray argument) throws Exception {
    CompletableFuture<Object[]> answer = new CompletableFuture<>();
    AsyncStorageModule module = (AsyncStorageModule) modules.get(AsyncStorageModule.NAME);
    module.getClass().getMethod(method, ReadableArray.class, Callback.class).invoke(module, argument,
        (Callback) results -> answer.complete(results));
    while (!answer.isDone()) idle(10);
    if (answer.get().length > 0 && answer.get()[0] != null) print("AsyncStorage " + method + " " + json(answer.get()));
    return answer.get();
  }

  void print(String line) {
    out.add(line);
    System.out.println(line);
  }

  /**
   * One line of the console: Module.method arg…, store KEY VALUE, tap TEXT, press TEXT MS, type TEXT, shot FILE, wait MS,
   * grant PERMISSION, rotate land|port, open ACTIVITY, start SERVICE, stop SERVICE.
   */
  public void run(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "": return;
      case "store": String[] kv = rest.split("\\s+", 2);
        storage("multiSet", JavaOnlyArray.of(JavaOnlyArray.of(kv[0], kv.length > 1 ? kv[1] : ""))); break;
      case "tap": touch(find(rest), 0); break;
      case "type": ((TextView) find("EditText")).setText(rest); break;
      case "press": int at = rest.lastIndexOf(' ');
        touch(find(rest.substring(0, at)), Long.parseLong(rest.substring(at + 1))); break;
      case "shot": shot(new File(rest)); break;
      case "wait": idle(Long.parseLong(rest)); break;
      case "grant": shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest); break;
      case "rotate": RuntimeEnvironment.setQualifiers(rest.equals("land") ? "+land" : "+port");
        front.configurationChange(); break;
      case "open": ActivityController<? extends Activity> behind = front;
        Class<? extends Activity> screen = (Class<? extends Activity>) component(rest, PackageManager.GET_ACTIVITIES);
        behind.pause();
        front = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        behind.stop(); break;
      case "start": Class<? extends Service> service = (Class<? extends Service>) component(rest, PackageManager.GET_SERVICES);
        services.put(rest, Robolectric.buildService(service, new Intent(RuntimeEnvironment.getApplication(), service))
            .create().startCommand(0, 1)); break;
      case "stop": services.remove(rest).destroy(); break;
      default: call(words[0], rest);
    }
    idle(0);
  }

  /** The app's activity or service of that class name, from its manifest. */
  private static Class<?> component(String name, int flags) throws Exception {
    PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), flags);
    for (ComponentInfo component : flags == PackageManager.GET_ACTIVITIES ? info.activities : info.services) {
      if (component.name.endsWith("." + name)) return Class.forName(component.name);
    }
    throw new IllegalArgumentException("no " + name + " in the manifest");
  }

  /** Calls Module.method with the JSON arguments; a Promise or Callback parameter gets one that prints. */
  public void call(String name, String jsonArgs) throws Exception {
    String[] parts = name.split("\\.");
    NativeModule module = modules.get(parts[0]);
    if (module == null) throw new IllegalArgumentException("no module " + parts[0]);
    List<Object> values = new ArrayList<>();
    JSONTokener tokens = new JSONTokener(jsonArgs);
    while (tokens.more()) {
      values.add(tokens.nextValue());
      tokens.skipPast(" ");
    }
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(parts[1]) || method.getAnnotation(ReactMethod.class) == null) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) args[i] = promise(name);
        else if (types[i] == Callback.class) args[i] = (Callback) results -> print(name + " callback " + json(results));
        else args[i] = next < values.size() ? convert(values.get(next++), types[i]) : null;
      }
      // Runs the first matching @ReactMethod on the calling thread, whereas React Native's bridge
      // runs native module methods on its own native modules thread.
      method.invoke(module, args);
      return;
    }
    throw new IllegalArgumentException("no @ReactMethod " + name);
  }

  private Promise promise(String name) {
    return (Promise) Proxy.newProxyInstance(JsSide.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> {
          // Only resolve and reject print here, and reject keeps only string arguments and
          // Throwable messages, dropping a userInfo map that React Native would pass on to
          // JavaScript.
          if (method.getName().equals("resolve")) {
            print(name + " resolve " + json(args[0]));
          } else if (method.getName().equals("reject")) {
            List<String> words = new ArrayList<>();
            for (Object arg : args) {
              if (arg instanceof String) words.add((String) arg);
              else if (arg instanceof Throwable) words.add(String.valueOf(((Throwable) arg).getMessage()));
            }
            print(name + " reject " + String.join(" ", words));
          }
          return null;
        });
  }

  private static Object convert(Object value, Class<?> type) throws Exception {
    if (value == JSONObject.NULL) return null;
    if (type == String.class) return value.toString();
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == boolean.class || type == Boolean.class) return value;
    if (type == ReadableMap.class) return JavaOnlyMap.from(toJava((JSONObject) value));
    if (type == ReadableArray.class) return JavaOnlyArray.from(toJava((JSONArray) value));
    return value;
  }

  private static <T> T toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (String key : (Iterable<String>) ((JSONObject) json)::keys) map.put(key, toJava(((JSONObject) json).get(key)));
      return (T) map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
      return (T) list;
    }
    return (T) (json == JSONObject.NULL ? null : json);
  }

  static String json(Object value) {
    Object wrapped = JSONObject.wrap(plain(value));
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }

  /** Maps and lists of plain values, nested ones too, for what React Native's maps and arrays hold. */
  private static Object plain(Object value) {
    if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
    if (value instanceof Object[]) value = java.util.Arrays.asList((Object[]) value);
    if (value instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
      return map;
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) list.add(plain(item));
      return list;
    }
    return value;
  }

  /** Lets the main looper and the background threads run for ms milliseconds, in steps. */
  public void idle(long ms) throws Exception {
    long left = ms;
    do {
      long step = Math.min(20, left);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      Thread.sleep(step);
      left -= step;
      report();
    } while (left > 0);
  }

  /**
   * Prints, in the order they came, the toasts shown, notifications posted, broadcasts sent and surfaces started
   * since last time.
   */
  private void report() throws Exception {
    List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    while (toasts < shown.size()) {
      java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
      text.setAccessible(true);
      print("toast " + text.get(Shadow.extract(shown.get(toasts++))));
    }
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification posted : shadowOf(notifications).getAllNotifications()) {
      if (notified.add(posted)) {
        print("notification " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    while (broadcasts < sent.size()) {
      Intent intent = sent.get(broadcasts++);
      print("broadcast " + intent.getAction() + " " + json(intent.getExtras()));
    }
    while (surfaces < ShadowReactHostImpl.started.size()) {
      Map.Entry<String, Bundle> surface = ShadowReactHostImpl.started.get(surfaces++);
      print("surface " + surface.getKey() + " " + json(surface.getValue()));
    }
  }

  /** A bundle's values as a JSON object, each value JSON has no form for as its text. */
  private static JSONObject json(Bundle bundle) throws Exception {
    JSONObject json = new JSONObject();
    for (String key : bundle == null ? Collections.<String>emptySet() : bundle.keySet()) {
      Object value = bundle.get(key), wrapped = JSONObject.wrap(value);
      json.put(key, wrapped != null ? wrapped : String.valueOf(value));
    }
    return json;
  }

  /** The windows shown: the activity's, dialogs' and the overlay windows. */
  public List<View> windows() throws Exception {
    java.lang.reflect.Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
    views.setAccessible(true);
    List<View> shown = new ArrayList<>();
    for (View root : new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()))) {
      if (root.isShown()) shown.add(root);
    }
    return shown;
  }

  /** The first shown view with that text, else of that class name, else of that resource id name. */
  public View find(String text) throws Exception {
    for (int by = 0; by < 3; by++) {
      List<View> windows = windows();
      for (int i = windows.size() - 1; i >= 0; i--) {
        View view = find(windows.get(i), text, by);
        if (view != null) return view;
      }
    }
    throw new IllegalArgumentException("nothing shown reads " + text);
  }

  private static View find(View view, String text, int by) {
    if (!view.isShown()) return null;
    if (by == 0 ? view instanceof TextView && text.equals(((TextView) view).getText().toString())
        : by == 1 ? view.getClass().getSimpleName().equals(text)
        : view.getId() > 0 && text.equals(idName(view))) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text, by);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static String idName(View view) {
    try {
      return view.getResources().getResourceEntryName(view.getId());
    } catch (android.content.res.Resources.NotFoundException e) {
      return null;
    }
  }

  /** A finger down on the view's centre, held for ms, then up, dispatched through its window. */
  public void touch(View view, long ms) throws Exception {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    idle(ms);
    view.getRootView().dispatchTouchEvent(
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
  }

  /** A picture of the screen: each shown window drawn where it stands. */
  public void shot(File file) throws Exception {
    android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.DKGRAY);
    for (View root : windows()) {
      int save = canvas.save();
      if (root.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) root.getLayoutParams()).type
              == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        canvas.translate(((WindowManager.LayoutParams) root.getLayoutParams()).x,
            ((WindowManager.LayoutParams) root.getLayoutParams()).y);
      }
      root.draw(canvas);
      canvas.restoreToCount(save);
    }
    try (FileOutputStream stream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    print("shot " + file);
  }
}
