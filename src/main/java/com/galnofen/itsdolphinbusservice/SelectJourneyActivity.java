/*
 * Lets the user choose a source city, a destination city, an onward date and an optional return
 * date, then saves the choice to the session and opens the route list. City names come from the
 * local repository. When the repository returns an empty array, a CitiesLoadTask fetches the list
 * from the web service in the background, parseCities fills the shared cities list, and the
 * repository is saved and read again before the autocomplete adapters are rebuilt. Text watchers
 * on the two autocomplete fields turn typed or picked names into ids and keep the two cities
 * apart. The two date-picker fragments write straight into the activity's views by id, and the
 * search button reads those views back, so the dialogs and the search share dates only through
 * view text.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.common.City;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.RecentSearch;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The screen's layout is inflated into the base activity's contentFrame in onCreate instead of
 * being set with setContentView.
 */
@SuppressLint("InflateParams")
public class SelectJourneyActivity extends BaseActivity {
    /**
     * Request Config variables
     */

    RequestBuilder serviceConfig = new RequestBuilder();
    /**
     * Shared by parseCities, which uses it to parse XML, and by CitiesLoadTask, which uses it to
     * call the service.
     */
    WebServiceClient apiClient = new WebServiceClient();
    /**
     * A separate BaseActivity instance, used here only to hold the title view found on this
     * screen.
     */
    BaseActivity headerHolder = new BaseActivity();
    /**
     * Comma-separated access flags from the session, split in onCreate. Index 0 gates the whole
     * screen in onResume and index 4 gates the search button; in both places the text "0" means
     * the service is off.
     */
    private String[] serviceFlags;
    /**
     * City related Variables
     */

    private String[] cityNames;
    /**
     * Stays 0 while the field's text does not exactly match a known city name. The search button
     * needs both ids above 0.
     */
    int sourceCityId;
    int destinationCityId;
    /**
     * Set only from an exact match in cityNames or from a RecentSearch extra, and reset to "" when
     * the text stops matching.
     */
    String sourceCityName;
    String destinationCityName;
    /**
     * Journey date related variables
     */

    String returnDate;
    String returnDayName;
    /**
     * Pieces of today's date, formatted in onCreate for the onward header views. onwardDayName is
     * recomputed from onwardDate when the search runs.
     */
    String onwardDayOfMonth;
    String onwardDayName;
    String onwardMonthName;
    String onwardYear;
    /**
     * Kept in dd-MM-yyyy form, the same form the pickers write into onwardDateText and the session
     * receives.
     */
    String onwardDate;
    /**
     * Views related variables
     */

    ProgressDialog progressDialog;
    /**
     * One adapter is set on both autocomplete fields, so source and destination offer the same
     * city list.
     */
    ArrayAdapter<String> cityAdapter;
    AutoCompleteTextView sourceCityView;
    AutoCompleteTextView destinationCityView;
    TextView onwardDayView;
    TextView onwardDayOfMonthView;
    TextView onwardMonthView;
    TextView onwardYearView;
    TextView returnDayView;
    TextView returnDayOfMonthView;
    TextView returnMonthView;
    TextView returnYearView;
    /**
     * Instances for services
     */

    SessionManager journeyStore = new SessionManager(this);
    /**
     * Supplies the city names for the adapter and maps a chosen name back to its id through
     * getCityId.
     */
    ActivityHelper cityRepository = new ActivityHelper(this);
    Calendar calendar;
    /**
     * These formatters split a date into the header pieces. dateFormat gives the single dd-MM-yyyy
     * string used for parsing, comparing and storing.
     */
    SimpleDateFormat dayNameFormat;
    SimpleDateFormat dayOfMonthFormat;
    SimpleDateFormat monthNameFormat;
    SimpleDateFormat yearFormat;
    SimpleDateFormat dateFormat;
    /**
     * Tapping either layout opens the matching date-picker fragment.
     */
    RelativeLayout returnCalendarLayout;
    RelativeLayout onwardCalendarLayout;
    private Dialog exitDialog;
    private Button recentButton;
    /**
     * Created in onCreate and filled by parseCities. It must exist before CitiesLoadTask finishes,
     * or adding to it would fail.
     */
    List<City> cities;
    /**
     * Holds the chosen onward date as dd-MM-yyyy text. The search button and both pickers read it
     * by view id.
     */
    private TextView onwardDateText;
    /**
     * An empty text here is what marks a one-way trip; the search button then sets trip mode 0.
     */
    private TextView returnDateText;

