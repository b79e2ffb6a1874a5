/*
 * Shown when a network call fails; the "caller" extra decides where Back and Retry lead. The known
 * callers SplashScreen, SelectJourneyActivity and Error each restart their target screen in a
 * fresh task with the old task cleared. Any other value, or no extras at all, just finishes this
 * screen. Retry first checks connectivity with NetworkChecker and navigates only when a connection
 * is present.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class InternetErrorActivity extends Activity {

	TextView errorText;
	ImageButton retryButton;

	NetworkChecker networkChecker;
	
	Bundle extras;
	/**
	 * Set to "other" when the intent carries no extras, which makes both Back and Retry simply
	 * finish.
	 */
	String caller="";
	@Override
	public void onBackPressed() {
		Intent intent;
		// NEW_TASK together with CLEAR_TASK drops the existing back stack, so the target screen
		// starts as the only activity in its task.
		if (caller.equals("SplashScreen")) {
			intent = new Intent(getApplicationContext(), SplashScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			
		} else if(caller.equals("SelectJourneyActivity")) {
			intent = new Intent(InternetErrorActivity.this, SelectJourneyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} 
		else if(caller.equals("Error")) {
			intent = new Intent(InternetErrorActivity.this, RegistrationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_error);

		errorText = (TextView) findViewById(R.id.tv_ErrorMsg);
		retryButton = (ImageButton) findViewById(R.id.btn_Retry);
		
		extras = getIntent().getExtras();
		if (extras != null) {
			caller = extras.getString("caller");
			
			// The "Error" caller gets a general try-again message in place of the text set in the
			// layout.
			if(caller.equals("Error")) {
				errorText.setText(R.string.error_occured_tryagain);
			}
		}else{
			caller = "other";
		}


		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				networkChecker = new NetworkChecker(getApplicationContext());
				
				// Without a connection the user stays on this screen and is told so by a toast;
				// nothing is started.
				if(!networkChecker.isConnected()){
					Toast.makeText(InternetErrorActivity.this,
							R.string.you_still_not_have_internet_connection,
							Toast.LENGTH_LONG).show();
				}else{
				if (caller.equals("SplashScreen")) {
					Intent intent = new Intent(InternetErrorActivity.this,
							SplashScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else if(caller.equals("SelectJourneyActivity")) {
					Intent intent = new Intent(InternetErrorActivity.this,
							SelectJourneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				else if(caller.equals("Error")) {
					Intent intent = new Intent(InternetErrorActivity.this,
							RegistrationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}		
				else{
					finish();
				}
				}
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
