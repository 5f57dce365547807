/*
 * Registers the WeChat bridge module with React Native and supplies no view managers.
 */
package com.velnotix.wechat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public final class PdzWechatPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    // Each call builds a new module, which replaces the static instance that notifyReturn uses.
    return Collections.singletonList(new PdzWechatModule(context));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    return Collections.emptyList();
  }
}
