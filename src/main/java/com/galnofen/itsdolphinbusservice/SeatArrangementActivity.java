/*
 * Shows a bus's seat map for the chosen route and lets the user pick up to ten seats, a gender for
 * each, and a boarding point, then saves the selection into the one-way or return booking and
 * moves on. onCreate reads the route from the one-way or return booking, depending on the
 * session's trip mode, and starts two SeatFetchTask requests: one for the seat layout and one for
 * boarding points. When the seat response arrives, loadLowerSeats and loadUpperSeats fill parallel
 * per-deck arrays indexed by seat position. drawLowerBerth and drawUpperBerth then turn each entry
 * into a button whose view id is that index. onClick uses lowerDeckSelected and that id to find
 * the seat and keeps the picked seats in selectedSeats, and Continue flattens that list into
 * delimited strings for saveSeatSelection.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.OneWayBooking;
import com.galnofen.itsdolphinbusservice.data.ReturnBooking;
import com.galnofen.itsdolphinbusservice.data.SelectedSeat;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for Continue, View Seat Selection and every seat button, so onClick
 * must tell them apart by the clicked view's id.
 */
public class SeatArrangementActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Selects which deck's arrays onClick and addSeat read. Seat buttons on both decks reuse the
	 * ids 0..n-1, so this flag, set by the two tab buttons, is the only thing that tells them
	 * apart. It starts true because the lower tab is shown as selected at startup.
	 */
	private boolean lowerDeckSelected = true;

	private TextView routeFromToView, routeNameView, journeyDateView;
	private RelativeLayout lowerLayout, upperLayout;
	private Spinner boardingPointSpinner;
	/**
	 * Seats the user has picked, in the order picked. Entries are found by seat number when the
	 * gender is changed or the seat is deselected, and Continue serializes them in this order.
	 */
	private List<SelectedSeat> selectedSeats;
	private Button continueButton, viewSeatButton, discardReturnButton, lowerTabButton,
			upperTabButton;
	
	/**
	 * Shown in onCreate and dismissed when the seat response is handled or when either request
	 * comes back empty.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * The session's trip mode decides whether this screen reads and writes oneWayBooking or
	 * returnBooking.
	 */
	private SessionManager journeySession;
	private OneWayBooking oneWayBooking;
	private ReturnBooking returnBooking;

	/**
	 * requestBuilder builds the request bodies for both service calls; serverClient sends them and
	 * parses the XML replies.
	 */
	RequestBuilder requestBuilder = new RequestBuilder();
	WebServiceClient serverClient = new WebServiceClient();

	/**
	 * Holds the header views (menu button and title) that onCreate looks up in this activity's
	 * layout.
	 */
	BaseActivity baseLayout = new BaseActivity();

	//RouteSelection Details
	private String routeId, journeyDate, journeyDay;

	//Bus Details
	private int busType;
	//Lower and upper berth seat details
	private int[] lowerSeatIds, lowerSeatTypes, lowerSeatCategories, lowerSeatRates, lowerRows, lowerColumns,	lowerRowSpans, lowerColumnSpans, lowerBlockTypes, lowerPriceFlags, upperSeatIds, upperSeatTypes,
			upperSeatCategories, upperSeatRates, upperRows, upperColumns, upperRowSpans, upperColumnSpans,	upperBlockTypes, upperPriceFlags;
	/**
	 * Per-deck parallel arrays: index i in every lower* array describes the same LowBerth node,
	 * and that node's button gets view id i; the upper* arrays work the same way for UpBerth
	 * nodes. They stay null until a seat response is parsed, and a missing or unparsable tag
	 * leaves its slot at the default 0, 0.0 or null.
	 */
	private String[] lowerSeatNos, lowerLadiesFlags, lowerBerthTypes, lowerAvailability, lowerMessages, upperSeatNos,
			upperLadiesFlags, upperBerthTypes, upperAvailability, upperMessages;
	/**
	 * Per-seat fare parts that addSeat copies into SelectedSeat and the seat dialogs display.
	 */
	private double[] lowerServiceTaxes, lowerTotalFares, lowerBaseFares, upperServiceTaxes, upperTotalFares,
			upperBaseFares;

	// BoardingPoints Details
	private String boardingPointName, boardingPointLabel, boardingPointTime;
	/**
	 * Id of the chosen boarding point. 0 belongs to the placeholder entry, and Continue refuses to
	 * proceed while it is 0.
	 */
	private int boardingPointId;
	/**
	 * Parallel to the spinner's labels. Index 0 always holds the placeholder and real boarding
	 * points start at index 1, so a spinner position maps directly to an index.
	 */
	private int[] pickUpIds;
	private String[] pickUpNames, pickUpTimes, pickUpLabels;

	//SelectedSeat Details and Fares 
	private String seatNumbers, seatGenderPairs, seatFares, seatTaxes, seatBaseFares,
			seatCategories, genderCodes, passengerDetails, seatDetails;
	/**
	 * Seat counts per seat category 0, 1 and 2, plus the total; Continue resets them and
	 * recomputes them from selectedSeats on every press.
	 */
	private int type0Count, type1Count, type2Count, selectedSeatCount;
	private double type0Fare, type1Fare, type2Fare, totalFare, totalTax, totalBaseFare;
	/**
	 * Passed to the payment screen as the COUPONCODE extra.
	 */
	private String couponCode;

	/**
	 * Counts of seats whose Available value is Y, shown in the deck tab labels.
	 */
	private int lowerAvailableCount, upperAvailableCount;
	/**
	 * Replaced when boarding points arrive. The spinner listener reads through this field, so it
	 * always follows the current adapter.
	 */
	private ArrayAdapter<String> boardingPointAdapter;

	/**
	 * Kept in a field so the dialog's own button listeners can cancel it.
	 */
	private Dialog discardDialog;
	Bundle extras;

	/**
	 * Builds the screen in a fixed order: views, then route details, then the loading dialog, the
	 * two network tasks and the placeholder boarding point. The tasks' onPostExecute runs on the
	 * UI thread only after onCreate returns, so the placeholder arrays set below are already in
	 * place when loadBoardingPoints replaces them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the seat screen into the content frame that BaseActivity provides, so the
		// shared header and menu stay around it.
		inflater.inflate(R.layout.activity_seat_arrangement, contentFrame, true);

		// Sends uncaught exceptions from any thread to CrashReporter, tagged with this screen's
		// name.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SeatArrangementActivity.this, "SeatArrangement Activity"));

		// The menu button becomes a back arrow, and the header title shows the select-seats text.
		baseLayout.menuButton = (ImageButton)this.findViewById(R.id.ib_menuButton);
		baseLayout.menuButton.setImageResource(R.drawable.ic_action_back);
		baseLayout.titleView = (TextView)this.findViewById(R.id.txtTitle);
		baseLayout.titleView.setText(R.string.select_seats);

		journeySession = new SessionManager(SeatArrangementActivity.this);
		selectedSeats =new LinkedList<SelectedSeat>();

		oneWayBooking = new OneWayBooking(SeatArrangementActivity.this);
		returnBooking = new ReturnBooking(SeatArrangementActivity.this);

		routeFromToView = (TextView)this.findViewById(R.id.tv_FromTo);
		routeNameView = (TextView)this.findViewById(R.id.tv_RouteName);
		journeyDateView = (TextView)this.findViewById(R.id.tv_Seat_JDate);
		
		lowerLayout = (RelativeLayout)this.findViewById(R.id.li_Arrangement);
		upperLayout = (RelativeLayout)this.findViewById(R.id.li_UpLower);
		boardingPointSpinner = (Spinner)findViewById(R.id.sp_BoardingPoint);
		viewSeatButton = (Button)this.findViewById(R.id.btn_ViewSeatSelection);
		discardReturnButton = (Button)this.findViewById(R.id.btn_discardReturnTrip);
		continueButton = (Button)this.findViewById(R.id.btn_Continue);
		lowerTabButton = (Button)findViewById(R.id.btn_lower);
		// Highlights the lower tab so it matches the initial lowerDeckSelected = true.
		lowerTabButton.setBackgroundResource(R.drawable.tab_selected);
		upperTabButton = (Button)findViewById(R.id.btn_upper);

		// These stay hidden until a berth is drawn; drawLowerBerth and drawUpperBerth make them
		// visible.
		boardingPointSpinner.setVisibility(View.GONE);
		continueButton.setVisibility(View.GONE);
		viewSeatButton.setVisibility(View.GONE);

		continueButton.setOnClickListener(this);
		viewSeatButton.setOnClickListener(this);

		// BUSTYPE is written into every passengerDetails entry that Continue builds.
		extras = this.getIntent().getExtras();
		if (extras != null) {
			busType = extras.getInt("BUSTYPE");
		}

		// In trip mode 2 the route, date, day and header texts come from the return booking and
		// the return journey date, and the discard-return button is shown. Every other mode reads
		// the one-way booking.
		if(journeySession.getTripMode() == 2){

			busType = extras.getInt("BUSTYPE");
			routeId = returnBooking.getRouteId();
			journeyDate = journeySession.getReturnJourneyDate();
			journeyDay = journeySession.getReturnJourneyDay();
			returnBooking.getFromCityId();
			returnBooking.getToCityId();
			discardReturnButton.setVisibility(View.VISIBLE);
			journeyDateView.setText(journeySession.getReturnJourneyDay()+" "+journeySession.getReturnJourneyDate()+"  "+returnBooking.getDepartureTime());
			routeFromToView.setText(returnBooking.getFromCityName()+" To "+returnBooking.getToCityName());
			routeNameView.setText(""+returnBooking.getRouteName());

		}else{

			busType = extras.getInt("BUSTYPE");
			routeId = oneWayBooking.getRouteId();
			journeyDate = journeySession.getJourneyDate();
			journeyDay = journeySession.getJourneyDay();
			oneWayBooking.getFromCityId();
			journeyDateView.setText(journeySession.getJourneyDay()+" "+journeySession.getJourneyDate()+"  "+oneWayBooking.getDepartureTime());
			routeFromToView.setText(oneWayBooking.getFromCityName()+" To "+oneWayBooking.getToCityName());
			routeNameView.setText(""+oneWayBooking.getRouteName());
		}
		
		// The loader can't be cancelled, so the user waits until the seat response is handled.
		try{
			
			loadingDialog = new ProgressDialog(SeatArrangementActivity.this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage(getString(R.string.loading_seats));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			
		}catch (Exception e) {
		}
		
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so executeOnExecutor with
		// the thread pool lets the seat and boarding point requests run together; older versions
		// fall back to execute. The first argument names the service, and onPostExecute also uses
		// it to choose the parser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SeatFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"GetSeatArrangementDetails_STax_UBLB",requestBuilder.buildSeatArrangementRequest(routeId));
		}else{
			new SeatFetchTask().execute("GetSeatArrangementDetails_STax_UBLB",requestBuilder.buildSeatArrangementRequest(routeId));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SeatFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"GetBoardingPointDetails",requestBuilder.buildBoardingPointRequest(routeId));
		}else{
			new SeatFetchTask().execute("GetBoardingPointDetails",requestBuilder.buildBoardingPointRequest(routeId));
		}

		// A single placeholder entry keeps the spinner usable before boarding points load. Its id
		// of 0 is what Continue treats as no boarding point chosen.
		pickUpIds = new int[1];
		pickUpNames = new String[1];
		pickUpTimes = new String[1];
		pickUpLabels = new String[1];

		pickUpIds[0] = 0;
		pickUpNames[0] = "";
		pickUpTimes[0] = "000000";
		pickUpLabels[0] = getString(R.string.select_boarding_point);


		// This first adapter only changes the dropdown row background. It is replaced without that
		// override once boarding points arrive.
		boardingPointAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item,pickUpLabels) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {

				View mView = super.getDropDownView(position, convertView, parent);
				mView.setBackgroundResource(R.drawable.bg_edittext);
				return mView;
			}
		};

		boardingPointSpinner.setAdapter(boardingPointAdapter);
		// Copies the selected row's id, name and time from the parallel pickUp arrays. Choosing
		// the placeholder sets boardingPointId back to 0.
		boardingPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3){

				boardingPointLabel = boardingPointAdapter.getItem(position);
				boardingPointId = pickUpIds[position];
				boardingPointName = pickUpNames[position];
				boardingPointTime = pickUpTimes[position];

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0){
			}
		});



		// Asks before dropping the return leg; the negative button only closes the dialog.
		discardReturnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				discardDialog = new Dialog(SeatArrangementActivity.this);
				discardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				discardDialog.setContentView(R.layout.exitdialog);
				discardDialog.setCancelable(false);
				TextView titleView = (TextView)discardDialog.findViewById(R.id.txtTitle);
				titleView.setText(getResources().getString(R.string.discardreturntripdialog));
				Button btnPositive = (Button)discardDialog.findViewById(R.id.btnPositive);
				Button btnNegative = (Button)discardDialog.findViewById(R.id.btnNegative);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						discardDialog.cancel();
						// Trip mode 0 takes the one-way path in this activity's Continue handling,
						// and the payment screen opens directly.
						journeySession.setTripMode(0);
						Intent paymentIntent = new Intent(getApplicationContext(),PaymentSelectionActivity.class);
						startActivity(paymentIntent);
					}
				});

				btnNegative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						discardDialog.cancel();
					}
				});
				discardDialog.show();
			}
		});



		// Switches the visible deck and sets lowerDeckSelected, so later seat clicks index the
		// lower arrays.
		lowerTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upperTabButton.setBackgroundResource(android.R.color.transparent);
				lowerTabButton.setBackgroundResource(R.drawable.tab_selected);
				upperLayout.setVisibility(View.GONE);
				lowerLayout.setVisibility(View.VISIBLE);

				lowerDeckSelected = true;
			}
		});

		// Shows the upper deck and clears lowerDeckSelected, so later seat clicks index the upper
		// arrays.
		upperTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lowerTabButton.setBackgroundResource(android.R.color.transparent);
				upperTabButton.setBackgroundResource(R.drawable.tab_selected);
				upperLayout.setVisibility(View.VISIBLE);
				lowerLayout.setVisibility(View.GONE);

				lowerDeckSelected = false;
			}
		});
	}

	/**
	 * Adds one button per lower-deck entry to lowerLayout, on a grid whose cell is an eighth of
	 * the screen width. Example on a 720 px wide screen: w = 90, h = 180, text size = 720/6 = 120,
	 * then 120/4 - 5 = 25 px. A plain seat at row 2, column 3 is 90 x 90 with a left margin of
	 * (3-1)*90+10 = 190 and a top margin of (2-1)*90+10 = 100.
	 */
	public void drawLowerBerth(){
		lowerAvailableCount = 0;

		for (int i = 0; i < lowerSeatNos.length; i++) {


			Button seatButton = new Button(getApplicationContext());
			
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();

			int h = screenWidth / 4;
			int w = screenWidth / 8;
			int t = screenWidth / 6;
			t = t / 4 - 5;

			// Entries with block type 3 get no button. i still advances, so the buttons after them
			// keep ids equal to their array index.
			if (lowerBlockTypes[i] == 3)
				continue;

			RelativeLayout.LayoutParams lp;

			// A column span makes a wide h x w seat, a row span makes a tall w x h seat, and
			// anything else is a w x w square. All three take their position from the same row and
			// column formula.
			if (lowerColumnSpans[i] > 0) {

				lp = new RelativeLayout.LayoutParams(h, w);
				lp.setMargins(((lowerColumns[i] - 1) * w) + 10,((lowerRows[i] - 1) * w) + 10, 0, 0);
			} else if (lowerRowSpans[i] > 0) {
				lp = new RelativeLayout.LayoutParams(w, h);
				lp.setMargins(((lowerColumns[i] - 1) * w) + 10,((lowerRows[i] - 1) * w) + 10, 0, 0);
			} else {
				lp = new RelativeLayout.LayoutParams(w, w);
				lp.setMargins(((lowerColumns[i] - 1) * w) + 10,((lowerRows[i] - 1) * w) + 10, 0, 0);
			}



			// The view id is the seat's array index; onClick and addSeat use it to read this
			// seat's data.
			seatButton.setId(i);
			seatButton.setLayoutParams(lp);
			seatButton.setTextColor(Color.BLACK);
			seatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,t);
			seatButton.setText(lowerSeatNos[i]);
			seatButton.setPadding(0, 0, 0, 0);
			seatButton.setTypeface(null, Typeface.BOLD);
			seatButton.setBackgroundResource(R.drawable.btn_seat_white);

			// Seat Rate Zero Booking closed
			if (lowerSeatRates[i] == 0) {
				// A zero-rate seat is disabled even when it is marked available. The booked checks
				// below may repaint it, but it stays disabled.
				seatButton.setBackgroundResource(R.drawable.btn_seat_red);
				seatButton.setEnabled(false);
				seatButton.setTextColor(Color.WHITE);
			}

			// Booked seats: red, or brown when booked as a ladies seat
			if (lowerLadiesFlags[i].equals("N") && lowerAvailability[i].equals("N")) {
				seatButton.setBackgroundResource(R.drawable.btn_seat_red);
				seatButton.setEnabled(false);
				seatButton.setTextColor(Color.BLACK);
			}

			else if (lowerLadiesFlags[i].equals("Y") && lowerAvailability[i].equals("N")) {
				seatButton.setBackgroundResource(R.drawable.btn_seat_brown);
				seatButton.setEnabled(false);
			}

			// Counts every seat whose Available value is Y, including a zero-rate one painted as
			// closed.
			if (lowerAvailability[i].equals("Y")) {

				lowerAvailableCount++;
			}

			// Every button gets this listener, but a disabled button delivers no clicks, so only
			// open seats reach onClick.
			seatButton.setOnClickListener(this);
			lowerLayout.addView(seatButton);

		}

		// Once the deck is drawn, the boarding point spinner and the Continue and View Seat
		// Selection buttons are shown.
		lowerTabButton.setText("LOWER(" + lowerAvailableCount + ") ");
		boardingPointSpinner.setVisibility(View.VISIBLE);
		continueButton.setVisibility(View.VISIBLE);
		viewSeatButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Works like drawLowerBerth on the upper* arrays and upperLayout, except that spanned seats
	 * use a different column origin; see below.
	 */
	public void drawUpperBerth(){
		upperAvailableCount = 0;

		for (int i = 0; i < upperSeatNos.length; i++) {


			Button seatButton = new Button(getApplicationContext());
			
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();

			int h = screenWidth / 4;
			int w = screenWidth / 8;
			int t = screenWidth / 6;
			t = t / 4 - 5;

			if (upperBlockTypes[i] == 3)
				continue;

			RelativeLayout.LayoutParams lp;

			if (upperColumnSpans[i] > 0) {

				lp = new RelativeLayout.LayoutParams(h, w);
				// For spanned upper seats, columns above 4 subtract 4 instead of 1. With w = 90,
				// column 6 gives (6-4)*90+10 = 190 and column 2 gives (2-1)*90+10 = 100. Plain
				// upper seats always subtract 1.
				lp.setMargins(((upperColumns[i] > 4?upperColumns[i] - 4:upperColumns[i] - 1) * w) + 10,((upperRows[i] - 1) * w) + 10, 0, 0);
			} else if (upperRowSpans[i] > 0) {
				lp = new RelativeLayout.LayoutParams(w, h);
				lp.setMargins(((upperColumns[i] > 4?upperColumns[i] - 4:upperColumns[i] - 1) * w) + 10,((upperRows[i] - 1) * w) + 10, 0, 0);
			} else {
				lp = new RelativeLayout.LayoutParams(w, w);
				lp.setMargins(((upperColumns[i] - 1) * w) + 10,((upperRows[i] - 1) * w) + 10, 0, 0);
			}



			seatButton.setId(i);
			seatButton.setLayoutParams(lp);
			seatButton.setTextColor(Color.BLACK);
			seatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,t);
			seatButton.setText(upperSeatNos[i]);
			seatButton.setPadding(0, 0, 0, 0);
			seatButton.setTypeface(null, Typeface.BOLD);
			seatButton.setBackgroundResource(R.drawable.btn_seat_white);

			// Seat Rate Zero Booking closed
			if (upperSeatRates[i] == 0) {
				seatButton.setBackgroundResource(R.drawable.btn_seat_red);
				seatButton.setEnabled(false);
				seatButton.setTextColor(Color.WHITE);
			}

			// Booked seats: red, or brown when booked as a ladies seat
			if (upperLadiesFlags[i].equals("N") && upperAvailability[i].equals("N")) {
				seatButton.setBackgroundResource(R.drawable.btn_seat_red);
				seatButton.setEnabled(false);
				seatButton.setTextColor(Color.BLACK);
			}

			else if (upperLadiesFlags[i].equals("Y") && upperAvailability[i].equals("N")) {
				seatButton.setBackgroundResource(R.drawable.btn_seat_brown);
				seatButton.setEnabled(false);
			}

			if (upperAvailability[i].equals("Y")) {

				upperAvailableCount++;
			}

			seatButton.setOnClickListener(this);
			upperLayout.addView(seatButton);

		}

		// drawLowerBerth always runs first when both decks exist, so it has already shown the View
		// Seat Selection button.
		upperTabButton.setText("UPPER ("+upperAvailableCount+")");
		boardingPointSpinner.setVisibility(View.VISIBLE);
		continueButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Parses the seat XML and fills the lower* arrays from every node named nodeName ("LowBerth"
	 * here). If the XML doesn't parse or has no such nodes, the arrays are left as they were,
	 * which means null on first load, and onPostExecute treats that as no lower seats.
	 */
	public void loadLowerSeats(String seatFareInfo, String nodeName){


		Document seatDoc = serverClient.parseXml(seatFareInfo);

		NodeList lowerBerthNodes = null;

		if(seatDoc != null){
			lowerBerthNodes = seatDoc.getElementsByTagName(nodeName);
		}

		if(lowerBerthNodes!=null && lowerBerthNodes.getLength()>0){

			lowerSeatIds = new int[lowerBerthNodes.getLength()];
			lowerSeatNos = new String[lowerBerthNodes.getLength()];
			lowerLadiesFlags = new String[lowerBerthNodes.getLength()];
			lowerSeatTypes = new int[lowerBerthNodes.getLength()];
			lowerSeatCategories = new int[lowerBerthNodes.getLength()];
			lowerSeatRates = new int[lowerBerthNodes.getLength()];
			lowerRows = new int[lowerBerthNodes.getLength()];
			lowerColumns = new int[lowerBerthNodes.getLength()];
			lowerRowSpans = new int[lowerBerthNodes.getLength()];
			lowerColumnSpans = new int[lowerBerthNodes.getLength()];
			lowerBlockTypes = new int[lowerBerthNodes.getLength()];
			lowerBerthTypes = new String[lowerBerthNodes.getLength()];
			lowerAvailability = new String[lowerBerthNodes.getLength()];
			lowerPriceFlags = new int[lowerBerthNodes.getLength()];
			lowerServiceTaxes = new double[lowerBerthNodes.getLength()];
			lowerTotalFares = new double[lowerBerthNodes.getLength()];
			lowerBaseFares = new double[lowerBerthNodes.getLength()];
			lowerMessages = new String[lowerBerthNodes.getLength()];

			// Each tag is read in its own try block. A missing or malformed tag leaves only that
			// slot at its default value, and the rest of the same node is still read.
			for (int i = 0; i <= lowerBerthNodes.getLength(); i++) {


				Element e = (Element) lowerBerthNodes.item(i);

				try{
					lowerSeatIds[i] = Integer.parseInt(e.getElementsByTagName("SeatID").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}
				try{
					lowerSeatNos[i] = e.getElementsByTagName("SeatNo").item(0).getTextContent();
				}catch (Exception e2) {/*No Data to parse*/}
				try{
					lowerLadiesFlags[i] = e.getElementsByTagName("IsLadiesSeat").item(0).getTextContent();
				}catch (Exception e2) {/*No Data to parse*/}
				try{
					lowerSeatTypes[i] = Integer.parseInt(e.getElementsByTagName("SeatType").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerSeatCategories[i] = Integer.parseInt(e.getElementsByTagName("SeatCategory").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerSeatRates[i] = Integer.parseInt(e.getElementsByTagName("SeatRate").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerRows[i] = Integer.parseInt(e.getElementsByTagName("Row").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerColumns[i] = Integer.parseInt(e.getElementsByTagName("Column").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerRowSpans[i] = Integer.parseInt(e.getElementsByTagName("RowSpan").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerColumnSpans[i] = Integer.parseInt(e.getElementsByTagName("ColumnSpan").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerBlockTypes[i] = Integer.parseInt(e.getElementsByTagName("BlockType").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerBerthTypes[i] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerAvailability[i] = e.getElementsByTagName("Available").item(0).getTextContent();
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerPriceFlags[i] = Integer.parseInt(e.getElementsByTagName("IsLowPrice").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerServiceTaxes[i] = Double.parseDouble(e.getElementsByTagName("ServiceTax").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}


				try{
					lowerTotalFares[i] = Double.parseDouble(e.getElementsByTagName("TotalFare").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerBaseFares[i] = Double.parseDouble(e.getElementsByTagName("BaseFare").item(0).getTextContent());   
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					lowerMessages[i] = e.getElementsByTagName("StrMsg").item(0).getTextContent();
				}catch (Exception e2) {/*No Data to parse*/}

			}

		}


	}

	/**
	 * Same parsing as loadLowerSeats, applied to the upper* arrays; it is called with "UpBerth".
	 */
	public void loadUpperSeats(String seatFareInfo, String nodeName){

		Document seatDoc = serverClient.parseXml(seatFareInfo);

		NodeList upperBerthNodes = null;

		if(seatDoc != null){
			upperBerthNodes = seatDoc.getElementsByTagName(nodeName);
		}

		if(upperBerthNodes!=null && upperBerthNodes.getLength()>0){

			upperSeatIds = new int[upperBerthNodes.getLength()];
			upperSeatNos = new String[upperBerthNodes.getLength()];
			upperLadiesFlags = new String[upperBerthNodes.getLength()];
			upperSeatTypes = new int[upperBerthNodes.getLength()];
			upperSeatCategories = new int[upperBerthNodes.getLength()];
			upperSeatRates = new int[upperBerthNodes.getLength()];
			upperRows = new int[upperBerthNodes.getLength()];
			upperColumns = new int[upperBerthNodes.getLength()];
			upperRowSpans = new int[upperBerthNodes.getLength()];
			upperColumnSpans = new int[upperBerthNodes.getLength()];
			upperBlockTypes = new int[upperBerthNodes.getLength()];
			upperBerthTypes = new String[upperBerthNodes.getLength()];
			upperAvailability = new String[upperBerthNodes.getLength()];
			upperPriceFlags = new int[upperBerthNodes.getLength()];
			upperServiceTaxes = new double[upperBerthNodes.getLength()];
			upperTotalFares = new double[upperBerthNodes.getLength()];
			upperBaseFares = new double[upperBerthNodes.getLength()];
			upperMessages = new String[upperBerthNodes.getLength()];

			for (int j = 0; j <= upperBerthNodes.getLength(); j++) {

				Element e = (Element) upperBerthNodes.item(j);

				try{
					upperSeatIds[j] = Integer.parseInt(e.getElementsByTagName("SeatID").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperSeatNos[j] = e.getElementsByTagName("SeatNo").item(0).getTextContent();	
				}catch (Exception e2) {/*No Data to parse*/}


				try{
					upperLadiesFlags[j] = e.getElementsByTagName("IsLadiesSeat").item(0).getTextContent();	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperSeatTypes[j] = Integer.parseInt(e.getElementsByTagName("SeatType").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperSeatCategories[j] = Integer.parseInt(e.getElementsByTagName("SeatCategory").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperSeatRates[j] = Integer.parseInt(e.getElementsByTagName("SeatRate").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperRows[j] = Integer.parseInt(e.getElementsByTagName("Row").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{	
					upperColumns[j] = Integer.parseInt(e.getElementsByTagName("Column").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperRowSpans[j] = Integer.parseInt(e.getElementsByTagName("RowSpan").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperColumnSpans[j] = Integer.parseInt(e.getElementsByTagName("ColumnSpan").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperBlockTypes[j] = Integer.parseInt(e.getElementsByTagName("BlockType").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperBerthTypes[j] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperAvailability[j] = e.getElementsByTagName("Available").item(0).getTextContent();	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperPriceFlags[j] = Integer.parseInt(e.getElementsByTagName("IsLowPrice").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperServiceTaxes[j] = Double.parseDouble(e.getElementsByTagName("ServiceTax").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperTotalFares[j] = Double.parseDouble(e.getElementsByTagName("TotalFare").item(0).getTextContent());	
				}catch (Exception e2) {/*No Data to parse*/}

				try{
					upperBaseFares[j] = Double.parseDouble(e.getElementsByTagName("BaseFare").item(0).getTextContent());
				}catch (Exception e2) {/*No Data to parse*/}

				try{	
					upperMessages[j] = e.getElementsByTagName("StrMsg").item(0).getTextContent();	
				}catch (Exception e2) {/*No Data to parse*/}
			}

		}

	}

	/**
	 * Rebuilds the pickUp arrays from the boarding point XML with one extra slot. Slot 0 is the
	 * placeholder, and node i fills slot i+1, so spinner positions line up with the arrays.
	 */
	public void loadBoardingPoints(String boardingPointXml,String nodeName){


		Document boardingPointDoc = serverClient.parseXml(boardingPointXml);

		NodeList boardingPointNodes = null;

		if(boardingPointDoc != null){
			boardingPointNodes = boardingPointDoc.getElementsByTagName(nodeName);
		}

		if(boardingPointNodes!=null && boardingPointNodes.getLength()>0){
			pickUpIds = new int[boardingPointNodes.getLength()+1];
			pickUpNames = new String[boardingPointNodes.getLength()+1];
			pickUpTimes = new String[boardingPointNodes.getLength()+1];
			pickUpLabels = new String[boardingPointNodes.getLength()+1];

			pickUpIds[0] = 0;
			pickUpNames[0] = "";
			pickUpTimes[0] = "000000";
			pickUpLabels[0] = "- Select Boarding Point -";

			// Each field has its own try block, so a bad PickUpID leaves only that id at 0 while
			// the name, time and label are still filled.
			for(int i=0; i<=boardingPointNodes.getLength(); i++){
				Element eachPickUp = (Element)boardingPointNodes.item(i);

				try{
					pickUpIds[i+1] = Integer.parseInt(eachPickUp.getElementsByTagName("PickUpID").item(0).getTextContent());
				}catch (Exception e) {
				}

				try{
					pickUpNames[i+1] = eachPickUp.getElementsByTagName("PickUpName").item(0).getTextContent();
				}catch (Exception e) {
				}

				try{
					pickUpTimes[i+1] = eachPickUp.getElementsByTagName("PickUpTime").item(0).getTextContent();
				}catch (Exception e) {
				}

				try{
					// The spinner label is the time, then " @ ", then the name; for example, time
					// 07:30 and name Central give "07:30 @ Central".
					pickUpLabels[i+1] = pickUpTimes[i+1]+" @ "+pickUpNames[i+1];
				}catch (Exception e) {
				}

			}
		}else{
			// With no usable nodes, the arrays fall back to the single placeholder, so the spinner
			// stays consistent with them and Continue keeps rejecting the id 0.
			pickUpIds = new int[1];
			pickUpNames = new String[1];
			pickUpTimes = new String[1];
			pickUpLabels = new String[1];

			pickUpIds[0] = 0;
			pickUpNames[0] = "";
			pickUpTimes[0] = "000000";
			pickUpLabels[0] = "- Select Boarding Point -";
		}
	}

	/**
	 * Runs one service call off the UI thread: params[0] is the service name and params[1] is the
	 * request body. doInBackground saves requestType, and onPostExecute, which runs after it on
	 * the UI thread, uses it to choose how to handle the reply.
	 */
	public class SeatFetchTask extends AsyncTask<String, Void, String>{
		String requestType;
		@Override
		protected String doInBackground(String... params) {
			requestType = params[0]; 
			return serverClient.callService(params[0], params[1]);
		}
		@Override
		protected void onPostExecute(String response){
			// A null or empty reply to either request dismisses the loader and opens the internet
			// error screen.
			if(TextUtils.isEmpty(response)){
	    		try{
	    			loadingDialog.dismiss();
	    		}catch(Exception e){}
		    	Intent intent = new Intent(SeatArrangementActivity.this,InternetErrorActivity.class);
				startActivity(intent);
			}
			else {
				if(requestType.equals("GetSeatArrangementDetails_STax_UBLB")){

					// The same response holds both decks, so it is parsed twice under different
					// node names.
					loadLowerSeats(response, "LowBerth");
					loadUpperSeats(response, "UpBerth");
					
					try{
		    			loadingDialog.dismiss();
		    		}catch(Exception e){}
					
					// CHECK SEATS AVAILABILITY
					if((lowerSeatNos == null || lowerSeatNos.length <= 0)
							&& (upperSeatNos == null || upperSeatNos.length <= 0)){
						// The alert can't be cancelled, and its OK button closes this screen. It
						// is shown only while the activity isn't finishing, because a dialog needs
						// a live window.
						try {

							final AlertDialog.Builder builder = new AlertDialog.Builder(SeatArrangementActivity.this);
							builder.setMessage("Unable to fetch server response , try again!!!")
							.setTitle(getString(R.string.alert))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									SeatArrangementActivity.this.finish();
								}
							});
							final AlertDialog alert = builder.create();
							alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							if (!isFinishing()) {
								alert.show();
							}
						} catch (Exception e) {

						} 
					}else{	

						// With lower seats only, the upper tab is hidden and only the lower deck
						// is drawn; with both decks, both tabs are shown and both decks are drawn.
						if((lowerSeatNos != null && lowerSeatNos.length > 0) 
								&& (upperSeatNos == null || upperSeatNos.length <= 0)){
							upperTabButton.setVisibility(View.GONE);
							lowerTabButton.setVisibility(View.VISIBLE);
							drawLowerBerth();
						}
						else if(lowerSeatNos != null && upperSeatNos != null && upperSeatNos.length > 0 && lowerSeatNos.length > 0){
							upperTabButton.setVisibility(View.VISIBLE);
							lowerTabButton.setVisibility(View.VISIBLE);
							drawLowerBerth();
							drawUpperBerth();
						}
					}
				}
				else if(requestType.equals("GetBoardingPointDetails")){

					// Replaces the spinner's adapter with the loaded labels. The selection
					// listener set in onCreate stays attached and reads from the new pickUp
					// arrays.
					loadBoardingPoints(response,"ITSBoardingPoint");
					boardingPointAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item,pickUpLabels);
					boardingPointAdapter.setDropDownViewResource(R.layout.autocomplete_items);
					boardingPointSpinner.setAdapter(boardingPointAdapter);
				}
			}
		}
	}

	/**
	 * Dispatches by view id: the menu button, View Seat Selection and Continue come first, and any
	 * other view is treated as a seat button whose id indexes the current deck's arrays.
	 */
	@Override
	public void onClick(final View v) {

		if(v.getId() == R.id.ib_menuButton){
			finish();
		}
		else if(v.getId() == R.id.btn_ViewSeatSelection){

			// Local seatNumbers and totalFare shadow the fields, so this preview doesn't change
			// the values Continue builds.
			String seatNumbers = "";
			double totalFare = 0.0;

			for(int i=0; i<selectedSeats.size(); i++){

				SelectedSeat eachSeat = selectedSeats.get(i);
				totalFare += eachSeat.getTotalFare();
				if(i>0){
					seatNumbers = seatNumbers+"\n"+eachSeat.getSeatNo()+" - "+eachSeat.getBerth()+" - "+eachSeat.getGender()+" - "+eachSeat.getTotalFare();
				}else{
					seatNumbers = seatNumbers+eachSeat.getSeatNo()+" - "+eachSeat.getBerth()+" - "+eachSeat.getGender()+" - "+eachSeat.getTotalFare();
				}
			}

			final String seatStatus = "Journey Date : "+journeyDate+"\n"+"\n"+"Journey Day : "+journeyDay+"\n"+
					"\n"+"Seat Details :"+"\n"+seatNumbers+"\n"+"\n"+"Total Fare : "+totalFare+"\n"+"\n"+"Boarding Point : "+boardingPointName;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.your_seat_selection);
			builder.setMessage(seatStatus);
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
		else if(v.getId() == R.id.btn_Continue){

			// Every accumulator is reset before validation, so a repeated press never adds onto
			// the totals from an earlier press.
			selectedSeatCount = selectedSeats.size();
			seatNumbers = "";
			totalFare = 0.0;
			totalTax = 0.0;
			totalBaseFare = 0.0;
			seatGenderPairs = "";

			type0Count = 0; type1Count = 0; type2Count = 0;
			type0Fare = 0.0; type1Fare = 0.0; type2Fare = 0.0;

			seatFares = ""; seatTaxes = ""; seatBaseFares = "";
			genderCodes = "";
			seatCategories = "";

			passengerDetails = ""; seatDetails = "";

			// Checks seats first and then the boarding point, and shows a toast for the first one
			// that is missing.
			if(selectedSeats.size() == 0){
				Toast.makeText(getApplicationContext(), R.string.select_atleast_one_seat, Toast.LENGTH_SHORT)
				.show();
			}
			else if(boardingPointId == 0){
				Toast.makeText(getApplicationContext(), R.string.please_select_boarding_point,Toast.LENGTH_SHORT)
				.show();
			}
			else{

				// Flattens the seats in pick order. For example, A1 male with total 500.0 and B2
				// female with total 450.0 give seatNumbers "A1,B2", seatGenderPairs "A1,M|B2,F",
				// seatFares "500.0,450.0" and genderCodes "M,F". passengerDetails joins entries
				// with * and seatDetails joins entries with #.
				for(int i = 0; i<selectedSeatCount; i++){

					SelectedSeat eachSeat = selectedSeats.get(i);

					// Once seatNumbers is non-empty, each string gets its separator before the new
					// entry. seatCategories, seatTaxes and seatBaseFares take a leading comma even
					// for the first seat.
					if(seatNumbers.length()>0){
						seatNumbers += ","+eachSeat.getSeatNo();
						seatCategories += ","+eachSeat.getSeatCategory();
						// Any gender other than "Male" is encoded as F.
						seatGenderPairs += "|"+ eachSeat.getSeatNo()+","+(eachSeat.getGender().equals("Male")?"M":"F");
						seatFares += ","+ eachSeat.getTotalFare();
						seatTaxes += ","+eachSeat.getServiceTax();
						seatBaseFares += ","+eachSeat.getBaseFare();
						genderCodes += ","+ (eachSeat.getGender().equals("Male")?"M":"F");
						passengerDetails += "*"+eachSeat.getSeatNo()+","+
								(eachSeat.getGender().equals("Male")?"M":"F")+","+
								eachSeat.getTotalFare()+","+busType+","+
								eachSeat.getSeatCategory();

						seatDetails += "#"+eachSeat.getSeatNo()+ 
								","+(eachSeat.getGender().equals("Male")?"M":"F")+","+
								eachSeat.getBaseFare()+","+eachSeat.getServiceTax()+","+
								eachSeat.getTotalFare();


					}
					else{
						seatNumbers += eachSeat.getSeatNo();
						seatCategories += ","+eachSeat.getSeatCategory();
						seatGenderPairs = eachSeat.getSeatNo()+","+(eachSeat.getGender().equals("Male")?"M":"F");
						seatFares += eachSeat.getTotalFare();
						seatTaxes += ","+eachSeat.getServiceTax();
						seatBaseFares += ","+eachSeat.getBaseFare();
						genderCodes += (eachSeat.getGender().equals("Male")?"M":"F");
						passengerDetails = eachSeat.getSeatNo()+","+
								(eachSeat.getGender().equals("Male")?"M":"F")+","+
								eachSeat.getTotalFare()+","+busType+","+
								eachSeat.getSeatCategory();

						seatDetails = eachSeat.getSeatNo()+","+(eachSeat.getGender().equals("Male")?"M":"F")+","+
								eachSeat.getBaseFare()+","+eachSeat.getServiceTax()+","+
								eachSeat.getTotalFare();
					}

					// Seats whose category is not 0, 1 or 2 count only toward the overall totals
					// below.
					if(eachSeat.getSeatCategory() == 0){
						type0Count += 1;
						type0Fare += eachSeat.getTotalFare();
					}
					else if(eachSeat.getSeatCategory() == 1){
						type1Count += 1;
						type1Fare += eachSeat.getTotalFare();
					}
					else if(eachSeat.getSeatCategory() == 2){
						type2Count += 1;
						type2Fare += eachSeat.getTotalFare();
					}

					totalFare += eachSeat.getTotalFare();
					totalTax += eachSeat.getServiceTax();
					totalBaseFare += eachSeat.getBaseFare();
				}



				// In mode 1 the outbound selection is saved and the mode is switched to 2 before
				// the route list opens, so the next visit to this screen loads the return booking.
				// Mode 2 saves into the return booking and goes to payment, and any other mode
				// saves into the one-way booking and goes to payment.
				if(journeySession.getTripMode() == 1){

					journeySession.setTripMode(2);

					oneWayBooking.saveSeatSelection(selectedSeatCount, seatNumbers,
							String.valueOf(totalFare), String.valueOf(totalTax), String.valueOf(totalBaseFare),
							boardingPointLabel, boardingPointId, boardingPointName, boardingPointTime,
							seatGenderPairs,	type0Count, type1Count,	type2Count,
							String.valueOf(type0Fare), String.valueOf(type1Fare), String.valueOf(type2Fare),
							String.valueOf(seatFares), genderCodes, seatTaxes, seatBaseFares, passengerDetails, seatDetails);

					Intent routeIntent = new Intent(getApplicationContext(),AvailableRoutesActivity.class);
					startActivity(routeIntent);
				}
				else if(journeySession.getTripMode() == 2){

					returnBooking.saveSeatSelection(selectedSeatCount, seatNumbers,
							String.valueOf(totalFare), String.valueOf(totalTax), String.valueOf(totalBaseFare),
							boardingPointLabel, boardingPointId, boardingPointName, boardingPointTime,
							seatGenderPairs,	type0Count, type1Count,	type2Count,
							String.valueOf(type0Fare), String.valueOf(type1Fare), String.valueOf(type2Fare),
							String.valueOf(seatFares), genderCodes, seatTaxes, seatBaseFares, passengerDetails, seatDetails);

					Intent reviewIntent = new Intent(getApplicationContext(),PaymentSelectionActivity.class);
					reviewIntent.putExtra("COUPONCODE", couponCode);
					startActivity(reviewIntent);
					// Finishing keeps Back from returning to this screen once the booking has
					// moved to payment.
					finish();
				}
				else{

					oneWayBooking.saveSeatSelection(selectedSeatCount, seatNumbers,
							String.valueOf(totalFare), String.valueOf(totalTax), String.valueOf(totalBaseFare),
							boardingPointLabel, boardingPointId, boardingPointName, boardingPointTime,
							seatGenderPairs,	type0Count, type1Count,	type2Count,
							String.valueOf(type0Fare), String.valueOf(type1Fare), String.valueOf(type2Fare),
							String.valueOf(seatFares), genderCodes, seatTaxes, seatBaseFares, passengerDetails, seatDetails);

					Intent reviewIntent = new Intent(getApplicationContext(),PaymentSelectionActivity.class);
					reviewIntent.putExtra("COUPONCODE", couponCode);
					startActivity(reviewIntent);
					finish();

				}
			}

		}
		else{
			// A selected seat opens a dialog to change its gender or deselect it; an unselected
			// seat opens a dialog to pick a gender. A failure anywhere in this branch is
			// swallowed.
			try{
				if(v.isSelected()){

					AlertDialog.Builder genderBuilder = new AlertDialog.Builder(SeatArrangementActivity.this);
					genderBuilder.setTitle(R.string.seat_selection);

					if (lowerDeckSelected) {
						genderBuilder.setMessage(getString(R.string.deselect_or_change_gender_for_seatno)+ lowerSeatNos[v.getId()]+"\t"+ lowerBerthTypes[v.getId()]+
								"\nSeat Rate :"+"\n"+"\t Base Fare: "+lowerBaseFares[v.getId()]+"\n"+"\t GST: "+lowerServiceTaxes[v.getId()]+"\n"+"\t Total Fare: "+lowerSeatRates[v.getId()]);
					}else{
						genderBuilder.setMessage(getString(R.string.deselect_or_change_gender_for_seatno)+ upperSeatNos[v.getId()]+"\t"+ upperBerthTypes[v.getId()]+
								"\nSeat Rate :"+"\n"+"\t Base Fare: "+upperBaseFares[v.getId()]+"\n"+"\t GST: "+upperServiceTaxes[v.getId()]+"\n"+"\t Total Fare: "+upperSeatRates[v.getId()]);
					}

					genderBuilder.setPositiveButton("Male",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// Finds the seat in selectedSeats by the clicked seat's number from
							// the current deck and updates its gender; the button stays green and
							// selected.
							for(int i=0; i<selectedSeats.size(); i++){

								SelectedSeat eachSeat = selectedSeats.get(i);
								if(lowerDeckSelected){
									if(lowerSeatNos[v.getId()].equals(eachSeat.getSeatNo())){

										selectedSeats.get(i).setGender("Male");
									}
								}else{
									if(upperSeatNos[v.getId()].equals(eachSeat.getSeatNo())){

										selectedSeats.get(i).setGender("Male");
									}
								}

							}
							v.setBackgroundResource(R.drawable.btn_seat_green);
							v.setSelected(true);
						}
					});
					genderBuilder.setNeutralButton("Female",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							for(int i=0; i<selectedSeats.size(); i++){

								SelectedSeat eachSeat = selectedSeats.get(i);

								if(lowerDeckSelected){
									if(lowerSeatNos[v.getId()].equals(eachSeat.getSeatNo())){
										selectedSeats.get(i).setGender("Female");
									}
								}else{
									if(upperSeatNos[v.getId()].equals(eachSeat.getSeatNo())){
										selectedSeats.get(i).setGender("Female");
									}
								}
							}
							v.setBackgroundResource(R.drawable.btn_seat_green);
							v.setSelected(true);
						}
					});
					genderBuilder.setNegativeButton("Deselect",new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// Removes the entry whose seat number matches, then turns the button
							// white and clears its selected state.
							for(int i=0; i<selectedSeats.size(); i++){

								SelectedSeat eachSeat = selectedSeats.get(i);

								if(lowerDeckSelected){
									if(lowerSeatNos[v.getId()].equals(eachSeat.getSeatNo())){
										selectedSeats.remove(i);
									}
								}else{
									if(upperSeatNos[v.getId()].equals(eachSeat.getSeatNo())){
										selectedSeats.remove(i);
									}
								}
							}
							v.setBackgroundResource(R.drawable.btn_seat_white);
							v.setSelected(false);
						}
					});

					genderBuilder.show();
				}else{
					// A new seat is refused once ten are already held, so at most ten seats can be
					// selected.
					if(selectedSeats.size()>9){
						Toast.makeText(getApplicationContext(), R.string.you_cannot_select_more_than__seats,Toast.LENGTH_SHORT).show();
					}
					else{
						AlertDialog.Builder genderBuilder = new AlertDialog.Builder(SeatArrangementActivity.this);
						genderBuilder.setTitle(getString(R.string.seat_selection));

						if (lowerDeckSelected) {
							genderBuilder.setMessage(getString(R.string.set_gender_for_seatno) + lowerSeatNos[v.getId()]+"\t"+ lowerBerthTypes[v.getId()]+
									"\nSeat Rate :"+"\n"+"\t Base Fare: "+lowerBaseFares[v.getId()]+"\n"+"\t GST: "+lowerServiceTaxes[v.getId()]+"\n"+"\t Total Fare: "+lowerSeatRates[v.getId()]);
						}else{
							genderBuilder.setMessage(getString(R.string.set_gender_for_seatno)+ upperSeatNos[v.getId()]+"\t"+ upperBerthTypes[v.getId()]+
									"\nSeat Rate :"+"\n"+"\t Base Fare: "+upperBaseFares[v.getId()]+"\n"+"\t GST: "+upperServiceTaxes[v.getId()]+"\n"+"\t Total Fare: "+upperSeatRates[v.getId()]);
						}

						genderBuilder.setPositiveButton("Male",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// addSeat reads the seat's data by view id from the deck that
								// lowerDeckSelected names, then the button turns green. Cancel
								// leaves both the button and the list unchanged.
								addSeat(v.getId(), "Male");
								v.setBackgroundResource(R.drawable.btn_seat_green);
								v.setSelected(true);
							}
						});
						genderBuilder.setNeutralButton("Female",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								addSeat(v.getId(), "Female");
								v.setBackgroundResource(R.drawable.btn_seat_green);
								v.setSelected(true);
							}
						});
						genderBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});



						genderBuilder.show();
						// View Seat Selection is shown as soon as the gender dialog opens, even if
						// the user then cancels.
						viewSeatButton.setVisibility(View.VISIBLE);
					}
				} 

			}catch(Exception e){
			}	
		}

	}

	/**
	 * Builds a SelectedSeat from index id of the current deck's arrays and appends it. The result
	 * is correct only if lowerDeckSelected still matches the deck of the clicked button.
	 */
	void addSeat(int id, String gender){

		SelectedSeat selectedSeat = new SelectedSeat();

		if(lowerDeckSelected){
			selectedSeat.setSeatNo(lowerSeatNos[id]);
			selectedSeat.setSeatId(lowerSeatIds[id]);
			selectedSeat.setLadiesSeat(lowerLadiesFlags[id]);
			selectedSeat.setSeatType(lowerSeatTypes[id]);
			selectedSeat.setSeatCategory(lowerSeatCategories[id]);
			selectedSeat.setSeatRate(lowerSeatRates[id]);
			selectedSeat.setTotalFare(lowerTotalFares[id]);
			selectedSeat.setRow(lowerRows[id]);
			selectedSeat.setColumn(lowerColumns[id]);
			selectedSeat.setRowSpan(lowerRowSpans[id]);
			selectedSeat.setColumnSpan(lowerColumnSpans[id]);
			selectedSeat.setBlockType(lowerBlockTypes[id]);
			selectedSeat.setBerth(lowerBerthTypes[id]);
			selectedSeat.setAvailable(lowerAvailability[id]);
			selectedSeat.setLowPrice(lowerPriceFlags[id]);
			selectedSeat.setBaseFare(lowerBaseFares[id]);
			selectedSeat.setServiceTax(lowerServiceTaxes[id]);
		}else{
			selectedSeat.setSeatNo(upperSeatNos[id]);
			selectedSeat.setSeatId(upperSeatIds[id]);
			selectedSeat.setLadiesSeat(upperLadiesFlags[id]);
			selectedSeat.setSeatType(upperSeatTypes[id]);
			selectedSeat.setSeatCategory(upperSeatCategories[id]);
			selectedSeat.setSeatRate(upperSeatRates[id]);
			selectedSeat.setTotalFare(upperTotalFares[id]);
			selectedSeat.setRow(upperRows[id]);
			selectedSeat.setColumn(upperColumns[id]);
			selectedSeat.setRowSpan(upperRowSpans[id]);
			selectedSeat.setColumnSpan(upperColumnSpans[id]);
			selectedSeat.setBlockType(upperBlockTypes[id]);
			selectedSeat.setBerth(upperBerthTypes[id]);
			selectedSeat.setAvailable(upperAvailability[id]);
			selectedSeat.setBaseFare(upperBaseFares[id]);
			selectedSeat.setLowPrice(upperPriceFlags[id]);
			selectedSeat.setServiceTax(upperServiceTaxes[id]);
		}

		selectedSeat.setGender(gender);
		selectedSeats.add(selectedSeat);
	}


	/**
	 * Back simply closes this screen.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}


	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
}
