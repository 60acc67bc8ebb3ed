/*
 * Holds one shared Activity, null until assigned, which CommonPlugin hands to the tracker library.
 */
package com.galvano.tracker.ue4;

import android.app.Activity;

public class JoypleTrackerConfig {
	public static Activity UEGameActivity = null;
}
