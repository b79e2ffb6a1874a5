/*
 * Shows head-office contact details and lets the user pick a city to list its branches. When the
 * device is online, onCreate starts ContactDetailsTask, which fetches the contact XML off the main
 * thread. Its onPostExecute parses the reply with parseElements, shows the active head offices,
 * replaces the stored branches when any row passes the filter, and fills the city spinner from the
 * local database. When offline or on an empty reply, the spinner is filled from the stored cities
 * alone. Choosing a city reloads the stored branches and renders the ones in that city as HTML.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Activity_ContactUs extends BaseActivity
{
	private String[] stateNameValues;
	private String[] cityAreaNameValues;
	private String[] addressValues;
	private String[] contactNumberValues;
	private String[] emailValues;
	private String[] orderByValues;

	String tag = "Activity_ContactUs";
	/**
	 * Reused while iterating branches in the selection handler; parseElements has its own local
	 * variable of the same name.
	 */
	ContactBranch currentBranch;

	/**
	 * Parallel arrays filled by parseElements with one slot per matching XML element, so index i
	 * in each describes the same element. A field whose tag is missing or can't be parsed keeps
	 * the null or 0 default.
	 */
	private String[] cityNameValues;
	private String[] cityAreaValues;
	private String[] addressValuesXml;
	private String[] stateValues;
	private String[] contactValues;
	private String[] emailValuesXml;
	private int[] isHeadOffice;
	private int[] isActive;
	private int[] ids;

	/**
	 * Used only as a holder for the title bar views found in this activity's layout.
	 */
	BaseActivity titleBar = new BaseActivity();
	TextView customerCareView;
	TextView detailText;

	Spinner branchSpinner;
	ArrayAdapter<String> cityAdapter;
	SessionManager prefs;

	WebServiceClient webService;
	RequestBuilder requestBuilder;
	private NetworkChecker networkChecker;

	private ActivityHelper database;
	/**
	 * Spinner entries: slot 0 is the prompt string and slots 1..n are city names from the local
	 * database, so spinner position p maps to cityList[p].
	 */
	String[] cityList;
	
	/**
	 * Starts as the head-office heading set in onCreate and grows by one text block for each
	 * active head-office element in a reply.
	 */
	String headOfficeText = "";

	/**
	 * The services are created at construction, so they exist before onCreate starts the task.
	 */
	public Activity_ContactUs() {
		webService = new WebServiceClient();
		requestBuilder = new RequestBuilder();
	}

	/**
	 * Runs one web-service call in the background. Apart from an empty reply, onPostExecute
	 * handles a result only when requestName is "GetContactDetails".
	 */
	public class ContactDetailsTask extends AsyncTask<String, Void, String> {
		String requestName;

		public ContactDetailsTask(String requestName) {
			// Kept so onPostExecute, which runs on the main thread, knows which reply it received.
			this.requestName = requestName;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the service name and params[1] is the request body from RequestBuilder;
			// the returned string is the raw XML reply.
			return webService.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result)

		{
			// TextUtils.isEmpty is true for both null and "", so a failed call and an empty reply
			// both take this branch.
			if (TextUtils.isEmpty(result)) {
				// No response: fall back to the cities stored locally
				detailText.setText("");
				Cursor cursor = null;
				cursor = database.getCityCursor();

				// One extra slot holds the prompt; for example, 3 stored cities give a 4-entry
				// array with the cities at 1, 2 and 3.
				cityList = new String[cursor.getCount() + 1];
				cityList[0] = getString(R.string.SelectBranchCitycontactus);

				int index = 1;
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						do {
							cityList[index] = cursor.getString(cursor
									.getColumnIndex("City_Name"));
							index++;
						} while (cursor.moveToNext());
					}
				}
				cursor.close();
				cityAdapter = new ArrayAdapter<String>(
						Activity_ContactUs.this, R.layout.spinner_item, cityList);
				
				cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				branchSpinner.setAdapter(cityAdapter);
			} else {
				if (requestName.equals("GetContactDetails")) {
					detailText.setText("");
					
					// Refills the parallel arrays and appends the filtered rows to branches.
					parseElements(result, "GetContactDetails");

					if (ids != null && ids.length > 0) {
						for (int i = 0; i < ids.length; i++) {

							// Both flags must equal 1; a row missing either tag keeps 0 from
							// parseElements and is left out.
							if (isHeadOffice[i] == 1 && isActive[i] ==1) {			
								// Each field is wrapped in body tags and passed through
								// Html.fromHtml to strip its markup, then joined with newlines as
								// plain text. One head office adds a line break followed by six
								// lines: area, city, address, state, number and email.
								headOfficeText = headOfficeText + "\n"
										+Html.fromHtml("<body>" +cityAreaValues[i]+ "</body>")+"\n"
										+Html.fromHtml("<body>" +cityNameValues[i]+ "</body>")+ "\n"
										+Html.fromHtml("<body>" + addressValuesXml[i] + "</body>")+"\n"
										+Html.fromHtml("<body>" +stateValues[i]+ "</body>")+"\n"
										+Html.fromHtml("<body>" +contactValues[i]+ "</body>")+"\n"
										+Html.fromHtml("<body>" + emailValuesXml[i] + "</body>");						
							}
							
						}
						
						// The whole accumulated text, heading included, replaces the view's
						// content.
						customerCareView.setText(""+headOfficeText);
					}
					// branches holds only the rows kept by the filter in parseElements. When none
					// passed, the stored table is left as it is and the spinner is built from it.
					if (branches != null && branches.size() > 0) {
						// Replace the stored branches with the received ones
						database.clearBranches();
						database.insertBranches(branches);
						database.saveBranches();
						
						Cursor cursor = null;

						// Cities come from the database just written, not from the reply, so the
						// spinner matches what the selection handler later reads.
						cursor = database.getCityCursor();

						cityList = new String[cursor.getCount() + 1];
						cityList[0] = getString(R.string.SelectBranchCitycontactus);

						int index = 1;
						if (cursor.moveToFirst()) {
							do {
								cityList[index] = cursor
										.getString(cursor
												.getColumnIndex("City_Name"));
								index++;
							} while (cursor.moveToNext());

						}

						cursor.close();
						cityAdapter = new ArrayAdapter<String>(
								Activity_ContactUs.this, R.layout.spinner_item,
								cityList);
					
						cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);
						branchSpinner.setAdapter(cityAdapter);
					} else {
						Cursor cursor = null;

						cursor = database.getCityCursor();

						cityList = new String[cursor.getCount() + 1];
						cityList[0] = getString(R.string.SelectBranchCitycontactus);

						int index = 1;
						if (cursor.getCount() > 0) {
							if (cursor.moveToFirst()) {
								do {
									cityList[index] = cursor
											.getString(cursor
													.getColumnIndex("City_Name"));
									index++;
								} while (cursor.moveToNext());
							}
						}
						cursor.close();
						cityAdapter = new ArrayAdapter<String>(
								Activity_ContactUs.this, R.layout.spinner_item,
								cityList);
				
						cityAdapter
								.setDropDownViewResource(R.layout.autocomplete_items);
						branchSpinner.setAdapter(cityAdapter);
					}
					// The helper is closed here after either path of a non-empty GetContactDetails
					// reply.
					database.close();
				}
			}
		}
	}

	private List<ContactBranch> branches;

	/**
	 * Reads every element named serviceName in the reply. Each field is read in its own try block,
	 * so one missing or malformed tag skips only that field. The arrays are reallocated on each
	 * call to the node count; a reply with no such element leaves them all empty and adds no
	 * branch.
	 */
	public void parseElements(String response, String serviceName) {
		Element element = null;
		NodeList nodeList = webService.parseXml(response).getElementsByTagName(serviceName);

		cityNameValues = new String[nodeList.getLength()];
		cityAreaValues = new String[nodeList.getLength()];
		addressValuesXml = new String[nodeList.getLength()];
		stateValues = new String[nodeList.getLength()];
		contactValues = new String[nodeList.getLength()];
		emailValuesXml = new String[nodeList.getLength()];
		isHeadOffice = new int[nodeList.getLength()];
		ids = new int[nodeList.getLength()];
		isActive = new int[nodeList.getLength()];

		ContactBranch currentBranch;
		if (nodeList.getLength() > 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);

				currentBranch = new ContactBranch();

				if (element != null) {
					try	{
						// item(0) is null when the tag is absent, so getTextContent throws and the
						// empty catch leaves the default value.
						ids[i] = Integer.parseInt(element.getElementsByTagName("ID").item(0).getTextContent());
					} catch (Exception ex)
					{
					}

					try
					{
						cityNameValues[i] = element.getElementsByTagName("CityName")
								.item(0).getTextContent();
					} 
					catch (Exception ex)
					{
					}

					try 
					{
						cityAreaValues[i] = element
								.getElementsByTagName("CityAreaName").item(0)
								.getTextContent();
					} 
					catch (Exception ex) 
					{
					}

					try 
					{
						addressValuesXml[i] = element
								.getElementsByTagName("Address").item(0)
								.getTextContent();
					} 
					catch (Exception ex) 
					{

					}

					try
					{
						stateValues[i] = element.getElementsByTagName("StateName")
								.item(0).getTextContent();
					} catch (Exception ex) 
					{

					}

					try {
						contactValues[i] = element
								.getElementsByTagName("ContactNumber").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						emailValuesXml[i] = element
								.getElementsByTagName("EmailID").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						// Integer.parseInt throws on non-numeric text and leaves 0, which the
						// head-office check treats as not a head office.
						isHeadOffice[i] = Integer.parseInt(element.getElementsByTagName("IsHoOffice")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						isActive[i] = Integer.parseInt(element.getElementsByTagName("IsActive")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}

					try {
						element
								.getElementsByTagName("ID").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}
					
					try {
						// orderBy and isActive stay null when their tags are absent, and the
						// filter below then rejects the branch.
						currentBranch.orderBy = element
								.getElementsByTagName("OrderBy").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						element
								.getElementsByTagName("Status").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.cityName = element
								.getElementsByTagName("CityName").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.cityAreaName = element
								.getElementsByTagName("CityAreaName").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.address = element
								.getElementsByTagName("Address").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.stateName = element
								.getElementsByTagName("StateName").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.contactNumber = element
								.getElementsByTagName("ContactNumber").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.emailId = element
								.getElementsByTagName("EmailID").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.isActive = element
								.getElementsByTagName("IsActive").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.createDate = element
								.getElementsByTagName("CreateDate").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					try {
						currentBranch.modifyDate = element
								.getElementsByTagName("ModifyDate").item(0)
								.getTextContent();
					} catch (Exception ex) {
					}

					// Only active branches with an order are kept
					if (currentBranch.orderBy != null && currentBranch.orderBy.length() > 0 && "1".equals(currentBranch.isActive)) {
						// Adds to the list that onCreate creates. isActive is compared as text, so
						// "1" passes while "01" or " 1" does not.
						branches.add(currentBranch);
					}

				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		try {

			// Called after finish to set the closing animation; any exception from it is ignored.
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// contentFrame comes from BaseActivity; the contact layout is attached inside it.
		inflater.inflate(R.layout.activity_contact_us, contentFrame, true);
		TextView contactUsTitle = (TextView) findViewById(R.id.tv_contact_Us);
		customerCareView = (TextView) findViewById(R.id.txtCustomerCare);
		detailText = (TextView) findViewById(R.id.tv_contactUs_detail);

		branchSpinner = (Spinner) findViewById(R.id.sp_contact_Us);

		networkChecker = new NetworkChecker(this);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));
		// Replaces the process-wide default handler with the crash reporter for this screen.
		titleBar.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		titleBar.menuButton.setImageResource(R.drawable.ic_action_back);
		titleBar.menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				try {

					overridePendingTransition(R.anim.slide_right,
							R.anim.slide_left);
				} catch (Exception e) {
				}
			}
		});

		// Seeds the head-office text with its heading before any reply is appended.
		headOfficeText = getString(R.string.head_office);
	
		titleBar.titleView = (TextView) findViewById(R.id.txtTitle);
		titleBar.titleView.setText(R.string.ContactUs);

		prefs = new SessionManager(this);
		database = new ActivityHelper(this);

		// Must exist before the task's parseElements adds to it.
		branches = new ArrayList<ContactBranch>();
		new ArrayList<String>();
		// The "please wait" text stays until a reply arrives or the offline path clears it.
		detailText.setText(R.string.PleaseWait);
		detailText.setVisibility(TextView.VISIBLE);
		if (networkChecker.isConnected())
		{
			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor, so the thread pool lets this request run alongside other tasks; older
			// platforms use plain execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new ContactDetailsTask("GetContactDetails").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "GetContactDetails",
						requestBuilder.buildRequest() });
			}
			else
			{
				new ContactDetailsTask("GetContactDetails").execute(new String[] { "GetContactDetails",
						requestBuilder.buildRequest() });
			}
		} 
		else 
		{
			// Offline: show the cities stored locally
			detailText.setText("");
			Cursor cursor = null;
			cursor = database.getCityCursor();

			// Same prompt-plus-cities build as the task's empty-reply path.
			cityList = new String[cursor.getCount() + 1];
			cityList[0] = getString(R.string.SelectBranchCitycontactus);

			int index = 1;
			if (cursor.getCount() > 0) 
			{
				if (cursor.moveToFirst()) 
				{
					do 
					{
						cityList[index] = cursor.getString(cursor.getColumnIndex("City_Name"));
						index++;
					} 
					while (cursor.moveToNext());
				}
			}
			cursor.close();
			// spinner_item draws the closed spinner and autocomplete_items draws each drop-down
			// row.
			cityAdapter = new ArrayAdapter<String>(Activity_ContactUs.this, R.layout.spinner_item, cityList);
			
			cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);
			branchSpinner.setAdapter(cityAdapter);
		}

		// In the offline case the listener is attached after the adapter; in the online case it is
		// attached before, because the adapter only arrives with the reply.
		branchSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Position 0 is the prompt and blanks the details. Any other position matches one
				// i, whose city is looked up and rendered.
				for (int i = 0; i <= cityList.length; i++) 
				{
					if(position == 0)
					{
					
						detailText.setText(" ");
					}
					else if (position == i) {
						// Spinner positions line up with cityList, so position 2 selects
						// cityList[2], the second stored city.
						final String cityName = cityList[i];
						prefs = new SessionManager(Activity_ContactUs.this);
						// The chosen city's id is looked up in the database and saved in the
						// session preferences.
						String cityId = String.valueOf(database.getCityId(cityName));
					
						prefs.saveCityId(cityId);
						String htmlText = "";
						// Reloads all stored branches every time, so the display shows the last
						// saved set, whether it came from this session's reply or an earlier one.
						branches = database.getBranches();
						orderByValues = new String[branches.size()];
						cityAreaNameValues = new String[branches.size()];
						addressValues = new String[branches.size()];
						stateNameValues = new String[branches.size()];
						contactNumberValues = new String[branches.size()];
						emailValues = new String[branches.size()];
						
							// checked only marks that the first matching branch has been written;
							// later matches add the same blocks with slightly different spacing.
							int checked = 0;
							
							// Build the HTML of all branches in the selected city
							for (int k = 0; k < branches.size(); k++) 
							{
										currentBranch = new ContactBranch();
										currentBranch = branches.get(k);
										String strCityName = currentBranch.cityName;
									
										// Exact, case-sensitive match between the branch's city
										// and the spinner text.
										if (strCityName != null && strCityName.equals(cityName))
										{
												detailText.setVisibility(TextView.VISIBLE);
												if(checked ==0)
												{

													String cityAreaName=currentBranch.cityAreaName;
													String addressb=currentBranch.address;
													String stateName =currentBranch.stateName;
													String contactb=currentBranch.contactNumber ;
													String emailb=currentBranch.emailId;
													
													// With no email an empty paragraph follows the
													// number; otherwise the email gets its own paragraph
													// after it.
													if(emailb==null)
													{
														
														String text="<p><h2><u><b>"+cityAreaName+"</u></b></h2></p>"
																	+ "<p>"+addressb+"</p>"
																	+ "<p> "+cityName + ", "+stateName+"</p>"
																	+ ""+contactb+"<p></p>";
														htmlText = htmlText.concat(text);
													}
													else
													{
														
														
														String text="<p><h2><u><b>"+cityAreaName+"</u ></b></h2></p>"
																	+ "<p>"+addressb+"</p>"
																	+ "<p> "+cityName + ", "+stateName+"</p>"
																	+ ""+contactb+"<p>"+emailb+"</p>";
														htmlText = htmlText.concat(text);
													}
													
													
													checked = 1;
												}
												else
												{
													
													String cityAreaName=currentBranch.cityAreaName;
													String addressb=currentBranch.address;
													String stateName =currentBranch.stateName;
													String contactb=currentBranch.contactNumber ;
													String emailb=currentBranch.emailId;
													
													if(emailb==null)
													{
														
														String text="<p><h2><u><b>"+cityAreaName+"</u></b></h2></p>"
																+ "  <p>"+addressb+"</p>"
																+ "<p> "+cityName + ", "+stateName+"</p>"
																+ ""+contactb+"<p></p>";
														htmlText = htmlText.concat(text);
													}
													else
													{
														
														
														String text="<p><h2><u><b>"+cityAreaName+"</u></b></h2></p>"
																+ " <p>"+addressb+"</p>"
																+ "<p> "+cityName + ", "+stateName+"</p>"
																+ ""+contactb+"<p>"+emailb+"</p>";
														htmlText = htmlText.concat(text);
													}
											}
										}
							}
							
						// Wraps the joined blocks and converts the HTML to styled text for the
						// view; if no branch matched, htmlText stays "" and the view shows only
						// the empty wrapper.
						detailText.setText(Html.fromHtml(
								"<body><p>\n" + htmlText + "\n</p></body>"));
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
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
