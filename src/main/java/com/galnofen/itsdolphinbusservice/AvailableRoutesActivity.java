/*
 * Shows the bus services available for the current search leg and saves the one the user picks
 * before opening seat selection. onCreate reads the trip mode from SessionManager. In mode 2 it
 * queries the reverse direction on the return date and offers a button to drop the return leg; in
 * any other mode it queries the onward cities on the journey date. RouteLoadTask sends the request
 * off the main thread, then parseRoutes fills a set of parallel arrays with one slot per route
 * element. The list adapter reads those arrays by position, and so does the item click handler. A
 * tap on a row with free seats copies every array's value at that position into the onward or
 * return booking store and opens SeatArrangementActivity.
 */
package com.galnofen.itsdolphinbusservice;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;
import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.OneWayBooking;
import com.galnofen.itsdolphinbusservice.data.RecentSearch;
import com.galnofen.itsdolphinbusservice.data.ReturnBooking;
import com.galnofen.itsdolphinbusservice.data.SessionManager;
import com.galnofen.itsdolphinbusservice.util.CrashReporter;
import com.galnofen.itsdolphinbusservice.webservice.RequestBuilder;
import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inflates its own layout into the contentFrame inherited from BaseActivity and keeps all route
 * data in fields, so the click handler can still read them after the load task ends.
 */
public class AvailableRoutesActivity extends BaseActivity {
    /**
     * requestBuilder produces the request body sent to the service. routeService both sends it
     * through callService and turns the reply into a DOM Document through parseXml.
     */
    RequestBuilder requestBuilder = new RequestBuilder();
    WebServiceClient routeService = new WebServiceClient();
    private SessionManager searchInfo;
    private OneWayBooking onwardSelection;
    private ReturnBooking returnSelection;
    private Dialog exitDialog;
    private TextView noRouteView;
    private ProgressDialog progressDialog;
    /**
     * This separate BaseActivity instance is used here only to hold the menuButton and titleView
     * references found in this screen's layout.
     */
    BaseActivity toolbar = new BaseActivity();
    private ListView routeList;
    private TextView routeNameView;
    private Button discardButton;
    private RouteAdapter routeAdapter;
    /**
     * Every array from here to includeTaxFlags is replaced together in parseRoutes with the same
     * length, so index i in any of them describes the same route element. The click handler relies
     * on that when it indexes all of them with one list position.
     */
    private int[] companyIds;
    private String[] companyNames;
    private int[] fromCityIds;
    private String[] fromCityNames;
    private int[] toCityIds;
    private String[] toCityNames;
    private int[] routeIds;
    private int[] routeTimeIds;
    private int[] arrangementIds;
    private String[] routeNames;
    private String[] routeTimes;
    private String[] cityTimes;
    private String[] arrivalTimes;
    private int[] busTypes;
    private String[] busTypeNames;
    private String[] bookingDates;
    private String[] arrangementNames;
    /**
     * A slot holding 0 makes its row ignore taps. A slot also stays 0 when the EmptySeats tag is
     * missing or is not an integer.
     */
    private int[] emptySeats;
    private String[] boardingPoints;
    private String[] droppingPoints;
    private String[] referenceNumbers;

    /**
     * Per-class service taxes parsed as doubles. They are passed on as text through
     * String.valueOf, so 12.5 becomes "12.5" and a missing tag becomes "0.0".
     */
    private double[] acSeatServiceTaxes;
    private double[] acSleeperServiceTaxes;
    private double[] acSlumberServiceTaxes;

    private double[] nonAcSeatServiceTaxes;
    private double[] nonAcSleeperServiceTaxes;
    private double[] nonAcSlumberServiceTaxes;

    /**
     * The base rates are the only prices handed to RouteAdapter for display. The plain rate arrays
     * below are used only when a selection is saved.
     */
    private double[] baseAcSeatRates;
    private double[] baseAcSleeperRates;
    private double[] baseAcSlumberRates;
    private double[] baseNonAcSeatRates;
    private double[] baseNonAcSleeperRates;
    private double[] baseNonAcSlumberRates;

