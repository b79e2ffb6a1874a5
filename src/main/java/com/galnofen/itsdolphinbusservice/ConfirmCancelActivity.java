/*
 * Shows one or two booked trips for cancellation, lets the user pick which trips to cancel and
 * accept the terms, then sends a signed cancellation request and shows the server's answer.
 * onCreate reads the booking data from the launching intent's extras, fills the views and wires
 * the listeners. journeyType 1 shows only the onward trip, and 2 adds the return trip. The policy
 * fetch and the cancellation call both run through ServiceCallTask, whose onPostExecute routes the
 * XML reply by request name to loadPolicy or parseCancelResponse. The status field written there
 * later decides where back navigation goes.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the onward and return booking values in parallel field sets (the return ones prefixed with
 * return), beside the views that display them.
 */
public class ConfirmCancelActivity extends BaseActivity {
	// salt appended to every cancellation signature
	private static final String API_KEY = "YOUR_API_KEY";

	/**
	 * Shared by the policy fetch and the cancel call; ServiceCallTask.onPostExecute dismisses
	 * whichever instance was created last.
	 */
	ProgressDialog progressDialog;

	CheckBox termsCheckBox;
	Button confirmCancelButton, policyButton, policyCloseButton;
	/**
	 * Policy markup rendered in policyWebView; it stays empty until loadPolicy finds a policy
	 * element, so a display before the reply arrives shows a blank page.
	 */
	private String policyHtml = "";
	private String custName, custMobile;
	/**
	 * Set true only after a policy reply is processed; later opens of the panel reuse policyHtml
	 * without a new request.
	 */
	private boolean policyFetched;
	TextView pnrText, paxFixText, subRouteText, journeyDateText, seatNamesText, totalFareText, refundAmountText, pnrFixText, subRouteFixText, journeyDateFixText, seatNamesFixText, totalFareFixText, refundAmountFixText, messageText, termsLink, onwardTripButton;
	private TextView paxText;
	int pnrNumber;
	private double orderAmount;
	String seatNames;
	String journeyDate;
	String subRoute;
	/**
	 * Server message from the cancel reply; it starts empty, so a reply without StatusMsg falls
	 * back to the ticketnotcancel string.
	 */
	String statusMessage = "";
	private String orderDetailId;
	private String orderId;
	/**
	 * At most two decimals and no forced zeros: 150.0 shows as 150, and 33.333 shows as 33.33.
	 */
	DecimalFormat amountFormat = new DecimalFormat("#.##");
	double refundAmount;
	double refundCharges;
	LinearLayout policyContainer;
	WebView policyWebView;
	RequestBuilder ticketApi = new RequestBuilder();
	WebServiceClient webService = new WebServiceClient();
	/**
	 * A separate BaseActivity instance used here only to hold the title-bar views looked up in
	 * onCreate.
	 */
	BaseActivity baseHelper = new BaseActivity();
	/**
	 * 0 until parseCancelResponse reads a Status element; 1 marks a completed cancellation and
	 * changes where back navigation leads.
	 */
	int status = 0;
	String refundNote;
	String refundStatus;
	private String refundPercent;
	private Dialog confirmDialog;

	// two trip variables
	int journeyType;
	/**
	 * Name of the launching screen, from the FromActivity extra; it is compared with
	 * CancellationActivityAuto and CancellationActivity to pick the back target, and it starts
	 * empty for the case where the extra is never read.
	 */
	String fromActivity = "";
	double returnOrderAmount;
	double returnRefundAmount;
	String returnSeatNames;
	String returnJourneyDate;
	String returnSubRoute;
	String returnRefundPercent;
	String returnOrderDetailId;
	int returnPnrNo;
	TextView returnPnrText, returnPaxFixText, returnPaxText, returnSubRouteText, returnJourneyDateText,
			returnSeatNamesText, returnTotalFareText, returnRefundAmountText, returnPnrFixText, returnSubRouteFixText,
			returnJourneyDateFixText, returnSeatNamesFixText, returnTotalFareFixText, returnRefundAmountFixText,
			returnTripButton, returnRefundFixTotalText, returnRefundTotalText;
	CheckBox returnTripCheckBox, onwardTripCheckBox;
	View divider;
	Bundle extras;

