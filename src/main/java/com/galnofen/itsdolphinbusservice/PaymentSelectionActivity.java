/*
 * Collects passenger contact details, prices the onward trip and the optional return trip through
 * the coupon service, then blocks seats, creates an order and opens the payment gateway screen.
 * onCreate reads both journeys from OneWayBooking, ReturnBooking and SessionManager, works out the
 * starting totals and per-seat fare summaries, and wires every button. All network work goes
 * through CouponRequestTask, whose onPostExecute picks a branch by action name and starts the next
 * call in the chain: default coupon lookup, then discount pricing, then after Pay Now one or two
 * BlockSeat calls and finally Insert_Order. Pay Now proceeds only after a discount response has
 * set couponsLoaded and the per-journey totals that the order carries.
 */
package com.galnofen.itsdolphinbusservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;
import com.galnofen.itsdolphinbusservice.j.MoneyUtil;
import com.galnofen.itsdolphinbusservice.data.OneWayBooking;
import com.galnofen.itsdolphinbusservice.data.ReturnBooking;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the whole checkout state in fields that the UI listeners and the CouponRequestTask
 * callbacks share. Listeners and onPostExecute run on the main thread. Only doInBackground runs
 * elsewhere, and it touches just the action name and apiClient.
 */
public class PaymentSelectionActivity extends BaseActivity {

    /**
     * Session values used here include the trip mode, journey dates, city names and ids, saved
     * passenger details, partner details, access flags and balances. Trip mode 2 selects the
     * round-trip paths everywhere in this class, and any other value selects the one-way paths.
     */
    private SessionManager session;
    /**
     * Both bookings are created in onCreate with this activity as context, and this class only
     * calls their getters.
     */
    private OneWayBooking onwardJourney;
    private ReturnBooking returnJourney;
    RequestBuilder requestBuilder = new RequestBuilder();
    WebServiceClient apiClient = new WebServiceClient();
    /**
     * A plain BaseActivity instance that this class uses only to hold the references to the
     * header's menu button and title view.
     */
    BaseActivity header = new BaseActivity();

    /**
     * Journey dates split on '-'. The order request sends the three parts in reverse order, so
     * parts a-b-c go out as c-b-a. The return parts are set only in trip mode 2.
     */
    private String[] onwardDateParts;
    private String[] returnDateParts;

    /**
     * Actual fare and tax for each journey, kept as text from the booking getters and parsed back
     * with Double.valueOf for the discount request. One-way trips store "0.0" for the return pair,
     * so that parse still succeeds.
     */
    private String onwardActualFare;
    private String onwardActualTax;
    private String returnActualFare;
    private String returnActualTax;

    /**
     * Seat strings start as each booking's seat string parameter. They are replaced by the
     * SeatStringPara values from the discount response when a record for that journey arrives.
     */
    String returnSeatString;
    String onwardSeatString;
    String onwardBoardingPoint;
    String returnBoardingPoint;

    /**
     * Passenger counts for each journey, sent with the discount request. The return count stays 0
     * for one-way trips.
     */
    private int onwardPassengerCount = 0;
    private int returnPassengerCount = 0;
    /**
     * onwardAmount and returnAmount keep the booking totals read in onCreate, and every discount
     * request receives these values. onwardPayable and returnPayable, by contrast, are overwritten
     * with the discounted amounts from each response.
     */
    double onwardAmount;
    double returnAmount;
    /**
     * Totals shown on screen. totalPayable starts as the sum of the booking totals and becomes
     * onwardPayable plus returnPayable once discount pricing returns.
     */
    private double totalPayable;
    private double totalBaseFare;
    private double totalDiscount;
    private double totalServiceTax;
    double discountTotal;

    /**
     * Taken once in onCreate and formatted as yyyy-MM-dd to serve as the booking date for every
     * leg of the order.
     */
    private Date bookingTime;
    private SimpleDateFormat dateFormat;
    /**
     * couponIdValue is the last Couponid parsed from a discount response. couponId takes that
     * value only when at least one pricing record is applied, and it starts at 0.
     */
    private int couponId;
    private int couponIdValue;
    /**
     * Set to 1 in onCreate and passed unchanged into both order requests.
     */
    private int bookingChannel;

    String onwardBusId;
    String returnBusId;

    private int onwardCategoryId;
    private int returnCategoryId;

    /**
     * tripCount (1 or 2) goes to the default coupon request and tripType (1 or 2) goes to the
     * discount request. Both are 2 only in trip mode 2.
     */
    int tripCount;
    private int tripType;

    /**
     * Filled from the Insert_Order reply. redirectUrl starts empty, so if the first order reply
     * has no RedirectURL the gateway screen is not opened.
     */
    private String orderId;
    private String redirectUrl = "";

    /**
     * journeyCategory and paymentType are set in onCreate and passed into the order.
     * journeyCategory is reset to General each time a pricing record is applied.
     */
    private String journeyCategory;
    private String paymentType;
    int partnerId;
    String partnerCode;
    /**
     * couponCode holds the latest code parsed from either coupon reply. couponCodeApplied is the
     * code that goes into the order, and it is cleared when the default lookup yields no code.
     */
    String couponCode = "";
    private String couponCodeApplied = "";
    String couponCodeInput;

    /**
     * Contact id for the discount request and the order. It is first set to the first 10-digit
     * phone entered on this screen, and Pay Now replaces it with the saved session phone when the
     * session has one.
     */
    private String contactIdentifier = "";
    private String customerEmail;
    private String customerPhone;
    private String passengerName;
    /**
     * Device id sent with the discount and order requests. onCreate sets it from ANDROID_ID or, on
     * very old platforms, from random characters.
     */
    private String deviceId;

    /**
     * lastReferenceNumber and lastStatus hold the most recently parsed BlockSeat values. They are
     * copied into the onward or return pair according to responseIndex.
     */
    private String lastReferenceNumber;
    private String lastStatus;
    private String onwardBlockStatus;
    private String returnBlockStatus;
    private String onwardBlockReference;
    private String returnBlockReference;

    /**
     * Counts the BlockSeat replies parsed since the last Pay Now press. When it reaches 2, a
     * round-trip order can be sent.
     */
    int responseIndex = 0;

    /**
     * Seat-wise fare text built in onCreate. Entries are separated by '*', and each entry holds
     * the seat, base fare, service tax and their sum, separated by commas. The return summary
     * stays empty for one-way trips.
     */
    private String onwardFareSummary = "";
    private String returnFareSummary = "";

    /**
     * A single field reused by the exit, discard-return and block-failure dialogs. Each new dialog
     * replaces the reference that the button listeners cancel.
     */
    private Dialog exitDialog;
    /**
     * Reused for every progress indicator. Each request creates a fresh dialog, and the reply
     * handlers dismiss whichever dialog the field currently points to.
     */
    private ProgressDialog loadingDialog;

    private EditText passengerNameField;
    private EditText phoneField;
    private EditText emailField;
    private TextView payableAmountText;
    private Button viewInfoButton;
    private TextView termsTextView;
    private Button payNowButton;
    private Button cancelButton;
    private CheckBox acceptTermsCheckBox;

    private TextView totalAmountLabel;
    private TextView totalAmountText;
    private TextView discountLabel;
    private TextView discountAmountText;
    TextView serviceTaxLabel;
    TextView serviceTaxText;
    private RadioGroup paymentGroup;
    private RadioButton phoneRadio;
    private RadioButton onlineRadio;
    private RadioButton walletRadio;

    private EditText et_coupon_code;
    private Button btn_redeem_code;
    private TextView tv_coupon_code;
    private Button btn_redeem;
    private Button btn_discardReturnTrip;

    /**
     * Discounted amount for each journey. Both start as the booking totals and are reset to 0 just
     * before each discount reply is applied.
     */
    private double onwardPayable;
    private double returnPayable;
    private double onwardDiscount = 0;
    private double returnDiscount = 0;

    /**
     * Per-journey pricing copied from the discount reply record whose JourneyType is 1 (onward) or
     * 2 (return), then forwarded into the order request.
     */
    public double onwardBaseFare;
    public double onwardServiceTax;
    public double onwardRoundUp;
    public String onwardBaseFareList;
    public String onwardServiceTaxList;
    public String onwardRoundUpList;
    public double returnBaseFare;
    public double returnStaxWithoutRoundUp;
    public double onwardStaxWithoutRoundUp;
    public double returnServiceTax;
    public double returnRoundUp;
    public String returnBaseFareList;
    public String returnServiceTaxList;
    public String returnRoundUpList;
    public double combinedDiscount;