    private double[] acSeatRates;
    private double[] acSleeperRates;
    private double[] acSlumberRates;
    private double[] nonAcSeatRates;
    private double[] nonAcSleeperRates;
    private double[] nonAcSlumberRates;

    private int[] busSeatTypes;

    /**
     * Kept as raw text, unlike the per-class taxes, so a missing tag leaves null in the slot
     * instead of 0.0.
     */
    private String[] serviceTaxes;
    private String[] serviceTaxRoundUps;
    /**
     * Parsed as an int from IsIncludeTax, with 0 left in place when the tag is absent or not
     * numeric.
     */
    private int[] includeTaxFlags;

    /**
     * Follows the same steps as the toolbar back button set up in onCreate, so both ways out leave
     * the trip mode in the same state.
     */
    @Override
    public void onBackPressed() {

        // trip type 2 is the return leg; leaving it falls back to the onward leg
        if (searchInfo.getTripMode() == 2) {
            searchInfo.setTripMode(1);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because the inflate below targets its contentFrame.
        super.onCreate(savedInstanceState);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Attaching to contentFrame with attachToRoot true puts these views in the activity's
        // hierarchy. That is why the findViewById calls below can find them, and it is why this
        // call has to come before them.
        layoutInflater.inflate(R.layout.activity_availableroutes, contentFrame, true);

        // Sets the default handler for uncaught exceptions on every thread of the process, not
        // just this screen, and replaces any handler set before.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "Avalable Route Activity"));

        // searchInfo supplies the trip mode and the search cities and dates. The two booking
        // stores receive the chosen route for the onward or the return leg.
        searchInfo = new SessionManager(this);
        onwardSelection = new OneWayBooking(this);
        returnSelection = new ReturnBooking(this);

        new ActivityHelper(this);
        new ScreenHelper(this);

        // Reuses the toolbar's menu button as a back button by swapping its icon and click action.
        toolbar.menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
        toolbar.menuButton.setImageResource(R.drawable.ic_action_back);
        toolbar.menuButton.setOnClickListener(new AdapterView.OnClickListener() {

            // Same behaviour as onBackPressed: leaving while on the return leg resets the mode to
            // 1 before the screen closes.
            @Override
            public void onClick(View v) {

                if (searchInfo.getTripMode() == 2) {
                    searchInfo.setTripMode(1);
                }
                finish();

            }
        });

        toolbar.titleView = (TextView) findViewById(R.id.txtTitle);
        toolbar.titleView.setText(R.string.select_services);
        // Flags 0 request only basic package info. For example, versionCode 12 with versionName
        // 1.4 would be joined into "12(1.4)".
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String versionNumber = pinfo.versionCode + "(" + pinfo.versionName
                + ")";
        noRouteView = (TextView) findViewById(R.id.tv_noRoute);
        discardButton = (Button) findViewById(R.id.btn_discardReturnTrip);
        routeList = (ListView) findViewById(R.id.li_AvailableRoots);
        routeNameView = (TextView) findViewById(R.id.tv_RouteName);

        // Return leg: the request swaps the cities and uses the return date. A search from A to B
        // therefore asks for buses from B to A. The discard button is made visible only in this
        // branch.
        if (searchInfo.getTripMode() == 2) {
            discardButton.setVisibility(View.VISIBLE);
            try {
                // The dialog cannot be cancelled by the user and stays up until onPostExecute
                // dismisses it. Any exception while showing it is swallowed so that the request
                // below still starts.
                progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading_available_buses));
                progressDialog.show();
            } catch (Exception ex) {

            }

            // The first argument is the request type. It is sent to callService and also
            // remembered by the task so that onPostExecute knows how to handle the reply.
            new RouteLoadTask().execute("GetAvailableRoutes_STax", requestBuilder.getAvailableRoutesRequest(searchInfo.getToCityId(), searchInfo.getFromCityId(), searchInfo.getReturnJourneyDate()));
        } else {
            try {
                progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.loading_available_buses));
                progressDialog.setCancelable(false);

