/*
 * Declares two native entry points that hand the activity and activity results to native code.
 */
package com.norvano.achievement;

import android.app.Activity;
import android.content.Intent;

public class AchievementHelper
{
	public static native void init( Activity activity );
	public static native void onActivityResult( Activity activity, int request, int result, Intent intent );
}
