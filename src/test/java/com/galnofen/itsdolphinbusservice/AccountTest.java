/*
 * Drives the account screens under Robolectric against the per-test backend that AppTestBase
 * starts: registration and code checking, logout, My Bookings and its detail dialog, the side
 * menu, feedback, and screens turned off by access flags. Each test moves from screen to screen
 * with StartTest.follow on the activity a click started. It waits for results delivered through
 * the main looper with idleUntil. AccountService exposes the code the backend sent to a mobile
 * number and the feedback it recorded. SessionManager seeds and reads the stored login, flags and
 * update info.
 */
package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountService;

import com.galnofen.itsdolphinbusservice.data.SessionManager;

/** Sign-up, login and logout, My Bookings, the side menu, feedback and switched-off services. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	/**
	 * Built on the Robolectric application, so it reads and writes the stored session through the
	 * same application context the activities run in.
	 */
	private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

	private static Activity home() {
		return Robolectric.buildActivity(SelectJourneyActivity.class).setup().get();
	}

	/**
	 * Returns the screen so a click can be chained straight into StartTest.follow or a text
	 * lookup.
	 */
	private static Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return screen;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Looks through the window's decor view; the view overload is also used directly on dialog
	 * windows and list rows.
	 */
	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	@Test
	public void registerVerifyBrowseBookingsAndLogOut() throws Exception {
		Activity home = home();
		// The menu entry reads "Login" with no session and must read "Logout" once verification
		// succeeds.
		assertEquals("Login", text(home, R.id.ivMenuLogout));
		Activity registration = StartTest.follow(click(home, R.id.ivMenuLogout));
		type(registration, R.id.et_Name, "Rao & Sons");
		type(registration, R.id.et_Mobile, "98765");
		type(registration, R.id.et_Email, "ravi@example.com");
		// A five-digit mobile is refused with a field error on the mobile box. The test stays on
		// the registration screen.
		click(registration, R.id.btn_Register);
		assertEquals(registration.getString(R.string.enter_mobile_number),
				((TextView) registration.findViewById(R.id.et_Mobile)).getError().toString());
		type(registration, R.id.et_Mobile, "9876543210");
		Activity verification = StartTest.follow(click(registration, R.id.btn_Register));
		// The ten digits are expected to be shown with the +91 prefix and split into two groups of
		// five.
		assertEquals("+91 98765 43210", text(verification, R.id.tv_mob_num));

		String code = AccountService.codeSentTo("9876543210");
		// Prefixing "1" makes a wrong code. The refusal toast is awaited with idleUntil rather
		// than asserted at once.
		type(verification, R.id.et_VarificationCode, "1" + code);
		click(verification, R.id.btn_Submit);
		idleUntil(() -> verification.getString(R.string.enter_verification_code)
				.equals(ShadowToast.getTextOfLatestToast()));
		type(verification, R.id.et_VarificationCode, code);
		Activity loggedIn = StartTest.follow(click(verification, R.id.btn_Submit));
		assertEquals("Logout", text(loggedIn, R.id.ivMenuLogout));
		assertEquals("Rao & Sons", text(loggedIn, R.id.tv_userName));

		// Seed tickets of 9876543210: 10001 and 10002 confirmed, 10005 cancelled.
		Activity bookings = StartTest.follow(click(loggedIn, R.id.rlMyBookings));
		ListView list = bookings.findViewById(R.id.li_MyBookings);
		idleUntil(() -> list.getAdapter() != null);
		// The count is three because the cancelled ticket is listed along with the two confirmed
		// ones.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("PNR No : 10001", text(row, R.id.tv_row_pnr));
		assertEquals("Confirmed", text(row, R.id.tv_row_status));
		assertEquals("Mumbai - Pune", text(row, R.id.tv_row_route));
		// Tapping row 0 opens an alert whose tab-separated lines carry the PNR and the status. The
		// status reads "Confirm" there, against "Confirmed" in the row.
		list.performItemClick(row, 0, 0);
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.contains("PNR No :\t10001") && details.contains("Status :\tConfirm"));

		click(bookings, R.id.ivMenuLogout);
		// Logout needs confirmation through the dialog's positive button. The screen it leads to
		// still has the mobile number filled in.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		Activity again = StartTest.follow(bookings);
		assertEquals("9876543210", text(again, R.id.et_Mobile));
		// Opening My Bookings after logout must raise a dialog titled with the bookinglogindialog
		// text instead of a list.
		Activity loggedOut = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		assertEquals(loggedOut.getString(R.string.bookinglogindialog),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtTitle));
	}

	@Test
	public void registrationWithoutReplyOpensErrorScreen() throws Exception {
		// Stopping the backend before Register makes the service call fail. The test expects
		// InternetErrorActivity with the caller extra "Error".
		backend.stop();
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(registration, R.id.et_Name, "Asha");
		type(registration, R.id.et_Mobile, "9000000002");
		type(registration, R.id.et_Email, "asha@example.com");
		click(registration, R.id.btn_Register);
		idleUntil(() -> shadowOf(registration).peekNextStartedActivity() != null);
		Intent next = shadowOf(registration).getNextStartedActivity();
		assertEquals(InternetErrorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Error", next.getStringExtra("caller"));
	}

	@Test
	public void verificationResendsOnRightCaptchaChangesMobileSkipsAndLogsIn() throws Exception {
		// Verification is opened directly with the extras registration would pass, so no
		// registration screen is involved.
		Intent details = new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
				.putExtra("REG_NAME", "Meera Iyer & Co").putExtra("REG_PHONE", "9000000002")
				.putExtra("REG_EMAIL", "asha@example.com");
		Activity verification = Robolectric.buildActivity(VerificationActivity.class, details).setup().get();
		// Tapping tv_click shows the captcha. Appending "x" makes the typed value wrong, which
		// must give a toast and send no code (assertNull).
		String captcha = text(click(verification, R.id.tv_click), R.id.tv_captcha);
		type(verification, R.id.et_captcha, captcha + "x");
		click(verification, R.id.btn_Resend);
		assertEquals(verification.getString(R.string.enter_valid_captcha_code), ShadowToast.getTextOfLatestToast());
		assertNull(AccountService.codeSentTo("9000000002"));
		type(verification, R.id.et_captcha, captcha);
		click(verification, R.id.btn_Resend);
		idleUntil(() -> AccountService.codeSentTo("9000000002") != null);

		// Changing the mobile returns to registration with the name and number refilled from the
		// extras.
		Activity registration = StartTest.follow(click(verification, R.id.tv_click_mo));
		assertEquals("Meera Iyer & Co", text(registration, R.id.et_Name));
		assertEquals("9000000002", text(registration, R.id.et_Mobile));

		// Skip goes home still logged out. The verification screen stays usable, so the code sent
		// by the resend can still be submitted on it.
		Activity skipped = StartTest.follow(click(verification, R.id.btn_skip));
		assertEquals("Login", text(skipped, R.id.ivMenuLogout));
		assertFalse(session.isLoggedIn());

		type(verification, R.id.et_VarificationCode, AccountService.codeSentTo("9000000002"));
		Activity loggedIn = StartTest.follow(click(verification, R.id.btn_Submit));
		assertEquals("Meera Iyer & Co", text(loggedIn, R.id.tv_userName));
	}

	@Test
	public void offAccessFlagsOpenDisabledScreen() throws Exception {
		// Ten flags, with only the third and fifth at "0". Both My Bookings and Find Buses are
		// then expected to open DisabledActivity.
		session.saveActivities("1", "1", "0", "1", "0", "1", "1", "1", "1", "1");
		Activity home = home();
		Activity disabled = StartTest.follow(click(home, R.id.rlMyBookings));
		assertEquals(DisabledActivity.class, disabled.getClass());
		assertEquals(disabled.getString(R.string.service_disabled), text(disabled, R.id.tv_DisableMessage));
		disabled = StartTest.follow(click(home, R.id.btn_FindBuses));
		// Find Buses shows a fixed literal message, while My Bookings shows the service_disabled
		// resource.
		assertEquals("Available root service is temporary unavailable.", text(disabled, R.id.tv_DisableMessage));
	}

	@Test
	public void sideMenuTogglesOpensItemsAndChecksForUpdate() throws Exception {
		Activity home = home();
		View menu = home.findViewById(R.id.side_menu);
		// The side menu starts GONE, and the menu button makes it VISIBLE.
		assertEquals(View.GONE, menu.getVisibility());
		click(home, R.id.ib_menuButton);
		assertEquals(View.VISIBLE, menu.getVisibility());
		int[] items = { R.id.rlCancellation, R.id.rlGallery, R.id.rlAboutUs, R.id.rlContactUs };
		Class<?>[] screens = { CancellationActivity.class, GalleryActivity.class, AboutUsActivity.class,
				Activity_ContactUs.class };
		// The items and screens arrays are paired by index, so their order must match. Each item
		// click must start its matching screen.
		for (int i = 0; i < items.length; i++) {
			assertEquals(screens[i].getName(), shadowOf(click(home, items[i])).getNextStartedActivity()
					.getComponent().getClassName());
		}
		// With no stored update info the check reports the latest version. After saveUpdateInfo(2,
		// 0), a newly built home screen reports a new version.
		click(home, R.id.ivMenuUpdate);
		assertEquals(home.getString(R.string.youusinglatestversion),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtTitle));
		session.saveUpdateInfo(2, 0);
		Activity outdated = click(home(), R.id.ivMenuUpdate);
		assertEquals(outdated.getString(R.string.newversionavailable),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtTitle));
	}

	@Test
	public void feedbackNeedsMessageAndReachesBackend() throws Exception {
		// The saved user supplies name, mobile and email. The backend is expected to record those
		// three and the message joined with "|".
		session.saveUserDetails(true, "Asha", "9000000002", "asha@example.com");
		Activity feedback = StartTest.follow(click(home(), R.id.rlFeedback));
		click(feedback, R.id.btn_Send);
		assertEquals(feedback.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.et_Message, "Seats & AC were fine");
		click(feedback, R.id.btn_Send);
		// The screen finishes only after the send completes, so the success toast and the backend
		// record are checked after that.
		idleUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Asha|9000000002|asha@example.com|Seats & AC were fine"), AccountService.feedback());
	}
}
