/*
 * Gives static access to app resources through one Resources object taken from MyApp's context
 * when the class loads, so that context must exist before any method here runs.
 */
package org.valmenix.app.utils;

import android.content.res.Resources;
import android.util.TypedValue;

import org.valmenix.app.global.MyApp;

public class ResourceUtils {
	public static final String TAG = ResourceUtils.class.getSimpleName();

	private static final Resources mResources = MyApp.getContext().getResources();

	//================================================================================
	// Resource methods
	//================================================================================

	public static int dpToPx(int dp) {
		// applyDimension returns a float and the cast drops the fraction: 3 dp at density 1.5
		// gives 4.5, returned as 4.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				mResources.getDisplayMetrics()
		);
	}

	public static String getString(int resId) {
		return mResources.getString(resId);
	}

	public static int getInteger(int resId) {
		return mResources.getInteger(resId);
	}
}
