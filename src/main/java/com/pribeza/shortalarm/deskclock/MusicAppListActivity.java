/*
 * Builds the list of music apps the user can pick from, then hands it to the selection screen.
 * onCreate resets the static mMusicAppslist and starts a DataThread, which runs setMusicAppList
 * and then starts MusicAppSelectActivity for a result. setMusicAppList first adds launcher
 * activities from three hard-coded packages. It then merges the filtered media-button receivers
 * from getMusicAppsInfoList, skipping packages already listed. MusicAppSelectActivity reads the
 * static list directly. When that screen returns, onActivityResult closes this activity, so it
 * only exists while loading and choosing.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pribeza.shortalarm.R;

import java.util.ArrayList;
import java.util.List;

public class MusicAppListActivity extends Activity {

	/**
	 * Side length in pixels of the square ARGB bitmap that createIconBitmap draws each icon into;
	 * every icon is stretched to exactly this size.
	 */
	static final int ICON_SIZE = 80;

	private List<ResolveInfo> mPlayerList = null;
	private List<ResolveInfo> mAllApps = null;

	/**
	 * Launcher query intent; Intent categories form a set, so adding CATEGORY_LAUNCHER again on a
	 * later call adds no duplicate.
	 */
	private Intent mMainIntent = new Intent(Intent.ACTION_MAIN, null);
	private ListView mAppListView = null;
	private RelativeLayout mProgressRelativeLayout = null;

	/**
	 * Static so MusicAppSelectActivity can read it without a reference to this activity; it is
	 * replaced with an empty list in onCreate and filled on the worker thread.
	 */
	public static ArrayList<AppInfo> mMusicAppslist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_app_list);

		// Reset before the worker starts so entries from an earlier run are not carried over.
		mMusicAppslist = new ArrayList<AppInfo>();

		DataThread thread = new DataThread();
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the selection screen, whatever its code or data, closes this activity
		// too.
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the list of selectable music apps from known launcher apps and media button receivers.
	 */
	public void setMusicAppList() {
		PackageManager manager = getPackageManager();
		// Fetched first but merged last, so matching launcher entries take precedence.
		mPlayerList = getMusicAppsInfoList(manager);

		mMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mAllApps = manager.queryIntentActivities(mMainIntent, 0);

		// First pass: only launcher activities whose package is one of the three named packages
		// are kept, with the launcher activity class as activityName.
		for (int j = 0; j < mAllApps.size(); j++) {
			ResolveInfo info = mAllApps.get(j);
			AppInfo application = new AppInfo();
			application.iconBitmap = createIconBitmap(info.activityInfo.loadIcon(manager));

			application.title = info.activityInfo.loadLabel(manager);

			application.packageName = info.activityInfo.packageName;
			application.activityName = info.activityInfo.name;
			if (application.packageName.equals("com.iloen.melon") || application.packageName.equals("com.soribada.android")
					|| application.packageName.equals("jp.tom016.flipf")) {
				mMusicAppslist.add(application);
			}
		}

		// Second pass: a receiver is added only if its package is not yet in the list. Because the
		// check also sees receivers added earlier in this loop, the first receiver per package
		// wins. For example, if the stock player's package already came from the query, the
		// appended stock entry is dropped here. For these entries activityName is the receiver
		// class, which MusicButtonReceiver targets with media-button broadcasts.
		for (int i = 0; i < mPlayerList.size(); i++) {
			boolean alreayDuplicate = false;
			ResolveInfo info = mPlayerList.get(i);
			for (int h = 0; h < mMusicAppslist.size(); h++) {
				AppInfo _info = mMusicAppslist.get(h);
				if (info.activityInfo.packageName.equals(_info.packageName)) {
					alreayDuplicate = true;
					break;
				}
			}
			if (alreayDuplicate == false) {
				AppInfo application = new AppInfo();
				application.iconBitmap = createIconBitmap(info.activityInfo.loadIcon(manager));
				application.title = info.activityInfo.loadLabel(manager);

				application.packageName = info.activityInfo.packageName;
				application.activityName = info.activityInfo.name;
				mMusicAppslist.add(application);
			}
		}

		
	}

	/**
	 * Draws the drawable over the whole ICON_SIZE square so all rows show same-sized icons; the
	 * drawable's bounds are changed as a side effect.
	 */
	private Bitmap createIconBitmap(Drawable icon) {
		Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		icon.draw(canvas);

		return bitmap;
	}

	/**
	 * Returns the media button receivers, minus excluded apps, plus the stock music player.
	 */
	public List<ResolveInfo> getMusicAppsInfoList(PackageManager packageManager) {

		// Every broadcast receiver that declares it handles ACTION_MEDIA_BUTTON; each result
		// carries the receiver's package and class in activityInfo.
		List<ResolveInfo> appsList = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON),
				PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);

		// Receivers from these packages are dropped; matching is by exact package name.
		ArrayList<String> excludeApps = new ArrayList<String>();

		excludeApps.add("com.google.android.videos");
		excludeApps.add("com.vlingo.midas");
		excludeApps.add("com.sec.android.app.mv.player");
		excludeApps.add("com.sec.android.mmapp");
		excludeApps.add("com.sec.android.automotive.drivelink");
		excludeApps.add("com.sec.android.app.storycam");
		excludeApps.add("com.sec.android.app.mediasync");
		excludeApps.add("com.sec.android.app.videoplayer");
		excludeApps.add("com.sec.android.app.ve");
		excludeApps.add("com.sec.android.app.soundplayer");
		excludeApps.add("com.sec.android.app.voicerecorder");
		excludeApps.add("com.sec.android.app.voicenote");

		excludeApps.add("com.dailymotion.dailymotion");
		excludeApps.add("com.android.chrome");
		excludeApps.add("com.google.android.apps.magazines");

		ArrayList<ResolveInfo> filteredList = new ArrayList<ResolveInfo>();

		// Keeps the query order of the remaining receivers.
		for (ResolveInfo resolveInfo : appsList) {
			if (!excludeApps.contains(resolveInfo.activityInfo.packageName)) {
				filteredList.add(resolveInfo);
			}
		}
		// StockMusic
		ResolveInfo info = new ResolveInfo();
		// The stock player entry is appended unconditionally, even if the query already returned
		// it or the package is absent on the device.
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.music";
		info.activityInfo.name = "com.android.music.MediaButtonIntentReceiver";
		// Its icon and label are looked up through applicationInfo, which must not be null.
		info.activityInfo.applicationInfo = new ApplicationInfo();
		filteredList.add(info);
		return filteredList;
	}

	/**
	 * Runs off the main thread. It starts the selection screen with request code 0 only after the
	 * list is complete, so that screen never sees a half-built list.
	 */
	class DataThread extends Thread {
		@Override
		public void run() {
			setMusicAppList();
			Intent musicSelectIntent = new Intent(MusicAppListActivity.this, MusicAppSelectActivity.class);
			startActivityForResult(musicSelectIntent, 0);
		}
	}
}
