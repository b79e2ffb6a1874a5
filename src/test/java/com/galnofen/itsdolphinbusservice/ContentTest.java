/*
 * Checks that the terms, about us, gallery and contact us screens show what the backend serves or
 * what the app has stored. Terms, gallery and contact data arrive asynchronously, so each check
 * waits with idleUntil for a condition on the views. About us has its text as soon as setup
 * returns. The gallery test also checks that leaving the screen cancels its slide timer. The
 * contact test checks that a second launch without a network still fills the city list, from what
 * the first launch stored.
 */
package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The content screens: terms, gallery, contact us and about us. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTestBase {

	/**
	 * The text screens hold their WebView as the first child of the bText layout. The cast is
	 * unchecked, so a screen laid out differently fails here or at first use.
	 */
	private static WebView page(Activity screen) {
		return (WebView) ((LinearLayout) screen.findViewById(R.id.bText)).getChildAt(0);
	}

	@Test
	public void termsShowServedText() {
		WebView page = page(Robolectric.buildActivity(TermsConditionActivity.class).setup().get());
		// Terms come from the backend, so the test waits until some HTML has been loaded with a
		// base URL.
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>Terms and Conditions</h3>"));
	}

	@Test
	public void aboutUsShowsItsText() {
		Activity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// About us uses loadData rather than loadDataWithBaseURL, and its text is already there
		// when setup returns, so no wait is needed.
		assertEquals(screen.getString(R.string.about_us_justify), shadowOf(page(screen)).getLastLoadData().data);
	}

	@Test
	public void galleryShowsTodaysImageBannersSlidesAndStopsWhenLeft() {
		ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
		ViewPager pager = gallery.get().findViewById(R.id.pager);
		// The first page showing a drawable means both the banner list and its image have arrived.
		idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// banners 1-3 are image banners of today; 4 is a text banner, 5 has ended
		assertEquals(3, pager.getAdapter().getCount());
		// Reaching page 1 without any swipe shows that the timer advances the slides.
		idleUntil(() -> pager.getCurrentItem() == 1);
		// Pause, stop and destroy are run in that order, as when the user leaves the screen.
		gallery.pause().stop().destroy();
		// a cancelled timer takes no more tasks: its thread has ended
		assertThrows(IllegalStateException.class, () -> gallery.get().slideTimer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void contactUsShowsHeadOfficeAndCityBranchesAndStoredCitiesOffline() {
		Activity screen = Robolectric.buildActivity(Activity_ContactUs.class).setup().get();
		TextView headOffice = screen.findViewById(R.id.txtCustomerCare);
		Spinner cities = screen.findViewById(R.id.sp_contact_Us);
		idleUntil(() -> headOffice.getText().toString().contains("12 Link Road"));
		idleUntil(() -> cities.getAdapter() != null);
		SpinnerAdapter list = cities.getAdapter();
		assertEquals(5, list.getCount()); // prompt + Mumbai, Pune, Goa, Bangalore (Nagpur is inactive)
		// Index 0 is the prompt, so the search starts at 1. The loop has no end check, so Pune
		// must be in the list.
		int pune = 1;
		while (!"Pune".equals(list.getItem(pune))) {
			pune++;
		}
		// Selecting a city loads its branch details in the background, hence the wait below.
		cities.setSelection(pune);
		TextView detail = screen.findViewById(R.id.tv_contactUs_detail);
		idleUntil(() -> detail.getText().toString().contains("Swargate"));
		assertTrue(detail.getText().toString().contains("Shivajinagar"));
		assertFalse(detail.getText().toString().contains("Panjim"));

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		// There is no wait here, because the offline list must already be filled during setup from
		// the cities stored by the first screen.
		Spinner offline = Robolectric.buildActivity(Activity_ContactUs.class).setup().get()
				.findViewById(R.id.sp_contact_Us);
		assertEquals(5, offline.getAdapter().getCount());
		// The offline list keeps the online order, so the index found above still points at Pune.
		assertEquals("Pune", offline.getAdapter().getItem(pune));
	}

	@Test
	public void contactUsLeavesOutABranchWithoutActiveFlag() {
		// Two branch rows: Mumbai with IsActive 1, and Pune with no IsActive element at all.
		backend.handle("GetContactDetails", p -> "<GetContactDetails><ID>1</ID><CityName>Mumbai</CityName>"
				+ "<IsHoOffice>0</IsHoOffice><IsActive>1</IsActive><OrderBy>1</OrderBy></GetContactDetails>"
				+ "<GetContactDetails><ID>2</ID><CityName>Pune</CityName><IsHoOffice>0</IsHoOffice><OrderBy>2</OrderBy>"
				+ "</GetContactDetails>");
		Spinner cities = Robolectric.buildActivity(Activity_ContactUs.class).setup().get().findViewById(R.id.sp_contact_Us);
		idleUntil(() -> cities.getAdapter() != null);
		assertEquals(2, cities.getAdapter().getCount()); // prompt + Mumbai
	}
}
