/*
 * Blocks screenshots and screen recording, and from Android Q other apps' audio capture, while any
 * owner holds protection or a fullscreen player activity is open, then restores earlier settings.
 * Owners call acquire and release on the main thread, and lifecycle callbacks extend protection to
 * each activity created or resumed in the meantime. The windows map holds each window's original
 * secure state, hiddenWindows holds the visibility of windows that could not be secured, and
 * previousAudioPolicy holds the policy before the first change. restoreIfUnused puts these back
 * only once no owner and no fullscreen activity remain.
 */
package com.velnotix.capture

import android.app.Activity
import android.app.Application
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/**
 * The constructor is private so instances come from get, which keeps lifecycle callbacks
 * registered once per process.
 */
class CourseCaptureProtection private constructor(application: Application) :
  Application.ActivityLifecycleCallbacks {
  private val audioManager = application.getSystemService(AudioManager::class.java)
  /**
   * Maps each owner to the callback run when a later activity cannot be secured; acquiring again
   * with the same owner replaces its callback instead of adding a second entry.
   */
  private val owners = mutableMapOf<Any, () -> Unit>()
  /**
   * Weak keys let destroyed windows drop out without being released here.
   */
  private val windows = WeakHashMap<Window, Boolean>()
  private val hiddenWindows = WeakHashMap<Window, Int>()
  private val fullscreenActivities = mutableSetOf<Activity>()
  /**
   * Null means nothing is waiting to be restored.
   */
  private var previousAudioPolicy: Int? = null

  init {
    application.registerActivityLifecycleCallbacks(this)
  }

  fun acquire(owner: Any, activity: Activity, onFailure: () -> Unit) {
    checkMainThread()
    check(!activity.isFinishing && !activity.isDestroyed)
    // The owner is stored first so that on failure, removing it lets restoreIfUnused undo partial
    // work, such as a window already flagged before the audio step threw.
    owners[owner] = onFailure

    try {
      protectWindow(activity.window)
      protectAudio()
    } catch (error: Exception) {
      owners.remove(owner)
      restoreIfUnused()
      throw error
    }
  }

  fun release(owner: Any) {
    checkMainThread()
    owners.remove(owner)
    restoreIfUnused()
  }

  private fun protectWindow(window: Window) {
    // Only the first observation is kept, so protecting the same window twice does not record it
    // as originally secure.
    if (!windows.containsKey(window)) {
      windows[window] = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // Throws if the flag did not stick, and callers treat that as failure.
    check(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
  }

  private fun protectAudio() {
    // Capture policy APIs exist only from Q, so older devices rely on the window flag alone.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return
    }

    val manager = checkNotNull(audioManager)
    if (previousAudioPolicy == null) {
      previousAudioPolicy = manager.allowedCapturePolicy
    }
    manager.allowedCapturePolicy = AudioAttributes.ALLOW_CAPTURE_BY_NONE
    check(manager.allowedCapturePolicy == AudioAttributes.ALLOW_CAPTURE_BY_NONE)
  }

  private fun restoreIfUnused() {
    if (owners.isNotEmpty() || fullscreenActivities.isNotEmpty()) {
      return
    }

    windows.forEach { (window, wasSecure) ->
      if (!wasSecure) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      }
    }
    windows.clear()
    hiddenWindows.forEach { (window, visibility) ->
      window.decorView.visibility = visibility
    }
    hiddenWindows.clear()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      previousAudioPolicy?.let {
        val manager = audioManager
        // The saved policy is written back only if the policy is still NONE.
        if (manager != null && manager.allowedCapturePolicy == AudioAttributes.ALLOW_CAPTURE_BY_NONE) {
          manager.allowedCapturePolicy = it
        }
      }
    }
    previousAudioPolicy = null
  }

  private fun protectActivity(activity: Activity) {
    // Does nothing while protection is inactive, so unrelated activities stay untouched.
    if (owners.isEmpty() && fullscreenActivities.isEmpty()) {
      return
    }
    // Tracking this activity keeps protection active until it is destroyed, even after every owner
    // has released.
    if (activity.javaClass.name == "expo.modules.video.FullscreenPlayerActivity") {
      fullscreenActivities.add(activity)
    }
    try {
      protectWindow(activity.window)
      protectAudio()
    } catch (error: Exception) {
      // Hide content that could not be secured and notify every owner.
      hiddenWindows.putIfAbsent(activity.window, activity.window.decorView.visibility)
      activity.window.decorView.visibility = View.INVISIBLE
      // Iterates a copy so that callbacks changing owners do not disturb the loop.
      owners.values.toList().forEach { it() }
      if (fullscreenActivities.contains(activity)) {
        activity.finish()
      }
    }
  }

  override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) =
    protectActivity(activity)

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
    protectActivity(activity)

  override fun onActivityResumed(activity: Activity) = protectActivity(activity)
  /**
   * Drops state for the dying activity before checking whether everything can be restored.
   */
  override fun onActivityDestroyed(activity: Activity) {
    windows.remove(activity.window)
    hiddenWindows.remove(activity.window)
    fullscreenActivities.remove(activity)
    restoreIfUnused()
  }
  override fun onActivityPaused(activity: Activity) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
  override fun onActivityStarted(activity: Activity) = Unit
  override fun onActivityStopped(activity: Activity) = Unit

  private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper())

  companion object {
    private var instance: CourseCaptureProtection? = null

    // Lazy singleton without locking; the main-thread check is what keeps creation single.
    fun get(application: Application): CourseCaptureProtection {
      check(Looper.myLooper() == Looper.getMainLooper())
      return instance ?: CourseCaptureProtection(application).also { instance = it }
    }
  }
}
