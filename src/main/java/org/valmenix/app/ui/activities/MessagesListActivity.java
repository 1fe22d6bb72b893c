/*
 * Entry screen for the list of voice messages. On creation it loads every stored VoiceMessage and
 * hands the first one to DownloadService. The inherited setContentView hook then builds a
 * single-tab pager whose only page is a MessagesListFragment. The options menu offers
 * unregistering, which clears preferences and returns to RegistrationActivity.
 */
package org.valmenix.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import org.valmenix.app.R;
import org.valmenix.app.db.CupboardHelper;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.ui.fragments.MessagesListFragment;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.UiUtils;

/**
 * Shows list of Alarm-Messages.
 */
public class MessagesListActivity extends ParentActivity {
    public static final String TAG = MessagesListActivity.class.getSimpleName();

    /**
     * Starts this activity.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MessagesListActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);

        setTitle("JaiGuruDev - Messages");

        // The setContentView call above has already run initObjects, so the pager exists before
        // this lookup. Only the first stored message is queued for download, and an empty table
        // starts nothing.
        List<VoiceMessage> messagesList = CupboardHelper.getAll(VoiceMessage.class);
        // Start download from here.
        if (!messagesList.isEmpty()) {
            DownloadService.start(this, messagesList.get(0));
        }
    }

    @Override
    protected void initObjects(View root) {
        super.initObjects(root);

        ViewPager viewPager = UiUtils.getView(root, R.id.MESSAGES_view_pager);
        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager. It asks
        // getItem for a new fragment only when none exists yet for that position.
        PagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            private String pageTitles[] = new String[]{
                    "Scheduled Messages"
            };

            @Override
            public Fragment getItem(int position) {
                // Position is ignored here: with one title, getCount returns 1 and position 0 is
                // the only call.
                return new MessagesListFragment();
            }

            @Override
            public int getCount() {
                return pageTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles[position];
            }
        };
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = UiUtils.getView(root, R.id.MESSAGES_tab_layout);
        // setupWithViewPager creates one tab per adapter page and takes each tab's text from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void bindListeners(View root) {
        super.bindListeners(root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messages_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_unregister:
                // After clearing preferences, RegistrationActivity is opened and this screen is
                // finished, so back navigation does not return to the list.
                PreferenceHelper.clearPreferences();
                RegistrationActivity.start(this);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
