/*
 * Screen where a user confirms a phone registration by typing a verification code, or asks for the
 * registration to be sent again after passing a locally generated captcha. onCreate inflates the
 * layout into the base activity's content frame, reads the name, phone and email from the intent
 * extras, and wires every button. Network calls go through ServiceTask off the UI thread, and its
 * onPostExecute branches on the action it was built with. On the submit path, extractMessage
 * parses the reply into the shared message field, and onPostExecute reads that field to decide
 * whether to save the session and open journey selection. The progressDialog field is created by
 * the click handlers and dismissed in onPostExecute.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("InflateParams")
public class VerificationActivity extends BaseActivity {

	private EditText codeInput;
	private Button submitButton;
	private Button resendButton;
	private Dialog exitDialog;
	private ProgressDialog progressDialog;
	/**
	 * The first five characters and the rest of regPhone, used only to format the number shown on
	 * screen.
	 */
	String phonePrefix, phoneSuffix;
	
	private TextView mobileNumText, changeMobileText;
	private TextView phoneNumberText;
	private Button changeMobileButton, captchaButton;
	private EditText captchaInput;
	private TextView captchaText;
	private LinearLayout captchaLayout;
	
	
	/**
	 * Builds the XML request bodies that the click handlers pass as the second argument to
	 * ServiceTask.
	 */
	RequestBuilder requestBuilder=
			new RequestBuilder();
	
	WebServiceClient webClient=new WebServiceClient();
	/**
	 * Set by extractMessage and read by onPostExecute; it keeps the last value found, because
	 * extractMessage only assigns it when a StrMsg element is present.
	 */
	String message;
	/**
	 * A separate BaseActivity instance used only to hold the titleView and menuButton references
	 * found in this activity's own layout.
	 */
	BaseActivity toolbar = new BaseActivity();
	private SessionManager session;
	 /**
	  * Filled from the intent extras in onCreate and stay null when no extras arrive; the resend
	  * and verify requests are built from them.
	  */
	 String regName, regPhone, regEmail;
	Bundle extras;

	/**
	 * Parses the XML reply and, for each element named tagName, stores the text of its first
	 * StrMsg child in message, so with several matches the last one wins. Exceptions inside the
	 * loop are caught per element, so an element without StrMsg leaves message unchanged.
	 */
	public void extractMessage(String xmlService, String tagName) {
		Document doc;
		doc = webClient.parseXml(xmlService);
		NodeList nl = doc.getElementsByTagName(tagName);

		for (int i = 0; i <= nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			try {
				/* Get message from web service response */
				message = e.getElementsByTagName("StrMsg").item(0)
						.getTextContent();
			} catch (Exception n) {
			}

		}
	}
	
	/**
	 * Walks the reply the same way, reading StrMsg and Verification, but discards both values, so
	 * the response contents never reach any field.
	 */
	public void readResponse(String xmlService, String tagName) {
		Document doc;
		doc = webClient.parseXml(xmlService);
		NodeList nl = doc.getElementsByTagName(tagName);

		for (int i = 0; i <= nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			try {
				e.getElementsByTagName("StrMsg").item(0).getTextContent();
				
	
			} catch (Exception n) {

			}
		
			try {
				e.getElementsByTagName("Verification").item(0).getTextContent();
			} catch (Exception n) {}
		

	
	

		}}

	/**
	 * Back does not leave immediately; a non-cancelable dialog forces the user to pick one of its
	 * two buttons.
	 */
	@Override
	public void onBackPressed() {
		exitDialog = new Dialog(VerificationActivity.this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exitdialog);
		exitDialog.setCancelable(false);
		Button bt_positive = (Button) exitDialog.findViewById(R.id.btnPositive);
		Button bt_negative = (Button) exitDialog.findViewById(R.id.btnNegative);
		bt_positive.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				exitDialog.cancel();
				VerificationActivity.this.finish();
				// Ends the whole process, not just this screen, after finishing the activity.
				System.exit(0);
			}
		});
		bt_negative.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				exitDialog.cancel();

			}
		});
		exitDialog.show();
	}
	
	/**
	 * The action string picks which branch onPostExecute runs. Both call sites pass the same
	 * string as the first execute argument, which callService receives as the operation name.
	 */
	public class ServiceTask extends AsyncTask<String, Void, String> {

		String action;

		public ServiceTask(String a) {
			this.action = a;
		}

		@Override
		protected String doInBackground(String... bd) {

			// Runs on a background thread; execute must be given at least two strings, the
			// operation and the request body.
			return webClient.callService(bd[0],
					bd[1]);
		}

		@SuppressLint("InlinedApi")
		@Override
		protected void onPostExecute(String result) {
		
			// An empty result is treated as a failed connection and sends the user to
			// InternetErrorActivity instead of parsing.
			if (result.equals("")) {
				try {
					// Any failure while dismissing is ignored, so navigation still happens.
					progressDialog.dismiss();
				} catch (Exception e) {
				}

				Intent localIntent = new Intent(VerificationActivity.this,
						InternetErrorActivity.class);

				VerificationActivity.this.startActivity(localIntent);
			} else {
				if(action.equals("GetVerifyVerificationCode")){
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}

					extractMessage(result, "Verification");
					// Only the exact text "Register Successfully" counts as success; any other
					// message, or null, falls through to the enter-code toast.
					if (message != null && message.equals("Register Successfully")) {
					
						// Saves the details with a true flag and marks the user logged in. The
						// clear-task flags empty the back stack, so Back from journey selection
						// cannot return here.
						session.saveUserDetails(true,regName, regPhone, regEmail);
						session.setLoggedIn(true);
						Intent localIntent = new Intent(getApplicationContext(),
								SelectJourneyActivity.class);

						localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(localIntent);
					} else {
						if (message != null && message.equals("Register Successfully")) {
							
						}
						else{
						Toast.makeText(getApplicationContext(), getString(R.string.enter_verification_code), Toast.LENGTH_LONG).show();
						}
					}
				}
				
				// A separate if rather than an else-if; because each task has a single action, at
				// most one of the two branches runs.
				if(action.equals("RegistrationApp")){
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}

				
				readResponse(result, "Registration");
				// Marks the user registered and saves the details with a false flag, unlike the
				// verify path; the toString calls need all three extras to be non-null.
				session.setRegistered(true);
				session.saveUserDetails(false,regName.toString(), regPhone.toString(), regEmail.toString() );
					
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the verification layout directly inside the frame provided by BaseActivity.
		inflater.inflate(R.layout.activity_verification, contentFrame, true);

		// Replaces the default handler for uncaught exceptions on every thread in the process, not
		// just for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
				VerificationActivity.this, "Verification Activity"));
		
		session = new SessionManager(this);
		
		
		// adding screen title on title bar
		toolbar.titleView = (TextView) findViewById(R.id.txtTitle);
		toolbar.titleView.setText(R.string.verification);
		
		
		toolbar.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		toolbar.menuButton
		.setImageResource(R.drawable.ic_action_back);
		mobileNumText=(TextView) findViewById(R.id.tv_sms);
		codeInput = (EditText) findViewById(R.id.et_VarificationCode);
		captchaText = (TextView) findViewById(R.id.tv_captcha);
		captchaInput = (EditText) findViewById(R.id.et_captcha);
		resendButton=(Button) findViewById(R.id.btn_Resend);
		captchaButton=(Button) findViewById(R.id.tv_click);
		phoneNumberText = (TextView)findViewById(R.id.tv_mob_num);
		changeMobileButton=(Button) findViewById(R.id.tv_click_mo);
		changeMobileText=(TextView) findViewById(R.id.tv_change_mobile);
		submitButton = (Button) findViewById(R.id.btn_Submit);
		captchaLayout = (LinearLayout)findViewById(R.id.et_ll_captcha);
		 
	    extras = getIntent().getExtras();
	    if (extras != null) {
	    	regName = extras.getString("REG_NAME");
	    	regPhone = extras.getString("REG_PHONE");
	    	regEmail = extras.getString("REG_EMAIL");
	    	if(regPhone != null && regPhone.length() > 0){
	    		// Splits the number for display; for example, "9876543210" becomes "98765" and
	    		// "43210", shown as "+91 98765 43210". substring(0, 5) needs at least five
	    		// characters.
	    		phonePrefix = regPhone.substring(0, 5);
	    		phoneSuffix = regPhone.substring(5);
	    		phoneNumberText.setText("+91 " +phonePrefix+" "+phoneSuffix);
	    	}
	    }
		mobileNumText.setText(getString(R.string.your_verification_number_sent_onyour_mobileno)+"\n"+getString(R.string.Please_enter_below_confirm_signup));
		
		// Swaps the change-mobile controls for the captcha row and the resend button, then shows
		// five characters drawn at random from a 32-character alphabet that leaves out i, l, o and
		// 0.
		captchaButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				captchaText.setVisibility(View.VISIBLE);
				captchaLayout.setVisibility(View.VISIBLE);
				resendButton.setVisibility(View.VISIBLE);
				captchaButton.setVisibility(View.GONE);
				changeMobileButton.setVisibility(View.GONE);
				changeMobileText.setVisibility(View.GONE);
				char[] chars = "abcdefghjkmnpqrstuvwxyz123456789"
						.toCharArray();
				StringBuilder sb = new StringBuilder();
				Random random = new Random();
				for (int i = 0; i < 5; i++) {
					char c = chars[random.nextInt(chars.length)];
					sb.append(c);
				}
				String output = sb.toString();
				captchaText.setText(output);

			}});
		// Tapping the captcha text repeats the same steps, which replaces the shown code with a
		// fresh one.
		captchaText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				captchaText.setVisibility(View.VISIBLE);
				captchaLayout.setVisibility(View.VISIBLE);
				resendButton.setVisibility(View.VISIBLE);
				captchaButton.setVisibility(View.GONE);
				changeMobileButton.setVisibility(View.GONE);
				changeMobileText.setVisibility(View.GONE);
				char[] chars = "abcdefghjkmnpqrstuvwxyz123456789"
						.toCharArray();
				StringBuilder sb = new StringBuilder();
				Random random = new Random();
				for (int i = 0; i < 5; i++) {
					char c = chars[random.nextInt(chars.length)];
					sb.append(c);
				}
				String output = sb.toString();
				captchaText.setText(output);

			}});
			
			changeMobileButton.setOnClickListener(new View.OnClickListener()
			{
			
				@Override
				public void onClick(View v) {
					// Saves the current details with an edit flag before the registration screen
					// is opened on a cleared task.
					session.saveEditDetails(true, regName, regPhone, regEmail);
					Intent	intent = new Intent(VerificationActivity.this,
							RegistrationActivity.class);
			
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				
			
			});

			resendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String captchaStringCode = captchaText.getText()
							.toString();
					String captchaInputString = captchaInput.getText()
							.toString();
					// An exact, case-sensitive comparison between the shown captcha and the typed
					// text.
					if (captchaStringCode.equals(captchaInputString)) {

						try {
							progressDialog = new ProgressDialog(
								VerificationActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog
							.setMessage(getString(R.string.sending_user_info));
					progressDialog.setCancelable(true);
					progressDialog.show();
				}

				catch (Exception e) {
				}

				ServiceTask serviceTask = new ServiceTask("RegistrationApp");
				
				// Ampersands in the name are escaped so the name can sit inside the XML request
				// body.
				serviceTask.execute("RegistrationApp", requestBuilder.buildRegistrationRequest(
						regName.toString().replaceAll("&", "&amp;"), regEmail.toString(),
						regPhone.toString(), "01-01-2011",
						"123", "192.168.2.1"));	
				// After sending, the screen returns to the change-mobile state and hides the
				// captcha row until it is requested again.
				changeMobileButton.setVisibility(View.VISIBLE);
				changeMobileText.setVisibility(View.VISIBLE);
				captchaButton.setVisibility(View.VISIBLE);
				captchaText.setVisibility(View.GONE);
				captchaLayout.setVisibility(View.GONE);
				resendButton.setVisibility(View.GONE);
					}
				
				else if(!captchaStringCode.equals(captchaInputString) ||
						captchaStringCode.equals(null))
				{
					Toast.makeText(
							getApplicationContext(),
							R.string.enter_valid_captcha_code
							,
							Toast.LENGTH_LONG).show();
				}
				// The captcha input is cleared after both a match and a mismatch.
				captchaInput.setText("");
				
			}});
			
	// Skip marks the user as registered but logged out, with blank details, and opens journey
	// selection on a cleared task.
	findViewById( R.id.btn_skip ).setOnClickListener( new View.OnClickListener() {

		@Override
		public void onClick( View v ) {
			session.setRegistered(true);
			session.saveUserDetails(true, "", "", "");
			session.setLoggedIn(false);
			
				Intent intent = new Intent(getApplicationContext(),
						SelectJourneyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

	});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Whitespace-only input counts as empty; when the input is not empty, the
				// untrimmed text is sent.
				if (codeInput.getText().toString().trim().length() <= 0) {
					Toast.makeText(
							getApplicationContext(),
							R.string.enter_verification_code
							,
							Toast.LENGTH_LONG).show();

				} else {
					progressDialog = new ProgressDialog(
							VerificationActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(R.string.verifying));
					// Unlike the resend dialog, this one cannot be cancelled, so it stays up until
					// onPostExecute dismisses it.
					progressDialog.setCancelable(false);
					progressDialog.show();
					ServiceTask serviceTask = new ServiceTask("GetVerifyVerificationCode");
					
					serviceTask.execute("GetVerifyVerificationCode", requestBuilder.buildVerificationRequest(codeInput
							.getText().toString(), regPhone));
				}
			}
		});
		// The toolbar's back icon shows the same exit dialog as onBackPressed.
		toolbar.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog = new Dialog(VerificationActivity.this);
				exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				exitDialog.setContentView(R.layout.exitdialog);
				exitDialog.setCancelable(false);
				Button bt_positive = (Button) exitDialog
						.findViewById(R.id.btnPositive);
				Button bt_negative = (Button) exitDialog
						.findViewById(R.id.btnNegative);
				bt_positive.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						exitDialog.cancel();
						VerificationActivity.this.finish();
						System.exit(0);
					}
				});
				bt_negative.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						exitDialog.cancel();

					}
				});
				exitDialog.show();
			}
		});
	}

	/**
	 * onStart and onStop only defer to the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
}
