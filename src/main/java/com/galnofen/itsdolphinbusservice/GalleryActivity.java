/*
 * Fetches gallery banners from the web service, keeps those of type "3", and shows them in a
 * ViewPager that turns its own pages every five seconds. onCreate shows a blocking progress dialog
 * and starts ImageFetchTask with a request built from today's date. The task's onPostExecute runs
 * on the UI thread and calls parseImages to fill the shared images list. It then dismisses the
 * dialog and either attaches GalleryPagerAdapter and starts slideTimer, or shows a no-data alert
 * that closes the screen. An empty reply opens InternetErrorActivity instead, and onDestroy
 * cancels slideTimer.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GalleryActivity extends BaseActivity{
	/**
	 * A separate BaseActivity instance used here only to hold the header's menu button and title
	 * view, which are found in this screen's layout.
	 */
	BaseActivity header = new BaseActivity();
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webService = new WebServiceClient();
	private ProgressDialog progressDialog;
	ViewPager pager;
	PagerAdapter adapter;
	/**
	 * Created empty in onCreate before the fetch starts, so parseImages can append to it; read
	 * afterwards by the pager adapter and by the slide task.
	 */
	List<BannerItem> images;
	Timer slideTimer;
	/**
	 * Index of the next page to show; the slide task advances it and resets it to 0 once it equals
	 * the number of images.
	 */
	int slideIndex = 0;
	
	String logTag = "Gallary Activity";
	
	/**
	 * Runs the web service call off the UI thread, with params[0] as the request name and
	 * params[1] as the request body; an empty result string is treated as a failed connection.
	 */
	public class ImageFetchTask extends AsyncTask<String, Void, String> {
		public ImageFetchTask(String fetchImageTag) {
		}

		@Override
		protected String doInBackground(String... params) {
			return webService.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			
			// An empty reply means the call failed, so the dialog is closed and the network error
			// screen is opened on top of this one.
			if (result.equals("")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
					}
				}
				
				Intent intent = new Intent(GalleryActivity.this,
						InternetErrorActivity.class);
				startActivity(intent);
			} else {
				// Appends every matching banner to images before the size check below decides
				// between showing the pager and showing the no-data alert.
				parseImages(result, "dtImages");

				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
				}
				
				if(images!=null &&  images.size()>0){
					adapter = new GalleryPagerAdapter(GalleryActivity.this,images);

					pager.setAdapter(adapter);
					
					BannerItem bannerItem = new BannerItem();
					for(int i=0;i<images.size();i++){
						bannerItem = images.get(i);
					}

					try {
					// The Handler is created here, on the UI thread, so the runnables it is given
					// change the pager on that thread and not on the Timer's worker thread.
					final Handler handler = new Handler();
					// Advances the pager one page per tick, wrapping to the first page
					final Runnable task = new Runnable() {
						public void run() {
							if(slideIndex == images.size()){
								slideIndex = 0;
							}
							// Shows the current index and then increments it; with 3 images the
							// pages go 0, 1, 2, then the check above resets the index to 0.
							pager.setCurrentItem(slideIndex++, true);
						}
					};

						slideTimer = new Timer();
						// The first tick comes after 500 ms and then one every 5000 ms; each tick
						// only posts the task to the handler.
						slideTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								handler.post(task);
							}
						}, 500, 5000);
					} catch (Exception ex) {
					}

				}
				else{
					// With no usable banners the user gets an alert that can't be cancelled, and
					// its OK button closes this activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
					builder.setMessage(R.string.nodata).setTitle(R.string.alert)
							.setCancelable(false)
							.setPositiveButton("OK", 
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int id) {
									dialog.cancel();
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

				
			}
		}
	}

	/**
	 * Walks each rootString element of the XML reply and builds a BannerItem from its child tags.
	 * Each tag is read in its own try, so a missing or malformed tag leaves that field unset by
	 * this step and the other tags are still read.
	 */
	public void parseImages(String responseString, String rootString) {

		Document doc = webService.parseXml(responseString);
		NodeList bannerItems = doc.getElementsByTagName(rootString);

		if (bannerItems.getLength() > 0) {
			for (int i = 0; i <= bannerItems.getLength(); i++) {
				Element bannerElement = (Element) bannerItems.item(i);

				BannerItem item = new BannerItem();

				if (bannerElement != null) {
					try {
						item.id = bannerElement.getElementsByTagName("ID")
								.item(0).getTextContent();
					} catch (Exception e) {
					}

					try {
						item.type = bannerElement.getElementsByTagName("Type")
								.item(0).getTextContent();
					} catch (Exception e) {
					}

					try {
						item.message = bannerElement.getElementsByTagName("Message")
								.item(0).getTextContent();
					} catch (Exception e) {
					}

					try {
						item.startDate = bannerElement.getElementsByTagName("StartDate")
								.item(0).getTextContent();
						// Replaces the raw text with epoch milliseconds as a string. If the text
						// does not match the pattern, the parse throws and startDate keeps the raw
						// text read on the line above; endDate below works the same way.
						item.startDate = String.valueOf(
								new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
										Locale.getDefault()).parse(item.startDate)
										.getTime());
					} catch (Exception e) {
					}

					try {
						item.endDate = bannerElement.getElementsByTagName("EndDate")
								.item(0).getTextContent();
						item.endDate = String.valueOf(
								new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
										Locale.getDefault()).parse(item.endDate)
										.getTime());
					} catch (Exception e) {
					}

					try {
						item.duration = bannerElement.getElementsByTagName("Duration")
								.item(0).getTextContent();

						// A missing, empty or "0" duration falls back to "5"; for example "0"
						// becomes "5" while "8" is kept.
						if (item.duration == null || item.duration.equals("")) {
							item.duration = "5";
						} else if (item.duration.equals("0")) {
							item.duration = "5";
						}
					} catch (Exception e) {
					}

					// Only banners with a non-blank ID and a type of "3" are added to images; all
					// others are dropped.
					if (item.id.trim() != null
							&& item.id.trim().length() > 0
							&& item.type.trim() != null
							&& item.type.trim().equals("3")) {
						images.add(item);
					}

				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onBackPressed() 
	{
		finish();
		
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_gallery, contentFrame, true);

		// Sends uncaught exceptions to CrashReporter, tagged with logTag, for every thread that
		// has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,logTag));
		
		// The menu button becomes a back arrow that closes the screen with the same slide
		// animation that onBackPressed uses.
		header.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		header.menuButton.setImageResource(R.drawable.ic_action_back);
		header.menuButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				finish();
				try {
					overridePendingTransition(R.anim.slide_right,
							R.anim.slide_left);
				} catch (Exception ex) {
				}
			}
		});
		
		header.titleView = (TextView) findViewById(R.id.txtTitle);
		header.titleView.setText(R.string.gallery);

		new SessionManager(this);
		
		pager = (ViewPager) findViewById(R.id.pager);
		images = new ArrayList<BannerItem>();
		
		// Today's date as day-month-year in the device's locale and time zone, used to build the
		// image request.
		DateFormat timeZoneDateFormat = new SimpleDateFormat("dd-MM-yyyy", 
		Locale.getDefault());
        Date nowDate = new Date();
        final String currentDate = timeZoneDateFormat.format(nowDate);
		
		// The dialog is shown before the task starts, and onPostExecute dismisses it on both the
		// success path and the failure path.
		try {
			progressDialog = new ProgressDialog(GalleryActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception ex) {
		}
		
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool executor is named here to keep this fetch from waiting behind other
		// tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new ImageFetchTask("FetchImageSplashScreenURL").executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					"FetchImageSplashScreenURL",requestBuilder.buildImageRequest(currentDate));
		}
		else{
			new ImageFetchTask("FetchImageSplashScreenURL").execute(
					"FetchImageSplashScreenURL",requestBuilder.buildImageRequest(currentDate));
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The slide timer would otherwise keep posting page changes after the screen is gone.
		if (slideTimer != null) {
			slideTimer.cancel();
		}
		super.onDestroy();
	}
}
