/*
 * Lists the signed-in user's bookings and shows the details of a tapped confirmed booking.
 * onCreate reads the session token: with none it shows a login dialog, otherwise it shows a
 * progress dialog and starts BookingFetchTask. The task's onPostExecute calls parseBookings, which
 * fills parallel arrays indexed by booking position, then builds a BookingAdapter from them and
 * either attaches it or shows the empty view. The list's click handler reads the same arrays at
 * the tapped position, so the arrays and the adapter must come from the same parse.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyBookingActivity extends BaseActivity {
	/**
	 * A separate BaseActivity instance that holds this screen's header button and title view.
	 */
	BaseActivity header = new BaseActivity();
	ProgressDialog progressDialog;
	SessionManager session;
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient webService = new WebServiceClient();
	ListView bookingList;
	BookingAdapter bookingAdapter;
	TextView emptyView;

	String token;

	private Dialog loginDialog;
	/**
	 * Copies of the tapped booking's fields, overwritten on each list click.
	 */
	int pnr, orderId, status, fare;
	String pnrText, customerName, route, seatList, journeyDate, customerEmail,
			bookingDetails, selectedJourneyDate, pickupTime, cityTime,pickupName;

	/**
	 * Parallel arrays with one slot per Verification element in the last reply; index i in each
	 * array refers to the same booking, and the click handler reads them by list position.
	 */
	int[] pnrNumbers, orderStatuses, orderIds, amounts;
	String[] customerNames, subRoutes, seatLists, journeyDates,
			customerEmails, pickupTimes, cityTimes, pickupNames;
	
	/**
	 * requestName is set in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute
	 * after doInBackground returns, so the name is already set when it is read.
	 */
	public class BookingFetchTask extends AsyncTask<String, Void, String> {

		String requestName;

		@Override
		protected String doInBackground(String... params) {
			requestName = params[0];
			return webService.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {

			// An empty reply means the call failed, so the dialog is closed and the network error
			// screen is opened.
			if (result.equals("")) {
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
				}
				Intent intent = new Intent(MyBookingActivity.this,
						InternetErrorActivity.class);
				startActivity(intent);
			} else {
				// Only the GetMyBooking reply is handled; a result for any other request name is
				// ignored.
				if (requestName.equals("GetMyBooking")) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
					}
					parseBookings(result, "Verification");

					bookingAdapter = new BookingAdapter(
							MyBookingActivity.this, customerNames,orderIds, pnrNumbers,
							journeyDates, pickupTimes, subRoutes, seatLists,
							orderStatuses, pickupNames);

					// A count of zero shows a toast and the empty-view text, and no adapter is
					// attached to the list.
					if (bookingAdapter.getCount() == 0) {
						Toast.makeText(MyBookingActivity.this,
								R.string.no_detail_available, Toast.LENGTH_SHORT)
								.show();
						
						emptyView.setVisibility(View.VISIBLE);
					} else {
						try {
							bookingList.setAdapter(bookingAdapter);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * All twelve arrays are reallocated to the element count before filling, so a reply with 3
	 * Verification elements yields arrays of length 3. Each field is read in its own try: a
	 * missing tag or non-numeric text leaves 0 in the int arrays and null in the String arrays,
	 * and the remaining fields are still read.
	 */
	public void parseBookings(String responseString, String rootString) {

		Document doc = webService.parseXml(responseString);
		NodeList bookingItems = doc.getElementsByTagName(rootString);

		pnrNumbers = new int[bookingItems.getLength()];
		customerNames = new String[bookingItems.getLength()];
		subRoutes = new String[bookingItems.getLength()];
		orderStatuses = new int[bookingItems.getLength()];
		seatLists = new String[bookingItems.getLength()];
		journeyDates = new String[bookingItems.getLength()];
		orderIds = new int[bookingItems.getLength()];
		customerEmails = new String[bookingItems.getLength()];
		amounts = new int[bookingItems.getLength()];
		cityTimes = new String[bookingItems.getLength()];
		pickupTimes = new String[bookingItems.getLength()];
		pickupNames = new String[bookingItems.getLength()];

		for (int i = 0; i < bookingItems.getLength(); i++) {
			Element bookingElement = (Element) bookingItems.item(i);

			try {
				// Integer.parseInt throws on blank or non-integer text such as "12.5"; the catch
				// leaves that slot at 0.
				orderIds[i] = Integer.parseInt((bookingElement
						.getElementsByTagName("OrderID").item(0)
						.getTextContent()));
			} catch (Exception e) {
			}

			try {
				pnrNumbers[i] = Integer.parseInt((bookingElement
						.getElementsByTagName("PNRNo").item(0).getTextContent()));
			} catch (Exception e) {
			}

			try {
				orderStatuses[i] = Integer.parseInt((bookingElement
						.getElementsByTagName("OrderStatus").item(0)
						.getTextContent()));
			} catch (Exception e) {
			}

			try {
				customerNames[i] = bookingElement
						.getElementsByTagName("CustName").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				customerEmails[i] = bookingElement
						.getElementsByTagName("CustEmail").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				amounts[i] = Integer.parseInt((bookingElement
						.getElementsByTagName("PNRAmount").item(0)
						.getTextContent()));
			} catch (Exception e) {
			}

			try {
				subRoutes[i] = bookingElement
						.getElementsByTagName("SubRoute").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				seatLists[i] = bookingElement
						.getElementsByTagName("SeatList").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				journeyDates[i] = bookingElement
						.getElementsByTagName("JourneyDate").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				cityTimes[i] = bookingElement
						.getElementsByTagName("CityTime").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				pickupTimes[i] = bookingElement
						.getElementsByTagName("PickupTime").item(0)
						.getTextContent();
			} catch (Exception e) {
			}

			try {
				pickupNames[i] = bookingElement
						.getElementsByTagName("PickupName").item(0)
						.getTextContent();
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onBackPressed() 
	{
		// Back closes the screen with no custom transition.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_my_booking, contentFrame, true);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				"MyBooking Activity"));

		new ActivityHelper(this);
		session = new SessionManager(this);

		emptyView = (TextView) findViewById(R.id.tv_noDetail);
		bookingList = (ListView) findViewById(R.id.li_MyBookings);
		header.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		header.menuButton.setImageResource(R.drawable.ic_action_back);
		header.menuButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.titleView = (TextView) findViewById(R.id.txtTitle);
		header.titleView.setText(R.string.mybookings);

		// An empty token is taken to mean the user is not signed in; bookings are fetched only
		// when a token is present.
		token = session.getToken();
		
		if (token.equals("")) {
			emptyView.setVisibility(View.VISIBLE);
			// The exit dialog layout is reused as a login prompt. It can't be dismissed with Back,
			// so the user must pick one of its buttons.
			loginDialog = new Dialog(this);
			loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loginDialog.setContentView(R.layout.exitdialog);
			loginDialog.setCancelable(false);

			TextView title = (TextView) loginDialog.findViewById(R.id.txtTitle);
			title.setText(getResources().getString(
					R.string.bookinglogindialog));
			Button positive = (Button) loginDialog.findViewById(R.id.btnPositive);
			positive.setText(getResources().getString(R.string.login));
			Button negative = (Button) loginDialog.findViewById(R.id.btnNegative);

			positive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the logged-in flag, the saved user details and the registration flag
					// before sending the user to registration in a fresh task.
					loginDialog.cancel();
					session.setLoggedIn(false);
					session.saveUserDetails(false, "", "", "");
					session.setRegistered(false);
					Intent intent = new Intent(MyBookingActivity.this,
							RegistrationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			});

			negative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining the prompt closes this screen.
					loginDialog.cancel();
					finish();
				}
			});

			loginDialog.show();
		}else{
			try {
			progressDialog = new ProgressDialog(MyBookingActivity.this);
			progressDialog.setIndeterminate(true);
				progressDialog
						.setMessage(getString(R.string.getting_your_booking_detail));
			progressDialog.setCancelable(false);
			progressDialog.show();
			} catch (Exception ex) {
			}

			try {
					// The booking request is built from the session token and sent under the name
					// GetMyBooking, the name that onPostExecute checks for.
					new BookingFetchTask().execute("GetMyBooking",
					requestBuilder.buildBookingRequest(token));
			} catch (Exception e) {
			}
		}
		
		bookingList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads every field at the tapped position from the parallel arrays; pnrText holds
				// the PNR as a decimal string.
				pnr = pnrNumbers[position];
				pnrText = ""+pnr;
				orderId = orderIds[position];
				customerName = customerNames[position];
				route = subRoutes[position];
				status = orderStatuses[position];
				seatList = seatLists[position];
				journeyDate = journeyDates[position];
				customerEmail = customerEmails[position];
				fare = amounts[position];
				
				selectedJourneyDate = journeyDates[position];
				cityTime = cityTimes[position];
				pickupTime = pickupTimes[position];
				pickupName = pickupNames[position];
				
				String bookingStatus = "";
				// Maps the numeric order status to its name for the details text. Codes 0 to 12
				// are known, so 3 gives "Confirm", and any other value leaves bookingStatus empty.
				if(status == 0){
					bookingStatus =  "Pending";
				}else if(status == 1){
					bookingStatus =  "NotConfirmed";
				}else if(status == 2){
					bookingStatus =  "AdminConfirm";
				}else if(status == 3){
					bookingStatus =  "Confirm";
				}else if(status == 4){
					bookingStatus =  "Cancelled";
				}else if(status == 5){
					bookingStatus =  "AdminCancel";
				}else if(status == 6){
					bookingStatus =  "SelfCancel";
				}else if(status == 7){
					bookingStatus =  "Abandoned";
				}else if(status == 8){
					bookingStatus =  "PaymentFailed";
				}else if(status == 9){
					bookingStatus =  "NotCancellabel";
				}else if(status == 10){
					bookingStatus =  "CancelRequested";
				}else if(status == 11){
					bookingStatus =  "PhoneConfirm";
				}else if(status == 12){
					bookingStatus =  "PhoneOwnBalanceConfirm";
				}
				
				// Builds the multi-line details text, with a blank line before each field and the
				// pickup time and place joined by " @ ".
				bookingDetails=      "Order Id : " + orderId
								+ "\n\nPNR No :\t" + pnr
								+ "\n\nCustomer Name :\t"
								+ customerName
								+ "\n\nCustomer Email :\t"
								+ customerEmail
								+ "\n\nRoute :\t"
								+ route
				+ "\n\nJourneyDate :\t"
				+ journeyDate
				+ "\n\nSeatList :\t"
				+ seatList
				+ "\n\nCity Time :\t"
				+ cityTime + "\n\nPick up :\t"
				+ pickupTime + " @ " + pickupName
				+ "\n\nTotal Fare :\t"
				+ fare + "\n\nStatus :\t" + bookingStatus;
								
				// Details are only shown for confirmed bookings
				if (status == 3 || status == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder( MyBookingActivity.this);
					builder.setTitle("Booking Details");
					builder.setMessage(bookingDetails)
							.setCancelable(true)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								}
							});
							
					AlertDialog alert = builder.create();
					alert.show();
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
