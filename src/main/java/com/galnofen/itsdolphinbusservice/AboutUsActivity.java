/*
 * Shows a static about-us page. The title bar's menu button becomes a back arrow that closes the
 * screen. An HTML string resource is rendered in a WebView that is created at runtime and added to
 * a linear layout inside the inflated content.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;

public class AboutUsActivity extends BaseActivity {
	private String tag = "AboutUsActivity";
	/**
	 * A separate BaseActivity object, used here only to hold the title bar's button and title
	 * views found in this activity's layout; it is never started as an activity.
	 */
	BaseActivity titleBar = new BaseActivity();

	@Override
	@SuppressLint("InlinedApi") 
	public void onBackPressed() {
		finish();
	}
	@Override     
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		// Attaches the about-us layout inside the base class's content frame, which is why the
		// views looked up below can be found.
		inflater.inflate(R.layout.activity_about_us, contentFrame, true);
		// Replaces the process-wide default handler, so an uncaught exception on any thread goes
		// to the crash reporter with this screen's tag.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter (this,tag));
		titleBar.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		titleBar.menuButton.setImageResource(R.drawable.ic_action_back);
		titleBar.menuButton.setOnClickListener(new OnClickListener() 
		{
			@Override    
			@SuppressLint("InlinedApi") 
			public void onClick(View v) 
			{
				finish();
			}
		});
		titleBar.titleView = (TextView) findViewById(R.id.txtTitle);
		titleBar.titleView.setText(R.string.about_us);
		
		// Webview to show about us text
		WebView webview=new WebView(this);
		// loadData reads the resource text as raw HTML with the given MIME type and encoding; the
		// scroll bar lets long text be read within the layout.
		webview.setVerticalScrollBarEnabled(true);
		LinearLayout layout = (LinearLayout)findViewById(R.id.bText);    
		layout.addView(webview);
		// Loading the string form resources     
		webview.loadData( getString(R.string.about_us_justify), "text/html", "utf-8");    
	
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
