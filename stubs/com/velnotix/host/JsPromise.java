// Stand-in for the JavaScript side of a promise that a React Native bridge call hands to a module:
// it keeps what the module resolved or rejected, for the caller to read.
package com.velnotix.host;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class JsPromise implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  /** Runs the main looper, as the host's UI thread would, until the module settles the promise. */
  public JsPromise await() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > deadline) throw new AssertionError("promise not settled");
    }
    return this;
  }

  @Override public void resolve(Object result) { value = result; settled.countDown(); }
  @Override public void reject(String code, String message) { this.code = code; this.message = message; settled.countDown(); }
  @Override public void reject(String code, Throwable error) { reject(code, error.getMessage()); }
  @Override public void reject(String code, String message, Throwable error) { reject(code, message); }
  @Override public void reject(Throwable error) { reject("EUNSPECIFIED", error.getMessage()); }
  @Override public void reject(Throwable error, WritableMap info) { reject(error); }
  @Override public void reject(String code, WritableMap info) { reject(code, (String) null); }
  @Override public void reject(String code, Throwable error, WritableMap info) { reject(code, error); }
  @Override public void reject(String code, String message, WritableMap info) { reject(code, message); }
  @Override public void reject(String code, String message, Throwable error, WritableMap info) { reject(code, message); }
  @Override public void reject(String message) { reject("EUNSPECIFIED", message); }
}
