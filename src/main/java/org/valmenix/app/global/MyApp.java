/*
 * Application subclass that stores itself in a static field for getContext() and initializes the
 * database helper when the process starts, before other components are created.
 */
package org.valmenix.app.global;

import android.app.Application;
import android.content.Context;

import org.valmenix.app.db.DataBaseHelper;

public class MyApp extends Application {

    public static final String TAG = MyApp.class.getSimpleName();

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        DataBaseHelper.initDB(this);
    }

    public static Context getContext() {
        return mContext;
    }

}