    /**
     * Parallel arrays sized to the number of GetDiscountCoupons elements in the latest discount
     * reply. Index i in every array describes the same record. A slot whose tag is missing or
     * unparsable keeps its default of 0 or null.
     */
    private int[] journeyTypes;
    private double[] baseFares;
    private double[] staxWithoutRoundUps;
    private double[] serviceTaxes;
    private double[] payableAmounts;
    private double[] discounts;
    private double[] roundUps;
    private String[] baseFareLists;
    private String[] serviceTaxLists;
    private String[] roundUpLists;
    String[] couponMessages;
    private String[] seatStrings;
    private int[] discountStatuses;

    /**
     * Comma-separated access flags from the session. Pay Now reads index 5, so the flag string
     * must hold at least six entries or the press throws.
     */
    private String[] featureFlags;

    /**
     * Set to true after the first discount reply is applied, and it gates Pay Now. This class
     * never sets it back to false.
     */
    private boolean couponsLoaded = false;

    private Bundle extras;

    /**
     * Balance read once in onCreate and compared with the booking totals whenever the wallet
     * option is checked.
     */
    private double walletBalance;

    /**
     * A back press does not leave the screen directly. It opens the cancel-transaction dialog, and
     * only that dialog's positive button leaves.
     */
    @Override
    public void onBackPressed() {
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exitdialog);
        TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
        tv.setText(getResources().getString(R.string.canceltransaction));

        Button btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
        Button btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.cancel();
                // Trip mode 0 clears the round-trip state kept in the session before the journey
                // search screen opens.
                session.setTripMode(0);

                Intent i = new Intent(getApplicationContext(), SelectJourneyActivity.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the task, this one
                // included, so pressing back from SelectJourneyActivity cannot return to this
                // checkout.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();

            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.cancel();
            }
        });

        exitDialog.show();
        return;
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset, always
     * 32 characters long, or null if the runtime has no MD5. It is used to sign the order id
     * passed to the gateway screen.
     */
    public String hashMd5(final String input) {

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes());
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // The mask 0xFF turns the signed byte into 0..255, so a negative byte does not
                // print as a long ffffff-prefixed value. The padding loop then turns a single
                // digit, for example 10 printed as "a", into "0a", so every byte takes exactly two
                // characters.
                String h = Integer.toHexString(0xFF & digest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated content is added directly under BaseActivity's
        // contentFrame, and the findViewById calls below can reach it.
        inflater.inflate(R.layout.activity_payment_selection,
                contentFrame, true);

        // Replaces the process-wide default handler for uncaught exceptions on every thread, not
        // just this screen, each time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(PaymentSelectionActivity.this, "PaymentSelection Activity"));

        onwardJourney = new OneWayBooking(this);
        returnJourney = new ReturnBooking(this);

        session = new SessionManager(this);

        featureFlags = session.getAccessFlags().split(",");

        extras = getIntent().getExtras();

        // Order defaults until a pricing reply arrives: coupon id 0, discount 0, category General,
        // payment type None and channel 1.
        bookingTime = new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        couponId = 0;
        totalDiscount = 0;
        journeyCategory = "General";

        paymentType = "None";
        bookingChannel = 1;
        partnerId = session.getPartnerId();
        partnerCode = session.getPartnerCode();

        // This cached balance is the one the wallet check uses. The phone-booking check reads the
        // session balance again at the moment of selection.
        walletBalance = session.getAccountBalance();

// header

        header.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
        // The header's menu button shows a back icon here, and its click listener below opens the
        // cancel dialog.
        header.menuButton.setImageResource(R.drawable.ic_action_back);

        passengerNameField = (EditText) findViewById(R.id.et_Pay_PassengerName);
        phoneField = (EditText) findViewById(R.id.et_Pay_PhoneNo);
        emailField = (EditText) findViewById(R.id.et_Pay_EmailID);
        payableAmountText = (TextView) findViewById(R.id.tv_Pay_Amount);
        viewInfoButton = (Button) findViewById(R.id.btn_Pay_ViewInfo);
        termsTextView = (TextView) findViewById(R.id.btn_Pay_Terms);
        payNowButton = (Button) findViewById(R.id.btn_Pay_Paynow);
        cancelButton = (Button) findViewById(R.id.btn_Pay_Cancel);
        acceptTermsCheckBox = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms);

        totalAmountLabel = (TextView) findViewById(R.id.tv_ticket_amount);
        totalAmountText = (TextView) findViewById(R.id.tv_ticket_amount_rs);

        discountLabel = (TextView) findViewById(R.id.tv_discount_amount);
        discountAmountText = (TextView) findViewById(R.id.tv_discount_amount_rs);

        serviceTaxLabel = (TextView) findViewById(R.id.tv_servicetax_amount);
        serviceTaxText = (TextView) findViewById(R.id.tv_servicetax_amount_rs);

        paymentGroup = (RadioGroup) findViewById(R.id.rdg_Pay_Selection);
        phoneRadio = (RadioButton) findViewById(R.id.rd_Pay_BookByPhone);
        onlineRadio = (RadioButton) findViewById(R.id.rd_Pay_BookOnline);
        walletRadio = (RadioButton) findViewById(R.id.rd_Pay_from_wallet);

        et_coupon_code = (EditText) findViewById(R.id.et_coupon_code);
        btn_redeem_code = (Button) findViewById(R.id.btn_redeem_code);

        TextView tv_coupon_code_add = (TextView) findViewById(R.id.tv_coupon_code_add);
        tv_coupon_code = (TextView) findViewById(R.id.tv_coupon_code);
        btn_redeem = (Button) findViewById(R.id.btn_redeem);
        btn_discardReturnTrip = (Button) findViewById(R.id.btn_discardReturnTrip);

        if (extras != null) {
            extras.getInt("JOURNEYID");
        }

        // Only trip mode 2 gives tripType 2. Every other mode, including 1, gives 1.
        if (session.getTripMode() == 2) {

            tripType = 2;

        } else if (session.getTripMode() != 1) {

            tripType = 1;

        } else {

            tripType = 1;

        }

