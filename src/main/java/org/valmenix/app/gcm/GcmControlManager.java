package org.valmenix.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.valmenix.app.R;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.utils.Logger;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.ResourceUtils;

/**
 * Class manages the process of registering the device over the GCM server.
 */
public class GcmControlManager {

    /**
     * Receives null on success or when a stored id is reused; otherwise it receives the failure.
     */
    public static interface GcmRegistrationCallback {
        public void done(Exception e);
    }

    private static final String TAG = GcmControlManager.class.getSimpleName();
    private final Activity mActivity;

    private GoogleCloudMessaging gcm;
    private String mRegistrationId;
    private GcmRegistrationCallback mCallback;

    /**
     * Constructor to instantiate instance of this class.
     *
     * @param activity Activity, class instance from.
     * @param callback GcmRegistrationCallback, registration callback.
     */
    public GcmControlManager(Activity activity, GcmRegistrationCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Function setup the GCM for listening for GCM message.
     */
    public void setupGCM() {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(mActivity);
            mRegistrationId = getRegistrationIdFromPrefs(mActivity);
            Logger.d(TAG, "mRegistrationId : " + mRegistrationId);
            // An empty id means the app was never registered or its version changed; both cases
            // register again. A stored id reports success at once, without contacting the server.
            if (mRegistrationId.isEmpty()) {
                registerInBackground();
            } else {
                // In this branch the callback runs synchronously inside setupGCM.
                mCallback.done(null);
            }
        } else {
            // When the error is user-recoverable, checkPlayServices has already shown a dialog
            // before this callback fires.
            mCallback.done(new Exception("No valid Google Play Services APK found."));
            Logger.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Function retrieves the RegisterId from SharedPreference.
     *
     * @param context (Context), context of this function.
     * @return String, register id of this device.
     */

    private String getRegistrationIdFromPrefs(Context context) {
        String registrationId = PreferenceHelper.getGcmRegId();
        if (registrationId.isEmpty()) {
            Logger.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear registration id to
        // avoid a race condition if GCM sends a message.
        int registeredVersion = PreferenceHelper.getAppVersionCode();
        int currentVersion = getAppVersion(context);
        // Any version difference, including a downgrade, discards the stored id.
        if (registeredVersion != currentVersion) {
            Logger.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Function to get application version.
     *
     * @param context (Context), Context instance.
     * @return Calling Activity's VersionCode.
     */
    private int getAppVersion(Context context) {
        try {
            // Uses mActivity's package manager with the given context's package name. The only
            // caller passes mActivity, so both refer to this app.
            PackageInfo packageInfo = mActivity.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Function to check for Google Play Services
     *
     * @return boolean status.
     */
    private boolean checkPlayServices() {
        // Returns false for every result other than SUCCESS, even when a resolution dialog is
        // shown. That dialog's outcome returns to the Activity under
        // PLAY_SERVICES_RESOLUTION_REQUEST.
        boolean status = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        AppConstants.REQUEST_CODE.PLAY_SERVICES_RESOLUTION_REQUEST.code).show();
            } else {
                Logger.i(TAG, "This device is not supported.");
            }
            status = false;
        }
        return status;
    }

    /**
     * Function to send registering device Id to GCM server.
     */
    private void registerInBackground() {
        // register blocks on the network, so it runs in doInBackground. The callback is delivered
        // in onPostExecute on the UI thread.
        new AsyncTask<Void, String, String>() {
            // Set in doInBackground and read in onPostExecute. AsyncTask makes the background
            // write visible on the UI thread.
            Exception exception = null;

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // setupGCM normally sets gcm first. This covers a task started without it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    mRegistrationId = gcm.register(ResourceUtils.getString(R.string.GCM_sender_id));
                    msg = "Device registered, registration ID = " + mRegistrationId;
                    // Persist the regID - no need to register again.
                    storeRegistrationIdIntoPrefs(mActivity, mRegistrationId);
                    exception = null;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    exception = ex;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Logger.d(TAG, "\nRegistration ID : " + msg + "\n");
                // A null exception here means the id was obtained and stored.
                mCallback.done(exception);
            }
        }.execute(null, null, null);
    }

    /**
     * Function to cache the registration ID in the Shared Prefs.
     *
     * @param context (Context), context of this function.
     * @param regId   (String), registration id of this application.
     */
    private void storeRegistrationIdIntoPrefs(Context context, String regId) {
        // The version saved with the id is what getRegistrationIdFromPrefs compares on the next
        // launch.
        int appVersion = getAppVersion(context);
        Logger.i(TAG, "Saving regId on app version " + appVersion);
        PreferenceHelper.setGcmRegId(regId);
        PreferenceHelper.setAppVersionCode(appVersion);
    }

}