    /**
     * Looks up every element named nodeName and reads each one's CM_CityID child as an int and its
     * CM_CityName child as text. A City is added to the shared cities list only when both values
     * are usable. Each read has its own catch, so a missing or non-numeric child is swallowed and
     * does not stop later nodes. The list is not cleared first, so a second call appends to what
     * is already there.
     */
    public void parseCities(String result, String nodeName) {
        Document document = apiClient.parseXml(result);
        NodeList cityNodes = null;
        // When parseXml gives no document, cityNodes stays null and the method adds nothing.
        if (document != null) {
            cityNodes = document.getElementsByTagName(nodeName);
        }
        if (cityNodes != null && cityNodes.getLength() > 0) {
            for (int i = 0; i <= cityNodes.getLength(); i++) {
                Element cityElement = (Element) cityNodes.item(i);
                City city = new City();
                if (cityElement != null) {
                    try {
                        // A missing CM_CityID tag or non-numeric text throws here and is ignored,
                        // which leaves cityId unset on this City.
                        city.cityId = Integer
                                .parseInt(cityElement
                                        .getElementsByTagName("CM_CityID")
                                        .item(0).getTextContent());
                    } catch (Exception exc) {
                    }
                    try {
                        city.cityName = cityElement
                                .getElementsByTagName("CM_CityName").item(0)
                                .getTextContent();
                    } catch (Exception exc) {
                    }
                    try {
                        // Entries with id 0 or below, or with a null or empty name, are dropped,
                        // so only matchable cities reach the repository.
                        if (city.cityId > 0) {
                            if (city.cityName != null && city.cityName.length() > 0) {
                                cities.add(city);
                            }
                        }
                    } catch (Exception exc) {
                    }
                }
            }
        }
    }