	/**
	 * Request parameters built when the user confirms; for two trips they hold comma-joined pairs,
	 * for one trip a single value.
	 */
	String pnrParam, orderIdParam, orderDetailParam, refundAmountParam;
	/**
	 * MD5 hex signatures of the onward and return trips; cancelPayload carries one or both,
	 * comma-joined in the same order as the PNRs.
	 */
	private String onwardSignedParam, returnSignedParam;
	String cancelPayload;

	/**
	 * After a successful cancellation (status 1), or from an unknown origin, restarts
	 * SelectJourneyActivity in a fresh task, which clears the back stack. CancellationActivityAuto
	 * leads to MyBookingActivity the same way, and CancellationActivity is reopened without flags.
	 * The lint suppression covers FLAG_ACTIVITY_CLEAR_TASK, which needs API 11.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onBackPressed() {
		Intent intent = null;
		if (status == 1) {
			intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		} else if (fromActivity.equals("CancellationActivityAuto")) {
			intent = new Intent(getApplicationContext(), MyBookingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else if (fromActivity.equals("CancellationActivity")) {
			intent = new Intent(getApplicationContext(), CancellationActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		// Finishing removes this screen so it is not left beneath the one just started.
		finish();
	}

	/**
	 * Runs in a fixed order: inflate, install the crash handler, look up every view, read the
	 * extras according to journeyType, fill the texts, then attach listeners. The confirm listener
	 * reads the booking fields only when clicked, so it sees whatever the extras supplied.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates into contentFrame from BaseActivity instead of calling setContentView, so the
		// base frame stays around this layout.
		inflater.inflate(R.layout.activity_confirmcancel, contentFrame, true);

		// Installs CrashReporter as the default handler for uncaught exceptions on every thread,
		// labelled with this screen's name.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(ConfirmCancelActivity.this,
				"Confirm Cancellation Activity"));
		extras = getIntent().getExtras();
		returnTripCheckBox = (CheckBox) findViewById(R.id.chk_return_trip);
		onwardTripCheckBox = (CheckBox) findViewById(R.id.chk_onward_trip);
		// top title bar

		baseHelper.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
		baseHelper.menuButton.setImageResource(R.drawable.ic_action_back);
		// The title-bar button repeats the back-key routing, except that the
		// CancellationActivityAuto path opens MyBookingActivity without clearing the task.
		baseHelper.menuButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				Intent intent = null;
				if (status == 1) {
					intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else if (fromActivity.equals("CancellationActivityAuto")) {
					intent = new Intent(getApplicationContext(), MyBookingActivity.class);
					startActivity(intent);
				} else if (fromActivity.equals("CancellationActivity")) {
					intent = new Intent(getApplicationContext(), CancellationActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				finish();
			}
		});

		baseHelper.titleView = (TextView) findViewById(R.id.txtTitle);
		baseHelper.titleView.setText(R.string.confirm_cancellation);
		// Get Version name
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packageInfo.versionName;
		String versionCode = "" + packageInfo.versionCode;

		pnrText = (TextView) findViewById(R.id.tv_PNR);
		paxFixText = (TextView) findViewById(R.id.tv_Pax_Fix);
		paxText = (TextView) findViewById(R.id.tv_Pax);
		subRouteText = (TextView) findViewById(R.id.tv_subRoute);
		journeyDateText = (TextView) findViewById(R.id.tv_journeyDate);
		seatNamesText = (TextView) findViewById(R.id.tv_seatNames);
		totalFareText = (TextView) findViewById(R.id.tv_totalFare);
		refundAmountText = (TextView) findViewById(R.id.tv_refundAmount);
		pnrFixText = (TextView) findViewById(R.id.tv_PNR_Fix);
		subRouteFixText = (TextView) findViewById(R.id.tv_subRoute_Fix);
		journeyDateFixText = (TextView) findViewById(R.id.tv_journeyDate_Fix);
		seatNamesFixText = (TextView) findViewById(R.id.tv_seatNames_Fix);
		totalFareFixText = (TextView) findViewById(R.id.tv_totalFare_Fix);
		refundAmountFixText = (TextView) findViewById(R.id.tv_refundAmount_Fix);
		termsCheckBox = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms);
		onwardTripButton = (TextView) findViewById(R.id.btn_onward_trip);
		termsLink = (TextView) findViewById(R.id.btn_Pay_Terms);
		policyButton = (Button) findViewById(R.id.btn_policy);
		policyCloseButton = (Button) findViewById(R.id.btn_policy_close);
		policyContainer = (LinearLayout) findViewById(R.id.bText);
		confirmCancelButton = (Button) findViewById(R.id.btn_confirmCancel);
		policyWebView = new WebView(this);
		divider = findViewById(R.id.dr_line);

		// two trip textviews
		returnRefundTotalText = (TextView) findViewById(R.id.r_tv_refundAmount_total);
		returnRefundFixTotalText = (TextView) findViewById(R.id.r_tv_refundAmount_Fix_total);
		returnPnrText = (TextView) findViewById(R.id.r_tv_PNR);
		returnPaxFixText = (TextView) findViewById(R.id.r_tv_Pax_Fix);
		returnPaxText = (TextView) findViewById(R.id.r_tv_Pax);
		returnJourneyDateText = (TextView) findViewById(R.id.r_tv_journeyDate);
		returnSubRouteText = (TextView) findViewById(R.id.r_tv_subRoute);
		returnSeatNamesText = (TextView) findViewById(R.id.r_tv_seatNames);
		returnTotalFareText = (TextView) findViewById(R.id.r_tv_totalFare);
		returnRefundAmountText = (TextView) findViewById(R.id.r_tv_refundAmount);
		returnPnrFixText = (TextView) findViewById(R.id.r_tv_PNR_Fix);
		returnSubRouteFixText = (TextView) findViewById(R.id.r_tv_subRoute_Fix);
		returnJourneyDateFixText = (TextView) findViewById(R.id.r_tv_journeyDate_Fix);
		returnSeatNamesFixText = (TextView) findViewById(R.id.r_tv_seatNames_Fix);
		returnTotalFareFixText = (TextView) findViewById(R.id.r_tv_totalFare_Fix);
		returnRefundAmountFixText = (TextView) findViewById(R.id.r_tv_refundAmount_Fix);
		returnTripButton = (TextView) findViewById(R.id.btn_return_trip);

		policyWebView = new WebView(this);

		// Opens the full terms screen on top; this screen stays in the stack beneath it.
		termsLink.setOnClickListener(new View.OnClickListener() {
			Intent intent;

			@Override
			public void onClick(View v) {
				intent = new Intent(getApplicationContext(), TermsConditionActivity.class);
				startActivity(intent);

			}
		});
		messageText = (TextView) findViewById(R.id.tv_Message);
		TextView strMessage = (TextView) findViewById(R.id.tv_strMsg);
		// With no extras, journeyType keeps its default 0, so neither booking branch below runs
		// and the fields stay at their defaults.
		if (extras != null) {
			try {
				journeyType = extras.getInt("NojourneyType");
			} catch (Exception e) {
			}

		}
		// One-way booking: each onward field comes from its own extra. A missing key leaves the
		// Bundle default (0, 0.0 or null), and the empty catch blocks stop one failing read from
		// skipping the rest.
		if (journeyType == 1) {
			try {
				fromActivity = extras.getString("FromActivity");
			} catch (Exception e) {
			}

			try {
				extras.getInt("sel_SourceCityID");
			} catch (Exception e) {
			}
			try {
				extras.getInt("sel_DestinationCityID");
			} catch (Exception e) {
			}
			try {
				orderAmount = extras.getDouble("OrderAmount");
			} catch (Exception e) {
			}
			try {
				refundAmount = extras.getDouble("RefundAmount");
			} catch (Exception e) {
			}
			try {
				refundCharges = extras.getDouble("RefundCharges");
			} catch (Exception e) {
			}
			try {
				seatNames = extras.getString("SeatNames");
			} catch (Exception e) {
			}
			try {
				journeyDate = extras.getString("journeyDate");
			} catch (Exception e) {
			}
			try {
				subRoute = extras.getString("subRoute");
			} catch (Exception e) {
			}
			try {
				pnrNumber = extras.getInt("PNRNo");
			} catch (Exception e) {
			}
			try {
				refundPercent = extras.getString("RefundPer");
			} catch (Exception e) {
			}

			try {
				orderDetailId = extras.getString("OrderDetailID");
			} catch (Exception e) {
			}
			try {
				orderId = extras.getString("OrderID");
			} catch (Exception e) {
			}
			try {
				custName = extras.getString("CustName");
			} catch (Exception e) {
			}
			try {
				custMobile = extras.getString("CustMobile");
			} catch (Exception e) {
			}
			try {
				String policyOfCancellation = orderAmount + "*" + refundAmount + "*" + seatNames + "*"
						+ refundCharges + "*" + refundNote;
			} catch (Exception e) {
			}

			try {
				extras.getString("cancellationPolicyHTML");
			} catch (Exception e) {
			}
		}

		// Round trip: the onward fields use the same keys as the one-way case, and the return
		// fields use the same names prefixed with r_. Customer name and mobile come only from the
		// onward keys and are shown for both trips.
		if (journeyType == 2) {

			// onward trip

			try {
				fromActivity = extras.getString("FromActivity");
			} catch (Exception e) {
			}

			try {
				extras.getInt("sel_SourceCityID");
			} catch (Exception e) {
			}
			try {
				extras.getInt("sel_DestinationCityID");
			} catch (Exception e) {
			}
			try {
				orderAmount = extras.getDouble("OrderAmount");
			} catch (Exception e) {
			}
			try {
				refundAmount = extras.getDouble("RefundAmount");
			} catch (Exception e) {
			}
			try {
				refundCharges = extras.getDouble("RefundCharges");
			} catch (Exception e) {
			}
			try {
				seatNames = extras.getString("SeatNames");
			} catch (Exception e) {
			}
			try {
				journeyDate = extras.getString("journeyDate");
			} catch (Exception e) {
			}
			try {
				subRoute = extras.getString("subRoute");
			} catch (Exception e) {
			}
			try {
				pnrNumber = extras.getInt("PNRNo");
			} catch (Exception e) {
			}
			try {
				refundPercent = extras.getString("RefundPer");
			} catch (Exception e) {
			}

			try {
				orderDetailId = extras.getString("OrderDetailID");
			} catch (Exception e) {
			}
			try {
				orderId = extras.getString("OrderID");
			} catch (Exception e) {
			}
			try {
				custName = extras.getString("CustName");
			} catch (Exception e) {
			}
			try {
				custMobile = extras.getString("CustMobile");
			} catch (Exception e) {
			}
			try {
				String policyOfCancellation = orderAmount + "*" + refundAmount + "*" + seatNames + "*"
						+ refundCharges + "*" + refundNote;
			} catch (Exception e) {
			}

			try {
				extras.getString("cancellationPolicyHTML");
			} catch (Exception e) {
			}

			// return trip

			try {
				extras.getInt("r_sel_SourceCityID");
			} catch (Exception e) {
			}
			try {
				extras.getInt("r_sel_DestinationCityID");
			} catch (Exception e) {
			}
			try {
				returnOrderAmount = extras.getDouble("r_OrderAmount");
			} catch (Exception e) {
			}
			try {
				returnRefundAmount = extras.getDouble("r_RefundAmount");
			} catch (Exception e) {
			}
			try {
				refundCharges = extras.getDouble("RefundCharges");
			} catch (Exception e) {
			}
			try {
				returnSeatNames = extras.getString("r_SeatNames");
			} catch (Exception e) {
			}
			try {
				returnJourneyDate = extras.getString("r_journeyDate");
			} catch (Exception e) {
			}
			try {
				returnSubRoute = extras.getString("r_subRoute");
			} catch (Exception e) {
			}
			try {
				returnPnrNo = extras.getInt("r_PNRNo");
			} catch (Exception e) {
			}
			try {
				returnRefundPercent = extras.getString("r_RefundPer");
			} catch (Exception e) {
			}

			try {
				returnOrderDetailId = extras.getString("r_OrderDetailID");
			} catch (Exception e) {
			}
			try {
				extras.getString("r_OrderID");
			} catch (Exception e) {
			}

			try {
				String policyOfCancellation = orderAmount + "*" + refundAmount + "*" + seatNames + "*"
						+ refundCharges + "*" + refundNote;
			} catch (Exception e) {
			}
		}
		// Recomputes the refund total each time the onward box is toggled, and the four cases
		// cover every checkbox pair. Example: onward 120.5 and return 80.25 both checked show
		// 200.75, only return shows 80.25, and neither shows --.
		onwardTripCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (returnTripCheckBox.isChecked() && onwardTripCheckBox.isChecked())
					returnRefundTotalText.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
				if (returnTripCheckBox.isChecked() && !onwardTripCheckBox.isChecked())
					returnRefundTotalText.setText("" + amountFormat.format(returnRefundAmount));
				if (onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked())
					returnRefundTotalText.setText("" + amountFormat.format(refundAmount));
				if (!onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked())
					returnRefundTotalText.setText("--");
			}
		});
		// Return rows and the return checkbox are made visible only for round trips; otherwise
		// they keep the visibility they were given at inflation.
		if (journeyType == 2) {
			returnPnrText.setVisibility(View.VISIBLE);
			returnPaxText.setVisibility(View.VISIBLE);
			returnPaxFixText.setVisibility(View.VISIBLE);
			returnSubRouteText.setVisibility(View.VISIBLE);
			returnJourneyDateText.setVisibility(View.VISIBLE);
			returnSeatNamesText.setVisibility(View.VISIBLE);
			returnTotalFareText.setVisibility(View.VISIBLE);
			returnRefundAmountText.setVisibility(View.VISIBLE);
			returnPnrFixText.setVisibility(View.VISIBLE);
			returnSubRouteFixText.setVisibility(View.VISIBLE);
			returnJourneyDateFixText.setVisibility(View.VISIBLE);
			returnSeatNamesFixText.setVisibility(View.VISIBLE);
			returnTotalFareFixText.setVisibility(View.VISIBLE);
			returnRefundAmountFixText.setVisibility(View.VISIBLE);
			returnTripCheckBox.setVisibility(View.VISIBLE);
			returnTripButton.setVisibility(View.VISIBLE);

			// Same total rules as the onward listener, attached only when a return trip is shown.
			findViewById(R.id.chk_return_trip).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (returnTripCheckBox.isChecked() && onwardTripCheckBox.isChecked())
						returnRefundTotalText
								.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
					if (returnTripCheckBox.isChecked() && !onwardTripCheckBox.isChecked())
						returnRefundTotalText.setText("" + amountFormat.format(returnRefundAmount));
					if (onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked())
						returnRefundTotalText.setText("" + amountFormat.format(refundAmount));
					if (!onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked())
						returnRefundTotalText.setText("--");

				}
			});

		}
		messageText = (TextView) findViewById(R.id.tv_Message);

		strMessage = (TextView) findViewById(R.id.tv_strMsg);

		// The WebView is added on every open because the close button removes all children, and a
		// View can have only one parent. The first open shows a progress dialog and starts the
		// fetch. loadDataWithBaseURL then renders the current policyHtml, which is still empty
		// until onPostExecute loads the reply.
		policyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				policyContainer.setVisibility(View.VISIBLE);
				policyButton.setVisibility(View.GONE);
				policyCloseButton.setVisibility(View.VISIBLE);
				policyWebView.setVerticalScrollBarEnabled(true);
				policyContainer.addView(policyWebView);
				if (policyFetched == false) {
					try {
						progressDialog = new ProgressDialog(ConfirmCancelActivity.this);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage("Loading...");
						progressDialog.setCancelable(false);
						progressDialog.show();
					} catch (Exception e) {
					}

					// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
					// thread pool is chosen explicitly to let this request run alongside other
					// tasks.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new ServiceCallTask("GetCancellationPolicy_B2C").executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "GetCancellationPolicy_B2C",
								ticketApi.cancellationPolicyRequest());
					else
						new ServiceCallTask("GetCancellationPolicy_B2C").execute("GetCancellationPolicy_B2C",
								ticketApi.cancellationPolicyRequest());
				}

				policyWebView.loadDataWithBaseURL(null, policyHtml, "text/html", "utf-8", null);
			}
		});

		// Removing all children detaches the WebView so that the next open can add it again.
		policyCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				policyContainer.removeAllViews();
				policyContainer.setVisibility(View.GONE);
				policyButton.setVisibility(View.VISIBLE);
				policyCloseButton.setVisibility(View.GONE);
			}
		});

		// The int PNR is shown through string concatenation; 0 means no PNRNo extra was supplied.
		pnrText.setText("" + pnrNumber);
		paxText.setText(custName + " - " + custMobile);
		subRouteText.setText(subRoute);
		journeyDateText.setText(journeyDate);
		seatNamesText.setText(seatNames);
		totalFareText.setText("" + orderAmount);
		// The percent is appended only when present: refund 150 with RefundPer "25" shows "150 (
		// 25% )". A percent string that is not a number makes Double.parseDouble throw here.
		if (refundPercent != null && refundPercent.length() > 0)
			refundAmountText.setText("" + amountFormat.format(refundAmount) + " ( "
					+ amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
		else
			refundAmountText.setText("" + amountFormat.format(refundAmount) + "");

		if (journeyType == 2) {
			returnPnrText.setText(returnPnrNo + "");
			returnPaxText.setText(custName + " - " + custMobile);
			returnSubRouteText.setText(returnSubRoute);
			returnJourneyDateText.setText(returnJourneyDate);
			returnSeatNamesText.setText(returnSeatNames);
			returnTotalFareText.setText("" + returnOrderAmount);
			if (returnRefundPercent != null && returnRefundPercent.length() > 0)
				returnRefundAmountText.setText("" + amountFormat.format(returnRefundAmount) + " ( "
						+ amountFormat.format(Double.parseDouble(returnRefundPercent)) + "% )");
			else
				returnRefundAmountText.setText("" + amountFormat.format(returnRefundAmount));
		}
		// Sets the initial total from the checkboxes' inflated state. Unlike the listeners, there
		// is no case for neither box checked, so the text then keeps its layout value.
		if (returnTripCheckBox.isChecked() && onwardTripCheckBox.isChecked())
			returnRefundTotalText.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
		if (returnTripCheckBox.isChecked() && !onwardTripCheckBox.isChecked())
			returnRefundTotalText.setText("" + amountFormat.format(returnRefundAmount));
		if (onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked())
			returnRefundTotalText.setText("" + amountFormat.format(refundAmount));

		// Confirming requires the terms box and at least one trip box; otherwise a toast names
		// what is missing. Passing both checks opens a non-cancelable yes/no dialog built from the
		// exitdialog layout.
		confirmCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast mToast;
				if (termsCheckBox.isChecked() != true) {
					mToast = Toast.makeText(ConfirmCancelActivity.this,
							getString(R.string.please_agree_term_condition), Toast.LENGTH_SHORT);
					mToast.show();
				} else if (onwardTripCheckBox.isChecked() || returnTripCheckBox.isChecked()) {
					confirmDialog = new Dialog(ConfirmCancelActivity.this);
					confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					confirmDialog.setContentView(R.layout.exitdialog);
					confirmDialog.setCancelable(false);

					TextView title = (TextView) confirmDialog.findViewById(R.id.txtTitle);
					title.setText(getResources().getString(R.string.cancelticket));
					Button btnYes = (Button) confirmDialog.findViewById(R.id.btnPositive);
					Button btnNo = (Button) confirmDialog.findViewById(R.id.btnNegative);
					btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is closed first so it does not stay over the progress
							// dialog while the request runs.
							confirmDialog.cancel();
							try {
								progressDialog = new ProgressDialog(ConfirmCancelActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog.setMessage(getString(R.string.please_wait_ticket_cancel));
								progressDialog.setCancelable(false);
								progressDialog.show();

								// One-way: only the onward values are sent. Signature example: PNR
								// 1234, order O9, detail D7 and refund 150.0 hash
								// "1234|O9|D7|150.0|" followed by API_KEY; the double prints with
								// its trailing .0.
								if (journeyType == 1) {

									pnrParam = String.valueOf(pnrNumber);
									orderIdParam = orderId;
									orderDetailParam = orderDetailId;
									refundAmountParam = String.valueOf(refundAmount);
									onwardSignedParam = md5(pnrNumber + "|" + orderId + "|" + orderDetailId + "|"
											+ refundAmount + "|" + API_KEY);
									cancelPayload = onwardSignedParam;
								}

								if (journeyType == 2) {

									// Both trips: PNRs and detail ids are comma-joined with the
									// onward trip first, the refund is the sum, and each trip is
									// signed separately with the shared order id. Example: PNRs
									// 1234 and 5678 give "1234,5678", and refunds 150.0 and 80.0
									// give "230.0".
									if (returnTripCheckBox.isChecked() && onwardTripCheckBox.isChecked()) {
										pnrParam = pnrNumber + "," + returnPnrNo;
										orderIdParam = orderId;
										orderDetailParam = orderDetailId + "," + returnOrderDetailId;
										refundAmountParam = String.valueOf(refundAmount + returnRefundAmount);
										onwardSignedParam = md5(pnrNumber + "|" + orderId + "|" + orderDetailId + "|"
												+ refundAmount + "|" + API_KEY);
										returnSignedParam = md5(returnPnrNo + "|" + orderId + "|" + returnOrderDetailId
												+ "|" + returnRefundAmount + "|" + API_KEY);
										cancelPayload = onwardSignedParam + "," + returnSignedParam;
									}

									// Return only: the return trip's values replace the onward
									// ones, while orderId is shared by both trips.
									if (returnTripCheckBox.isChecked() && !onwardTripCheckBox.isChecked()) {
										pnrParam = String.valueOf(returnPnrNo);
										orderIdParam = orderId;
										orderDetailParam = returnOrderDetailId;
										refundAmountParam = String.valueOf(returnRefundAmount);
										returnSignedParam = md5(returnPnrNo + "|" + orderId + "|" + returnOrderDetailId
												+ "|" + returnRefundAmount + "|" + API_KEY);
										cancelPayload = returnSignedParam;
									}

									// Onward only within a round trip: built exactly as in the
									// one-way case.
									if (onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked()) {
										pnrParam = String.valueOf(pnrNumber);
										orderIdParam = orderId;
										orderDetailParam = orderDetailId;
										refundAmountParam = String.valueOf(refundAmount);
										onwardSignedParam = md5(pnrNumber + "|" + orderId + "|" + orderDetailId + "|"
												+ refundAmount + "|" + API_KEY);
										cancelPayload = onwardSignedParam;
									}

								}
							} catch (Exception e) {
							}

							// The request uses the fields set above; if journeyType is neither 1
							// nor 2, they keep their earlier values, which are null before any
							// confirmation.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new ServiceCallTask("TicketConfirmCancellation_B2C").executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, "TicketConfirmCancellation_B2C",
										ticketApi.confirmCancellationRequest(pnrParam, orderIdParam,
												orderDetailParam, refundAmountParam, cancelPayload));
							} else {
								new ServiceCallTask("TicketConfirmCancellation_B2C").execute(
										"TicketConfirmCancellation_B2C", ticketApi.confirmCancellationRequest(
												pnrParam, orderIdParam, orderDetailParam, refundAmountParam,
												cancelPayload));
							}

						}
					});
					btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.cancel();

						}
					});
					confirmDialog.show();

				} else {
					mToast = Toast.makeText(ConfirmCancelActivity.this,
							R.string.select_valid_trip, Toast.LENGTH_SHORT);
					mToast.show();
				}

			}
		});
	}

	/**
	 * Returns the lowercase hex MD5 of the bytes of s in the platform default charset, always 32
	 * characters for the 16-byte digest, or null if MD5 is unavailable.
	 */
	public String md5(String s) {

		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
				// gives ff rather than a sign-extended int; one-digit results such as a for 10 are
				// padded to 0a.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs one web-service call off the main thread and handles the reply on it; execute takes the
	 * request name and then the request body.
	 */
	public class ServiceCallTask extends AsyncTask<String, Void, String> {
		String requestName;

		public ServiceCallTask(String requestName) {
			this.requestName = requestName;
		}

		@Override
		protected String doInBackground(String... paramsArray) {
			// The name passed to execute replaces the constructor's; callers pass the same name in
			// both places, and onPostExecute routes on this value.
			requestName = paramsArray[0];
			return webService.callService(paramsArray[0], paramsArray[1]);
		}

		@Override
		protected void onPostExecute(String result) {

			// An empty reply is treated as a connection failure: the progress dialog closes and
			// InternetErrorActivity opens over this screen.
			if (result.equals("")) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				Intent intent = new Intent(ConfirmCancelActivity.this, InternetErrorActivity.class);
				startActivity(intent);
			} else {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				// The reply is parsed first because both the message and the status check below
				// depend on the fields it sets.
				if (requestName.equals("TicketConfirmCancellation_B2C")) {
					parseCancelResponse(result, "ConfirmCancellationB2C");
					// Success appends the refund status to the server message. Failure shows the
					// server message or, when that is empty, the ticketnotcancel string.
					if (status == 1) {
						messageText.setVisibility(View.VISIBLE);
						messageText.setText(statusMessage + "  \n\n" + "Refund Status : " + refundStatus);
					} else {
						if (statusMessage == null || statusMessage.length() <= 0) {
							statusMessage = getResources().getString(R.string.ticketnotcancel);
						}
						messageText.setVisibility(View.VISIBLE);
						messageText.setText(statusMessage);
					}
					// Every booking view, both trip checkboxes, the policy controls and the
					// confirm button are hidden, so only the result message remains and the
					// cancellation cannot be submitted again from this screen.
					termsCheckBox.setVisibility(View.GONE);
					termsLink.setVisibility(View.GONE);
					pnrText.setVisibility(View.GONE);
					paxFixText.setVisibility(View.GONE);
					paxText.setVisibility(View.GONE);
					subRouteText.setVisibility(View.GONE);
					journeyDateText.setVisibility(View.GONE);
					seatNamesText.setVisibility(View.GONE);
					totalFareText.setVisibility(View.GONE);
					refundAmountText.setVisibility(View.GONE);
					pnrFixText.setVisibility(View.GONE);
					subRouteFixText.setVisibility(View.GONE);
					journeyDateFixText.setVisibility(View.GONE);
					seatNamesFixText.setVisibility(View.GONE);
					totalFareFixText.setVisibility(View.GONE);
					refundAmountFixText.setVisibility(View.GONE);
					onwardTripCheckBox.setVisibility(View.GONE);
					onwardTripButton.setVisibility(View.GONE);
					returnPnrText.setVisibility(View.GONE);
					returnPnrFixText.setVisibility(View.GONE);
					returnPaxText.setVisibility(View.GONE);
					returnPaxFixText.setVisibility(View.GONE);
					returnSubRouteText.setVisibility(View.GONE);
					returnJourneyDateText.setVisibility(View.GONE);
					returnSeatNamesText.setVisibility(View.GONE);
					returnTotalFareText.setVisibility(View.GONE);
					returnRefundAmountText.setVisibility(View.GONE);
					returnPnrFixText.setVisibility(View.GONE);
					returnSubRouteFixText.setVisibility(View.GONE);
					returnJourneyDateFixText.setVisibility(View.GONE);
					returnSeatNamesFixText.setVisibility(View.GONE);
					returnTotalFareFixText.setVisibility(View.GONE);
					returnRefundAmountFixText.setVisibility(View.GONE);
					returnTripCheckBox.setVisibility(View.GONE);
					returnTripButton.setVisibility(View.GONE);
					policyButton.setVisibility(View.GONE);
					policyCloseButton.setVisibility(View.GONE);
					policyContainer.setVisibility(View.GONE);
					returnRefundFixTotalText.setVisibility(View.GONE);
					returnRefundTotalText.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
					confirmCancelButton.setVisibility(View.GONE);
				} else if (requestName.equals("GetCancellationPolicy_B2C")) {
					try {
						// Already dismissed a few lines above; the isShowing check makes this a
						// no-op in that case.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					loadPolicy(result, "CancellationPolicy");
					policyWebView.loadDataWithBaseURL(null, policyHtml, "text/html", "utf-8", null);
					// Set only after a non-empty reply is processed, so after an empty reply the
					// next open of the panel fetches again.
					policyFetched = true;
				}
			}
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

	/**
	 * Parses the reply and copies the text of the PolictyHTML child of each XMLTag element into
	 * policyHtml, so the last matching element wins. The loop runs one index past the end, where
	 * item returns null and the null check skips it. A missing child throws inside the try and
	 * leaves policyHtml unchanged.
	 */
	public void loadPolicy(String response, String XMLTag) {
		Document elementTotal = webService.parseXml(response);
		NodeList nodeList = elementTotal.getElementsByTagName(XMLTag);

		if (nodeList.getLength() > 0) {
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				Node nodeChkRecord;
				if (element != null) {
					try {
						nodeChkRecord = element.getElementsByTagName("PolictyHTML").item(0);
						policyHtml = nodeChkRecord.getTextContent();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Reads StatusMsg, Status and RefundStatus from each XMLTag element into the shared fields.
	 * Each read is independent, so a missing or non-numeric Status leaves status at its previous
	 * value while the messages still update. The final pass gets null from item(i), and every
	 * lookup on it throws, is caught and changes nothing.
	 */
	public void parseCancelResponse(String response, String XMLTag) {
		Document elementTotal = webService.parseXml(response);
		NodeList nodeList = elementTotal.getElementsByTagName(XMLTag);
		for (int i = 0; i <= nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			Node nodeChkRecord;

			try {
				nodeChkRecord = element.getElementsByTagName("StatusMsg").item(0);
				statusMessage = nodeChkRecord.getTextContent();
			} catch (Exception e) {
			}

			try {
				nodeChkRecord = element.getElementsByTagName("Status").item(0);
				status = Integer.parseInt(nodeChkRecord.getTextContent());
			} catch (Exception e) {
			}

			try {
				nodeChkRecord = element.getElementsByTagName("RefundStatus").item(0);
				refundStatus = nodeChkRecord.getTextContent();
			} catch (Exception e) {
			}
		}
	}

}
