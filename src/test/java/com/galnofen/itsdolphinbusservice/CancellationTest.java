/*
 * Drives ticket cancellation through the app's screens and checks the outcome in the backend's
 * ticket store. ask fills the lookup form on CancellationActivity and presses Cancel.
 * StartTest.follow then brings up whatever screen the form started, normally
 * ConfirmCancelActivity. confirm ticks the terms, presses Confirm, accepts the dialog and returns
 * the message shown. The tests read status from Ticket objects fetched before the app's requests,
 * so they depend on the store updating those same objects.
 */
package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Bookings;

/** Cancelling a ticket through the Cancellation and Confirm Cancellation screens. */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest extends AppTestBase {

	/** Fills the Cancellation form for the ticket (with the given email) and presses Cancel. */
	private CancellationActivity ask(Bookings.Ticket t, String email) {
		CancellationActivity screen = Robolectric.buildActivity(CancellationActivity.class).setup().get();
		AutoCompleteTextView from = screen.findViewById(R.id.actv_SourceCity);
		AutoCompleteTextView to = screen.findViewById(R.id.actv_DestiCity);
		// Waits for the source field's adapter, which comes after the city list has loaded, before
		// any city is chosen.
		idleUntil(() -> from.getAdapter() != null);
		((TextView) screen.findViewById(R.id.et_Pay_PNR)).setText(pnr(t));
		((TextView) screen.findViewById(R.id.et_email)).setText(email);
		from.setText(t.fromCityName);
		// Calls the listener directly for position 0, as if the first suggestion were tapped. It
		// passes no views, so this works only while the listener ignores its view arguments.
		from.getOnItemClickListener().onItemClick(null, null, 0, 0);
		to.setText(t.toCityName);
		to.getOnItemClickListener().onItemClick(null, null, 0, 0);
		((TextView) screen.findViewById(R.id.et_journeyD)).setText(t.journeyDate);
		((CheckBox) screen.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
		// The lookup runs in the background, so callers wait for its outcome through
		// StartTest.follow or a toast.
		screen.findViewById(R.id.btn_CancelDetails).performClick();
		return screen;
	}

	/** Ticks the terms, presses Confirm and Yes, and returns the message shown. */
	private static String confirm(Activity screen) {
		((CheckBox) screen.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
		screen.findViewById(R.id.btn_confirmCancel).performClick();
		// Confirm opens a dialog, taken here to be the latest one shown; pressing its positive
		// button sends the cancellation.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		TextView message = screen.findViewById(R.id.tv_Message);
		// The message view turns visible once the reply has been handled, so its text is read only
		// after that.
		idleUntil(() -> message.getVisibility() == View.VISIBLE);
		return message.getText().toString();
	}

	/** The PNR as the app shows it (a whole number, see My Bookings). */
	private static String pnr(Bookings.Ticket t) {
		// Drops every non-digit, so a PNR written as "AB-0042" is compared as "0042" with the
		// number the screens show.
		return t.pnr.replaceAll("\\D", "");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmedTicketIsCancelledOnceWithItsRefund() throws Exception {
		// Order 80001 holds a ticket still in CONFIRM status, as the check further down shows.
		Bookings.Ticket t = Bookings.of(backend).byOrder("80001").get(0);
		CancellationActivity form = ask(t, t.email);
		// Reaching ConfirmCancelActivity means the lookup matched the PNR, email, cities and date.
		Activity screen = StartTest.follow(form);
		assertEquals(ConfirmCancelActivity.class, screen.getClass());
		assertEquals(pnr(t), text(screen, R.id.tv_PNR));
		assertEquals("1050.0", text(screen, R.id.tv_totalFare));
		// The refund is 90% of the fare: 1050 × 0.9 = 945, shown as a whole number with its
		// percentage.
		assertEquals("945 ( 90% )", text(screen, R.id.tv_refundAmount));

		// With its only trip unticked, Confirm asks for a trip and nothing is sent.
		CheckBox trip = screen.findViewById(R.id.chk_onward_trip);
		// The onward trip starts ticked, so this click unticks it and leaves no trip chosen.
		trip.performClick();
		((CheckBox) screen.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
		screen.findViewById(R.id.btn_confirmCancel).performClick();
		assertEquals(screen.getString(R.string.select_valid_trip), ShadowToast.getTextOfLatestToast());
		// The toast and the unchanged CONFIRM status together show that Confirm stopped before
		// sending anything.
		assertEquals(Bookings.CONFIRM, t.status);
		trip.performClick();
		assertTrue(confirm(screen).contains("cancelled successfully"));
		assertEquals(Bookings.CANCELLED, t.status);
		// Cancelling also frees the ticket's seat, here seat 5, on its bus.
		assertFalse(Bookings.of(backend).takenSeats(t.busId).containsKey("5"));

		// The same confirmation sent again (back to the old screen, Yes again) is refused.
		Activity again = Robolectric.buildActivity(ConfirmCancelActivity.class, screen.getIntent()).setup().get();
		assertTrue(confirm(again).contains("already cancelled"));
	}

	@Test
	public void roundTripShowsBothTripsAndCancelsTheTickedOne() throws Exception {
		// Order 80003 is a round trip: ticket 0 is the onward trip and ticket 1 the return.
		Bookings.Ticket onward = Bookings.of(backend).byOrder("80003").get(0);
		Bookings.Ticket back = Bookings.of(backend).byOrder("80003").get(1);
		Activity screen = StartTest.follow(ask(onward, onward.email));
		assertEquals(pnr(onward), text(screen, R.id.tv_PNR));
		assertEquals(pnr(back), text(screen, R.id.r_tv_PNR));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.r_tv_PNR).getVisibility());
		// Only the onward trip starts ticked, so the total is one trip's refund, 2268.
		assertEquals("2268", text(screen, R.id.r_tv_refundAmount_total));

		((CheckBox) screen.findViewById(R.id.chk_return_trip)).performClick();
		// Ticking the return trip adds its refund: 2268 + 2268 = 4536.
		assertEquals("4536", text(screen, R.id.r_tv_refundAmount_total));
		((CheckBox) screen.findViewById(R.id.chk_onward_trip)).performClick();
		// With onward unticked, only the return refund counts, which brings the total back to
		// 2268.
		assertEquals("2268", text(screen, R.id.r_tv_refundAmount_total));
		// The success message names the PNR of the trip cancelled, and only the ticked return trip
		// changes status.
		assertTrue(confirm(screen).contains(pnr(back)));
		assertEquals(Bookings.CONFIRM, onward.status);
		assertEquals(Bookings.CANCELLED, back.status);
	}

	@Test
	public void roundTripWithBothTripsTickedCancelsBoth() throws Exception {
		Bookings.Ticket onward = Bookings.of(backend).byOrder("80003").get(0);
		Bookings.Ticket back = Bookings.of(backend).byOrder("80003").get(1);
		// The lookup uses the return ticket, yet the onward trip is ticked at first, so clicking
		// the return box leaves both ticked.
		Activity screen = StartTest.follow(ask(back, back.email));
		((CheckBox) screen.findViewById(R.id.chk_return_trip)).performClick();
		// The message is not checked; the two statuses show that one confirmation covered both
		// trips.
		confirm(screen);
		assertEquals(Bookings.CANCELLED, onward.status);
		assertEquals(Bookings.CANCELLED, back.status);
	}

	@Test
	public void lookupReplyWithNoTicketAfterAFoundOneStaysOnTheForm() throws Exception {
		Bookings.Ticket t = Bookings.of(backend).byOrder("80001").get(0);
		CancellationActivity form = ask(t, t.email);
		// follow consumes the intent the first lookup started, so the null check below sees only
		// what the second lookup starts.
		StartTest.follow(form);
		// From now on the lookup answers with no rows, as for a ticket that is not found.
		backend.handle("TicketCancellationDetails_B2C", p -> "");
		form.findViewById(R.id.btn_CancelDetails).performClick();
		// Waits until the latest dialog, shown while the lookup runs, has closed; only then does
		// the absence of a new screen mean something.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void wrongEmailShowsTheServiceMessage() {
		Bookings.Ticket t = Bookings.of(backend).byOrder("80001").get(0);
		CancellationActivity form = ask(t, "someone@example.com");
		// A mismatch is reported by a toast instead of a new screen, and the toast text is the
		// message the backend sends.
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("The email address does not match this ticket.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void policyPanelOpensWithServedPolicyAndCloses() {
		CancellationActivity screen = Robolectric.buildActivity(CancellationActivity.class).setup().get();
		LinearLayout panel = screen.findViewById(R.id.bTextcancel);
		// Opening the policy shows the panel and adds a WebView as its first child.
		screen.findViewById(R.id.btn_cancelpolicy).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		WebView page = (WebView) panel.getChildAt(0);
		// The policy text is fetched from the backend, so the test waits until the HTML loaded
		// with a base URL contains the refund rule.
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("90% refund"));

		// Closing hides the panel, removes its WebView, and shows again the button that opens it.
		screen.findViewById(R.id.btn_cancelpolicy_close).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(0, panel.getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_cancelpolicy).getVisibility());
	}
}