    /**
     * Back does not leave the screen directly; it shows a confirmation dialog. No only closes the
     * dialog. Yes closes it, finishes the activity and ends the process with System.exit(0).
     */
    @Override
    public void onBackPressed() {
        exitDialog = new Dialog(SelectJourneyActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exitdialog);
        // Non-cancelable, so the dialog closes only through its two buttons.
        exitDialog.setCancelable(false);
        Button btnNo = (Button) exitDialog.findViewById(R.id.btnNegative);
        btnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.cancel();
            }
        });
        Button btnYes = (Button) exitDialog.findViewById(R.id.btnPositive);
        btnYes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitDialog.cancel();
                finish();
                System.exit(0);
            }
        });
        exitDialog.show();
    }

    /**
     * Order matters here. The views are looked up before the RecentSearch extra fills them. The
     * extra is applied before the text watchers are attached, so setting text there does not
     * trigger the watchers, and the ids are assigned directly instead. cityNames must be set
     * before any listener runs, because every listener loops over it.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The screen layout is attached under the base class's contentFrame, so the base layout's
        // header stays around it.
        inflater.inflate(R.layout.activity_select_journey, contentFrame, true);
        // Installs CrashReporter as the default handler for uncaught exceptions on every thread of
        // the process, tagged with this screen's name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
                "SelectJourney Activity"));
        recentButton = (Button) this.findViewById(R.id.btn_recent);
        // Opens the recent-search list. The transition is wrapped in its own try so a failed
        // animation cannot undo the navigation.
        recentButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent allRecentIntent = new Intent(SelectJourneyActivity.this,
                        Activity_RecentSearchList.class);
                startActivity(allRecentIntent);
                try {
                    overridePendingTransition(R.anim.slide_right,
                            R.anim.slide_left);
                } catch (Exception exc) {
                }
            }
        });

        headerHolder.titleView = (TextView) findViewById(R.id.txtTitle);
        headerHolder.titleView.setText(R.string.search_buses);

        // Must be created before a CitiesLoadTask can reach parseCities.
        cities = new ArrayList<City>();

        journeyStore = new SessionManager(this);
        cityRepository = new ActivityHelper(this);

        // For example, flags "1,1,1,1,0" split into five entries; index 4 is "0", so the search
        // button opens DisabledActivity instead of searching.
        serviceFlags = journeyStore.getAccessFlags().split(",");

        // Each visit starts as one-way; the search button switches to mode 1 only when a return
        // date is shown.
        journeyStore.setTripMode(0);

        returnCalendarLayout = (RelativeLayout) findViewById(R.id.rl_calender_r);
        onwardCalendarLayout = (RelativeLayout) findViewById(R.id.rl_calender);

        onwardDayView = (TextView) findViewById(R.id.tv_day);
        onwardDayOfMonthView = (TextView) findViewById(R.id.tv_date);
        onwardMonthView = (TextView) findViewById(R.id.tv_month);
        onwardYearView = (TextView) findViewById(R.id.tv_year);
        returnDayView = (TextView) findViewById(R.id.tv_day_r);
        returnDayOfMonthView = (TextView) findViewById(R.id.tv_date_r);
        returnMonthView = (TextView) findViewById(R.id.tv_month_r);
        returnYearView = (TextView) findViewById(R.id.tv_year_r);

        sourceCityView = (AutoCompleteTextView) findViewById(R.id.actv_SourceCity);
        destinationCityView = (AutoCompleteTextView) findViewById(R.id.actv_DestiCity);

        // Puts the cursor after any existing text in each field.
        sourceCityView.setSelection(sourceCityView.getText().length());
        destinationCityView.setSelection(destinationCityView.getText().length());

        onwardDateText = (TextView) findViewById(R.id.txtSelJourneyDate);
        returnDateText = (TextView) findViewById(R.id.txtSelJourneyDate_r);

        ActivityHelper dba = new ActivityHelper(this);
        // A RecentSearch passed as "data" fills in each city only when that side's name is
        // non-empty. The ids arrive as strings and are parsed to ints, so a non-numeric id would
        // throw out of onCreate.
        if (getIntent().hasExtra("data")) {
            if (getIntent().getExtras().getSerializable("data") != null) {
                RecentSearch objRecentSearch = (RecentSearch) getIntent()
                        .getExtras().getSerializable("data");
                if (objRecentSearch.sourceCityName != null && objRecentSearch.sourceCityName.length() > 0) {
                    sourceCityView.setText(objRecentSearch.sourceCityName);
                    sourceCityView.setSelection(objRecentSearch.sourceCityName.length());
                    sourceCityName = objRecentSearch.sourceCityName;
                    sourceCityId = Integer.parseInt(objRecentSearch.sourceCityId);
                }
                if (objRecentSearch.destinationCityName != null && objRecentSearch.destinationCityName.length() > 0) {
                    destinationCityView.setText(objRecentSearch.destinationCityName);
                    destinationCityView.setSelection(objRecentSearch.destinationCityName.length());
                    destinationCityName = objRecentSearch.destinationCityName;
                    destinationCityId = Integer.parseInt(objRecentSearch.destinationCityId);
                }
            }
        }

        // Today's date drives the default onward date and the return placeholders.
        calendar = Calendar.getInstance();
        Date defaultDate = new Date();

        dayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
        monthNameFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        onwardDayName = dayNameFormat.format(calendar.getTime());
        onwardDayOfMonth = dayOfMonthFormat.format(calendar.getTime());
        onwardMonthName = monthNameFormat.format(calendar.getTime());
        onwardYear = yearFormat.format(calendar.getTime());
        onwardDate = dateFormat.format(calendar.getTime());
        returnDate = "";

        try {
            defaultDate = dateFormat.parse(onwardDate);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // The onward views get real text, while the return views only get hints showing today. The
        // return date therefore looks empty until one is picked.
        onwardDayView.setText(onwardDayName + ",");
        onwardDayOfMonthView.setText(onwardDayOfMonth);
        onwardMonthView.setText(onwardMonthName);
        onwardYearView.setText(onwardYear);

        returnDayView.setHint(onwardDayName + ",");
        returnDayOfMonthView.setHint(onwardDayOfMonth);
        returnMonthView.setHint(onwardMonthName);
        returnYearView.setHint(onwardYear);

        onwardDateText.setText(onwardDate);

        // An array with no elements means no cities are stored yet, which starts a download.
        cityNames = cityRepository.getCityNames();

        // The progress dialog cannot be cancelled, and it stays up until CitiesLoadTask dismisses
        // it in onPostExecute.
        if (cityNames != null && cityNames.length <= 0) {
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.loading_city));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception exc) {
            }
            // The request name goes both to the constructor and as the first parameter.
            // doInBackground overwrites the field with parameter 0, which is the same value here.
            String requestName = "GetSources_B2C";
            String data = serviceConfig.getSourcesRequest();
            // From HONEYCOMB on, plain execute runs tasks one at a time on a single background
            // thread, so the task is sent to the thread pool instead. Older versions use execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new CitiesLoadTask(requestName).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, requestName, data);
            else
                new CitiesLoadTask(requestName).execute(requestName, data);
        } else {
            // Cities are already stored, so the adapter is built at once and no network call is
            // made.
            cityAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.autocomplete_items, cityNames);
            sourceCityView.setAdapter(cityAdapter);
            destinationCityView.setAdapter(cityAdapter);
            sourceCityView.setSelection(sourceCityView.getText().length());
        }
        // Runs after a suggestion is picked. If the destination already holds the same name, the
        // destination and its id are cleared. Focus then moves to the destination so the next city
        // can be typed. The loop stops at the first exact match.
        sourceCityView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view,
                                    int position, long id) {
                outerloop:
                for (int i = 0; i < cityNames.length; i++) {
                    if (cityNames[i].equals(sourceCityView.getText().toString())) {
                        if (destinationCityView.getText()
                                .toString()
                                .equals(sourceCityView.getText().toString())) {
                            destinationCityView.setText("");
                            destinationCityName = "";
                            destinationCityId = 0;
                        }
                        destinationCityView.setAdapter(cityAdapter);
                        destinationCityView.setSelection(destinationCityView
                                .getText().length());
                        destinationCityView.requestFocus();
                        break outerloop;
                    }
                }
            }
        });
        // The id is set from the repository only on an exact, case-sensitive match.
        sourceCityView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Each index that does not match resets the source to "" and 0 before the loop moves
            // on, and a match breaks out before that reset. For example, text equal to
            // cityNames[2] clears the fields at indices 0 and 1, then sets them at index 2. Text
            // matching nothing ends with the source cleared. If cityNames is empty, the loop body
            // never runs and the previous values stay.
            public void afterTextChanged(Editable editable) {
                outerloop:
                for (int i = 0; i < cityNames.length; i++) {
                    if (cityNames[i].equals(editable.toString())) {
                        sourceCityName = cityNames[i];
                        sourceCityId = cityRepository
                                .getCityId(sourceCityName);
                        destinationCityView.setSelection(destinationCityView
                                .getText().length());
                        destinationCityView.requestFocus();
                        // Picking the same city as the destination clears the destination, so the
                        // two sides never keep the same name.
                        if (destinationCityView.getText().toString()
                                .equals(editable.toString())) {
                            destinationCityView.setText("");
                            destinationCityName = "";
                            destinationCityId = 0;
                            destinationCityView.requestFocus();
                        }
                        break outerloop;
                    }
                    sourceCityName = "";
                    sourceCityId = 0;
                }
            }
        });
        // Uses the same match-or-reset loop as the source watcher.
        destinationCityView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable editable) {
                outerloop:
                for (int i = 0; i < cityNames.length; i++) {
                    if (cityNames[i].equals(editable.toString())) {
                        // Choosing the source city again shows a message and empties the field.
                        // That setText("") runs this watcher again with empty text, which clears
                        // destinationName and destinationId through the loop's resets.
                        if (sourceCityView.getText().toString()
                                .equals(editable.toString())) {
                            Toast.makeText(
                                    SelectJourneyActivity.this,
                                    getString(R.string.fromcity_and_tocity_cannot_same),
                                    Toast.LENGTH_SHORT).show();
                            destinationCityView.setText("");
                        } else {
                            destinationCityName = cityNames[i];
                            destinationCityId = cityRepository
                                    .getCityId(destinationCityName);
                            destinationCityView.setSelection(destinationCityView
                                    .getText().length());
                            destinationCityView.dismissDropDown();
                            // Once a valid destination is set, the suggestion list closes and the
                            // keyboard is hidden, because input is complete.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    destinationCityView.getWindowToken(), 0);
                        }
                        break outerloop;
                    }
                    destinationCityId = 0;
                    destinationCityName = "";
                }
            }
        });
        // The fragments are static and reach this screen's views through getActivity and view ids,
        // not through these fields.
        onwardCalendarLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DialogFragment datePicker = new OnwardDatePickerFragment();
                datePicker.show(getFragmentManager(), "Date Picker");
            }
        });
        returnCalendarLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DialogFragment datePicker = new ReturnDatePickerFragment();
                datePicker.show(getFragmentManager(), "Date Picker");
            }
        });
        // Checks in order: the access flag, then the return date, then the source id, the
        // destination id and that the two differ. Only when all pass does it save the journey to
        // the session and open AvailableRoutesActivity. The dates are read from the views, because
        // the pickers update only the views.
        findViewById(R.id.btn_FindBuses).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (serviceFlags[4].equals("0")) {
                            Intent errorIntent = new Intent(
                                    SelectJourneyActivity.this,
                                    DisabledActivity.class);
                            errorIntent
                                    .putExtra(
                                            "DisableMessage",
                                            "Available root service is temporary unavailable.");
                            startActivity(errorIntent);
                        } else {
                            // The pickers write dd-MM-yyyy text into these views; the onward
                            // fields of the activity are not touched by them.
                            onwardDate = onwardDateText.getText().toString();
                            // A shown return date makes the trip a round trip (mode 1). An empty
                            // one clears returnDate and returnDayName and sets mode 0.
                            if (returnDateText.getText().toString().length() > 0) {
                                returnDate = returnDateText.getText().toString();
                                journeyStore
                                        .setTripMode(1);
                            } else {
                                returnDate = "";
                                returnDayName = "";
                                journeyStore
                                        .setTripMode(0);
                            }
                            if (sourceCityId <= 0) {
                                Toast.makeText(
                                        SelectJourneyActivity.this,
                                        getString(R.string.type_valid_source_city),
                                        Toast.LENGTH_SHORT).show();
                            } else if (destinationCityId <= 0) {
                                Toast.makeText(
                                        SelectJourneyActivity.this,
                                        getString(R.string.type_valid_destination_city),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (sourceCityId != destinationCityId) {
                                    try {
                                        // The day name is taken again from the date text, because
                                        // a picked onward date changes only the views. A parse
                                        // failure keeps the previous name.
                                        Date date = dateFormat.parse(onwardDate);
                                        onwardDayName = dayNameFormat.format(date);
                                    } catch (Exception exc) {
                                    }
                                    try {
                                        // returnDayName is recomputed only when a return date
                                        // is present; a one-way search cleared both above.
                                        if (returnDate != null
                                                && returnDate.length() > 0) {
                                            Date date = dateFormat.parse(returnDate);
                                            returnDayName = dayNameFormat.format(date);
                                        }
                                    } catch (Exception exc) {
                                    }
                                    // The session is written before startActivity, so the route
                                    // screen reads the new journey.
                                    journeyStore.setSourceCity(sourceCityId,
                                            sourceCityName);
                                    journeyStore.setDestinationCity(
                                            destinationCityId, destinationCityName);
                                    journeyStore
                                            .setOnwardJourneyDate(onwardDate,
                                                    onwardDayName);
                                    journeyStore
                                            .setReturnJourneyDate(returnDate, returnDayName);
                                    Intent intent = new Intent(
                                            getApplicationContext(),
                                            AvailableRoutesActivity.class);
                                    startActivity(intent);
                                    try {
                                        overridePendingTransition(
                                                R.anim.slide_right,
                                                R.anim.slide_left);
                                    } catch (Exception exc) {
                                    }
                                } else {
                                    Toast.makeText(
                                            SelectJourneyActivity.this,
                                            getString(R.string.fromcity_and_tocity_cannot_same),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Runs on every return to the screen. When flag 0 is "0" it opens DisabledActivity on top;
     * this activity is not finished.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (serviceFlags[0].equals("0")) {
            Intent errorIntent = new Intent(SelectJourneyActivity.this,
                    DisabledActivity.class);
            errorIntent.putExtra("DisableMessage",
                    "Route search service is temporary unavailable.");
            startActivity(errorIntent);
        }
    }

    /**
     * Only calls the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only calls the superclass.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Picks the return date. It is a static fragment, so it gets the screen's views through
     * getActivity().findViewById.
     */
    public static class ReturnDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Opens on today. The earliest allowed date is the onward date parsed from
         * txtSelJourneyDate, or the current time when that text does not parse. Any failure while
         * building the dialog is swallowed, and the method then returns null.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = null;
            try {
                dialog = new DatePickerDialog(getActivity(),
                        R.style.DateDialogTheme, this, yy, mm, dd);
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "dd-MM-yyyy", Locale.getDefault());
                TextView textView = (TextView) getActivity().findViewById(
                        R.id.txtSelJourneyDate);
                Date onwardDate = null;
                try {
                    onwardDate = dateFormat.parse(textView.getText().toString());
                } catch (Exception exc) {
                }
                if (onwardDate != null) {
                    dialog.getDatePicker().setMinDate(onwardDate.getTime());
                } else {
                    dialog.getDatePicker().setMinDate(
                            System.currentTimeMillis());
                }
            } catch (Exception exc) {
            }
            return dialog;
        }

        /**
         * DatePicker months start at 0, so mm + 1 is used. For example, dd 5 and mm 2 build "5-3-"
         * followed by the year. dateFormat parses that and formats it back as "05-03-" followed by
         * the year.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            view.setMinDate(System.currentTimeMillis());
            TextView returnDayView = (TextView) getActivity().findViewById(
                    R.id.tv_day_r);
            TextView returnDayOfMonthView = (TextView) getActivity()
                    .findViewById(R.id.tv_date_r);
            TextView returnMonthView = (TextView) getActivity().findViewById(
                    R.id.tv_month_r);
            TextView returnYearView = (TextView) getActivity().findViewById(
                    R.id.tv_year_r);
            TextView returnDateText = (TextView) getActivity().findViewById(
                    R.id.txtSelJourneyDate_r);
            TextView onwardDateText = (TextView) getActivity().findViewById(
                    R.id.txtSelJourneyDate);

            String inputDate = dd + "-" + (mm + 1) + "-" + yy;
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE",
                    Locale.getDefault());
            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd",
                    Locale.getDefault());
            SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM",
                    Locale.getDefault());
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",
                    Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault());
            Date date = null;
            try {
                date = dateFormat.parse(inputDate);
            } catch (Exception exc) {
            }
            // Writes the picked return date into the four header views and into
            // txtSelJourneyDate_r, which the search button reads.
            returnDayView.setText(dayNameFormat.format(date) + ",");
            returnDayOfMonthView.setText(dayOfMonthFormat.format(date));
            returnMonthView.setText(monthNameFormat.format(date));
            returnYearView.setText(yearFormat.format(date));
            returnDateText.setText(dateFormat.format(date));

            // Both dates are read back from the views in dd-MM-yyyy form and compared.
            Date onward = null;
            Date ret = null;
            try {
                if (onwardDateText.getText().toString().length() > 0) {
                    onward = dateFormat.parse(onwardDateText.getText()
                            .toString());
                }
                if (returnDateText.getText().toString().length() > 0) {
                    ret = dateFormat.parse(returnDateText.getText().toString());
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            // A return date earlier than the onward date is rejected. A message is shown, the
            // return views and text are cleared, and the hints go back to today, which leaves the
            // trip one-way.
            if (ret != null && ret.before(onward)) {
                if (returnDayOfMonthView.getText().length() > 0) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.onward_journey_date_shouldbe_lessthan_journey_date),
                            Toast.LENGTH_SHORT).show();
                    returnDayView.setText("");
                    returnDayOfMonthView.setText("");
                    returnMonthView.setText("");
                    returnYearView.setText("");
                    returnDateText.setText("");
                    Date defaultDate = new Date();
                    returnDayView.setHint(dayNameFormat.format(defaultDate)
                            + ",");
                    returnDayOfMonthView
                            .setHint(dayOfMonthFormat.format(defaultDate));
                    returnMonthView
                            .setHint(monthNameFormat.format(defaultDate));
                    returnYearView.setHint(yearFormat.format(defaultDate));
                }
            }
        }
    }

    /**
     * Picks the onward date. The earliest allowed date is now. After a pick, any shown return date
     * that falls before the new onward date is cleared.
     */
    public static class OnwardDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Opens on today. If building the dialog throws, the error is swallowed and null is
         * returned.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = null;
            try {
                dialog = new DatePickerDialog(getActivity(),
                        R.style.DateDialogTheme, this, yy, mm, dd);
                dialog.getDatePicker().setMinDate(System.currentTimeMillis());
            } catch (Exception exc) {
            }
            return dialog;
        }

        /**
         * Same month + 1 rule as the return picker: dd 5 and mm 2 give "5-3-" plus the year,
         * stored as "05-03-" plus the year.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            TextView onwardDayView = (TextView) getActivity().findViewById(
                    R.id.tv_day);
            TextView onwardDayOfMonthView = (TextView) getActivity()
                    .findViewById(R.id.tv_date);
            TextView onwardMonthView = (TextView) getActivity().findViewById(
                    R.id.tv_month);
            TextView onwardYearView = (TextView) getActivity().findViewById(
                    R.id.tv_year);
            TextView onwardDateText = (TextView) getActivity().findViewById(
                    R.id.txtSelJourneyDate);

            TextView returnDayView = (TextView) getActivity().findViewById(
                    R.id.tv_day_r);
            TextView returnDayOfMonthView = (TextView) getActivity()
                    .findViewById(R.id.tv_date_r);
            TextView returnMonthView = (TextView) getActivity().findViewById(
                    R.id.tv_month_r);
            TextView returnYearView = (TextView) getActivity().findViewById(
                    R.id.tv_year_r);
            TextView returnDateText = (TextView) getActivity().findViewById(
                    R.id.txtSelJourneyDate_r);

            String inputDate = dd + "-" + (mm + 1) + "-" + yy;
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE",
                    Locale.getDefault());
            SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd",
                    Locale.getDefault());
            SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM",
                    Locale.getDefault());
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",
                    Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault());

            Date date = null;
            try {
                date = dateFormat.parse(inputDate);
            } catch (Exception exc) {
            }

            onwardDayView.setText(dayNameFormat.format(date) + ",");
            onwardDayOfMonthView.setText(dayOfMonthFormat.format(date));
            onwardMonthView.setText(monthNameFormat.format(date));
            onwardYearView.setText(yearFormat.format(date));

            // Updates the text that the return picker uses as its minimum date and that the search
            // button reads.
            onwardDateText.setText(dateFormat.format(date));

            Date onward = null;
            Date ret = null;

            try {
                if (onwardDateText.getText().toString().length() > 0) {
                    onward = dateFormat.parse(onwardDateText.getText()
                            .toString());
                }
                if (returnDateText.getText().toString().length() > 0) {
                    ret = dateFormat.parse(returnDateText.getText().toString());
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            // Moving the onward date past the current return date clears the return date, so the
            // trip becomes one-way until a new return date is picked. The hints are reset to
            // today.
            if (ret != null && ret.before(onward)) {
                if (returnDayOfMonthView.getText().length() > 0) {
                    Toast.makeText(
                            getActivity(),
                            "Onward Journey Date should be less than Return Journey Date !!!",
                            Toast.LENGTH_SHORT).show();
                    returnDayView.setText("");
                    returnDayOfMonthView.setText("");
                    returnMonthView.setText("");
                    returnYearView.setText("");
                    returnDateText.setText("");
                    Date defaultDate = new Date();
                    returnDayView.setHint(dayNameFormat.format(defaultDate)
                            + ",");
                    returnDayOfMonthView
                            .setHint(dayOfMonthFormat.format(defaultDate));
                    returnMonthView
                            .setHint(monthNameFormat.format(defaultDate));
                    returnYearView.setHint(yearFormat.format(defaultDate));
                }
            }
        }
    }

    /**
     * An inner class, so it can reach apiClient, progressDialog, the city fields and parseCities.
     * doInBackground runs on a worker thread and onPostExecute runs on the UI thread.
     */
    public class CitiesLoadTask extends AsyncTask<String, Void, String> {
        String requestName;

        public CitiesLoadTask(String name) {
            requestName = name;
        }

        /**
         * Parameter 0 is the service name and parameter 1 is the request body from RequestBuilder.
         */
        protected String doInBackground(String... svcNameAndParams) {
            requestName = svcNameAndParams[0];
            return apiClient.callService(svcNameAndParams[0],
                    svcNameAndParams[1]);
        }

        protected void onPostExecute(String result) {
            // A null or empty reply is treated as a network failure: the progress dialog is closed
            // and InternetErrorActivity is opened.
            if (TextUtils.isEmpty(result)) {
                try {
                    progressDialog.dismiss();
                } catch (Exception exc) {
                }
                Intent internetError = new Intent(SelectJourneyActivity.this,
                        InternetErrorActivity.class);
                startActivity(internetError);
            } else {
                // Only the city request is handled; a reply to any other name is ignored and the
                // progress dialog is left as it is.
                if (requestName.equals("GetSources_B2C")) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } catch (Exception exc) {
                    }
                    // Parses into cities, saves them, then reads the names back from the
                    // repository, so the adapter shows what was stored. Any exception in this
                    // chain is swallowed, and the fields keep their earlier adapters.
                    try {
                        parseCities(result, "ITSSources");
                        cityRepository.saveCities(cities);
                        cityNames = cityRepository.getCityNames();
                        cityAdapter = new ArrayAdapter<String>(
                                getApplicationContext(),
                                R.layout.autocomplete_items, cityNames);
                        sourceCityView.setAdapter(cityAdapter);
                        destinationCityView.setAdapter(cityAdapter);
                        sourceCityView.setSelection(sourceCityView.getText()
                                .length());
                        destinationCityView.setSelection(destinationCityView
                                .getText().length());
                    } catch (Exception exc) {
                    }
                }
            }
        }
    }
}