// Header Title
        header.titleView = (TextView) findViewById(R.id.txtTitle);
        header.titleView.setText(R.string.passenger_info);

        // From Gingerbread on, the platform ANDROID_ID is used. Older devices get 16 characters
        // drawn from a-z and 0-9, so their id changes every time this screen is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            char chars[] = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random r = new Random();
            for (int i = 0; i < 16; i++) {
                sb.append(chars[r.nextInt(chars.length)]);
            }
            this.deviceId = sb.toString();
        } else {
            this.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Round trip: both bookings supply fares, ids, counts and seats, and the totals add the
        // two legs. For example, booking totals of 1050 and 840 show 1890.0 as payable until
        // pricing returns.
        if (session.getTripMode() == 2) {
            btn_discardReturnTrip.setVisibility(View.VISIBLE);

            tripCount = 2;

            onwardActualFare = String.valueOf(onwardJourney.getActualFare());
            onwardActualTax = String.valueOf(onwardJourney.getActualTax());
            returnActualFare = String.valueOf(returnJourney.getActualFare());
            returnActualTax = String.valueOf(returnJourney.getActualTax());

            onwardCategoryId = onwardJourney.getCategoryId();
            returnCategoryId = returnJourney.getCategoryId();

            onwardBusId = onwardJourney.getBusId();
            returnBusId = returnJourney.getBusId();

            totalPayable = Double.parseDouble(onwardJourney.getTotalAmount()) + Double.parseDouble(returnJourney.getTotalAmount());

            onwardPassengerCount = onwardJourney.getTotalPassengers();
            returnPassengerCount = returnJourney.getTotalPassengers();

            onwardPayable = Double.parseDouble(onwardJourney.getTotalAmount());
            returnPayable = Double.parseDouble(returnJourney.getTotalAmount());

            onwardAmount = onwardPayable;
            returnAmount = returnPayable;

            // Each journey date must contain two '-' separators, because the order request reads
            // index 2 of each split.
            onwardDateParts = session.getJourneyDate().split("-");
            returnDateParts = session.getReturnJourneyDate().split("-");
            payableAmountText.setText("" + totalPayable);
            // Base fares arrive as text and are parsed here. A non-numeric value throws
            // NumberFormatException and ends onCreate.
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare()) + Double.parseDouble(returnJourney.getBaseFare());

            onwardSeatString = onwardJourney.getSeatStringPara();
            onwardBoardingPoint = onwardJourney.getBoardingPoint();
            returnSeatString = returnJourney.getSeatStringPara();
            returnBoardingPoint = returnJourney.getBoardingPoint();

// seat-wise fare summaries sent with the order
            String[] returnSeatStringPara = returnJourney.getSeatList().split("\\|");
            // The base fare and service tax lists drop their first character before being split on
            // commas, while the seat list is split on '|'. With seats "A1|A2", base fares
            // ",500,500" and tax ",25,25", the summary becomes "A1,500,25,525.0*A2,500,25,525.0".
            // Each list needs at least one entry per seat, or the indexing below throws.
            String[] returnBaseFareListPara = returnJourney.getBaseFareList().substring(1).split(",");
            String[] returnServiceTaxFareListPara = returnJourney.getServiceTaxList().substring(1).split(",");

            for (int i = 0; i < returnSeatStringPara.length; i++) {
                double returnStaxWithBaseFare = Double.valueOf(returnBaseFareListPara[i]) + Double.valueOf(returnServiceTaxFareListPara[i]);
                if (i == 0)
                    returnFareSummary = returnSeatStringPara[i] + "," + returnBaseFareListPara[i] + "," + returnServiceTaxFareListPara[i] + "," + returnStaxWithBaseFare;
                else
                    returnFareSummary = returnFareSummary + "*" + returnSeatStringPara[i] + "," + returnBaseFareListPara[i] + "," + returnServiceTaxFareListPara[i] + "," + returnStaxWithBaseFare;
            }

            // The onward summary uses the same format, built from the onward booking's seat, base
            // fare and service tax lists.
            String[] onwardSeatStringPara = onwardJourney.getSeatList().split("\\|");
            String[] onwardBaseFareListPara = onwardJourney.getBaseFareList().substring(1).split(",");
            String[] onwardServiceTaxFareListPara = onwardJourney.getServiceTaxList().substring(1).split(",");

            for (int i = 0; i < onwardSeatStringPara.length; i++) {
                double onwardStaxWithBaseFare = Double.valueOf(onwardBaseFareListPara[i]) + Double.valueOf(onwardServiceTaxFareListPara[i]);
                if (i == 0)
                    onwardFareSummary = onwardSeatStringPara[i] + "," + onwardBaseFareListPara[i] + "," + onwardServiceTaxFareListPara[i] + "," + onwardStaxWithBaseFare;
                else
                    onwardFareSummary = onwardFareSummary + "*" + onwardSeatStringPara[i] + "," + onwardBaseFareListPara[i] + "," + onwardServiceTaxFareListPara[i] + "," + onwardStaxWithBaseFare;
            }

        } else {
            // One-way: the return ids, seats and boarding point are empty, the return fares are
            // "0.0" and the return payable is 0, so the discount request and the totals see only
            // the onward leg.
            tripCount = 1;

            onwardCategoryId = onwardJourney.getCategoryId();
            returnCategoryId = 0;
            onwardBusId = onwardJourney.getBusId();
            returnBusId = "";
            onwardSeatString = onwardJourney.getSeatStringPara();
            returnActualFare = "0.0";
            returnActualTax = "0.0";
            returnSeatString = "";
            returnBoardingPoint = "";
            onwardBoardingPoint = onwardJourney.getBoardingPoint();
            onwardPayable = Double.parseDouble(onwardJourney.getTotalAmount());
            onwardAmount = onwardPayable;
            returnPayable = 0;
            returnAmount = returnPayable;
            onwardDateParts = session.getJourneyDate().split("-");
            totalPayable = Double.parseDouble(onwardJourney.getTotalAmount());
            onwardPassengerCount = onwardJourney.getTotalPassengers();
            onwardActualFare = String.valueOf(onwardJourney.getActualFare());
            onwardActualTax = String.valueOf(onwardJourney.getActualTax());

            payableAmountText.setText("" + totalPayable);
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare());

            // Builds onwardFareSummary the same way as in the round-trip branch.
            String[] onwardSeatStringPara = onwardJourney.getSeatList().split("\\|");
            String[] onwardBaseFareListPara = onwardJourney.getBaseFareList().substring(1).split(",");
            String[] onwardServiceTaxFareListPara = onwardJourney.getServiceTaxList().substring(1).split(",");

            for (int i = 0; i < onwardSeatStringPara.length; i++) {
                double onwardStaxWithBaseFare = Double.valueOf(onwardBaseFareListPara[i]) + Double.valueOf(onwardServiceTaxFareListPara[i]);
                if (i == 0)
                    onwardFareSummary = onwardSeatStringPara[i] + "," + onwardBaseFareListPara[i] + "," + onwardServiceTaxFareListPara[i] + "," + onwardStaxWithBaseFare;
                else
                    onwardFareSummary = onwardFareSummary + "*" + onwardSeatStringPara[i] + "," + onwardBaseFareListPara[i] + "," + onwardServiceTaxFareListPara[i] + "," + onwardStaxWithBaseFare;
            }
        }

        // The saved passenger details fill the form first. If any of the three is empty and the
        // user is logged in, all three are replaced by the account's mobile, name and email,
        // including fields that were already filled.
        phoneField.setText(session.getPassengerPhone());
        passengerNameField.setText(session.getPassengerName());
        emailField.setText(session.getPassengerEmail());

        if ((phoneField.getText().toString().isEmpty() || emailField.getText().toString().isEmpty() || passengerNameField.getText().toString().isEmpty()) && session.isLoggedIn()) {
            phoneField.setText(session.getMobile());
            passengerNameField.setText(session.getUserName());
            emailField.setText(session.getEmail());
        }

        // This block repeats the text watcher's logic because the watcher is attached further
        // down, after these setText calls, and so never sees the prefill. Only a phone of exactly
        // 10 characters starts the coupon chain here.
        if (phoneField.getText().toString() != null && phoneField.getText().toString().length() > 0) {

            if (phoneField.getText().toString().length() == 10) {

                customerEmail = emailField.getText().toString();
                customerPhone = phoneField.getText().toString();

                // contactIdentifier is filled only while it is empty, so later phone edits on this
                // screen leave it unchanged until Pay Now sets it again.
                if (contactIdentifier == null || contactIdentifier.length() <= 0) {
                    contactIdentifier = customerPhone;
                }

                // The email must be a local part made of letters, digits, '.', '_' or '-', then
                // '@', an alphanumeric label, one or more dots, and finally letters, digits or
                // dots. On failure the phone is cleared, so the user must type it again, which
                // runs the check again through the watcher.
                if (customerEmail == null || customerEmail.length() <= 0 || !customerEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                    emailField.setError(getString(R.string.enter_valid_email));
                    phoneField.setText("");
                } else {
                    // Pay Now stays disabled until a discount reply with a positive total enables
                    // it again.
                    payNowButton.setEnabled(false);
                    try {
                        loadingDialog = new ProgressDialog(PaymentSelectionActivity.this);
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setMessage("Loading,Please Wait...");
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                    } catch (Exception e) {
                    }

                    // From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR runs coupon
                    // calls on the pool instead of the default serial executor. The first argument
                    // names the service action and selects the branch in onPostExecute.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new CouponRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDefaultDiscountCouponCode", requestBuilder.buildDefaultCouponRequest(tripCount, onwardBusId, returnBusId, customerEmail, customerPhone));
                    } else {
                        new CouponRequestTask().execute("GetDefaultDiscountCouponCode", requestBuilder.buildDefaultCouponRequest(tripCount, onwardBusId, returnBusId, customerEmail, customerPhone));
                    }
                }
            }
        }

        // Moves the cursor to the end of the prefilled name.
        passengerNameField.setSelection(passengerNameField.getText().length());

        termsTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent in = new Intent(getApplicationContext(), TermsConditionActivity.class);
                startActivity(in);

            }
        });


