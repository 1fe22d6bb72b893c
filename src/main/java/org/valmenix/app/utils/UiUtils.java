package org.valmenix.app.utils;

import android.view.View;
import android.widget.Toast;

import org.valmenix.app.global.MyApp;

public class UiUtils {
	public static final String TAG = UiUtils.class.getSimpleName();

	/**
	 * Returns the view typed to the caller's variable, or null when the root has no such id.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(View root, int id) {
		return (T) root.findViewById(id);
	}

	public static void showToast(String text) {
		Toast.makeText(MyApp.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
