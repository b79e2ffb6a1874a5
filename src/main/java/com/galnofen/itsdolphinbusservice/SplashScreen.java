/*
 * Shows the launch screen, sets up a device id and the local database, and asks a web service
 * whether a newer app version exists. onCreate stores the installed version, prepares the database
 * and starts VersionCheckTask. The task's reply comes back on the UI thread, where parseXmlFields
 * fills the latest version code, update type and activity list fields that onPostExecute then
 * reads. Depending on those values the user goes on to SelectJourneyActivity, sees an update
 * dialog that leads to Google Play, or is sent to InternetErrorActivity when the reply is empty.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;

public class SplashScreen extends Activity {
	SessionManager settingsStore;
	ActivityHelper localDb;
	/**
	 * Update type read from AM_AppDownloadType. onPostExecute treats 0 and 1 as optional updates
	 * with a "not now" button and 2 as mandatory. It stays 0 if the reply has no parsable value.
	 */
	private int updateType;
	/**
	 * Comma-separated names from the Activity element. It is only filled when that text is longer
	 * than one character, so it can stay null.
	 */
	private String[] activityNames;
	/**
	 * Newest version code from the reply. It stays 0 when the value is missing or not a number, so
	 * no update is offered for any installed version of 0 or more.
	 */
	private int latestVersionCode;
	int currentVersionCode;
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webClient = new WebServiceClient();
	private Dialog updateDialog;
	/**
	 * Kept so that onBackPressed can cancel the request while it is still running.
	 */
	VersionCheckTask checkInfo;
	/**
	 * Starts empty, so the length check in onPostExecute fails until a reply supplies a list.
	 */
	private String activityList = "";
	String randomId;
	/**
	 * Static, so it can be read from anywhere once onCreate has set it. It holds either a random
	 * id or the system's Android ID.
	 */
	public static String deviceId;


	/**
	 * Reads the version fields from each element with tag pTag, and a later element overwrites
	 * values from an earlier one. Each field sits in its own try, so a missing or non-numeric
	 * field is skipped and keeps its earlier value while the other fields are still read. A null
	 * document or no matching elements leaves all fields untouched.
	 */
	public void parseXmlFields(String xmlString, String pTag) {
		Document doc = webClient.parseXml(xmlString);
		NodeList nodeList = null;
		if (doc != null) {
			nodeList = doc.getElementsByTagName(pTag);
		}
		if (nodeList != null) {
			if (nodeList.getLength() > 0) {
				for (int s = 0; s <= nodeList.getLength(); s++) {
					Element fstElmnt = (Element) nodeList.item(s);
					try {
						fstElmnt.getElementsByTagName("AM_AppName").item(0)
								.getTextContent();
					} catch (Exception e) {
					}
					try {
						fstElmnt.getElementsByTagName("AM_VersionName").item(0)
								.getTextContent();
					} catch (Exception e) {
					}
					// For example, <AM_VersionCode>12</AM_VersionCode> sets latestVersionCode to
					// 12. "12a" throws NumberFormatException and leaves the old value.
					try {
						latestVersionCode = Integer
								.parseInt(fstElmnt
										.getElementsByTagName("AM_VersionCode")
										.item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						updateType = Integer
								.parseInt(fstElmnt
										.getElementsByTagName(
												"AM_AppDownloadType").item(0)
										.getTextContent());
					} catch (Exception e) {
					}
					try {
						activityList = fstElmnt
								.getElementsByTagName("Activity").item(0)
								.getTextContent();
						// A one-character list is ignored, so activityNames keeps whatever it held
						// before.
						if (activityList != null && activityList.length() > 1) {
							activityNames = activityList.split(",");
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Closes the splash screen and cancels the version check, so its reply is dropped.
	 */
	@Override
    public void onBackPressed() {
        if (checkInfo != null) {
            // Passing true also interrupts the background thread that is running the call.
            checkInfo.cancel(true);
        }
        this.finish();
        return;
    }
	
	/**
	 * Sets the crash handler, device id and stored version info, then prepares the database and
	 * starts the version request. The reply is handled in VersionCheckTask.onPostExecute.
	 */
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		String versionName = "";
		int versionCode = 0;
		settingsStore = new SessionManager(this);
		localDb = new ActivityHelper(this);
		// Installs a process-wide handler for uncaught exceptions on every thread, labelled with
		// this screen. A later screen that calls this again replaces it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				"Splash Activity"));
		// Before Gingerbread, a new 16-character id is drawn on each launch from 36 lowercase
		// letters and digits, and this code does not store it. Later versions read ANDROID_ID from
		// the system settings.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) 
		{
			char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
			StringBuilder sb = new StringBuilder();
			Random random = new Random();
			for (int i = 0; i < 16; i++) 
			{
				char c = chars[random.nextInt(chars.length)];
				sb.append(c);
			}
			randomId = sb.toString();
			deviceId=randomId;
		}
		else
		{
			deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		versionCode = pInfo.versionCode;
		// The installed version is stored before any network call, so it is saved even when the
		// check later fails.
		settingsStore.saveVersionInfo(pInfo.versionCode, pInfo.versionName);
		getApplicationContext().getPackageName();
		currentVersionCode = pInfo.versionCode;
		try {
			// The database is created, opened and closed before the request. If any of these steps
			// throws, the empty catch also skips the version request and the splash stays as it
			// is.
			localDb.createDatabase();
			localDb.openDatabase();
			localDb.close();
			// The constructor name selects the branch in onPostExecute, while the first execute
			// argument is the service method handed to callService. Both must be
			// "CheckVersionInfo" for the reply to be parsed.
			checkInfo = new VersionCheckTask(
					"CheckVersionInfo");
			checkInfo
					.execute(
							"CheckVersionInfo",
							requestBuilder
									.buildVersionRequest(
											251,
											versionName, versionCode));
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs the web-service call off the UI thread and handles the reply back on it. execute passes
	 * the method name first and the request body second.
	 */
	public class VersionCheckTask extends AsyncTask<String, Void, String> {
		String taskName;

		public VersionCheckTask(String pTaskName) {
			taskName = pTaskName;
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns whatever callService gives. An empty or null string is treated as a failed
			// connection.
			return webClient.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// TextUtils.isEmpty covers both null and empty replies. This screen is not finished
			// when the error screen opens.
			if (TextUtils.isEmpty(result)) {
				Intent i = new Intent(SplashScreen.this,
						InternetErrorActivity.class);
				i.putExtra("caller", "SplashScreen");
				startActivity(i);
			} else {
				if (taskName.equals("CheckVersionInfo")) {
					parseXmlFields(result, "VersionCheck");
					// Saved even when parsing found nothing; in that case both values are still 0.
					settingsStore.saveUpdateInfo(latestVersionCode, updateType);
					// saveActivities takes exactly ten names, so a list with fewer entries keeps
					// the stored flags.
					if (activityList != null && activityList.length() > 1 && activityNames.length >= 10) {
						settingsStore.saveActivities(activityNames[0],
								activityNames[1], activityNames[2],
								activityNames[3], activityNames[4],
								activityNames[5], activityNames[6],
								activityNames[7], activityNames[8],
								activityNames[9]);
					}
					// Example: installed 5, latest 7 and type 1 builds the dialog below and shows
					// it at the final show call. Installed 7 and latest 7 goes straight to
					// SelectJourneyActivity.
					if (currentVersionCode < latestVersionCode) {
					// Type 0 builds and shows its dialog here, then reaches the else below and
					// returns before the final show.
					if (currentVersionCode < latestVersionCode
							&& currentVersionCode < latestVersionCode
							&& updateType == 0) 
					{
						updateDialog = new Dialog(SplashScreen.this);
						updateDialog.setTitle(getResources().getString(
								R.string.newupdateavilable));
						updateDialog.setContentView(R.layout.exitdialog);
						// Not cancelable, so neither back nor an outside tap closes it and one of
						// its buttons must be pressed.
						updateDialog.setCancelable(false);
						TextView lblVersion = (TextView) updateDialog
								.findViewById(R.id.txtTitle);
						lblVersion.setText(getResources().getString(
								R.string.newversionavailable));
						Button btnUpdate = (Button) updateDialog
								.findViewById(R.id.btnPositive);
						btnUpdate.setText(getResources().getString(
								R.string.updatenow));
						Button btnCancel = (Button) updateDialog
								.findViewById(R.id.btnNegative);
						btnCancel.setText(getResources().getString(
								R.string.notnow));
						btnUpdate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateDialog.cancel();
								try {
									// Tries the store app first; if no app handles the market
									// scheme, the web listing opens instead. In both cases the
									// splash finishes.
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id=com.galnofen.itsdolphinbusservice")));
									finish();
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id=com.galnofen.itsdolphinbusservice")));
									finish();
								}
							}
						});
						// "Not now" continues to the journey screen as if no update existed.
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateDialog.cancel();
								Intent i = new Intent(SplashScreen.this,
										SelectJourneyActivity.class);
								startActivity(i);
								finish();
							}
						});
						updateDialog.show();
					}
					// Type 1 builds the same dialog as type 0 but leaves the showing to the shared
					// show call below.
					if (currentVersionCode < latestVersionCode
							&& currentVersionCode < latestVersionCode
							&& updateType == 1) 
					{
						updateDialog = new Dialog(SplashScreen.this);
						updateDialog.setTitle(getResources().getString(
								R.string.newupdateavilable));
						updateDialog.setContentView(R.layout.exitdialog);
						updateDialog.setCancelable(false);
						TextView lblVersion = (TextView) updateDialog
								.findViewById(R.id.txtTitle);
						lblVersion.setText(getResources().getString(
								R.string.newversionavailable));
						Button btnUpdate = (Button) updateDialog
								.findViewById(R.id.btnPositive);
						btnUpdate.setText(getResources().getString(
								R.string.updatenow));
						Button btnCancel = (Button) updateDialog
								.findViewById(R.id.btnNegative);
						btnCancel.setText(getResources().getString(
								R.string.notnow));
						btnUpdate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateDialog.cancel();
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id=com.galnofen.itsdolphinbusservice")));
									finish();
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id=com.galnofen.itsdolphinbusservice")));
									finish();
								}
							}
						});
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateDialog.cancel();
								Intent i = new Intent(SplashScreen.this,
										SelectJourneyActivity.class);
								startActivity(i);
								finish();
							}
						});
					} else {
						// Reached for every type other than 1. Type 0 has already shown its
						// dialog, and any type other than 2 returns here without opening a dialog
						// or leaving the splash.
						if (currentVersionCode < latestVersionCode
								&& currentVersionCode < latestVersionCode
								&& updateType == 2) {
							// no "not now" option: the update is mandatory
							updateDialog = new Dialog(SplashScreen.this);
							updateDialog.setTitle(getResources().getString(
									R.string.newupdateavilable));
							updateDialog.setContentView(R.layout.exitdialog);
							updateDialog.setCancelable(false);
							TextView lblVersion = (TextView) updateDialog
									.findViewById(R.id.txtTitle);
							lblVersion.setText(getResources().getString(
									R.string.newversionavailable));
							Button btnUpdate = (Button) updateDialog
									.findViewById(R.id.btnPositive);
							btnUpdate.setText(getResources().getString(
									R.string.updatenow));
							Button btnCancel = (Button) updateDialog
									.findViewById(R.id.btnNegative);
							btnCancel.setVisibility(View.GONE);
							btnUpdate.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									updateDialog.cancel();
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id=com.galnofen.itsdolphinbusservice")));
										finish();
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("http://play.google.com/store/apps/details?id=com.galnofen.itsdolphinbusservice")));
										finish();
									}
								}
							});
						} else {
							return;
						}
					}
						// Shows the dialog built for type 1 or type 2.
						updateDialog.show();
					} else {
						// No newer version, so the app moves on to the journey screen and finishes
						// the splash.
						Intent i = new Intent(SplashScreen.this,
								SelectJourneyActivity.class);
						startActivity(i);
						finish();
					}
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
}
