package org.valmenix.app.retrofit;

import android.text.TextUtils;

import retrofit.RestAdapter;

/**
 * Builds the JgdApis once. The endpoint is ApiConstants.BASE_URL unless the system property
 * "valmenix.endpoint" names another one.
 */
public class RetrofitService {

    public static final String KEY_ENDPOINT = "valmenix.endpoint";

    private static JgdApis mApis;

    public static synchronized JgdApis getApis() {
        if (mApis == null) {
            String endpoint = System.getProperty(KEY_ENDPOINT);
            mApis = new RestAdapter.Builder()
                    .setEndpoint(TextUtils.isEmpty(endpoint) ? ApiConstants.BASE_URL : endpoint)
                    .build()
                    .create(JgdApis.class);
        }
        return mApis;
    }

}
