package org.valmenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.valmenix.app.db.DataBaseHelper;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.retrofit.RetrofitService;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.services.MusicService;
import org.valmenix.app.utils.PreferenceHelper;

/**
 * Robolectric gives each test a new Application but keeps the app's classes, and so its
 * singletons: drop them after each test so that the next one starts as the app does.
 */
public class TestSupport {

    public static void resetApp() {
        DataBaseHelper.getInstance().close();
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "mDataBaseHelper", null);
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "mDataBase", null);
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "mPrefHelper", null);
        ReflectionHelpers.setStaticField(RetrofitService.class, "mApis", null);
        ReflectionHelpers.setStaticField(MusicService.class, "mMediaPlayer", null);
        ReflectionHelpers.setStaticField(MusicService.class, "mVoiceMessage", null);
        ((List<?>) ReflectionHelpers.getStaticField(DownloadService.class, "mDownloadCallbacks")).clear();
        delete(new File(AppConstants.JGD_DIR));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Runs the main looper until the condition holds, for work that another thread hands to it.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

}
