/*
 * Validates the three sign-up fields in order and, if all pass, runs RegistrationTask off the main
 * thread behind a non-cancelable dialog. The field values are copied into the name, mobile and
 * email members at click time. onPostExecute later forwards those copies, not the current field
 * text, to VerificationActivity as REG_NAME, REG_PHONE and REG_EMAIL.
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
 * Sign-up form. Name, mobile and email go to RegistrationApp, which sends a code to the mobile;
 * VerificationActivity then asks for that code.
 */
public class RegistrationActivity extends BaseActivity {
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webClient = new WebServiceClient();
	SessionManager session;
	EditText nameInput, mobileInput, emailInput;
	ProgressDialog progressDialog;
	String name, mobile, email;

	public class RegistrationTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... bd) {
			return webClient.callService(bd[0], bd[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Any exception from dismiss is ignored, so the navigation below still happens.
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			// An empty reply counts as a connection failure; the error screen leads back here.
			if (result.equals("")) {
				Intent intent = new Intent(RegistrationActivity.this, InternetErrorActivity.class);
				intent.putExtra("caller", "Error");
				startActivity(intent);
			} else {
				Intent intent = new Intent(RegistrationActivity.this, VerificationActivity.class);
				intent.putExtra("REG_NAME", name);
				intent.putExtra("REG_PHONE", mobile);
				intent.putExtra("REG_EMAIL", email);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call BaseActivity's back handling, so only this screen closes.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_registration, contentFrame, true);

		session = new SessionManager(this);
		menuButton.setImageResource(R.drawable.ic_action_back);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setText(R.string.registration);

		nameInput = (EditText) findViewById(R.id.et_Name);
		mobileInput = (EditText) findViewById(R.id.et_Mobile);
		emailInput = (EditText) findViewById(R.id.et_Email);
		// Details kept by "change mobile" on the verification screen or by logging out.
		if (session.isEditDetails()) {
			nameInput.setText(session.getEditName());
			mobileInput.setText(session.getEditMobile());
			emailInput.setText(session.getEditEmail());
		}

		findViewById(R.id.btn_Register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				name = nameInput.getText().toString();
				mobile = mobileInput.getText().toString();
				email = emailInput.getText().toString();
				// The blank check comes first, so any empty field gives one toast and no per-field
				// errors. Only the first failing check is reported on each tap.
				if (name.length() <= 0 || mobile.length() <= 0 || email.length() <= 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.fill_all_field),
							Toast.LENGTH_LONG).show();
				} else if (!mobile.matches("^[0-9]{10}$")) {
					// Reached when the mobile is not exactly ten digits: "9876543210" passes,
					// while "+919876543210" and "98765 43210" fail.
					mobileInput.setError(getString(R.string.enter_mobile_number));
				} else if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
					emailInput.setError(getString(R.string.enter_valid_email));
				} else {
					progressDialog = new ProgressDialog(RegistrationActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(R.string.sending_user_info));
					progressDialog.setCancelable(false);
					progressDialog.show();
					// Only the name is escaped to &amp;, because the mobile and email patterns
					// above already exclude the & character.
					new RegistrationTask().execute("RegistrationApp", requestBuilder
							.buildRegistrationRequest(name.replaceAll("&", "&amp;"), email, mobile, "01-01-2011", "123", "192.168.2.1"));
				}
			}
		});
	}
}
