/*
 * Registration screen and launch gate. If preferences already mark the user as registered, it
 * jumps to MessagesListActivity; otherwise it requests a push-notification device token through
 * GcmControlManager and creates the app folder. The register button proceeds only after that
 * request reports success; it then validates the form and sends the fields, with the stored token,
 * through the Retrofit API. A successful response marks the user as registered and moves to the
 * message list, closing this screen.
 */
package org.valmenix.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.valmenix.app.R;
import org.valmenix.app.gcm.GcmControlManager;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.retrofit.ApiConstants;
import org.valmenix.app.retrofit.BodyGenerator;
import org.valmenix.app.retrofit.RetrofitService;
import org.valmenix.app.retrofit.responses.ApiResponse;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.ResourceUtils;
import org.valmenix.app.utils.UiUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationActivity extends ParentActivity {
    public static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Set only by the GcmControlManager callback when it reports no exception. Until then, the
     * register button shows the device-id error instead of submitting.
     */
    private boolean mIsGcmRegistered = false;

    private EditText mNameEdt, mEmailEdt, mPhoneEdt, mCityEdt, mStateEdt;
    private Button mRegisterBtn;

    public static void start(Activity activity) {
        // Only launches the screen; onCreate decides whether the form is shown.
        activity.startActivity(new Intent(activity, RegistrationActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited setContentView inflates the layout and binds the views even when the
        // registered check below finishes the activity at once.
        setContentView(R.layout.activity_registration);

        // Finishing after starting the list removes this screen from the back stack, so registered
        // users do not see the form.
        if (PreferenceHelper.isRegistered()) {
            MessagesListActivity.start(this);
            finish();
        } else {
            // Setup for Push-Notifications.
            new GcmControlManager(this, new GcmControlManager.GcmRegistrationCallback() {
                @Override
                public void done(Exception e) {
                    if (e == null) {
                        // This callback may arrive at any time after setupGCM. Pressing register
                        // before it does only shows an error.
                        mIsGcmRegistered = true;
                        UiUtils.showToast("DeviceId is generated.");
                    } else {
                        UiUtils.showToast(ResourceUtils.getString(R.string.error_getting_device_id));
                    }
                }
            }).setupGCM();

            // Create the app folder.
            File mediaStorageDir = new File(AppConstants.JGD_DIR);
            // mkdirs also creates missing parent folders, and an existing folder produces no
            // toast.
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    UiUtils.showToast("Cannot create folder: " + AppConstants.JGD_DIR);
                } else {
                    UiUtils.showToast("Folder created: " + AppConstants.JGD_DIR);
                }
            }
        }
    }

    @Override
    protected void initObjects(View root) {
        super.initObjects(root);

        mNameEdt = UiUtils.getView(root, R.id.REG_name_edt);
        mEmailEdt = UiUtils.getView(root, R.id.REG_email_edt);
        mPhoneEdt = UiUtils.getView(root, R.id.REG_phone_edt);
        mCityEdt = UiUtils.getView(root, R.id.REG_city_edt);
        mStateEdt = UiUtils.getView(root, R.id.REG_state_edt);
        mRegisterBtn = UiUtils.getView(root, R.id.REG_register_btn);
    }

    @Override
    protected void bindListeners(View root) {
        super.bindListeners(root);
        mRegisterBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.REG_register_btn:
                if (mIsGcmRegistered) {
                    validateAndRegister();
                } else {
                    // Same message as the token-request failure toast, since both mean no device
                    // id is available yet.
                    UiUtils.showToast(ResourceUtils.getString(R.string.error_getting_device_id));
                }
        }
    }

    /**
     * Validates user inputs and starts to register user.
     */
    private void validateAndRegister() {
        // Reset errors.
        mNameEdt.setError(null);
        mEmailEdt.setError(null);
        mPhoneEdt.setError(null);
        mCityEdt.setError(null);
        mStateEdt.setError(null);

        String name = mNameEdt.getText().toString().trim();
        String email = mEmailEdt.getText().toString().trim();
        String phone = mPhoneEdt.getText().toString().trim();
        String city = mCityEdt.getText().toString().trim();
        String state = mStateEdt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Fields are checked from the bottom of the form upward, and each failure overwrites
        // focusView, so focus lands on the topmost invalid field. For example, an empty name and
        // city show both errors and leave focus on the name field. Email is trimmed but not
        // checked.
        if (TextUtils.isEmpty(state)) {
            mStateEdt.setError(ResourceUtils.getString(R.string.error_field_required));
            focusView = mStateEdt;
            cancel = true;
        }

        if (TextUtils.isEmpty(city)) {
            mCityEdt.setError(ResourceUtils.getString(R.string.error_field_required));
            focusView = mCityEdt;
            cancel = true;
        }

        if (TextUtils.isEmpty(phone)) {
            mPhoneEdt.setError(ResourceUtils.getString(R.string.error_field_required));
            focusView = mPhoneEdt;
            cancel = true;
        } else if (phone.length() < 10 || phone.length() > 15) {
            mPhoneEdt.setError(ResourceUtils.getString(R.string.error_phone_number_length));
            focusView = mPhoneEdt;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            mNameEdt.setError(ResourceUtils.getString(R.string.error_field_required));
            focusView = mNameEdt;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            register();
        }
    }

    /**
     * Makes request to the server to Register this user.
     */
    private void register() {
        showDialog("Registering...");
        UiUtils.showToast("Registration...");

        String name = mNameEdt.getText().toString().trim();
        String email = mEmailEdt.getText().toString().trim();
        String phone = mPhoneEdt.getText().toString().trim();
        String city = mCityEdt.getText().toString().trim();
        String state = mStateEdt.getText().toString().trim();

        new BodyGenerator()
                .put(ApiConstants.FIELD_EMAIL, email)
                .put(ApiConstants.FIELD_NAME, name)
                .put(ApiConstants.FIELD_PHONE_NUMBER, phone)
                .put(ApiConstants.FIELD_CITY, city)
                .put(ApiConstants.FIELD_STATE, state)
                .put(ApiConstants.FIELD_DEVICE_TYPE, 1L)
                .put(ApiConstants.FIELD_DEVICE_TOKEN, PreferenceHelper.getGcmRegId())
                .toTypedInput();

        // The progress dialog shown above is not cancelable, so it covers the form until one of
        // the two callbacks calls stopDialog.
        RetrofitService.getApis().register(name, email, "", phone, 1, city, state, 1, PreferenceHelper.getGcmRegId(), new Callback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                // onCreate checks this flag, so later launches go straight to the message list.
                PreferenceHelper.setIsRegistered(true);
                stopDialog();
                MessagesListActivity.start(RegistrationActivity.this);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request leaves the user unregistered on this screen, to try again.
                stopDialog();
                UiUtils.showToast("Registration failed, try again.");
            }
        });
    }
}
