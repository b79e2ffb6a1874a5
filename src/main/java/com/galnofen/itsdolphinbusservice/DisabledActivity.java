/*
 * Inflates its layout into BaseActivity's content frame and turns the menu button into a back
 * button. When the launching intent carries a DisableMessage extra, that text replaces the
 * layout's own.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;

/**
 * Shown in place of a service switched off by its access flag: the "DisableMessage" extra, or the
 * layout's default text.
 */
public class DisabledActivity extends BaseActivity {

	@Override
	public void onBackPressed() {
		// Does not call BaseActivity's back handling, so only this screen closes.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_disabled, contentFrame, true);
		menuButton.setImageResource(R.drawable.ic_action_back);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String message = getIntent().getStringExtra("DisableMessage");
		if (message != null) {
			((TextView) findViewById(R.id.tv_DisableMessage)).setText(message);
		}
	}
}
