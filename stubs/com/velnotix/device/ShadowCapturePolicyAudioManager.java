// Stand-in for the audio service's app capture policy, which Robolectric does not keep: the
// policy set through AudioManager.setAllowedCapturePolicy is kept and given back.
package com.velnotix.device;

import android.media.AudioAttributes;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowCapturePolicyAudioManager extends ShadowAudioManager {
  private int capturePolicy = AudioAttributes.ALLOW_CAPTURE_BY_ALL;

  @Implementation
  protected void setAllowedCapturePolicy(int policy) {
    capturePolicy = policy;
  }

  @Implementation
  protected int getAllowedCapturePolicy() {
    return capturePolicy;
  }
}
