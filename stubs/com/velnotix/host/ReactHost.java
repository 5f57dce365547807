// Stand-in for the React Native host (its JavaScript side and JNI runtime can't run on the JVM):
// a React context on the Robolectric application with its queue threads and a resumed, focused
// activity, which builds modules and views from packages, calls their @ReactMethods by name as
// bridge calls arrive, forwards activity results and pause/resume, and records the events sent to
// JavaScript (device events, and view events through its event dispatcher).
package com.velnotix.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ReactHost extends BridgeReactContext implements EventDispatcherProvider {
  /** Each event emitted through RCTDeviceEventEmitter, as {name, data}. */
  public final List<Object[]> events = new CopyOnWriteArrayList<>();
  /** Each view event dispatched to JavaScript. */
  public final List<Event<?>> dispatched = new CopyOnWriteArrayList<>();
  public final ActivityController<Activity> activity;

  public ReactHost() {
    super(RuntimeEnvironment.getApplication());
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), error -> { throw new RuntimeException(error); }));
    activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
    onHostResume(activity.get());
  }

  /** The modules of these packages, by JS name, as the host registers them. */
  public Map<String, NativeModule> modules(ReactPackage... packages) {
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (ReactPackage item : packages)
      for (NativeModule module : item.createNativeModules(this)) modules.put(module.getName(), module);
    return modules;
  }

  public List<ViewManager> viewManagers(ReactPackage... packages) {
    List<ViewManager> managers = new ArrayList<>();
    for (ReactPackage item : packages) managers.addAll(item.createViewManagers(this));
    return managers;
  }

  /** Builds a view through its manager with a React tag, as the host's UI manager does. */
  public View createView(ViewManager manager, int tag) {
    return manager.createView(tag, new ThemedReactContext(this, activity.get(), "main", 1), null, null,
        new JSResponderHandler());
  }

  /** Calls a @ReactMethod by name with the JS arguments, and a promise where the method takes one. */
  public JsPromise call(NativeModule module, String name, Object... arguments) throws Exception {
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      JsPromise promise = new JsPromise();
      Class<?>[] types = method.getParameterTypes();
      Object[] values = Arrays.copyOf(arguments, types.length);
      if (types.length > 0 && types[types.length - 1] == Promise.class) values[types.length - 1] = promise;
      method.invoke(module, values);
      return promise;
    }
    throw new NoSuchMethodException(module.getName() + "." + name);
  }

  public void result(int requestCode, int resultCode, Intent data) {
    onActivityResult(activity.get(), requestCode, resultCode, data);
  }

  public void pause() {
    activity.pause();
    onHostPause();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("emit")) events.add(args);
      return null;
    });
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return (EventDispatcher) Proxy.newProxyInstance(EventDispatcher.class.getClassLoader(),
        new Class<?>[] {EventDispatcher.class}, (proxy, method, args) -> {
          if (method.getName().equals("dispatchEvent")) dispatched.add((Event<?>) args[0]);
          return null;
        });
  }

  /** Views reach the event dispatcher as in React Native's bridgeless host. */
  @Override
  public boolean isBridgeless() {
    return true;
  }

  @Override
  public boolean hasActiveReactInstance() {
    return true;
  }

  @Override
  public void handleException(Exception error) {
    throw new RuntimeException(error);
  }
}