// Payment Method
        paymentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Choosing phone booking when the session balance is exactly 0 switches the
                // selection back to online and explains why in a dialog. Any other balance leaves
                // phone booking selected.
                if (phoneRadio.isChecked()) {

                    if (session.getAccountBalance() == 0) {

                        onlineRadio.setChecked(true);
                        phoneRadio.setChecked(false);

                        phoneRadio.setVisibility(View.VISIBLE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentSelectionActivity.this);
                        builder
                                .setMessage("Your phone booking balance is 0. So, You can not book ticket by phone balance.You need minimum 10% amount of your total ticket amount in your account to do phone booking.For more Information Please call us on : "
                                        + "+91 90000 00000")
                                .setCancelable(false)
                                .setPositiveButton("Ok",
                                        new android.content.DialogInterface.OnClickListener() {

                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                } else if (walletRadio.isChecked()) {
                    // When the wallet option is checked, it stays enabled only if the booking
                    // total, both legs added for round trips, is at most the balance cached in
                    // onCreate. For example, a total of 1890 against a balance of 1500 disables
                    // it.
                    if (session.getTripMode() == 2) {
                        if (Double.parseDouble(onwardJourney.getTotalAmount()) + Double.parseDouble(returnJourney.getTotalAmount()) <= walletBalance) {
                            walletRadio.setEnabled(true);
                        } else {
                            walletRadio.setEnabled(false);
                        }
                    } else {
                        if (Double.parseDouble(onwardJourney.getTotalAmount()) <= walletBalance) {
                            walletRadio.setEnabled(true);
                        } else {
                            walletRadio.setEnabled(false);
                        }
                    }
                }
            }
        });


        // Watches the phone field so that typing the tenth character starts the coupon chain again
        // with the current email and phone.
        phoneField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Length is measured after trimming and must be exactly 10. Clearing the field
                // below calls this method again with length 0, which does nothing.
                if (s.toString().trim().length() == 10) {
                    // hides a soft keyboard ...
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

                    customerEmail = emailField.getText().toString();
                    customerPhone = phoneField.getText().toString();

                    if (contactIdentifier == null || contactIdentifier.length() <= 0) {
                        contactIdentifier = customerPhone;
                    }

                    // Uses the same email rule as onCreate. Clearing the phone makes the user type
                    // it again before pricing can run.
                    if (customerEmail == null || customerEmail.length() <= 0 || !customerEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        emailField.setError(getString(R.string.enter_valid_email));
                        phoneField.setText("");
                    } else {
                        payNowButton.setEnabled(false);
                        try {
                            loadingDialog = new ProgressDialog(PaymentSelectionActivity.this);
                            loadingDialog.setIndeterminate(true);
                            loadingDialog.setMessage("Loading,Please Wait...");
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        } catch (Exception e) {
                        }
                        // Starts the default coupon lookup. Its reply then triggers discount
                        // pricing inside onPostExecute.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            new CouponRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDefaultDiscountCouponCode", requestBuilder.buildDefaultCouponRequest(tripCount, onwardBusId, returnBusId, customerEmail, customerPhone));
                        } else {
                            new CouponRequestTask().execute("GetDefaultDiscountCouponCode", requestBuilder.buildDefaultCouponRequest(tripCount, onwardBusId, returnBusId, customerEmail, customerPhone));
                        }
                    }
                }
            }
        });

// View Info
        viewInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the journey details in a dialog. For round trips, the return section swaps
                // the city names and uses the return date.
                if (session.getTripMode() == 2) {

                    String onwardInfo = "\t*Onward Journey*" + "\n\n"
                            + session.getFromCityName() + " To " + session.getToCityName() + "\n" + "Journey Date: \t"
                            + session.getJourneyDate() + "\n" + "Departure Time: \t"
                            + onwardJourney.getDepartureTime() + "\n" + "Arrival Time: \t"
                            + onwardJourney.getArrivalTime() + "\nTotal Passenger: \t"
                            + onwardJourney.getTotalPassengers() + "\n" + "Seat List: \t"
                            + onwardJourney.getSeatList() + "\nBase Fare: \t"
                            + onwardJourney.getBaseFare() + "\nGST: \t"
                            + onwardJourney.getGst() + "\nTotal Amount: \t"
                            + onwardJourney.getTotalAmount();

                    String returnInfo = "\t*Return Journey*" + "\n\n"
                            + session.getToCityName() + " To " + session.getFromCityName() + "\n" + "Journey Date: \t"
                            + session.getReturnJourneyDate() + "\n" + "Departure Time: \t"
                            + returnJourney.getDepartureTime() + "\n" + "Arrival Time: \t"
                            + returnJourney.getArrivalTime() + "\nTotal Passenger: \t"
                            + returnJourney.getTotalPassengers() + "\n" + "Seat List: \t"
                            + returnJourney.getSeatList() + "\nBase Fare: \t"
                            + returnJourney.getBaseFare() + "\nGST: \t" + returnJourney.getGst()
                            + "\nTotal Amount: \t" + returnJourney.getTotalAmount();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            PaymentSelectionActivity.this);

                    // set title
                    alertDialogBuilder.setTitle("Journey Information");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(onwardInfo + "\n\n" + returnInfo)
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                } else {

                    String onwardInfo = "\t*Onward Journey*" + "\n\n"
                            + session.getFromCityName() + " TO "
                            + session.getToCityName() + "\n"
                            + "Journey Date: \t"
                            + session.getJourneyDate() + "\n"
                            + "Departure Time: \t"
                            + onwardJourney.getDepartureTime() + "\n"
                            + "Arrival Time: \t"
                            + onwardJourney.getArrivalTime() + "\nTotal Passenger: \t"
                            + onwardJourney.getTotalPassengers() + "\n"
                            + "Seat List: \t"
                            + onwardJourney.getSeatList() + "\nBase Fare: \t"
                            + onwardJourney.getBaseFare() + "\nGST: \t"
                            + onwardJourney.getGst() + "\nTotal Amount: \t"
                            + onwardJourney.getTotalAmount();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            PaymentSelectionActivity.this);

                    // set title
                    alertDialogBuilder.setTitle(R.string.journey_information);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(onwardInfo)
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            }
        });

// Discard return journey
        btn_discardReturnTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Discarding the return trip asks for confirmation first. The dialog cannot be
                // dismissed by back or by touching outside.
                exitDialog = new Dialog(PaymentSelectionActivity.this);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setContentView(R.layout.exitdialog);
                exitDialog.setCancelable(false);
                TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
                tv.setText(getResources().getString(R.string.discardreturntripdialog));

                Button btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
                Button btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                        // With trip mode 0 stored, the new instance of this screen started below
                        // follows the one-way path and uses only the onward booking.
                        session.setTripMode(0);

                        Intent intent = new Intent(getApplicationContext(), PaymentSelectionActivity.class);
                        startActivity(intent);

                    }
                });

                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                    }
                });

                exitDialog.show();
            }
        });

// Show the coupon code input
        btn_redeem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the code entry field and its button and hides this button. The entered
                // code is priced by btn_redeem_code below.
                et_coupon_code.setVisibility(View.VISIBLE);
                btn_redeem_code.setVisibility(View.VISIBLE);

                btn_redeem.setVisibility(View.GONE);
                tv_coupon_code.setText(R.string.reedem_your_coupon_code);

                et_coupon_code.requestFocus();
            }
        });

// Redeem the code entered in the textbox

        btn_redeem_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Before validation, any empty form field falls back to the saved session value. A
                // field stays blank only if the session value is also empty.
                if (passengerNameField.getText().toString().length() <= 0) {
                    passengerName = session.getPassengerName();
                } else {
                    passengerName = passengerNameField.getText().toString();
                }

                if (phoneField.getText().toString().length() <= 0) {
                    customerPhone = session.getPassengerPhone();
                } else {
                    customerPhone = phoneField.getText().toString();
                }

                if (emailField.getText().toString().length() <= 0) {
                    customerEmail = session.getPassengerEmail();
                } else {
                    customerEmail = emailField.getText().toString();
                }

                // Checks run in this order: coupon code present, phone present, email present,
                // phone exactly ten digits, email format. Only the first failing check is
                // reported.
                if (et_coupon_code.getText().toString().trim().length() <= 0) {
                    Toast.makeText(PaymentSelectionActivity.this,
                            R.string.enter_coupon_code,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (customerPhone.length() <= 0) {
                        phoneField.setError(getString(R.string.enter_mobile_number));
                    } else {
                        if (customerEmail.length() <= 0) {
                            emailField
                                    .setError(getString(R.string.enter_email_address));
                        } else {
                            if (customerPhone.matches("^[0-9]{10}$")) {
                                if (customerEmail
                                        .matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                                    payNowButton.setEnabled(false);
                                    try {
                                        loadingDialog = new ProgressDialog(PaymentSelectionActivity.this);
                                        loadingDialog.setIndeterminate(true);
                                        loadingDialog.setMessage("Loading,Please Wait...");
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.show();
                                    } catch (Exception e) {
                                    }

                                    // The typed code replaces the default code for this request.
                                    // The same discount handler then applies whatever pricing the
                                    // service returns. The constant 251 is also passed in the
                                    // default pricing request and both order requests, and it is
                                    // part of the gateway signature.
                                    couponCodeInput = et_coupon_code.getText().toString().trim();
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                        new CouponRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDiscountCouponsB2CAPP", requestBuilder.buildDiscountCouponsRequest(couponCodeInput, Double.valueOf(onwardActualFare), Double.valueOf(onwardActualTax), Double.valueOf(returnActualFare), Double.valueOf(returnActualTax), 251, customerEmail, customerPhone, contactIdentifier, onwardBoardingPoint, returnBoardingPoint, "", "", onwardAmount, returnAmount, onwardPassengerCount, returnPassengerCount, tripType, deviceId, onwardBusId, returnBusId, onwardCategoryId, returnCategoryId));
                                    } else {
                                        new CouponRequestTask().execute("GetDiscountCouponsB2CAPP", requestBuilder.buildDiscountCouponsRequest(couponCodeInput, Double.valueOf(onwardActualFare), Double.valueOf(onwardActualTax), Double.valueOf(returnActualFare), Double.valueOf(returnActualTax), 251, customerEmail, customerPhone, contactIdentifier, onwardBoardingPoint, returnBoardingPoint, "", "", onwardAmount, returnAmount, onwardPassengerCount, returnPassengerCount, tripType, deviceId, onwardBusId, returnBusId, onwardCategoryId, returnCategoryId));
                                    }
                                } else {
                                    emailField
                                            .setError(getString(R.string.enter_valid_email));
                                }
                            } else phoneField.setError(getString(R.string.enter_mobile_number));
                        }
                    }
                }
            }
        });

