/*
 * Collects a message plus contact fields and checks only that the message is not blank. It then
 * posts the form on a background task while a non-cancelable progress dialog blocks the screen.
 * The click handler sets the dialog field just before each task starts, and that task's
 * onPostExecute dismisses it. The result then either opens the connection-error screen, when the
 * web call returns an empty string, or shows a confirmation and finishes.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

/**
 * Feedback form, sent through SendFeedback. Name, mobile and email start from the session's user.
 */
public class FeedbackActivity extends BaseActivity {
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webClient = new WebServiceClient();
	EditText nameInput, mobileInput, emailInput, messageInput;
	ProgressDialog progressDialog;

	public class FeedbackTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... bd) {
			// bd[0] is the service name and bd[1] the request body built in the click handler;
			// this runs off the main thread.
			return webClient.callService(bd[0], bd[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception thrown by dismiss is swallowed, so the result is still acted on.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			// An empty reply is treated as a failed connection, and this form stays open beneath
			// the error screen with its input intact.
			if (result.equals("")) {
				startActivity(new Intent(FeedbackActivity.this, InternetErrorActivity.class));
			} else {
				Toast.makeText(getApplicationContext(), R.string.feedback_sent, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_feedback, contentFrame, true);
		menuButton.setImageResource(R.drawable.ic_action_back);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setText(R.string.feedback);

		SessionManager session = new SessionManager(this);
		nameInput = (EditText) findViewById(R.id.et_Name);
		mobileInput = (EditText) findViewById(R.id.et_Mobile);
		emailInput = (EditText) findViewById(R.id.et_Email);
		messageInput = (EditText) findViewById(R.id.et_Message);
		nameInput.setText(session.getUserName());
		mobileInput.setText(session.getMobile());
		emailInput.setText(session.getEmail());

		findViewById(R.id.btn_Send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a message of only spaces count as empty.
				if (messageInput.getText().toString().trim().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.enter_feedback, Toast.LENGTH_LONG).show();
				} else {
					progressDialog = new ProgressDialog(FeedbackActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(R.string.sending_user_info));
					progressDialog.setCancelable(false);
					progressDialog.show();
					// Each & in every field becomes &amp; before going into the request, so "Tom &
					// Co" is sent as "Tom &amp; Co".
					new FeedbackTask().execute("SendFeedback", requestBuilder.buildFeedbackRequest(
							nameInput.getText().toString().replaceAll("&", "&amp;"),
							mobileInput.getText().toString().replaceAll("&", "&amp;"),
							emailInput.getText().toString().replaceAll("&", "&amp;"),
							messageInput.getText().toString().replaceAll("&", "&amp;")));
				}
			}
		});
	}
}
