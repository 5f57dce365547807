/*
 * Builds a host under Robolectric and asks it for the modules and view managers of all four
 * packages. For each module it prints the name and the sorted names of its ReactMethod-annotated
 * public methods, then it prints each view manager's name. Last, it invokes copyReferralText
 * through the host and prints the promise outcome next to the clipboard's first item.
 */
package com.velnotix;

import android.content.ClipboardManager;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;
import com.velnotix.capture.PdzCourseCapturePackage;
import com.velnotix.exportdata.PdzDataExportPackage;
import com.velnotix.host.JsPromise;
import com.velnotix.host.ReactHost;
import com.velnotix.registration.PdzRegistrationRecoveryPackage;
import com.velnotix.wechat.PdzWechatPackage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the React host asks the app's four packages for their modules and view managers,
 * then JavaScript calls PdzWechatAppPay.copyReferralText. Run with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void start() throws Exception {
    ReactHost host = new ReactHost();
    var packages = new com.facebook.react.ReactPackage[] {
      new PdzCourseCapturePackage(), new PdzDataExportPackage(),
      new PdzRegistrationRecoveryPackage(), new PdzWechatPackage()};
    Map<String, NativeModule> modules = host.modules(packages);
    for (NativeModule module : modules.values()) {
      // A TreeSet sorts and deduplicates the names, so overloads print once and the output order
      // stays stable across runs.
      var methods = new TreeSet<String>();
      for (Method method : module.getClass().getMethods())
        if (method.isAnnotationPresent(ReactMethod.class)) methods.add(method.getName());
      System.out.println("module " + module.getName() + " " + methods);
    }
    for (ViewManager manager : host.viewManagers(packages))
      System.out.println("view manager " + manager.getName());

    // await blocks until the promise settles; a rejection leaves code set.
    JsPromise copied = host.call(modules.get("PdzWechatAppPay"), "copyReferralText",
        "PDZ23456789ABCDEFGHJKMN").await();
    var clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
    // Prints the rejection code when there is one, otherwise the resolved value.
    System.out.println("copyReferralText -> " + (copied.code == null ? copied.value : copied.code)
        + ", clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
  }
}
