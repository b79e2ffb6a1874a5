/*
 * Walks the booking screens under Robolectric against the per-test backend: city search, recent
 * searches, bus list, seat layout, payment selection and the payment web page. Tests seed the
 * search through search(), then chain busList, seats, chooseSeats and payment. Each helper starts
 * a screen from the Intent the previous screen started, taken via next, then waits with idleUntil
 * until the backend reply has filled it. Bookings reads the backend's trips and orders, and can
 * block seats outside the app. OneWayBooking, SessionManager and ActivityHelper expose what the
 * screens stored.
 */
package com.galnofen.itsdolphinbusservice;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.data.ActivityHelper;
import com.galnofen.itsdolphinbusservice.data.OneWayBooking;
import com.galnofen.itsdolphinbusservice.data.RecentSearch;
import com.galnofen.itsdolphinbusservice.data.SessionManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Bookings;

/** The booking path as a user walks it: search, recent searches, bus list, seats, payment. */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	// the seed data books seats 5 and 6 of route 11 (Mumbai - Pune) on the onward day
	private final String onward = Bookings.date("+10"), back = Bookings.date("+12");

	@Test
	public void searchRefusesTheSameCityTwiceAndOpensTheBusList() {
		SelectJourneyActivity a = start(SelectJourneyActivity.class, null);
		AutoCompleteTextView from = a.findViewById(R.id.actv_SourceCity), to = a.findViewById(R.id.actv_DestiCity);
		// Waits for the source box's adapter so the city names are available before typing.
		idleUntil(() -> from.getAdapter() != null);
		from.setText("Mumbai");
		to.setText("Mumbai");
		assertEquals(app.getString(R.string.fromcity_and_tocity_cannot_same), ShadowToast.getTextOfLatestToast());
		// Picking the same city twice must raise a toast and clear the destination box.
		assertEquals("", to.getText().toString());

		to.setText("Pune");
		a.findViewById(R.id.btn_FindBuses).performClick();
		assertEquals(AvailableRoutesActivity.class.getName(), next(a).getComponent().getClassName());
		SessionManager session = new SessionManager(app);
		// One string compares all five session values at once: Mumbai has id 1, Pune id 2, and
		// trip mode 0 is what search(0) sets for one-way tests.
		assertEquals("Mumbai 1 Pune 2 mode 0", session.getFromCityName() + " " + session.getFromCityId() + " "
				+ session.getToCityName() + " " + session.getToCityId() + " mode " + session.getTripMode());
	}

	@Test
	public void recentSearchRowRefillsTheSearchAndClearAllEmptiesIt() {
		RecentSearch search = new RecentSearch();
		search.sourceCityId = "1";
		search.sourceCityName = "Mumbai";
		search.destinationCityId = "2";
		search.destinationCityName = "Pune";
		search.journeyDate = onward;
		// Stores a recent search directly, so the list shows one row without running a search.
		new ActivityHelper(app).addRecentSearch(search);

		Activity_RecentSearchList a = start(Activity_RecentSearchList.class, null);
		ListView list = a.findViewById(R.id.listView1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mumbai To Pune", ((TextView) row.findViewById(R.id.tv_recent_route)).getText().toString());
		row.performClick();
		// The row click's Intent must refill both city boxes on a new search screen.
		SelectJourneyActivity refilled = start(SelectJourneyActivity.class, next(a));
		assertEquals("Mumbai", ((TextView) refilled.findViewById(R.id.actv_SourceCity)).getText().toString());
		assertEquals("Pune", ((TextView) refilled.findViewById(R.id.actv_DestiCity)).getText().toString());

		a.findViewById(R.id.txtClearAll).performClick();
		// Clear All acts only after confirmation. Then the list loses its adapter and stored
		// searches are empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		assertNull(list.getAdapter());
		assertTrue(new ActivityHelper(app).getRecentSearches().isEmpty());
	}

	@Test
	public void busListShowsTheDaysBusesAndSavesTheTappedOne() {
		search(0);
		AvailableRoutesActivity a = busList(null);
		ListView list = a.findViewById(R.id.li_AvailableRoots);
		// Two buses run on the onward day. Row 0's 34 free seats reflect the two seed bookings on
		// route 11.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((TextView) a.findViewById(R.id.tv_RouteName)).getText().toString().endsWith("Mumbai To Pune On : " + onward));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("07:00 - 11:00", ((TextView) row.findViewById(R.id.tv_row_times)).getText().toString());
		assertEquals("Seat: Rs 500.0", ((TextView) row.findViewById(R.id.tv_row_fares)).getText().toString());
		assertEquals("34 seats left", ((TextView) row.findViewById(R.id.tv_row_seats)).getText().toString());
		// Opening the bus list must also record the search as the newest recent search.
		assertEquals("Mumbai", new ActivityHelper(app).getRecentSearches().get(0).sourceCityName);

		// Tapping position 1 must store that bus's trip code as the booking's bus id. Its layout
		// shows an upper deck labelled with 18 seats.
		list.performItemClick(null, 1, 1);
		assertEquals(Bookings.tripCode(31, onward), new OneWayBooking(app).getBusId());
		SeatArrangementActivity sleeper = start(SeatArrangementActivity.class, next(a));
		idleUntil(() -> ((TextView) sleeper.findViewById(R.id.btn_upper)).getText().toString().equals("UPPER (18)"));
	}

	@Test
	public void seatsNeedASeatAndABoardingPointBeforePayment() {
		search(0);
		SeatArrangementActivity s = seats(busList(null));
		// Seat 5 is booked in the seed data, so it is disabled. Continue is refused first for no
		// seat, then for no boarding point.
		assertFalse(seat(s, "5").isEnabled());
		s.findViewById(R.id.btn_Continue).performClick();
		assertEquals(app.getString(R.string.select_atleast_one_seat), ShadowToast.getTextOfLatestToast());
		pick(s, "1", BUTTON_POSITIVE);
		pick(s, "2", BUTTON_NEUTRAL);
		s.findViewById(R.id.btn_Continue).performClick();
		assertEquals(app.getString(R.string.please_select_boarding_point), ShadowToast.getTextOfLatestToast());

		Intent payment = chooseSeats(s);
		assertEquals(PaymentSelectionActivity.class.getName(), payment.getComponent().getClassName());
		OneWayBooking booking = new OneWayBooking(app);
		// Seats are joined as "number,gender" with "|", and the total 1050.0 is 2 × 525. In the
		// block details, each seat entry is separated by "*".
		assertEquals("1,M|2,F 1050.0 Dadar East", booking.getSeatList() + " " + booking.getTotalAmount() + " " + booking.getPickupName());
		// each seat carries its fare with tax (500 + 25)
		assertTrue(booking.getBlockSeatDetails(), booking.getBlockSeatDetails().matches("1,M,525.0,[^*]*\\*2,F,525.0,.*"));
	}

	@Test
	public void seatReplyWithOnlyUpperBerthsKeepsTheScreen() {
		search(0);
		AvailableRoutesActivity list = busList(null);
		// Replaces the seat reply with a single upper-berth element. The screen must close its
		// dialog and stay open rather than finish.
		backend.handle("GetSeatArrangementDetails_STax_UBLB", p -> "<UpBerth><SeatID>101</SeatID><SeatNo>U1</SeatNo></UpBerth>");
		list.<ListView>findViewById(R.id.li_AvailableRoots).performItemClick(null, 0, 0);
		SeatArrangementActivity s = start(SeatArrangementActivity.class, next(list));
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(s.isFinishing());
	}

	@Test
	public void noMoreThanTenSeats() {
		search(0);
		SeatArrangementActivity s = seats(busList(null));
		// Seats 11 to 20 make ten picks. The eleventh tap, on seat 21, must be refused with a
		// toast.
		for (int n = 11; n <= 20; n++) {
			pick(s, String.valueOf(n), BUTTON_POSITIVE);
		}
		seat(s, "21").performClick();
		assertEquals(app.getString(R.string.you_cannot_select_more_than__seats), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payNowBlocksTheSeatsPlacesTheOrderAndOpensTheGateway() {
		search(0);
		PaymentSelectionActivity p = payment(chooseSeats(seats(busList(null))), "1000.0"); // 2 x 525 less FLAT50
		// The discount box shows the 50 that brings 1050 down to the payable 1000.0.
		assertEquals("50.0", ((TextView) p.findViewById(R.id.tv_discount_amount_rs)).getText().toString());
		p.findViewById(R.id.btn_Pay_Paynow).performClick();
		Intent gateway = next(p);
		PayCCAvenueActivity g = start(PayCCAvenueActivity.class, gateway);
		String url = shadowOf((WebView) g.findViewById(R.id.wv_payment)).getLastLoadedUrl();
		// The web view must load the backend's pay page with the order id as the first query
		// parameter. The order must be stored under the passenger name.
		assertTrue(url, url.startsWith(backend.pageUrl("/pay") + "?OrderID=" + gateway.getStringExtra("EcommerceOrderId") + "&"));
		assertEquals("Meera & Co", Bookings.of(backend).byOrder(gateway.getStringExtra("EcommerceOrderId")).get(0).name);

		// A fresh seat layout must show seat 1 disabled, since Pay Now blocked it.
		assertFalse(seat(seats(busList(null)), "1").isEnabled());
	}

	@Test
	public void payNowReportsASeatTakenSinceTheLayoutLoaded() {
		search(0);
		PaymentSelectionActivity p = payment(chooseSeats(seats(busList(null))), "1000.0");
		// Blocking seat 2 after the payment screen loaded makes Pay Now show a dialog naming seat
		// 2, and start no activity.
		Bookings.of(backend).block(Bookings.tripCode(11, onward), Collections.singletonMap("2", "F"));
		p.findViewById(R.id.btn_Pay_Paynow).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.txtTitle)).getText().toString().contains("2 already booked"));
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void roundTripListsTheReturnBusAndPaysForBothLegs() {
		search(1);
		// In mode 1, Continue after the onward seats leads to a second bus list, for the return
		// trip on the back date.
		Intent returnList = chooseSeats(seats(busList(null)));
		AvailableRoutesActivity r = busList(returnList);
		assertTrue(((TextView) r.findViewById(R.id.tv_RouteName)).getText().toString().endsWith("Pune To Mumbai On : " + back));
		PaymentSelectionActivity p = payment(chooseSeats(seats(r)), "2000.0");
		p.findViewById(R.id.btn_Pay_Paynow).performClick();
		String orderId = next(p).getStringExtra("EcommerceOrderId");
		// One order id must cover two bookings, one per leg, and both carry the passenger name.
		assertEquals(2, Bookings.of(backend).byOrder(orderId).size());
		assertEquals("Meera & Co", Bookings.of(backend).byOrder(orderId).get(1).name);
	}

	/**
	 * Seeds the session as the search screen would: Mumbai (1) to Pune (2) on the onward date. The
	 * return date is set only for trip mode 1 and is empty otherwise.
	 */
	private void search(int tripMode) {
		SessionManager session = new SessionManager(app);
		session.setSourceCity(1, "Mumbai");
		session.setDestinationCity(2, "Pune");
		session.setOnwardJourneyDate(onward, "Day");
		session.setReturnJourneyDate(tripMode == 1 ? back : "", "Day");
		session.setTripMode(tripMode);
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// A null intent gives the screen a default launch with no extras.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent next(Activity a) {
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// peek only waits. get then consumes the Intent, so the next call on the same screen sees
		// only a later start.
		return shadowOf(a).getNextStartedActivity();
	}

	private static AvailableRoutesActivity busList(Intent intent) {
		AvailableRoutesActivity a = start(AvailableRoutesActivity.class, intent);
		// The adapter is set only once the bus list reply arrives.
		idleUntil(() -> ((ListView) a.findViewById(R.id.li_AvailableRoots)).getAdapter() != null);
		return a;
	}

	/** Taps the first bus of the list and waits for its seats and boarding points. */
	private static SeatArrangementActivity seats(AvailableRoutesActivity list) {
		((ListView) list.findViewById(R.id.li_AvailableRoots)).performItemClick(null, 0, 0);
		// Waits until the layout holds seat views and the boarding spinner has more than one
		// entry, so position 1 exists for chooseSeats.
		SeatArrangementActivity s = start(SeatArrangementActivity.class, next(list));
		Spinner points = s.findViewById(R.id.sp_BoardingPoint);
		idleUntil(() -> ((RelativeLayout) s.findViewById(R.id.li_Arrangement)).getChildCount() > 0
				&& points.getAdapter().getCount() > 1);
		return s;
	}

	private static View seat(Activity s, String seatNo) {
		RelativeLayout lower = s.findViewById(R.id.li_Arrangement);
		// Searches only the li_Arrangement children and casts each to TextView. A seat number not
		// found there fails the test.
		for (int i = 0; i < lower.getChildCount(); i++) {
			if (((TextView) lower.getChildAt(i)).getText().toString().equals(seatNo)) {
				return lower.getChildAt(i);
			}
		}
		throw new AssertionError("no seat " + seatNo);
	}

	/** Taps a seat and answers the gender dialog (positive Male, neutral Female). */
	private static void pick(Activity s, String seatNo, int gender) {
		seat(s, seatNo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(gender).performClick();
		// Runs the dialog's click handling before the next seat is tapped.
		shadowOf(getMainLooper()).idle();
	}

	/** Seat 1 for a man, seat 2 for a woman, the first boarding point, Continue. */
	private static Intent chooseSeats(SeatArrangementActivity s) {
		pick(s, "1", BUTTON_POSITIVE);
		pick(s, "2", BUTTON_NEUTRAL);
		((Spinner) s.findViewById(R.id.sp_BoardingPoint)).setSelection(1);
		// Lets the spinner's selection take effect before Continue is pressed.
		shadowOf(getMainLooper()).idle();
		s.findViewById(R.id.btn_Continue).performClick();
		return next(s);
	}

	/** Fills the passenger (email before mobile: a 10-digit mobile loads the coupons) and waits for the amount. */
	private static PaymentSelectionActivity payment(Intent intent, String payable) {
		PaymentSelectionActivity p = start(PaymentSelectionActivity.class, intent);
		((TextView) p.findViewById(R.id.et_Pay_PassengerName)).setText("Meera & Co");
		((TextView) p.findViewById(R.id.et_Pay_EmailID)).setText("asha@example.com");
		((TextView) p.findViewById(R.id.et_Pay_PhoneNo)).setText("9812345678");
		TextView amount = p.findViewById(R.id.tv_Pay_Amount);
		// Waits until the amount equals payable, which reflects any coupon loaded for the mobile
		// number.
		idleUntil(() -> amount.getText().toString().equals(payable));
		((CheckBox) p.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
		return p;
	}
}
