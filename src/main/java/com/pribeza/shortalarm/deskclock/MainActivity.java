/*
 * Main screen with a drawer menu, a two-tab pager of fragments and a banner ad. A counter stored
 * under "information" drives two prompts. Back presses add one to the counter and exit, and once
 * it reaches 3 the back key shows a rating dialog instead. On launch, initGuide shows a settings
 * guide only while the counter is 0 and the device language matches a fixed Korean name. The
 * toolbar home button opens the drawer, and the drawer items route through the navigation
 * listener.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.pribeza.shortalarm.R;
import com.pribeza.shortalarm.deskclock.adapter.AlarmFragmentPagerAdapter;
import com.pribeza.shortalarm.deskclock.fragment.AlarmClockFragment;
import com.pribeza.shortalarm.deskclock.fragment.MusicTimerStandardFragment;

public class MainActivity  extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private AlarmFragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initAdView();
        initGuide();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.alarm_list_title);
        setSupportActionBar(toolbar);
        // Home-as-up is reused as a menu button: onOptionsItemSelected opens the drawer when
        // android.R.id.home is selected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The order of addFragment calls sets the tab order: the simple tab is page 0 and the
        // clock tab page 1. setupWithViewPager takes the tab titles from the adapter's page
        // titles.
        mAdapter = new AlarmFragmentPagerAdapter(getSupportFragmentManager());
        mAdapter.addFragment(getString(R.string.simple), new MusicTimerStandardFragment());
        mAdapter.addFragment(getString(R.string.clock), new AlarmClockFragment());

        viewPager.setAdapter(mAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Creates a banner ad view that is kept visible and appends it to ad_layout.
     */
    private void initAdView() {
        AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);
        adInfo.setDefaultAdTime(0); // 순환 광고
        adInfo.setMaxRetryCountInSlot(-1); // 순환 광고
        AdView adView = new AdView(this);
        adView.setAdInfo(adInfo, this);
        adView.setAlwaysShowAdView(true);
        RelativeLayout adLayout = findViewById(R.id.ad_layout);
        adLayout.addView(adView);
    }

    /**
     * Each item either opens settings, shares a recommendation text through a chooser, or opens a
     * store details page for a separate package. The drawer closes after any item, including ids
     * not listed, and returning true marks the selection as handled.
     */
    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Intent intent;
            switch (item.getItemId()) {
                case R.id.nav_setting:
                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_recommend:
                    String text = getText(R.string.message_text).toString()
                            + "\nhttps://play.google.com/store/apps/details?id=com.pribeza.shortalarm";
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getText(R.string.recommend)));
                    break;
                case R.id.nav_no_ad:
                    Uri uri = Uri.parse("market://details?id=com.pribeza.shortalarmp");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    break;
            }
            mDrawerLayout.closeDrawer(Gravity.START);
            return true;
        }
    };

    /**
     * Shows the guide only when the stored counter is 0. The end button adds one, so the guide is
     * not shown at the next launch. The go button leaves the counter at 0, so the guide appears
     * again.
     */
    private void initGuide() {
        Log.i(">>>>>>>>>>>>>>>>>>>>> 1");
        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
        // The counter reads as 0 when it has never been stored.
        int firstStart = settings.getInt("information", 0);
        Log.i(">>>>>>>>>>>>>>>>>>>>> firstStart " + firstStart);
        // The locale's display language must equal the fixed Korean string; for any other language
        // the guide is skipped whatever the counter holds.
        if ("한국어".equals(getResources().getConfiguration().locale.getDisplayLanguage())) {
            Log.i(">>>>>>>>>>>>>>>>>>>>> ????? ");
            if (firstStart == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher_alarmclock);
                builder.setTitle(R.string.information_title);

                builder.setMessage(getString(R.string.information_text2));

                builder.setPositiveButton(R.string.dialog_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.dialog_end, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
                        int firstStart = settings.getInt("information", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("information", firstStart + 1);
                        editor.apply();
                    }
                });
                AlertDialog dg = builder.create();

                dg.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item returns true, so no selection is passed on to the superclass.
        if (id == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
            int firstStart = settings.getInt("information", 0);
            Log.i(">>>>>>>>>>>>>>>>>>> onKeyDown firstStart " + firstStart);
            // Trace from 0: the first three back presses store 1, 2 and 3 and exit each time. The
            // fourth finds 3 and shows the rating dialog without exiting. The guide's end button
            // also adds one, so the dialog can come a press earlier. Rate or end stores 4, after
            // which this branch no longer matches, and each press just increments and exits.
            if (firstStart == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher_alarmclock);
                builder.setTitle(R.string.information_title);
                builder.setMessage(getString(R.string.information_text));

                builder.setPositiveButton(R.string.dialog_star, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pribeza.shortalarm")));
                        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
                        int firstStart = settings.getInt("information", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("information", firstStart + 1);
                        editor.apply();
                    }
                });

                builder.setNeutralButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);

                        SharedPreferences.Editor editor = settings.edit();
                        // The next button resets the counter to 0 and exits, so the three-press
                        // cycle and initGuide's launch guide both start over.
                        editor.putInt("information", 0);
                        editor.apply();
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.dialog_end, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
                        int firstStart = settings.getInt("information", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("information", firstStart + 1);
                        editor.commit();
                    }
                });

                AlertDialog dg = builder.create();
                dg.show();
            } else {
                // commit stores the new count synchronously before finish closes the activity.
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("information", firstStart + 1);
                editor.commit();

                finish();
            }
            // Back is always consumed; the activity closes only through the finish calls above,
            // never through the default back handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignores id and builds the same guide dialog as initGuide, with identical go and end
     * behaviour.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher_alarmclock)
                .setTitle(R.string.information_title)
                .setMessage(R.string.information_text2)
                .setPositiveButton(R.string.dialog_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_end, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences("information", Activity.MODE_PRIVATE);
                        int firstStart = settings.getInt("information", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("information", firstStart + 1);
                        editor.apply();
                    }
                })
                .create();
    }

}