// Pay Now Button
        payNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When access flag 5 is "0", the user is sent to DisabledActivity instead of
                // booking. Any other value continues with the checks.
                if (featureFlags[5].equals("0")) {

                    Intent in = new Intent(getApplicationContext(), DisabledActivity.class);
                    startActivity(in);

                } else {
                    // Before seats are blocked, the terms must be accepted, all three fields
                    // filled, the phone exactly ten digits, the email valid, and a discount reply
                    // already applied.
                    if (acceptTermsCheckBox.isChecked()) {
                        if (passengerNameField.getText().toString().length() <= 0
                                || phoneField.getText().toString().length() <= 0
                                || emailField.getText().toString().length() <= 0) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.fill_all_field),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (!phoneField.getText().toString()
                                    .matches("^[0-9]{10}$")) {
                                phoneField.setError(getString(R.string.enter_mobile_number));
                            } else if (!emailField
                                    .getText()
                                    .toString()
                                    .matches(
                                            "[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                                emailField.setError(getString(R.string.enter_valid_email));
                            } else {

                                if (couponsLoaded) {
                                    // Resets responseIndex to 0 so that the coming BlockSeat
                                    // replies are counted again from the onward leg.
                                    responseIndex = 0;

                                    passengerName = passengerNameField.getText().toString();
                                    customerPhone = phoneField.getText().toString();
                                    // The saved session phone takes precedence over the typed
                                    // phone as the contact id. The typed phone is still sent as
                                    // customerPhone.
                                    if (session.getPassengerPhone().equals("")) {
                                        contactIdentifier = phoneField.getText().toString();
                                    } else {
                                        contactIdentifier = session.getPassengerPhone();
                                    }
                                    customerEmail = emailField.getText().toString();

                                    try {
                                        loadingDialog = new ProgressDialog(
                                                PaymentSelectionActivity.this);
                                        loadingDialog.setIndeterminate(true);
                                        loadingDialog.setMessage("Loading...");
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.show();
                                    } catch (Exception e) {

                                    }

                                    // BlockSeat calls use plain execute, which from Honeycomb on
                                    // runs on AsyncTask's serial executor, so the onward reply is
                                    // handled before the return reply. A leg with no block details
                                    // sends no request.
                                    if (session.getTripMode() == 2) {
                                        if (onwardJourney.getBlockSeatDetails() != null) {
                                            new CouponRequestTask().execute("BlockSeat", requestBuilder.buildBlockSeatRequest(onwardJourney.getBusId(), onwardJourney.getBlockSeatDetails()));
                                        }
                                        if (returnJourney.getBlockSeatDetails() != null) {
                                            new CouponRequestTask().execute("BlockSeat", requestBuilder.buildBlockSeatRequest(returnJourney.getBusId(), returnJourney.getBlockSeatDetails()));
                                        }

                                    } else {
                                        if (onwardJourney.getBlockSeatDetails() != null) {
                                            new CouponRequestTask().execute("BlockSeat", requestBuilder.buildBlockSeatRequest(onwardJourney.getBusId(), onwardJourney.getBlockSeatDetails()));
                                        }
                                    }

                                } else {
                                    // Without a discount reply, the phone is cleared so that
                                    // typing ten digits again starts the coupon chain through the
                                    // watcher.
                                    phoneField.setText("");

                                    phoneField.setError(getString(R.string.something_went_wrong_reenter_mobile_number));
                                }
                            }
                        }
                    } else {
                        Toast.makeText(PaymentSelectionActivity.this,
                                getString(R.string.please_agree_term_condition),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

// Cancel Button
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Cancel button opens the same cancel-transaction dialog as the back key, and
                // this dialog cannot be dismissed by back or by touching outside.
                exitDialog = new Dialog(PaymentSelectionActivity.this);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setContentView(R.layout.exitdialog);
                exitDialog.setCancelable(false);
                TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
                tv.setText(getResources().getString(R.string.canceltransaction));

                Button btnNegative = (Button) exitDialog
                        .findViewById(R.id.btnNegative);
                Button btnPositive = (Button) exitDialog
                        .findViewById(R.id.btnPositive);

                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                        // Confirming resets the trip mode and clears the whole task, as the
                        // back-key dialog does.
                        session.setTripMode(0);

                        Intent intent = new Intent(
                                getApplicationContext(),
                                SelectJourneyActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                    }
                });

                exitDialog.show();
            }
        });

