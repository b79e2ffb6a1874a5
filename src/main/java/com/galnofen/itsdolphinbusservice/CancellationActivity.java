/*
 * Looks up a booked ticket so that it can be cancelled. The user picks source and destination
 * cities from autocomplete lists and a journey date, enters a PNR and an email, accepts the terms,
 * and submits. ServiceTask runs each web service call off the main thread, and onPostExecute acts
 * on the reply according to the service name. A city list is saved locally and fed to the
 * autocomplete adapters. Cancellation details are parsed into parallel arrays and passed as extras
 * to ConfirmCancelActivity for one or two journeys. Policy HTML is shown in a WebView. The load
 * methods write fields that onPostExecute then reads, so each parse must finish before those
 * fields are used.
 */
package com.galnofen.itsdolphinbusservice;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.common.City;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("InflateParams")
public class CancellationActivity extends BaseActivity {

    /**
     * Builds the request payload for each service name that ServiceTask sends.
     */
    RequestBuilder requestBuilder = new RequestBuilder();
    WebServiceClient serviceClient = new WebServiceClient();
    /**
     * A separate BaseActivity instance used here only to hold the menu button and title view found
     * in this screen's layout.
     */
    BaseActivity header = new BaseActivity();

    /**
     * Shared by all three request kinds. Each new request replaces it, and onPostExecute dismisses
     * whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * apiJourneyDate uses year-month-day and is what the service receives; displayJourneyDate uses
     * day-month-year and is shown on the date button.
     */
    private String sourceCityName, destinationCityName, apiJourneyDate, displayJourneyDate;
    /**
     * Stay 0 until the user picks a city from an autocomplete list. The cancel button requires
     * both to be above 0.
     */
    private int sourceCityId, destinationCityId;
    private Button journeyDateButton, cancelButton, policyButton, policyCloseButton;
    private LinearLayout policyContainer;
    private EditText pnrInput, emailInput;
    private SimpleDateFormat displayDateFormat;
    private CheckBox termsCheckBox;
    private TextView termsText;
    private AutoCompleteTextView sourceCityInput, destinationCityInput;
    private Calendar calendar;
    private SimpleDateFormat apiDateFormat;
    private ActivityHelper cityDatabase;
    /**
     * Names read from the local city store. They serve as adapter data and are also used to map
     * the selected text back to a city id.
     */
    private String[] sourceCityNames;
    private ArrayAdapter<String> cityAdapter;

    /**
     * loadCities appends to this list and saveCities persists it. It is created in onCreate before
     * any city request can finish.
     */
    List<City> cities;
    /**
     * Parallel arrays with one entry per TicketCancelDetails element. Index 0 is the outbound
     * journey and index 1 the return journey when there are two.
     */
    private String[] subRoutes;
    private String[] refundPercents;
    private int[] fromCityIds, toCityIds, pnrNumbers;
    private String[] orderDetailIds, orderIds;
    private double[] orderAmounts, refundAmounts;
    private String[] journeyDates;
    /**
     * A non-empty statusMessage means the server reported a problem. customerName and
     * customerMobile hold whatever value the last parsed element carried.
     */
    private String statusMessage, customerName, customerMobile;
    String journeyDate, returnJourneyDate;
    String[] seatNames;
    /**
     * Number of parsed journeys. The value 1 or 2 decides which set of extras is sent to the
     * confirm screen.
     */
    int journeyCount;

    SimpleDateFormat dayNameFormat;

    private WebView policyWebView;
    /**
     * Set once the policy has been fetched, so reopening the panel reuses policyHtml without a new
     * request.
     */
    private boolean policyLoaded = false;

    /**
     * A one-space placeholder so the WebView has content to load before the fetch completes.
     */
    private String policyHtml = " ";

    /**
     * Runs one web service call in the background. The execute arguments are the service name at
     * index 0 and the request body at index 1. The reply string is handled on the main thread
     * according to taskName.
     */
    public class ServiceTask extends AsyncTask<String, Void, String> {

        String taskName;

