/*
 * Exercises the capture package's view manager. Attaching its view to an activity's content root
 * secures that window and blocks audio capture, and detaching restores only what it changed.
 * Activities started while the view is attached are secured too, and with no current activity the
 * view hides itself and reports unprotected. Each outcome is read from the window flags, the
 * AudioManager capture policy, the view's visibility and the last topProtectionChange event the
 * host recorded for the view's tag. CourseCaptureProtection keeps a static instance across tests,
 * so setup clears it before building a new host.
 */
package com.velnotix.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.velnotix.device.ShadowCapturePolicyAudioManager;
import com.velnotix.host.ReactHost;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCapturePolicyAudioManager.class)
public class CourseCaptureBoundaryTest {
  private ReactHost host;
  private ViewManager manager;
  private AudioManager audio;

  @Before
  public void start() throws Exception {
    // Each test is a new app process, with no protection instance left from the last one.
    Field instance = CourseCaptureProtection.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // The field is static, so the reflective set takes a null receiver.
    instance.set(null, null);
    host = new ReactHost();
    // Takes the package's first view manager as the capture boundary.
    manager = host.viewManagers(new PdzCourseCapturePackage()).get(0);
    audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
  }

  /**
   * Adding the view to the android.R.id.content root is what attaches it; the tag later filters
   * the dispatched events.
   */
  private View boundary(Activity activity, int tag) {
    View view = host.createView(manager, tag);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    return view;
  }

  private static void detach(View view) {
    ((ViewGroup) view.getParent()).removeView(view);
    // Idling the main looper runs work posted during removal, so callers see the restored state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean secure(Activity activity) {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  /**
   * The last matching event wins, so the result reflects the view's latest reported state.
   */
  private boolean reported(int tag) {
    Event<?> last = null;
    for (Event<?> event : host.dispatched) if (event.getViewTag() == tag) last = event;
    assertEquals("topProtectionChange", last.getEventName());
    return ((ProtectionEvent) last).getEventData().getBoolean("protected");
  }

  @Test
  public void anAttachedBoundaryProtectsItsActivity() {
    Activity activity = host.activity.get();
    View view = boundary(activity, 11);
    assertTrue(secure(activity));
    assertEquals(AudioAttributes.ALLOW_CAPTURE_BY_NONE, audio.getAllowedCapturePolicy());
    assertEquals(View.VISIBLE, view.getVisibility());
    assertTrue(reported(11));
  }

  @Test
  public void detachingRestoresOnlyWhatTheBoundaryChanged() {
    Activity activity = host.activity.get();
    // A non-default starting policy shows that detaching restores this exact value rather than a
    // fixed one.
    audio.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM);
    View view = boundary(activity, 11);
    detach(view);
    assertFalse(secure(activity));
    assertEquals(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM, audio.getAllowedCapturePolicy());

    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    ((ViewGroup) view.getParent()).removeView(view);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    // The remove and the re-add both run before the looper idles, so only the final attached state
    // should count.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(secure(activity));
    assertEquals(AudioAttributes.ALLOW_CAPTURE_BY_NONE, audio.getAllowedCapturePolicy());
    detach(view);

    Activity secured = Robolectric.buildActivity(Activity.class).setup().get();
    secured.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Makes the already secured activity current; the boundary did not set its flag, so detaching
    // must leave the flag set.
    host.onHostResume(secured);
    detach(boundary(secured, 12));
    assertTrue(secure(secured));
  }

  @Test
  public void laterActivitiesAreProtectedWhileABoundaryIsAttached() {
    // An activity paused before the boundary attaches must be secured when it resumes.
    ActivityController<Activity> paused = Robolectric.buildActivity(Activity.class).setup().pause();
    View view = boundary(host.activity.get(), 11);
    assertTrue(secure(Robolectric.buildActivity(Activity.class).setup().get()));
    assertTrue(secure(paused.resume().get()));

    detach(view);
    assertFalse(secure(Robolectric.buildActivity(Activity.class).setup().get()));
  }

  @Test
  public void withoutAnActivityTheBoundaryHidesAndReportsUnprotected() {
    Activity activity = host.activity.get();
    // Drops the host's current activity; the view is still added to the old activity's content
    // root.
    host.onHostDestroy();
    View view = boundary(activity, 11);
    assertFalse(secure(activity));
    assertEquals(View.INVISIBLE, view.getVisibility());
    assertFalse(reported(11));
  }

  @Test
  public void protectionChangeIsExportedAsOnProtectionChange() {
    Map<String, Object> types = manager.getExportedCustomDirectEventTypeConstants();
    assertEquals(Map.of("registrationName", "onProtectionChange"), types.get("topProtectionChange"));
  }
}
