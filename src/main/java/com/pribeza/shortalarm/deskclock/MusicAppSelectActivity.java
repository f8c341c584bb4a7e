/*
 * Shows the static music app list built by MusicAppListActivity in a ListView through
 * MusicAppsAdapter, under the select-music-app title.
 */
package com.pribeza.shortalarm.deskclock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pribeza.shortalarm.R;

public class MusicAppSelectActivity extends Activity {

	private ListView appListView = null;
	private ListAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_app_select);
		setTitle(R.string.select_music_app);

		appListView = (ListView) findViewById(R.id.musicAppsListView);

		// Uses the same static list object. It must already be filled, which the starting thread
		// ensures before launching this screen.
		listAdapter = new MusicAppsAdapter(this, MusicAppListActivity.mMusicAppslist);
		appListView.setAdapter(listAdapter);

	}

}
