/*
 * Lists saved recent searches and offers to clear them. onCreate reads the searches from the local
 * database once. An empty result shows a message and finishes the screen; otherwise the list gets
 * a RecentSearchAdapter and the clear-all link appears. The link opens a confirmation dialog whose
 * positive button deletes the stored searches and empties the list.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.RecentSearch;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;

import java.util.List;

public class Activity_RecentSearchList extends BaseActivity {

	String tag = "Activity_RecentSearchList";

	List<RecentSearch> recentSearches;
	/**
	 * Used only to hold the title bar views found in this activity's layout.
	 */
	BaseActivity titleBar = new BaseActivity();
	ListView resultsList;
	RecentSearchAdapter adapter;
	private Dialog dialog;

	TextView clearAllView;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_recentsearch, contentFrame, true);

		// Replaces the process-wide default handler, so uncaught exceptions are reported with this
		// screen's tag.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));

		titleBar.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		titleBar.menuButton.setImageResource(R.drawable.ic_action_back);

		clearAllView =	(TextView) findViewById(R.id.txtClearAll);
		
		titleBar.menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleBar.titleView = (TextView) findViewById(R.id.txtTitle);
		titleBar.titleView.setText(R.string.recentsearch);

		resultsList = (ListView) findViewById(R.id.listView1);
		ActivityHelper db = new ActivityHelper(this);
		// Opened before the read and closed right after, so no connection is held while the screen
		// is shown.
		db.openDatabase();

			recentSearches = db.getRecentSearches();
			db.close();

			if (recentSearches != null && recentSearches.size() > 0) {
				adapter = new RecentSearchAdapter(recentSearches, this);
				resultsList.setAdapter(adapter);
				clearAllView.setVisibility(TextView.VISIBLE);

			} else {
				clearAllView.setVisibility(TextView.GONE);
				Toast.makeText(this, R.string.recent_search_empty,	Toast.LENGTH_LONG).show();
				// finish only asks for the screen to close; the rest of onCreate still runs, so
				// the click listener below is attached either way.
				finish();
			}
		

		clearAllView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = new Dialog(Activity_RecentSearchList.this);
				dialog.setTitle(R.string.recent_list_clear);
				dialog.setContentView(R.layout.exitdialog);
				// Not cancelable, so Back or a tap outside won't dismiss it; only the two buttons
				// close it.
				dialog.setCancelable(false);
				TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
				Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
				Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);

				title.setText(getResources().getString(R.string.recentlistclear));
				btnPositive.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						dialog.cancel();
						// A fresh helper is used because the one from onCreate was already closed.
						ActivityHelper db = new ActivityHelper(Activity_RecentSearchList.this);
						db.clearRecentSearches();
						db.close();
						// Detaching the adapter empties the list on screen without reading the
						// database again.
						resultsList.setAdapter(null);
						clearAllView.setVisibility(TextView.GONE);
						Toast.makeText(Activity_RecentSearchList.this, R.string.successfully_clear_recent_search, Toast.LENGTH_LONG).show();
					
					}
				});
				btnNegative.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						dialog.cancel();
					}
				});
				dialog.show();
			}
	});

}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
