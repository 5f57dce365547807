/*
 * Holds capture protection while attached to a window and reports the outcome to JavaScript as a
 * protection event. If acquiring fails, the view stays invisible and reports false.
 */
package com.velnotix.capture

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ReactViewGroup

class CourseCaptureView(private val reactContext: ThemedReactContext) : ReactViewGroup(reactContext) {
  private val protection =
    CourseCaptureProtection.get(reactContext.applicationContext as Application)

  override fun onAttachedToWindow() {
    // Fails with no current activity, a finishing activity, or a flag or policy that did not
    // apply.
    val isProtected = try {
      protection.acquire(this, checkNotNull(reactContext.currentActivity)) {
        // Later failures only report false; they do not hide this view.
        emitProtection(false)
      }
      true
    } catch (error: Exception) {
      false
    }

    super.onAttachedToWindow()
    visibility = if (isProtected) View.VISIBLE else View.INVISIBLE
    emitProtection(isProtected)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Release waits one main-loop turn and is skipped if the view was reattached, so moving it
    // between parents does not briefly drop protection.
    Handler(Looper.getMainLooper()).post {
      if (!isAttachedToWindow) {
        protection.release(this)
      }
    }
  }

  private fun emitProtection(value: Boolean) {
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
    dispatcher?.dispatchEvent(
      ProtectionEvent(UIManagerHelper.getSurfaceId(this), id, value),
    )
  }
}
