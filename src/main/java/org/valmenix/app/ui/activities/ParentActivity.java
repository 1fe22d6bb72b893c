/*
 * Base activity whose setContentView override finds the content root and runs initObjects and then
 * bindListeners on it. Subclasses bind their views by overriding those hooks and calling
 * setContentView in onCreate. It also installs the layout's toolbar as the action bar when one
 * exists, and manages one non-cancelable progress dialog through showDialog and stopDialog.
 */
package org.valmenix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.valmenix.app.R;
import org.valmenix.app.utils.UiUtils;

@SuppressLint("Registered")
public class ParentActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        View root = findViewById(android.R.id.content);
        initObjects(root);
        bindListeners(root);
    }

    protected void initObjects(View root) {
        mToolbar = UiUtils.getView(root, R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // The dialog exists only after setContentView has run this method. So showDialog and
        // stopDialog must not be called earlier, and overrides must call super.
        mDialog = new ProgressDialog(this);
        mDialog.setTitle(R.string.app_name);
        mDialog.setCancelable(false);
    }

    /**
     * Initializes onClickListeners and other listeners.
     */
    protected void bindListeners(View root) {

    }

    @Override
    public void onClick(View v) {

    }

    public void showDialog(String message) {
        mDialog.setMessage(message);
        // Repeated calls while the dialog is showing only replace its message.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void stopDialog() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
