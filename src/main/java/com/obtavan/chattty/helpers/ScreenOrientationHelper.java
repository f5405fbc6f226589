/*
 * Fixes the given activity to one of four orientations by setting its requested orientation. Each
 * call replaces the previous request, and the activity may be recreated as a result.
 */
package com.obtavan.chattty.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ScreenOrientationHelper {
    private Activity m_activity;

    public ScreenOrientationHelper(Activity activity) {
        m_activity = activity;
    }

    public void setPortraitOrientation(){
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void setLandscapeOrientation(){
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setReversePortraitOrientation(){
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    public void setReverseLandscapeOrientation(){
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }
}
