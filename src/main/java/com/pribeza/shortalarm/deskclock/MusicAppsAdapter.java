/*
 * Renders each AppInfo as a CheckedTextView row with its icon on the left and its label as text. A
 * tap stores the app's title, package and activity class in the "musicalarm" preferences and marks
 * a selection made. It then finishes the hosting activity, which in turn makes
 * MusicAppListActivity finish through onActivityResult. MusicButtonReceiver later reads the same
 * keys to send media keys or launch the app.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.pribeza.shortalarm.R;

import java.util.ArrayList;

/**
 * Shows music apps as icon-and-label rows and stores the chosen one.
 */
public class MusicAppsAdapter extends ArrayAdapter<AppInfo> implements View.OnClickListener {
	private final LayoutInflater appsInflater;
	/**
	 * Used both to open the preferences and to finish the screen after a pick.
	 */
	private Activity mActivity;
	private ListAdapter mListAdapter;

	public MusicAppsAdapter(Activity activity, ArrayList<AppInfo> apps) {
		// Resource id 0 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default view.
		super(activity, 0, apps);
		appsInflater = LayoutInflater.from(activity);
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every field set below must be reset for each position.
		if (convertView == null) {
			convertView = appsInflater.inflate(R.layout.app_textview, parent, false);
		}

		AppInfo info = getItem(position);

		CheckedTextView textView = (CheckedTextView) convertView;

		if (info.iconBitmap != null) {
			// Bitmap.DENSITY_NONE marks the bitmap as having no density, so Android does not
			// rescale it for the screen density.
			info.iconBitmap.setDensity(Bitmap.DENSITY_NONE);
			textView.setCompoundDrawablesWithIntrinsicBounds(new FastBitmapDrawable(info.iconBitmap), null, null, null);
		} else {
			// Clears any icon left on a recycled row by a previous app.
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		textView.setText(info.title);
		textView.setOnClickListener(this);
		// The tag carries the row's AppInfo to onClick, so no position lookup is needed.
		textView.setTag(info);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Same preference file and keys that MusicButtonReceiver reads; packageName and
		// activityName together name the component that receives media keys.
		SharedPreferences pf = mActivity.getSharedPreferences("musicalarm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pf.edit();

		AppInfo appInfo = (AppInfo) v.getTag();

		// The label is a CharSequence from loadLabel, so it is stored as plain text.
		editor.putString("title", appInfo.title.toString());
		editor.putString("packageName", appInfo.packageName);
		editor.putString("activityName", appInfo.activityName);
		editor.putBoolean("isSelectMusic", true);

		// commit writes synchronously, so the new choice is saved before the screen closes.
		editor.commit();

		mActivity.finish();
	}
}