// Menu Button

        header.menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The header button, which shows the back icon set in onCreate, asks the same
                // cancel-transaction question.
                exitDialog = new Dialog(PaymentSelectionActivity.this);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setContentView(R.layout.exitdialog);
                exitDialog.setCancelable(false);
                TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
                tv.setText(getResources().getString(R.string.canceltransaction));

                Button btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
                Button btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                        session.setTripMode(0);

                        Intent intent = new Intent(
                                getApplicationContext(),
                                SelectJourneyActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    }
                });

                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                    }
                });

                exitDialog.show();
            }
        });
    }


    /**
     * Sets couponCode from the couponcode child of each matching element, so when several elements
     * exist the last one read wins. A null document, no matching elements or a missing tag leaves
     * couponCode unchanged.
     */
    public void parseCouponCode(String stringToBeParsed, String xmlTag) {

        NodeList nl = null;

        Document doc = apiClient.parseXml(stringToBeParsed);
        if (doc != null)
            nl = doc.getElementsByTagName(xmlTag);

        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i <= nl.getLength(); i++) {
                Element el = (Element) nl.item(i);

                try {
                    couponCode = el.getElementsByTagName("couponcode").item(0).getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads ReferenceNumber and Status from each matching element into lastReferenceNumber and
     * lastStatus, then stores them as the onward or return pair according to responseIndex. A
     * missing tag keeps the value left by an earlier reply.
     */
    public void parseBlockSeatResponse(String stringToBeParsed, String xmlTag) {

        Document doc = apiClient.parseXml(stringToBeParsed);
        NodeList nl = doc.getElementsByTagName(xmlTag);
        for (int i = 0; i <= nl.getLength(); i++) {
            Element el = (Element) nl.item(i);

            try {
                lastReferenceNumber = el.getElementsByTagName("ReferenceNumber").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                lastStatus = el.getElementsByTagName("Status").item(0).getTextContent();
            } catch (Exception e) {
            }

            // the first response belongs to the onward trip, the second to the return trip
            if (responseIndex == 0) {

                onwardBlockStatus = lastStatus;
                onwardBlockReference = lastReferenceNumber;

            } else if (responseIndex == 1) {

                returnBlockStatus = lastStatus;
                returnBlockReference = lastReferenceNumber;

            }
        }

        // The counter advances once per reply, not once per element, so a reply with several
        // elements still counts as one leg.
        responseIndex++;

    }

    /**
     * Fills the parallel pricing arrays, one slot for each GetDiscountCoupons element. Each field
     * is read in its own try block, so one missing or malformed tag leaves only that slot at its
     * default.
     */
    public void parseDiscountCouponsResponse(String stringToBeParsed, String xmlTag) {
        Document doc = apiClient.parseXml(stringToBeParsed);
        NodeList nl = doc.getElementsByTagName(xmlTag);
        journeyTypes = new int[nl.getLength()];
        baseFares = new double[nl.getLength()];
        staxWithoutRoundUps = new double[nl.getLength()];
        serviceTaxes = new double[nl.getLength()];
        payableAmounts = new double[nl.getLength()];
        discounts = new double[nl.getLength()];
        roundUps = new double[nl.getLength()];
        baseFareLists = new String[nl.getLength()];
        serviceTaxLists = new String[nl.getLength()];
        roundUpLists = new String[nl.getLength()];
        couponMessages = new String[nl.getLength()];
        seatStrings = new String[nl.getLength()];
        discountStatuses = new int[nl.getLength()];
        for (int i = 0; i <= nl.getLength(); i++) {
            Element el = (Element) nl.item(i);

            try {
                journeyTypes[i] = Integer.parseInt(el.getElementsByTagName("JourneyType").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                // Couponid and CouponCode go into single fields, so after the loop they hold the
                // values from the last element that contained them.
                couponIdValue = Integer.parseInt(el.getElementsByTagName("Couponid").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                couponCode = el.getElementsByTagName("CouponCode").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                baseFares[i] = Double.valueOf(el.getElementsByTagName("TotalBaseFare").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                staxWithoutRoundUps[i] = Double.valueOf(el.getElementsByTagName("TotalStaxWithOutRoundUp").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                serviceTaxes[i] = Double.valueOf(el.getElementsByTagName("TotalStax").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                payableAmounts[i] = Double.valueOf(el.getElementsByTagName("Totalpayableamount").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                discounts[i] = Double.valueOf(el.getElementsByTagName("TotalDiscount").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                roundUps[i] = Double.valueOf(el.getElementsByTagName("STaxRoundUpAmount").item(0).getTextContent());
            } catch (Exception e) {
            }

            try {
                baseFareLists[i] = el.getElementsByTagName("BaseFareList").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                serviceTaxLists[i] = el.getElementsByTagName("ServiceTaxList").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                roundUpLists[i] = el.getElementsByTagName("RoundUpList").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                couponMessages[i] = el.getElementsByTagName("CouponMsg").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                seatStrings[i] = el.getElementsByTagName("SeatStringPara").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                discountStatuses[i] = Integer.parseInt(el.getElementsByTagName("DiscountStatus").item(0).getTextContent());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes OrderID and RedirectURL from the Order elements. When several exist the last one wins,
     * and a missing tag keeps the earlier value.
     */
    public void parseOrderResponse(String stringToBeParsed, String xmlTag) {
        Document doc = apiClient.parseXml(stringToBeParsed);
        NodeList nl = doc.getElementsByTagName(xmlTag);
        for (int i = 0; i <= nl.getLength(); i++) {
            Element el = (Element) nl.item(i);

            try {
                orderId = el.getElementsByTagName("OrderID").item(0).getTextContent();
            } catch (Exception e) {
            }

            try {
                redirectUrl = el.getElementsByTagName("RedirectURL").item(0).getTextContent();
            } catch (Exception e) {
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
     * Runs one service call per instance. The first parameter is the action name and the second is
     * the request body built by RequestBuilder. A new instance is created for every call, because
     * an AsyncTask runs only once.
     */
    public class CouponRequestTask extends AsyncTask<String, Void, String> {

        String action;

        @Override
        protected String doInBackground(String... strings) {

            // The action is stored so that onPostExecute, which receives only the result, can
            // choose the matching branch.
            action = strings[0];
            // callService runs off the main thread. Its text result, which may be empty, is passed
            // to onPostExecute.
            return apiClient.callService(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String result) {

            // For every action, an empty or null result opens InternetErrorActivity. For the two
            // coupon actions the phone is also cleared, so typing it again starts pricing again.
            if (TextUtils.isEmpty(result)) {
                if (action.equals("GetDefaultDiscountCouponCode") || action.equals("GetDiscountCouponsB2CAPP")) {
                    phoneField.setError("Something went wrong , please re-enter mobile number !");
                    phoneField.setText("");
                    phoneField.requestFocus();
                }

                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                Intent inte = new Intent(PaymentSelectionActivity.this, InternetErrorActivity.class);
                // The caller extra tells InternetErrorActivity which screen raised the error.
                inte.putExtra("caller", "PaymentSelectionActivity");
                startActivity(inte);
            } else {

                // On the default coupon reply, the code is kept and discount pricing is always
                // requested with it, even when the code is empty.
                if (action.equals("GetDefaultDiscountCouponCode")) {

                    parseCouponCode(result, "GetDiscountCoupons");
                    try {
                        // If couponCode is null, equals throws before the null test and the catch
                        // clears both codes, which gives the same result as the empty case.
                        if (couponCode.equals("") || couponCode == null || couponCode.length() <= 0) {
                            couponCodeApplied = "";
                            couponCode = "";

                        } else {
                            couponCodeApplied = couponCode;
                        }
                    } catch (Exception e) {
                        couponCodeApplied = "";
                        couponCode = "";
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new CouponRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDiscountCouponsB2CAPP", requestBuilder.buildDiscountCouponsRequest(couponCode, Double.valueOf(onwardActualFare), Double.valueOf(onwardActualTax), Double.valueOf(returnActualFare), Double.valueOf(returnActualTax), 251, customerEmail, customerPhone, contactIdentifier, onwardBoardingPoint, returnBoardingPoint, "", "", onwardAmount, returnAmount, onwardPassengerCount, returnPassengerCount, tripType, deviceId, onwardBusId, returnBusId, onwardCategoryId, returnCategoryId));
                    } else {
                        new CouponRequestTask().execute("GetDiscountCouponsB2CAPP", requestBuilder.buildDiscountCouponsRequest(couponCode, Double.valueOf(onwardActualFare), Double.valueOf(onwardActualTax), Double.valueOf(returnActualFare), Double.valueOf(returnActualTax), 251, customerEmail, customerPhone, contactIdentifier, onwardBoardingPoint, returnBoardingPoint, "", "", onwardAmount, returnAmount, onwardPassengerCount, returnPassengerCount, tripType, deviceId, onwardBusId, returnBusId, onwardCategoryId, returnCategoryId));
                    }
                } else if (action.equals("GetDiscountCouponsB2CAPP")) {
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                    // Replaces all parallel arrays with this reply's records before the totals
                    // below are rebuilt.
                    parseDiscountCouponsResponse(result, "GetDiscountCoupons");

                    // Marks pricing as done even when the reply held no records. The
                    // positive-total check below then decides whether Pay Now is enabled.
                    couponsLoaded = true;

                    // All totals restart from zero, so a leg with no record in this reply adds 0
                    // to the totals.
                    totalPayable = 0;
                    discountTotal = 0;
                    onwardDiscount = 0;
                    returnDiscount = 0;

                    onwardPayable = 0;
                    returnPayable = 0;

                    onwardServiceTax = 0;
                    returnServiceTax = 0;
                    totalBaseFare = 0;

                    // Applies every record. JourneyType 1 fills the onward fields and 2 fills the
                    // return fields, other types are skipped, and a later record of the same type
                    // overwrites an earlier one. With no records, couponCodeApplied and couponId
                    // keep their earlier values.
                    for (int iCurRecord = 0; iCurRecord < journeyTypes.length; iCurRecord++) {
                        couponCodeApplied = couponCode;
                        couponId = couponIdValue;
                        journeyCategory = "General";

                        if (journeyTypes[iCurRecord] == 1) {
                            onwardBaseFare = baseFares[iCurRecord];
                            onwardServiceTax = serviceTaxes[iCurRecord];
                            onwardStaxWithoutRoundUp = staxWithoutRoundUps[iCurRecord];
                            onwardPayable = payableAmounts[iCurRecord];
                            onwardDiscount = discounts[iCurRecord];
                            onwardRoundUp = roundUps[iCurRecord];
                            onwardBaseFareList = baseFareLists[iCurRecord];
                            onwardServiceTaxList = serviceTaxLists[iCurRecord];
                            onwardRoundUpList = roundUpLists[iCurRecord];
                            onwardSeatString = seatStrings[iCurRecord];
                        } else if (journeyTypes[iCurRecord] == 2) {
                            returnBaseFare = baseFares[iCurRecord];
                            returnStaxWithoutRoundUp = staxWithoutRoundUps[iCurRecord];
                            returnServiceTax = serviceTaxes[iCurRecord];
                            returnPayable = payableAmounts[iCurRecord];
                            returnDiscount = discounts[iCurRecord];
                            returnRoundUp = roundUps[iCurRecord];
                            returnBaseFareList = baseFareLists[iCurRecord];
                            returnServiceTaxList = serviceTaxLists[iCurRecord];
                            returnRoundUpList = roundUpLists[iCurRecord];
                            returnSeatString = seatStrings[iCurRecord];
                        }
                    }

                    // Example: onward 1050 and return 840 give 1890.0 payable. Discounts of 50 and
                    // 0 give a combinedDiscount of 50 after MoneyUtil.round, and totalDiscount
                    // takes the same value.
                    totalPayable = onwardPayable + returnPayable;
                    combinedDiscount = onwardDiscount + returnDiscount;
                    combinedDiscount = MoneyUtil.round(combinedDiscount);
                    totalServiceTax = onwardServiceTax + returnServiceTax;
                    totalServiceTax = MoneyUtil.round(totalServiceTax);

                    totalBaseFare = onwardBaseFare + returnBaseFare;
                    totalDiscount = combinedDiscount;

                    // && binds tighter than ||, so the gross line appears when base fare and
                    // discount are both positive, or whenever service tax is positive. It shows
                    // base fare plus discount, so a 900 base with a 100 discount displays 1000.0.
                    if (totalBaseFare > 0 && combinedDiscount > 0 || totalServiceTax > 0) {

                        totalAmountLabel.setVisibility(View.VISIBLE);
                        totalAmountText.setVisibility(View.VISIBLE);

                        totalAmountLabel.setText(R.string.total_amount);
                        totalAmountText.setText(String.valueOf(totalBaseFare + combinedDiscount));
                    } else {
                        totalAmountLabel.setVisibility(View.GONE);
                        totalAmountText.setVisibility(View.GONE);
                    }

                    // String.valueOf on a double always prints a decimal part, for example 1890.0.
                    payableAmountText.setText(String.valueOf(totalPayable));

                    if (combinedDiscount > 0) {
                        discountLabel.setVisibility(View.VISIBLE);
                        discountAmountText.setVisibility(View.VISIBLE);
                        discountAmountText.setText(String.valueOf(combinedDiscount));
                    } else {
                        discountLabel.setVisibility(View.GONE);
                        discountAmountText.setVisibility(View.GONE);
                    }

                    // A total of zero or less counts as a pricing failure. The phone is cleared
                    // and Pay Now stays disabled, so the user must type the number again to price
                    // again.
                    if (totalPayable <= 0) {
                        phoneField.setError(getString(R.string.something_went_wrong_reenter_mobile_number));
                        phoneField.setText("");
                        phoneField.requestFocus();
                    } else {
                        payNowButton.setEnabled(true);
                    }
                    // The service tax line appears only when the combined rounded tax is positive.
                    if (totalServiceTax > 0) {
                        serviceTaxLabel.setVisibility(View.VISIBLE);
                        serviceTaxText.setVisibility(View.VISIBLE);
                        serviceTaxText.setText(String.valueOf(totalServiceTax));
                    } else {
                        serviceTaxLabel.setVisibility(View.GONE);
                        serviceTaxText.setVisibility(View.GONE);
                    }
                } else if (action.equals("BlockSeat")) {
                    // Each BlockSeat reply is parsed and counted first. The order is built only
                    // once the stored values for the needed legs are all present.
                    parseBlockSeatResponse(result, "ITSBlockSeatDetails");
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {

                    }
                    // lastStatus stays null only while no BlockSeat reply has carried a Status. In
                    // that case nothing more happens, and the loading dialog has already been
                    // dismissed.
                    if (lastStatus != null) {

                        // The form is read again because the user may have edited it between Pay
                        // Now and this reply.
                        passengerName = passengerNameField.getText().toString();
                        customerPhone = phoneField.getText().toString();

                        if (session.getPassengerPhone().equals("")) {
                            contactIdentifier = phoneField.getText().toString();
                        } else {
                            contactIdentifier = session.getPassengerPhone();
                        }
                        customerEmail = emailField.getText().toString();

                        if (session.getTripMode() == 2) {

                            // Until both legs have a status and a reference, the handler returns
                            // and waits for the other reply. On a first attempt, the first reply
                            // stops here because the return pair is still null.
                            if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0 || returnBlockStatus == null
                                    || returnBlockStatus.length() <= 0 || onwardBlockReference == null
                                    || onwardBlockReference.length() <= 0 || returnBlockReference == null
                                    || returnBlockReference.length() <= 0) {
                                return;
                            }

                            // A reference of "0" is treated as a failed block. The status text for
                            // that leg, checking onward first, is shown in a one-button dialog,
                            // and no order is sent.
                            if (onwardBlockReference.equals("0") || returnBlockReference.equals("0")) {

                                if (onwardBlockReference.equals("0")) {
                                    lastStatus = onwardBlockStatus;
                                } else {
                                    lastStatus = returnBlockStatus;
                                }

                                exitDialog = new Dialog(PaymentSelectionActivity.this);
                                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                exitDialog.setContentView(R.layout.exitdialog);
                                exitDialog.setCancelable(false);
                                TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
                                tv.setText(lastStatus);

                                Button btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
                                // Only the positive button remains. It just closes the dialog,
                                // leaving the user on this screen to press Pay Now again.
                                btnNegative.setVisibility(View.GONE);

                                Button btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

                                btnPositive.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        exitDialog.cancel();
                                    }
                                });
                                exitDialog.show();

                            } else {

                                // both trips must be blocked before the order is sent
                                if (responseIndex == 2) {
                                    try {
                                        // A new progress dialog stays on screen while Insert_Order
                                        // runs, and the order reply dismisses it.
                                        loadingDialog = new ProgressDialog(PaymentSelectionActivity.this);
                                        loadingDialog.setIndeterminate(true);
                                        loadingDialog.setMessage(getString(R.string.sending_booking_detail));
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.show();
                                    } catch (Exception e) {

                                    }

                                    // The round-trip order carries both legs, each with its own
                                    // payable, discount, fares and swapped city pair, plus the two
                                    // fare summaries. Dates go out with their parts reversed, and
                                    // free-text names have '&' replaced by '&amp;'. The booking's
                                    // fare-without-tax, tax and round-up strings must parse as
                                    // doubles, or this call throws.
                                    new CouponRequestTask().execute("Insert_Order", requestBuilder.buildReturnOrderRequest(couponId, couponCodeApplied, totalDiscount, journeyCategory, paymentType, totalPayable, combinedDiscount, bookingChannel, passengerName.replaceAll("&", "&amp;"), customerEmail, contactIdentifier, customerPhone, partnerId, partnerCode, 251, session.getFromCityId(), session.getFromCityName(), session.getToCityId(), session.getToCityName(), onwardJourney.getRouteId(), onwardJourney.getRouteTimeId(), onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"), onwardJourney.getServiceName(), onwardJourney.getBusId(), onwardJourney.getDepartureTime(), onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0], onwardJourney.getDropPointId(), onwardJourney.getDropPointName().replaceAll("&", "&amp;"), session.getFromCityName() + " To " + session.getToCityName(), onwardJourney.getPickupId(), onwardJourney.getPickupName().replaceAll("&", "&amp;"), onwardJourney.getSeatList(), onwardJourney.getBlockSeatDetails(), onwardJourney.getPassengerDetails(), onwardJourney.getSeatGenders(), onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), onwardPayable, onwardJourney.getTotalPassengers(), onwardJourney.getSeaterCount(), onwardJourney.getSleeperCount(), onwardJourney.getSemiSleeperCount(), Double.parseDouble(onwardJourney.getFareWithoutTax()), Double.parseDouble(onwardJourney.getTaxAmount()), Double.parseDouble(onwardJourney.getRoundUpAmount()), dateFormat.format(bookingTime), Double.parseDouble(onwardJourney.getTotalAmount()), onwardDiscount, session.getOrderDescription().replaceAll("&", "&amp;"), onwardBaseFare, onwardServiceTax, 251, session.getToCityId(), session.getToCityName(), session.getFromCityId(), session.getFromCityName(), returnJourney.getRouteId(), returnJourney.getRouteTimeId(), returnJourney.getOperatorId(), returnJourney.getOperatorName().replaceAll("&", "&amp;"), returnJourney.getServiceName(), returnJourney.getBusId(), returnJourney.getDepartureTime(), returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0], returnJourney.getDropPointId(), returnJourney.getDropPointName().replaceAll("&", "&amp;"), session.getToCityName() + " To " + session.getFromCityName(), returnJourney.getPickupId(), returnJourney.getPickupName().replaceAll("&", "&amp;"), returnJourney.getSeatList(), returnJourney.getBlockSeatDetails(), returnJourney.getPassengerDetails(), returnJourney.getSeatGenders(), returnJourney.getBusTypeId(), returnJourney.getBusTypeName().replaceAll("&", "&amp;"), returnPayable, returnJourney.getTotalPassengers(), returnJourney.getSeaterCount(), returnJourney.getSleeperCount(), returnJourney.getSemiSleeperCount(), Double.parseDouble(returnJourney.getFareWithoutTax()), Double.parseDouble(returnJourney.getTaxAmount()), Double.parseDouble(returnJourney.getRoundUpAmount()), dateFormat.format(bookingTime), Double.parseDouble(returnJourney.getTotalAmount()), returnDiscount, session.getOrderDescription().replaceAll("&", "&amp;"), returnBaseFare, returnServiceTax, deviceId, 4, onwardFareSummary, returnFareSummary, Double.parseDouble(onwardActualFare), onwardBoardingPoint, onwardBaseFareList, onwardServiceTaxList, onwardRoundUpList, onwardStaxWithoutRoundUp, onwardRoundUp, onwardSeatString, Double.parseDouble(returnActualFare), returnBoardingPoint, returnBaseFareList, returnServiceTaxList, returnRoundUpList, returnStaxWithoutRoundUp, returnRoundUp, returnSeatString, onwardCategoryId, returnCategoryId));
                                }
                            }
                        } else {
                            // A one-way order needs only the onward status and reference before it
                            // proceeds.
                            if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0 || onwardBlockReference == null
                                    || onwardBlockReference.length() <= 0) {
                                return;
                            }

                            // Uses the same failure handling as the round trip: an onward
                            // reference of "0" shows the service's status text and sends no order.
                            if (onwardBlockReference.equals("0")) {
                                lastStatus = onwardBlockStatus;

                                exitDialog = new Dialog(PaymentSelectionActivity.this);
                                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                exitDialog.setContentView(R.layout.exitdialog);
                                exitDialog.setCancelable(false);
                                TextView tv = (TextView) exitDialog.findViewById(R.id.txtTitle);
                                tv.setText(lastStatus);

                                Button btnNegative = (Button) exitDialog.findViewById(R.id.btnNegative);
                                btnNegative.setVisibility(View.GONE);

                                Button btnPositive = (Button) exitDialog.findViewById(R.id.btnPositive);

                                btnPositive.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        exitDialog.cancel();
                                    }
                                });
                                exitDialog.show();
                            } else {
                                try {
                                    loadingDialog = new ProgressDialog(
                                            PaymentSelectionActivity.this);
                                    loadingDialog.setIndeterminate(true);
                                    loadingDialog.setMessage(getString(R.string.sending_booking_detail));
                                    loadingDialog.setCancelable(false);
                                    loadingDialog.show();
                                } catch (Exception e) {

                                }

                                // The one-way order passes totalPayable and combinedDiscount in
                                // the onward payable and discount positions. These equal the
                                // onward values here, because returnPayable and returnDiscount
                                // stay 0 unless a JourneyType 2 record arrived.
                                new CouponRequestTask().execute("Insert_Order", requestBuilder.buildOneWayOrderRequest(couponId, couponCodeApplied, totalDiscount, journeyCategory, paymentType, totalPayable, combinedDiscount, bookingChannel, passengerName.replaceAll("&", "&amp;"), customerEmail, contactIdentifier, customerPhone, partnerId, partnerCode, 251, session.getFromCityId(), session.getFromCityName(), session.getToCityId(), session.getToCityName(), onwardJourney.getRouteId(), onwardJourney.getRouteTimeId(), onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"), onwardJourney.getServiceName(), onwardJourney.getBusId(), onwardJourney.getDepartureTime(), onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0], onwardJourney.getDropPointId(), onwardJourney.getDropPointName().replaceAll("&", "&amp;"), session.getFromCityName() + " To " + session.getToCityName(), onwardJourney.getPickupId(), onwardJourney.getPickupName().replaceAll("&", "&amp;"), onwardJourney.getSeatList(), onwardJourney.getBlockSeatDetails(), onwardJourney.getPassengerDetails(), onwardJourney.getSeatGenders(), onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), totalPayable, onwardJourney.getTotalPassengers(), onwardJourney.getSeaterCount(), onwardJourney.getSleeperCount(), onwardJourney.getSemiSleeperCount(), Double.parseDouble(onwardJourney.getFareWithoutTax()), Double.parseDouble(onwardJourney.getTaxAmount()), Double.parseDouble(onwardJourney.getRoundUpAmount()), dateFormat.format(bookingTime), Double.parseDouble(onwardJourney.getTotalAmount()), combinedDiscount, session.getOrderDescription().replaceAll("&", "&amp;"), onwardBaseFare, onwardServiceTax, deviceId, 4, onwardFareSummary, returnFareSummary, Double.parseDouble(onwardActualFare), onwardBoardingPoint, onwardBaseFareList, onwardServiceTaxList, onwardRoundUpList, onwardStaxWithoutRoundUp, onwardRoundUp, onwardSeatString, onwardCategoryId));
                            }
                        }
                    }
                } else if (action.equals("Insert_Order")) {

                    // A valid order needs a non-empty OrderID other than "0" and a non-empty
                    // redirect URL. Otherwise a try-again toast appears and the user stays on this
                    // screen.
                    parseOrderResponse(result, "Order");

                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                    if (orderId == null || orderId.equals("0") || orderId.length() <= 0) {
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_LONG).show();
                    } else {
                        if (redirectUrl == null || redirectUrl.length() <= 0) {
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                // The gateway screen receives the MD5 of the order id joined with
                                // "|251" (for order 123, the hex digest of "123|251") under
                                // ORDER_ID, and the raw id under EcommerceOrderId.
                                String signature = orderId + "|" + "251";
                                signature = hashMd5(signature);

                                // Saves the form's name, phone and email to the session before
                                // leaving. onCreate fills the form from the session's passenger
                                // details on the next visit.
                                session.savePassengerDetails(false, passengerNameField.getText().toString(), phoneField.getText().toString(), emailField.getText().toString());

                                Intent callToGateway = new Intent(getApplicationContext(), PayCCAvenueActivity.class);
                                callToGateway.putExtra("RedirectURL", redirectUrl);
                                callToGateway.putExtra("ORDER_ID", signature);
                                callToGateway.putExtra("EcommerceOrderId", orderId);
                                // IsReturnTrip carries the raw trip mode. The Return extras below
                                // are added only when that mode is 2.
                                callToGateway.putExtra("IsReturnTrip", session.getTripMode());

                                if (session.getTripMode() == 2) {

                                    callToGateway.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardPayable));
                                    callToGateway.putExtra("OnwardTotalSeat", onwardJourney.getTotalPassengers());
                                    callToGateway.putExtra("OnwardProduct", onwardJourney.getRouteFromCity() + " To " + onwardJourney.getRouteToCity());
                                    callToGateway.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                                    callToGateway.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));

                                    callToGateway.putExtra("ReturnTotalPayableAmount", String.valueOf(returnPayable));
                                    callToGateway.putExtra("ReturnTotalSeat", returnJourney.getTotalPassengers());
                                    callToGateway.putExtra("ReturnProduct", returnJourney.getRouteFromCity() + " To " + returnJourney.getRouteToCity());
                                    callToGateway.putExtra("ReturnCategory", String.valueOf(returnJourney.getBusTypeId()));
                                    callToGateway.putExtra("ReturnProductSKU", String.valueOf(returnJourney.getRouteId()) + " - " + String.valueOf(returnJourney.getRouteTimeId()));

                                } else {

                                    callToGateway.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardPayable));
                                    callToGateway.putExtra("OnwardTotalSeat", onwardJourney.getTotalPassengers());
                                    callToGateway.putExtra("OnwardProduct", onwardJourney.getRouteFromCity() + " To " + onwardJourney.getRouteToCity());
                                    callToGateway.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                                    callToGateway.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));
                                }

                                // This activity stays on the back stack behind the gateway screen.
                                // Any exception while building or starting the intent is caught,
                                // and nothing is shown to the user.
                                PaymentSelectionActivity.this.startActivity(callToGateway);


                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }
    }
}