        public ServiceTask(String taskName) {
            this.taskName = taskName;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Replaces the constructor's name with the one actually called, so the handling in
            // onPostExecute follows the arguments.
            this.taskName = strings[0];
            return serviceClient.callService(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty reply is treated as a failed call. The error screen opens and no parsing is
            // done.
            if (s.equals("")) {
                try {
                    // Any exception from dismiss is swallowed so the error screen still opens.
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                Intent intent = new Intent(CancellationActivity.this, InternetErrorActivity.class);
                startActivity(intent);
                return;
            }

            // City list reply: parse, persist, then reload names from the store so the adapters
            // show the stored list.
            if (taskName.equals("GetSources_B2C")) {
                loadCities(s, "ITSSources");

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                cityDatabase.saveCities(cities);
                sourceCityNames = cityDatabase.getCityNames();
                cityAdapter = new ArrayAdapter<String>(CancellationActivity.this,
                        R.layout.autocomplete_items, sourceCityNames);
                sourceCityInput.setAdapter(cityAdapter);
                destinationCityInput.setAdapter(cityAdapter);
                // Moves the cursor to the end of any text already typed once the adapter has been
                // attached.
                sourceCityInput.setSelection(sourceCityInput.getText().length());
                destinationCityInput.setSelection(destinationCityInput.getText().length());
            }

            if (taskName.equals("TicketCancellationDetails_B2C")) {

                loadCancelDetails(s, "TicketCancelDetails");
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                // A server status message takes priority. It is shown as a toast and the user does
                // not move to the confirm screen.
                if (statusMessage != null && statusMessage.length() > 0) {
                    Toast.makeText(CancellationActivity.this, "" + statusMessage, Toast.LENGTH_LONG).show();
                } else {
                    // journeyCount ends equal to the number of PNR entries, or 0 when there are
                    // none.
                    journeyCount = 0;
                    for (int i = 0; i < pnrNumbers.length; i++) {
                        journeyCount = pnrNumbers.length;
                    }
                    dayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // Parses and reformats with the same pattern, so journeyDates must begin with
                    // year-month-day. Text after the date part is ignored by parse. If parsing
                    // fails, journeyDate keeps its previous value.
                    try {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        if(journeyCount == 1) {
                            Date date = apiDateFormat.parse(journeyDates[0]);
                            journeyDate = df.format(date);
                        }
                        if (journeyCount == 2) {
                            Date date = apiDateFormat.parse(journeyDates[0]);
                            Date date1 = apiDateFormat.parse(journeyDates[1]);
                            journeyDate = df.format(date);
                            returnJourneyDate = df.format(date1);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Single journey: each extra comes from index 0 of the arrays. NojourneyType
                    // carries the count and FromActivity carries this screen's name.
                    if (journeyCount == 1) {

                        Intent intent = new Intent(CancellationActivity.this, ConfirmCancelActivity.class);
                        intent.putExtra("OrderDetailID", orderDetailIds[0]);
                        intent.putExtra("OrderID", orderIds[0]);
                        intent.putExtra("OrderAmount", orderAmounts[0]);
                        intent.putExtra("RefundAmount", refundAmounts[0]);
                        intent.putExtra("SeatNames", seatNames[0]);
                        intent.putExtra("journeyDate", journeyDate);
                        intent.putExtra("subRoute", subRoutes[0]);
                        intent.putExtra("PNRNo", pnrNumbers[0]);
                        intent.putExtra("RefundPer", refundPercents[0]);
                        intent.putExtra("CustName", customerName);
                        intent.putExtra("CustMobile", customerMobile);
                        intent.putExtra("sel_SourceCityID", fromCityIds[0]);
                        intent.putExtra("sel_DestinationCityID", toCityIds[0]);
                        intent.putExtra("FromActivity", "CancellationActivity");
                        intent.putExtra("NojourneyType", journeyCount);
                        startActivity(intent);
                    }
                    // Two journeys: the same unprefixed keys come from index 0, and keys with the
                    // r_ prefix come from index 1. Any other count with no status message neither
                    // navigates nor shows anything.
                    if (journeyCount == 2) {

                        Intent intent = new Intent(CancellationActivity.this, ConfirmCancelActivity.class);
                        intent.putExtra("OrderDetailID", orderDetailIds[0]);
                        intent.putExtra("OrderID", orderIds[0]);
                        intent.putExtra("OrderAmount", orderAmounts[0]);
                        intent.putExtra("RefundAmount", refundAmounts[0]);
                        intent.putExtra("SeatNames", seatNames[0]);
                        intent.putExtra("journeyDate", journeyDate);
                        intent.putExtra("subRoute", subRoutes[0]);
                        intent.putExtra("PNRNo", pnrNumbers[0]);
                        intent.putExtra("RefundPer", refundPercents[0]);
                        intent.putExtra("CustName", customerName);
                        intent.putExtra("CustMobile", customerMobile);
                        intent.putExtra("sel_SourceCityID",fromCityIds[0]);
                        intent.putExtra("sel_DestinationCityID", toCityIds[0]);
                        intent.putExtra("FromActivity", "CancellationActivity");
                        intent.putExtra("NojourneyType", journeyCount);
                        intent.putExtra("r_OrderDetailID", orderDetailIds[1]);
                        intent.putExtra("r_OrderID", orderIds[1]);
                        intent.putExtra("r_OrderAmount", orderAmounts[1]);
                        intent.putExtra("r_RefundAmount", refundAmounts[1]);
                        intent.putExtra("r_SeatNames", seatNames[1]);
                        intent.putExtra("r_journeyDate", returnJourneyDate);
                        intent.putExtra("r_subRoute", subRoutes[1]);
                        intent.putExtra("r_PNRNo", pnrNumbers[1]);
                        intent.putExtra("r_RefundPer", refundPercents[1]);
                        intent.putExtra("r_sel_SourceCityID", fromCityIds[1]);
                        intent.putExtra("r_sel_DestinationCityID", toCityIds[1]);
                        startActivity(intent);
                    }
                }
            } else if (taskName.equals("GetCancellationPolicy_B2C")) {

                try {
                    // Dismisses only when a dialog exists and is showing, because the panel may
                    // have been reopened after the first fetch.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {

                }
                loadPolicy(s, "CancellationPolicy");
                // With a null base URL the HTML renders with no base for relative links. It is
                // decoded as UTF-8.
                policyWebView.loadDataWithBaseURL(null, policyHtml, "text/html", "utf-8", null);
                policyLoaded = true;
            }

        }
    }

    /**
     * Reads the PolictyHTML child of each element named childName into policyHtml, so the last
     * element that has one wins. NodeList.item returns null past the end, and the continue skips
     * that case.
     */
    public void loadPolicy(String xml, String childName) {
        Document doc = serviceClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(childName);
        if (nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                if (e == null) continue;
                try {
                    // If the child is missing, the resulting exception is swallowed and policyHtml
                    // keeps its previous value.
                    policyHtml = e.getElementsByTagName("PolictyHTML").item(0).getTextContent();
                } catch (Exception c) {

                }
            }
        }
    }

    /**
     * Turns each childName element into a City with the numbers from CM_CityID and the text from
     * CM_CityName, and appends it to cities. Each field is read in its own try block, so a failure
     * in one leaves the other intact.
     */
    public void loadCities(String xml, String childName) {
        Document doc = serviceClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(childName);
        for (int i = 0; i <= nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            City city = new City();
            try {
                city.cityId = Integer.parseInt(e.getElementsByTagName("CM_CityID").item(0)
                        .getTextContent());
            } catch (Exception c) {

            }
            try {
                city.cityName = e.getElementsByTagName(
                        "CM_CityName").item(0).getTextContent();
            } catch (Exception c) {

            }

            try {
                // A city is kept only if its id is positive and its name is non-empty. The list is
                // never cleared here, so repeated calls accumulate entries.
                if (city.cityId > 0 && city.cityName != null
                        && city.cityName.length() > 0) {
                    cities.add(city);
                }
            } catch (Exception e2) {

            }

        }
    }

    /**
     * Resizes every array to the element count, then fills index i from element i. Each field has
     * its own try block, so a missing or non-numeric value leaves that slot at the array default
     * of 0, 0.0 or null. Scalar fields are overwritten for each element.
     */
    public void loadCancelDetails(String xml, String childName) {
        Document doc = serviceClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(childName);
        // The arrays are new on every call, so data from a previous lookup does not linger.
        fromCityIds = new int[nodes.getLength()];
        toCityIds = new int[nodes.getLength()];
        subRoutes = new String[nodes.getLength()];
        pnrNumbers = new int[nodes.getLength()];
        orderDetailIds = new String[nodes.getLength()];
        orderIds = new String[nodes.getLength()];
        orderAmounts = new double[nodes.getLength()];
        refundAmounts = new double[nodes.getLength()];
        seatNames = new String[nodes.getLength()];
        refundPercents = new String[nodes.getLength()];
        journeyDates = new String[nodes.getLength()];

        for (int i = 0; i <= nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            try {
                fromCityIds[i] = Integer.parseInt(e.getElementsByTagName("FromCityId").item(0).getTextContent());
            } catch (Exception c) {

            }
            try {
                toCityIds[i] = Integer.parseInt(e.getElementsByTagName("ToCityId").item(0).getTextContent());
            } catch (Exception c) {

            }
            try {
                subRoutes[i] = e.getElementsByTagName("SubRoute").item(0).getTextContent();
            } catch (Exception c) {

            }
            try {
                pnrNumbers[i] = Integer.parseInt(e.getElementsByTagName("PNRNo")
                        .item(0).getTextContent());
            } catch (Exception c) {

            }
            try {
                orderDetailIds[i] = e.getElementsByTagName("OrderDetailID").item(0).getTextContent();
            } catch (Exception c) {

            }
            try {
                orderIds[i] = e.getElementsByTagName("OrderID").item(0).getTextContent();
            } catch (Exception c) {

            }
            try {
                orderAmounts[i] = Double.parseDouble((e.getElementsByTagName("OrderAmount")
                        .item(0)).getTextContent());
            } catch (Exception c) {

            }
            try {
                refundAmounts[i] = (Double.parseDouble(e
                        .getElementsByTagName("RefundAmount").item(0)
                        .getTextContent()));
            } catch (Exception c) {

            }

            try {
                seatNames[i] = (e.getElementsByTagName("SeatNames").item(0)
                        .getTextContent());
            } catch (Exception c) {

            }

            try {
                refundPercents[i] =(e.getElementsByTagName("RefundPer").item(0).getTextContent());
            } catch (Exception c) {

            }

            try {
                journeyDates[i] = e.getElementsByTagName("JourneyDate").item(0)
                        .getTextContent();
            } catch (Exception c) {

            }

            try {
                customerName = e.getElementsByTagName("CustName").item(0).getTextContent();
            } catch (Exception c) {

            }

            try {
                customerMobile = e.getElementsByTagName("CustMobile").item(0).getTextContent();
            } catch (Exception c) {

            }
            try {
                // statusMessage keeps the "" set by the cancel button when no element carries
                // StatusMsg. That empty value lets the navigation branch run.
                statusMessage = e.getElementsByTagName("StatusMsg").item(0).getTextContent();
            } catch (Exception c) {

            }

        }

    }

    /**
     * Returns to SelectJourneyActivity with NEW_TASK and CLEAR_TASK, which empties the back stack,
     * then finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(),
                SelectJourneyActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Inflates this screen's layout into contentFrame, which the base activity provides.
        LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linf.inflate(R.layout.activity_cancellation, contentFrame,
                true);
        // Replaces the process-wide default handler, so uncaught exceptions on any thread now go
        // to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                this, "Cancellation Activity"));
        header.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);

        // The menu button becomes a back button and does the same as onBackPressed.
        header.menuButton.setImageResource(R.drawable.ic_action_back);

        header.menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),
                        SelectJourneyActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });

        SessionManager sharedpreferencemanager;
        sharedpreferencemanager = new SessionManager(this);

        // Both must exist before a city request can finish, because onPostExecute uses them.
        cityDatabase = new ActivityHelper(getApplicationContext());
        cities = new ArrayList<City>();

        header.titleView = (TextView) findViewById(R.id.txtTitle);
        header.titleView.setText(R.string.cancellation);
        journeyDateButton = (Button) findViewById(R.id.et_journeyD);
        pnrInput = (EditText) findViewById(R.id.et_Pay_PNR);
        emailInput = (EditText) findViewById(R.id.et_email);
        sourceCityInput = (AutoCompleteTextView) findViewById(R.id.actv_SourceCity);
        destinationCityInput = (AutoCompleteTextView) findViewById(R.id.actv_DestiCity);
        cancelButton = (Button) findViewById(R.id.btn_CancelDetails);
        termsCheckBox = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms);
        termsText = (TextView) findViewById(R.id.btn_Pay_Terms);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent1 = new Intent(CancellationActivity.this,
                        TermsConditionActivity.class);
                startActivity(intent1);
            }
        });
        policyButton = (Button) findViewById(R.id.btn_cancelpolicy);
        policyCloseButton = (Button) findViewById(R.id.btn_cancelpolicy_close);

        policyContainer = (LinearLayout) findViewById(R.id.bTextcancel);
        // Created in code and added to policyContainer each time the panel opens.
        policyWebView = new WebView(CancellationActivity.this);

        calendar = Calendar.getInstance();
        Date journeyDate = new Date();
        apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        // The date button starts at today. The cancel handler converts its text back to the API
        // format.
        displayJourneyDate = displayDateFormat.format(calendar.getTime());
        apiJourneyDate = apiDateFormat.format(calendar.getTime());

        journeyDateButton.setText("" + displayJourneyDate);

        final ArrayList<String> year = new ArrayList<String>();
        final int currYear = Calendar.getInstance().get(Calendar.YEAR);
        final int currMonth = Calendar.getInstance().get(Calendar.MONTH);
        sourceCityNames = cityDatabase.getCityNames();
        // With no cached names, the list is fetched from the service behind a progress dialog.
        // Otherwise only the source field gets an adapter here, and the destination field gets it
        // once a source is picked.
        if (sourceCityNames.length <= 0) {
            try {
                progressDialog = new ProgressDialog(CancellationActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.source_city_loading));
                progressDialog.show();
            } catch (Exception e) {

            }
            ServiceTask st = new ServiceTask("GetSources_B2C");
            st.execute("GetSources_B2C", requestBuilder.getSourcesRequest());
        } else {
            cityAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.autocomplete_items, sourceCityNames);
            sourceCityInput.setAdapter(cityAdapter);
        }

        sourceCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matches the exact field text against the names without breaking, so the last
                // match wins. The id comes from the local store.
                for (int i = 0; i < sourceCityNames.length; i++) {
                    if (sourceCityNames[i].equals(sourceCityInput.getText().toString())) {
                        sourceCityName = sourceCityNames[i];
                        sourceCityId = cityDatabase.getCityId(sourceCityName);
                    }
                }

                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(sourceCityInput.getWindowToken(), 0);
                // Attaches the adapter to the destination field, which the cached branch in
                // onCreate left without one, then moves focus there.
                destinationCityInput.setAdapter(cityAdapter);
                destinationCityInput.requestFocus();
            }
        });

        destinationCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

                // Stops at the first name equal to the typed text.
                for (int i = 0; i < sourceCityNames.length; i++) {

                    if (sourceCityNames[i].equals(destinationCityInput
                            .getText().toString())) {
                        destinationCityName = sourceCityNames[i];
                        destinationCityId = cityDatabase.getCityId(destinationCityName);
                        break;
                    }
                }

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(sourceCityInput.getWindowToken(), 0);
            }
        });

        journeyDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes its result straight into the date button; see
                // DatePickerFragment.onDateSet.
                DialogFragment fragment = new DatePickerFragment();
                fragment.show(getFragmentManager(),
                        getString(R.string.datePicker));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast;
                // Checks run in this order: terms accepted, PNR and email non-empty, email
                // pattern, both city ids set. Each failing branch assigns a different toast.
                if (!termsCheckBox.isChecked()) {
                    toast = Toast.makeText(CancellationActivity.this, R.string.please_agree_term_condition, Toast.LENGTH_SHORT);
                } else if (pnrInput.getText().toString().length() > 0 && emailInput.getText().toString().length() > 0) {
                    if (!(emailInput.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+"))) {
                        toast = Toast.makeText(getApplicationContext(), R.string.enter_valid_email, Toast.LENGTH_LONG);
                    } else {
                        if (sourceCityId > 0 && destinationCityId > 0) {

                            try {
                                // Converts the button text from day-month-year to year-month-day.
                                // If parsing fails, apiJourneyDate keeps its last value, which
                                // starts as today.
                                Date date = displayDateFormat.parse(journeyDateButton
                                        .getText().toString());
                                apiJourneyDate = apiDateFormat.format(date);
                            } catch (Exception e) {

                            }

                            // Cleared so a status message from an earlier lookup cannot block
                            // navigation for this one.
                            statusMessage = "";

                            progressDialog = new ProgressDialog(CancellationActivity.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();

                            ServiceTask st = new ServiceTask("TicketCancellationDetails_B2C");
                            st.execute("TicketCancellationDetails_B2C", requestBuilder.cancellationDetailsRequest(pnrInput.getText().toString(),
                                    apiJourneyDate, emailInput.getText().toString(), sourceCityId, destinationCityId));
                            // Returns early so the toast.show at the end runs only in the
                            // validation-failure branches.
                            return;
                        } else {
                            toast = Toast.makeText(getApplicationContext(), R.string.fill_all_field_wisely, Toast.LENGTH_LONG);
                        }

                    }
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.fill_all_field, Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });

        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the panel and swaps the open and close buttons. The WebView is attached
                // here and detached again on close.
                policyContainer.setVisibility(View.VISIBLE);
                policyButton.setVisibility(View.GONE);
                policyCloseButton.setVisibility(View.VISIBLE);
                policyWebView.setVerticalScrollBarEnabled(true);
                policyContainer.addView(policyWebView);
                // The policy is fetched only the first time. After that the stored policyHtml is
                // reused.
                if (!policyLoaded) {
                    try {
                        progressDialog = new ProgressDialog(CancellationActivity.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (Exception e) {

                    }
                    ServiceTask st = new ServiceTask("GetCancellationPolicy_B2C");
                    // From Honeycomb on, executeOnExecutor uses the thread pool instead of the
                    // default serial executor, so this fetch does not queue behind another running
                    // task.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        st.executeOnExecutor(ServiceTask.THREAD_POOL_EXECUTOR, new String[]{"GetCancellationPolicy_B2C", requestBuilder.cancellationPolicyRequest()});
                    } else
                        st.execute("GetCancellationPolicy_B2C", requestBuilder.cancellationPolicyRequest());
                }

                // Loads whatever is stored now. During the first fetch that is the placeholder,
                // and onPostExecute reloads the WebView once the reply arrives.
                policyWebView.loadDataWithBaseURL(null, policyHtml, "text/html", "utf-8", null);
            }

        });

        policyCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaching the WebView lets the next open add it again, because addView throws if
                // the view already has a parent.
                policyContainer.removeAllViews();
                policyContainer.setVisibility(View.GONE);
                policyButton.setVisibility(View.VISIBLE);
                policyCloseButton.setVisibility(View.GONE);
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

    /**
     * Static nested fragment so the system can recreate it without an outer instance. It reaches
     * the host screen through getActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = null;
            try {
                datePickerDialog = new DatePickerDialog(getActivity(), R.style.DateDialogTheme, this, year, month, day);
                // Sets the minimum to the current time so past days cannot be picked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            } catch (Exception e) {

            }
            // Returns null if the dialog could not be built.
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            Button date_Input = (Button) getActivity().findViewById(R.id.et_journeyD);
            // monthOfYear is zero-based, hence the +1. Day 5 with month index 0 gives "5-1-"
            // followed by the year, and the parse and format round trip pads it to "05-01-"
            // followed by the year.
            String d_date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            Date date = null;
            try {
                date = format.parse(d_date);
            } catch (Exception e) {

            }
            date_Input.setText(format.format(date));
        }
    }
}