                progressDialog.show();
            } catch (Exception ex) {

            }

            // Every trip mode other than 2 lands here and uses the onward cities and journey date.
            new RouteLoadTask().execute("GetAvailableRoutes_STax", requestBuilder.getAvailableRoutesRequest(searchInfo.getFromCityId(), searchInfo.getToCityId(), searchInfo.getJourneyDate()));
        }


        discardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for confirmation before dropping the return leg. Because setCancelable is
                // false, only the two buttons can close the dialog.
                exitDialog = new Dialog(AvailableRoutesActivity.this);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setContentView(R.layout.exitdialog);
                exitDialog.setCancelable(false);

                TextView txtTitle = (TextView) exitDialog
                        .findViewById(R.id.txtTitle);
                txtTitle.setText(getResources().getString(
                        R.string.discardreturntripdialog));

                Button btnPositive = (Button) exitDialog
                        .findViewById(R.id.btnPositive);
                Button btnNegative = (Button) exitDialog
                        .findViewById(R.id.btnNegative);

                btnPositive.setOnClickListener(new AdapterView.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();
                        // Trip mode 0 is a value distinct from the 1 and 2 this screen tests.
                        // Payment selection then opens without a return route being picked, and
                        // this screen is not finished, so it stays beneath the payment screen.
                        searchInfo.setTripMode(0);
                        Intent paymentSelectionActivity = new Intent(
                                getApplicationContext(),
                                PaymentSelectionActivity.class);
                        startActivity(paymentSelectionActivity);
                    }
                });
                btnNegative.setOnClickListener(new AdapterView.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitDialog.cancel();

                    }
                });
                exitDialog.show();
            }
        });

        routeList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long key) {
                // Rows whose empty-seat count is 0 do nothing on tap. That includes rows whose
                // EmptySeats tag failed to parse.
                if (emptySeats[position] != 0) {
                    // The two branches pass identical arguments and differ only in the target
                    // store: returnSelection in mode 2, onwardSelection otherwise.
                    if (searchInfo.getTripMode() == 2) {
                        // saveRoute takes its arguments by position, so their order must match its
                        // signature. Ids and counts go as ints, every double goes through
                        // String.valueOf (450.0 becomes "450.0"), and the last four are
                        // busSeatTypes, serviceTaxes, serviceTaxRoundUps and includeTaxFlags.
                        returnSelection.saveRoute(companyIds[position],
                                companyNames[position], fromCityIds[position],
                                fromCityNames[position], toCityIds[position],
                                toCityNames[position], routeIds[position],
                                routeTimeIds[position],
                                routeNames[position], routeTimes[position],
                                cityTimes[position], arrivalTimes[position],
                                busTypes[position], busTypeNames[position],
                                bookingDates[position],
                                arrangementIds[position],
                                arrangementNames[position],
                                String.valueOf(acSeatRates[position]),
                                String.valueOf(acSleeperRates[position]),
                                String.valueOf(acSlumberRates[position]),
                                String.valueOf(nonAcSeatRates[position]),
                                String.valueOf(nonAcSleeperRates[position]),
                                String.valueOf(nonAcSlumberRates[position]),
                                boardingPoints[position],
                                droppingPoints[position],
                                emptySeats[position],
                                referenceNumbers[position],
                                String.valueOf(acSeatServiceTaxes[position]),
                                String.valueOf(acSleeperServiceTaxes[position]),
                                String.valueOf(acSlumberServiceTaxes[position]),
                                String.valueOf(nonAcSeatServiceTaxes[position]),
                                String.valueOf(nonAcSleeperServiceTaxes[position]),
                                String.valueOf(nonAcSlumberServiceTaxes[position]),
                                String.valueOf(baseAcSeatRates[position]),
                                String.valueOf(baseAcSleeperRates[position]),
                                String.valueOf(baseAcSlumberRates[position]),
                                String.valueOf(baseNonAcSeatRates[position]),
                                String.valueOf(baseNonAcSleeperRates[position]),
                                String.valueOf(baseNonAcSlumberRates[position]), busSeatTypes[position],
                                serviceTaxes[position], serviceTaxRoundUps[position], includeTaxFlags[position]);

                        Intent seatArrangementActivity = new Intent(
                                getApplicationContext(),
                                SeatArrangementActivity.class);
                        // The bus type travels to seat selection as an int extra under the key
                        // "BUSTYPE", in addition to being saved in the store.
                        seatArrangementActivity.putExtra("BUSTYPE",
                                busTypes[position]);
                        startActivity(seatArrangementActivity);
                    } else {
                        onwardSelection.saveRoute(companyIds[position],
                                companyNames[position], fromCityIds[position],
                                fromCityNames[position], toCityIds[position],
                                toCityNames[position], routeIds[position],
                                routeTimeIds[position],
                                routeNames[position], routeTimes[position],
                                cityTimes[position], arrivalTimes[position],
                                busTypes[position], busTypeNames[position],
                                bookingDates[position],
                                arrangementIds[position],
                                arrangementNames[position],
                                String.valueOf(acSeatRates[position]),
                                String.valueOf(acSleeperRates[position]),
                                String.valueOf(acSlumberRates[position]),
                                String.valueOf(nonAcSeatRates[position]),
                                String.valueOf(nonAcSleeperRates[position]),
                                String.valueOf(nonAcSlumberRates[position]),
                                boardingPoints[position],
                                droppingPoints[position],
                                emptySeats[position],
                                referenceNumbers[position],
                                String.valueOf(acSeatServiceTaxes[position]),
                                String.valueOf(acSleeperServiceTaxes[position]),
                                String.valueOf(acSlumberServiceTaxes[position]),
                                String.valueOf(nonAcSeatServiceTaxes[position]),
                                String.valueOf(nonAcSleeperServiceTaxes[position]),
                                String.valueOf(nonAcSlumberServiceTaxes[position]),
                                String.valueOf(baseAcSeatRates[position]),
                                String.valueOf(baseAcSleeperRates[position]),
                                String.valueOf(baseAcSlumberRates[position]),
                                String.valueOf(baseNonAcSeatRates[position]),
                                String.valueOf(baseNonAcSleeperRates[position]),
                                String.valueOf(baseNonAcSlumberRates[position]), busSeatTypes[position],
                                serviceTaxes[position], serviceTaxRoundUps[position], includeTaxFlags[position]);

                        Intent seatArrangementActivity = new Intent(
                                getApplicationContext(),
                                SeatArrangementActivity.class);
                        seatArrangementActivity.putExtra("BUSTYPE",
                                busTypes[position]);
                        startActivity(seatArrangementActivity);
                    }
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

    /**
     * Parses xml through routeService.parseXml and collects every element named tagname anywhere
     * in the document. If at least one exists, each field array is replaced with a new array sized
     * to that count, and slot i is filled from element i. When the document is null or has no such
     * element, the arrays keep their earlier values, which are null on the first load, and
     * onPostExecute detects that case through routeNames.
     */
    public void parseRoutes(String xml, String tagname) {
        Document doc = routeService.parseXml(xml);
        NodeList allChild = null;
        if (doc != null) {
            allChild = doc.getElementsByTagName(tagname);
        }
        // For example, three AllRouteBusLists elements give every array length 3, with indexes 0
        // to 2 in document order.
        if (allChild != null && allChild.getLength() > 0) {
            companyIds = new int[allChild.getLength()];
            companyNames = new String[allChild.getLength()];
            fromCityIds = new int[allChild.getLength()];
            fromCityNames = new String[allChild.getLength()];
            toCityIds = new int[allChild.getLength()];
            toCityNames = new String[allChild.getLength()];
            routeIds = new int[allChild.getLength()];
            routeTimeIds = new int[allChild.getLength()];
            routeNames = new String[allChild.getLength()];
            routeTimes = new String[allChild.getLength()];
            cityTimes = new String[allChild.getLength()];
            arrivalTimes = new String[allChild.getLength()];
            busTypes = new int[allChild.getLength()];
            busTypeNames = new String[allChild.getLength()];
            bookingDates = new String[allChild.getLength()];
            arrangementIds = new int[allChild.getLength()];
            arrangementNames = new String[allChild.getLength()];
            acSeatRates = new double[allChild.getLength()];
            acSleeperRates = new double[allChild.getLength()];
            acSlumberRates = new double[allChild.getLength()];
            nonAcSeatRates = new double[allChild.getLength()];
            nonAcSleeperRates = new double[allChild.getLength()];
            nonAcSlumberRates = new double[allChild.getLength()];
            boardingPoints = new String[allChild.getLength()];
            droppingPoints = new String[allChild.getLength()];
            emptySeats = new int[allChild.getLength()];
            referenceNumbers = new String[allChild.getLength()];

            acSeatServiceTaxes = new double[allChild.getLength()];
            acSleeperServiceTaxes = new double[allChild.getLength()];
            acSlumberServiceTaxes = new double[allChild.getLength()];

            nonAcSeatServiceTaxes = new double[allChild.getLength()];
            nonAcSleeperServiceTaxes = new double[allChild.getLength()];
            nonAcSlumberServiceTaxes = new double[allChild.getLength()];

            baseAcSeatRates = new double[allChild.getLength()];
            baseAcSleeperRates = new double[allChild.getLength()];
            baseAcSlumberRates = new double[allChild.getLength()];
            baseNonAcSeatRates = new double[allChild.getLength()];
            baseNonAcSleeperRates = new double[allChild.getLength()];
            baseNonAcSlumberRates = new double[allChild.getLength()];

            busSeatTypes = new int[allChild.getLength()];

            serviceTaxes = new String[allChild.getLength()];
            serviceTaxRoundUps = new String[allChild.getLength()];
            includeTaxFlags = new int[allChild.getLength()];

            // Each field is read in its own try block, so a missing tag or bad number affects only
            // that slot. A missing tag makes item(0) return null and throw; a non-numeric value
            // makes the parse throw. The slot then keeps its default of 0 for ints, 0.0 for
            // doubles or null for Strings, and the remaining fields are still read.
            for (int i = 0; i < allChild.getLength(); i++) {
                // Nodes returned by getElementsByTagName are always elements, so this cast holds.
                Element child = (Element) allChild.item(i);

                try {
                    // getElementsByTagName searches all descendants of the route element, not only
                    // its direct children, and item(0) takes the first match in document order.
                    companyIds[i] = Integer.parseInt(child
                            .getElementsByTagName("CompanyID").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    companyNames[i] = child.getElementsByTagName("CompanyName")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    fromCityIds[i] = Integer.parseInt(child.getElementsByTagName("FromCityId")
                            .item(0).getTextContent());
                } catch (Exception exception) {
                }
                try {
                    fromCityNames[i] = child
                            .getElementsByTagName("FromCityName").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }
                try {

                    toCityIds[i] = Integer.parseInt(child
                            .getElementsByTagName("ToCityId").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    toCityNames[i] = child.getElementsByTagName("ToCityName")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    routeIds[i] = Integer.parseInt(child
                            .getElementsByTagName("RouteID").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    routeTimeIds[i] = Integer.parseInt(child
                            .getElementsByTagName("RouteTimeID").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    routeNames[i] = child.getElementsByTagName("RouteName")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    routeTimes[i] = child.getElementsByTagName("RouteTime")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    cityTimes[i] = child.getElementsByTagName("CityTime")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    arrivalTimes[i] = child.getElementsByTagName("ArrivalTime")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    busTypes[i] = Integer.parseInt(child
                            .getElementsByTagName("BusType").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    busTypeNames[i] = child.getElementsByTagName("BusTypeName")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    bookingDates[i] = child.getElementsByTagName("BookingDate")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    arrangementIds[i] = Integer.parseInt(child
                            .getElementsByTagName("ArrangementID").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    arrangementNames[i] = child
                            .getElementsByTagName("ArrangementName").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }
                try {
                    acSeatRates[i] = Double.parseDouble(child
                            .getElementsByTagName("AcSeatRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    acSleeperRates[i] = Double.parseDouble(child
                            .getElementsByTagName("AcSleeperRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    acSlumberRates[i] = Double.parseDouble(child
                            .getElementsByTagName("AcSlumberRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    nonAcSeatRates[i] = Double.parseDouble(child
                            .getElementsByTagName("NonAcSeatRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    nonAcSleeperRates[i] = Double.parseDouble(child
                            .getElementsByTagName("NonAcSleeperRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    nonAcSlumberRates[i] = Double.parseDouble(child
                            .getElementsByTagName("NonAcSlumberRate").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    boardingPoints[i] = child
                            .getElementsByTagName("BoardingPoints").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }
                try {
                    droppingPoints[i] = child
                            .getElementsByTagName("DroppingPoints").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }
                try {
                    // EmptySeats drives whether the row accepts taps. For example,
                    // <EmptySeats>abc</EmptySeats> throws here, leaves 0 in the slot, and so that
                    // row ignores taps.
                    emptySeats[i] = Integer.parseInt(child
                            .getElementsByTagName("EmptySeats").item(0)
                            .getTextContent());
                } catch (Exception e) {
                }
                try {
                    referenceNumbers[i] = child
                            .getElementsByTagName("ReferenceNumber").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }

                // The service-tax tags abbreviate the class names: AcSlpServiceTax fills
                // acSleeperServiceTaxes and AcSlmbServiceTax fills acSlumberServiceTaxes. The same
                // pattern applies to the non-AC tags and to the Base tags below.
                try {
                    acSeatServiceTaxes[i] = Double.parseDouble(child
                            .getElementsByTagName("AcSeatServiceTax").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    acSleeperServiceTaxes[i] = Double.parseDouble(child
                            .getElementsByTagName("AcSlpServiceTax").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    acSlumberServiceTaxes[i] = Double
                            .parseDouble(child
                                    .getElementsByTagName("AcSlmbServiceTax")
                                    .item(0).getTextContent());
                } catch (Exception exception) {
                }

                try {
                    nonAcSeatServiceTaxes[i] = Double.parseDouble(child
                            .getElementsByTagName("NonAcSeatServiceTax")
                            .item(0).getTextContent());
                } catch (Exception exception) {
                }
                try {
                    nonAcSleeperServiceTaxes[i] = Double.parseDouble(child
                            .getElementsByTagName("NonAcSlpServiceTax").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    nonAcSlumberServiceTaxes[i] = Double
                            .parseDouble(child
                                    .getElementsByTagName("NonAcSlmbServiceTax")
                                    .item(0).getTextContent());
                } catch (Exception exception) {
                }

                // Base rates come from the BaseAcSeat, BaseAcSlp, BaseAcSlmb, BaseNonAcSeat,
                // BaseNonAcSlp and BaseNonAcSlmb tags. These are the values shown in the list.
                try {
                    baseAcSeatRates[i] = Double.parseDouble(child
                            .getElementsByTagName("BaseAcSeat").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }

                try {
                    baseAcSleeperRates[i] = Double.parseDouble(child
                            .getElementsByTagName("BaseAcSlp").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    baseAcSlumberRates[i] = Double.parseDouble(child
                            .getElementsByTagName("BaseAcSlmb").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    baseNonAcSeatRates[i] = Double.parseDouble(child
                            .getElementsByTagName("BaseNonAcSeat").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }

                try {
                    baseNonAcSleeperRates[i] = Double.parseDouble(child
                            .getElementsByTagName("BaseNonAcSlp").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
                try {
                    baseNonAcSlumberRates[i] = Double
                            .parseDouble(child
                                    .getElementsByTagName("BaseNonAcSlmb")
                                    .item(0).getTextContent());
                } catch (Exception exception) {
                }
                // ServiceTax and ServiceTaxRoundUp are stored as text without parsing, so any
                // content is accepted as-is.
                try {
                    serviceTaxes[i] = child
                            .getElementsByTagName("ServiceTax").item(0)
                            .getTextContent();
                } catch (Exception exception) {
                }
                try {
                    serviceTaxRoundUps[i] = child
                            .getElementsByTagName("ServiceTaxRoundUp")
                            .item(0).getTextContent();
                } catch (Exception exception) {
                }
                try {
                    // IsIncludeTax must be an integer string. A value such as "true" fails to
                    // parse and leaves 0.
                    includeTaxFlags[i] = Integer.parseInt(child.getElementsByTagName("IsIncludeTax")
                            .item(0).getTextContent());
                } catch (Exception exception) {
                }
                try {
                    busSeatTypes[i] = Integer.parseInt(child
                            .getElementsByTagName("BusSeatType").item(0)
                            .getTextContent());
                } catch (Exception exception) {
                }
            }
        }

    }

    /**
     * Sends one service request on a background thread and handles the reply on the UI thread. The
     * request type is stored in a field during doInBackground so that onPostExecute can choose how
     * to handle the reply.
     */
    public class RouteLoadTask
            extends AsyncTask<String, Void, String> {
        String requestType;

        public RouteLoadTask() {
        }

        @Override
        protected String doInBackground(String... param) {
            // param[0] is the request type and param[1] the request body. The task needs both, and
            // execute is always called here with exactly two.
            requestType = param[0];
            return routeService.callService(param[0], param[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty reply from callService is treated as a connection failure. The spinner is
            // closed and this screen finished before the error screen opens, so returning from it
            // does not land back here.
            if (result.equals("")) {
                if (progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
                Intent internetErrorActivity = new Intent(AvailableRoutesActivity.this, InternetErrorActivity.class);
                startActivity(internetErrorActivity);
            } else if (requestType.equals("GetAvailableRoutes_STax")) {
                if (progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // AllRouteBusLists is the element that wraps one route, so each such element
                // becomes one list row.
                parseRoutes(result, "AllRouteBusLists");
                // A non-null, non-empty routeNames means this parse found at least one route
                // element.
                if (routeNames != null && routeNames.length > 0) {
                    routeAdapter = new RouteAdapter(
                            AvailableRoutesActivity.this, routeNames, toCityNames,
                            cityTimes, baseAcSeatRates, baseAcSlumberRates,
                            baseAcSleeperRates, baseNonAcSeatRates,
                            baseNonAcSlumberRates, baseNonAcSleeperRates,
                            emptySeats, busTypes, arrivalTimes, arrangementNames);
                    // The row count taken from the adapter starts the header. For example, 5
                    // routes from A to B give "5", then the trips_available_for string, then " A
                    // To B On : " and the date.
                    int adapterCount = routeAdapter.getCount();
                    routeList.setAdapter(routeAdapter);
                    // On the return leg the header names the cities in reverse and uses the return
                    // date, matching the request sent in onCreate.
                    if (searchInfo.getTripMode() == 2) {
                        routeNameView.setText(adapterCount
                                + getString(R.string.trips_available_for) + " " + searchInfo.getToCityName()
                                + " To " + searchInfo.getFromCityName() + " On : " + searchInfo.getReturnJourneyDate());
                    } else {
                        routeNameView.setText(adapterCount
                                + getString(R.string.trips_available_for) + " " + searchInfo.getFromCityName()
                                + " To " + searchInfo.getToCityName() + " On : " + searchInfo.getJourneyDate());
                    }
                    // After a successful load the search is recorded as recent, using the onward
                    // cities and journey date in both trip modes. A failure while saving is
                    // printed and ignored, and the helper is closed either way.
                    ActivityHelper helper;
                    helper = new ActivityHelper(AvailableRoutesActivity.this);
                    try {
                        RecentSearch recent = new RecentSearch();
                        recent.sourceCityId = String.valueOf(searchInfo.getFromCityId());
                        recent.destinationCityId = String.valueOf(searchInfo.getToCityId());
                        recent.sourceCityName = searchInfo.getFromCityName();
                        recent.destinationCityName = searchInfo.getToCityName();
                        recent.journeyDate = searchInfo.getJourneyDate();
                        helper.addRecentSearch(recent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    helper.close();

                } else {
                    // With no routes parsed, the adapter is cleared so the list is empty. The
                    // header then shows only the cities and date, with no count.
                    routeList.setAdapter(null);
                    if (searchInfo.getTripMode() == 2) {
                        routeNameView.setText("For : "
                                + searchInfo.getToCityName() + " - " + searchInfo.getFromCityName() + "\nOn : "
                                + searchInfo.getReturnJourneyDate());
                    } else {
                        routeNameView.setText("For : "
                                + searchInfo.getFromCityName() + " - " + searchInfo.getToCityName() + "\nOn : "
                                + searchInfo.getJourneyDate());
                    }
                    // The no-route message is shown only when no route was parsed.
                    noRouteView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
