package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content screens: terms, gallery, contact us and about us. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends AppTestBase {

	private static WebView page(Activity screen) {
		return (WebView) ((LinearLayout) screen.findViewById(R.id.bText)).getChildAt(0);
	}

	@Test
	public void termsShowServedText() {
		WebView page = page(Robolectric.buildActivity(TermsConditionActivity.class).setup().get());
		idleUntil(() -> shadowOf(page).getLastLoadData() != null);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("<h3>Terms and Conditions</h3>"));
	}

	@Test
	public void aboutUsShowsItsText() {
		Activity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals(screen.getString(R.string.about_us_justify), shadowOf(page(screen)).getLastLoadData().data);
	}

	@Test
	public void galleryShowsTodaysImageBannersAndSlides() {
		ViewPager pager = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.pager);
		idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// banners 1-3 are image banners of today; 4 is a text banner, 5 has ended
		assertEquals(3, pager.getAdapter().getCount());
		idleUntil(() -> pager.getCurrentItem() == 1);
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
		int pune = 1;
		while (!"Pune".equals(list.getItem(pune))) {
			pune++;
		}
		cities.setSelection(pune);
		TextView detail = screen.findViewById(R.id.tv_contactUs_detail);
		idleUntil(() -> detail.getText().toString().contains("Swargate"));
		assertTrue(detail.getText().toString().contains("Shivajinagar"));
		assertFalse(detail.getText().toString().contains("Panjim"));

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		Spinner offline = Robolectric.buildActivity(Activity_ContactUs.class).setup().get()
				.findViewById(R.id.sp_contact_Us);
		assertEquals(5, offline.getAdapter().getCount());
		assertEquals("Pune", offline.getAdapter().getItem(pune));
	}
}
