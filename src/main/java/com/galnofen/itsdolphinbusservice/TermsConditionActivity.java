/*
 * Shows the cancellation policy and terms text fetched from a web service in a WebView added under
 * the toolbar. onCreate inflates the layout into the base activity's content frame, sets up the
 * toolbar button and title, shows a blocking progress dialog and starts TermsLoadTask. When the
 * reply arrives, the dialog is dismissed. The terms are then parsed into termsText and rendered as
 * HTML, or an empty reply opens InternetErrorActivity. Back, through either the key or the toolbar
 * button, finishes the screen with a slide animation.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TermsConditionActivity extends BaseActivity {
	private WebView termsWebView;
	/**
	 * A separate BaseActivity object, used only to hold references to this screen's toolbar views.
	 */
	BaseActivity toolbarHolder = new BaseActivity();
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webClient = new WebServiceClient();
	private ProgressDialog loadingDialog;
	/**
	 * Starts empty, so a reply without the terms element renders a blank page.
	 */
	private String termsText = "";
	String screenName = "Term Condition Activity";
	
	/**
	 * Takes the TermsAndConditions text from each pTag element. The last element that has it wins,
	 * and null elements or elements without it are skipped.
	 */
	public void parseTermsXml(String xmlString, String pTag) {
		Document doc = webClient.parseXml(xmlString);
		NodeList nodeList = doc.getElementsByTagName(pTag);
		if (nodeList.getLength() > 0) {
			for (int s = 0; s <= nodeList.getLength(); s++) {
				Element fstElmnt = (Element) nodeList.item(s);
				if (fstElmnt != null) {
					try {
						termsText = fstElmnt
								.getElementsByTagName("TermsAndConditions")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * back button handling
	 */
	@Override
	public void onBackPressed() {
		// The transition is set right after finish so that it applies to this exit.
		this.finish();
		try {
			this.overridePendingTransition(R.anim.slide_right,
					R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				screenName));
		// add and render your layout into the baseActivity
		inflater.inflate(R.layout.activity_termscondition, contentFrame, true);
		// The WebView is created in code and appended to the bText container instead of being
		// declared in the layout.
		termsWebView = new WebView(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.bText);
		ll.addView(termsWebView);
		
		// assign and update to view
		toolbarHolder.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		// change button image
		toolbarHolder.menuButton.setImageResource(R.drawable.ic_action_back);
		// The toolbar button acts like back: it finishes the screen with the same slide animation.
		toolbarHolder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TermsConditionActivity.this.finish();
				try {
					TermsConditionActivity.this.overridePendingTransition(R.anim.slide_right,
							R.anim.slide_left);
				} catch (Exception e) {
				}
			}
		});
		toolbarHolder.titleView = (TextView) findViewById(R.id.txtTitle);
		toolbarHolder.titleView.setText(R.string.TermsAndConditions);
		new SessionManager(this);
		try 
		{
			// Not cancelable, so the user waits for the reply. It is dismissed in onPostExecute or
			// onDestroy.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage("Loading....");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		} 
		catch(Exception e) {}
		// From Honeycomb on, execute would queue this task behind other AsyncTasks on one serial
		// thread, while the thread pool lets it start at once. Older versions already run tasks in
		// parallel with execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			TermsLoadTask loadTask = new TermsLoadTask(
					"GetCancellationPolicyAndTermsAndConditions_B2C");
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"GetCancellationPolicyAndTermsAndConditions_B2C",
					requestBuilder.buildTermsRequest());
		}
		else
		{
			TermsLoadTask loadTask = new TermsLoadTask(
					"GetCancellationPolicyAndTermsAndConditions_B2C");
			loadTask.execute("GetCancellationPolicyAndTermsAndConditions_B2C",
					requestBuilder.buildTermsRequest());
		}
	}

	public class TermsLoadTask extends AsyncTask<String, Void, String> {
		String taskName;

		public TermsLoadTask(String pTaskName) {
			this.taskName = pTaskName;
		}

		@Override
		protected String doInBackground(String... params) {
			// Overwrites the constructor name with the method name; here both are the same string.
			taskName = params[0];
			return webClient.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply means the call failed. The dialog is closed before the error screen
			// opens, and this activity stays underneath it.
			if (result.equals("")) 
			{
				if (loadingDialog != null) 
				{
					if (loadingDialog.isShowing()) 
					{
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {

						}
					}
				}
				Intent i = new Intent(TermsConditionActivity.this,
						InternetErrorActivity.class);
				i.putExtra("caller", "TermsConditionActivity");
				startActivity(i);
			} 
			else 
			{
				if (taskName.equals("GetCancellationPolicyAndTermsAndConditions_B2C")) 
				{
					if (loadingDialog != null) {
						if (loadingDialog.isShowing()) {
							try {
								loadingDialog.dismiss();
							} catch (Exception e) {

							}
						}
					}
					parseTermsXml(result,
							"CancellationPolicyAndTermsAndConditions");
					termsWebView.setVerticalScrollBarEnabled(true);
					// The parsed text is rendered as HTML, and "utf-8" is passed as the encoding. With
					// a base URL the text is not read as URL-encoded, so '%' and '#' show as typed.
					termsWebView
							.loadDataWithBaseURL(null, termsText, "text/html", "utf-8", null);
				}
			}
		}
	}

	/**
	 * Both lifecycle overrides only call through to the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Dismissing here stops the dialog from outliving the activity's window when the activity is
	 * destroyed before the reply arrives.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
