/*
 * Launches the app as a launcher would and checks where the splash screen leads under different
 * backend replies. The outcomes are the search screen with cities, an update dialog, kept access
 * flags, a reply dropped after Back, and the internet error screen. launch resolves the package's
 * launch intent and builds that activity. follow waits for an activity to start another and builds
 * the started one; CancellationTest reuses it. Tests that change CoreService fields or backend
 * handlers do so before calling launch, because the splash screen sends its requests during setup.
 */
package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.data.SessionManager;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.CoreService;

/**
 * Starts the app as a launcher would: the manifest's LAUNCHER activity against the backend stand-in.
 * The README's start command runs {@link #startReachesSearchScreenWithServedCities}, which prints the
 * screen reached and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	private Activity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Class.forName turns the resolved component into a class Robolectric can build, and the
		// intent is passed so the activity sees the launcher's action and category.
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	/** Waits for the screen that the activity starts next and brings it up. */
	static Activity follow(Activity from) throws Exception {
		// peek leaves the intent queued and get then removes it, so a later call sees only
		// activities started afterwards.
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	@Test
	public void startReachesSearchScreenWithServedCities() throws Exception {
		// The splash screen's next activity must be the search screen.
		Activity screen = follow(launch());
		assertEquals(SelectJourneyActivity.class, screen.getClass());
		AutoCompleteTextView source = screen.findViewById(R.id.actv_SourceCity);
		// Cities load in the background, and the adapter appears once they have arrived.
		idleUntil(() -> source.getAdapter() != null);
		ListAdapter cities = source.getAdapter();
		StringBuilder shown = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
		// Starts from the decor view so that every visible text in the window ends up in the
		// printout.
		collectTexts(screen.getWindow().getDecorView(), shown);
		shown.append("Source cities:");
		for (int i = 0; i < cities.getCount(); i++) {
			shown.append(' ').append(cities.getItem(i));
		}
		System.out.println(shown);
		assertTrue(cities.getCount() > 0);
		assertTrue(shown.toString().contains(String.valueOf(cities.getItem(0))));
	}

	@Test
	public void newerServerVersionOffersUpdate() throws Exception {
		// Makes the version check report code 2. The splash screen must then offer an update and
		// start nothing.
		CoreService.latestVersionCode = 2;
		Activity splash = launch();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.newversionavailable),
				((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
	}

	@Test
	public void activityListShorterThanTenKeepsTheStoredFlagsAndStarts() throws Exception {
		// The reply has only three flags instead of ten. The flags stored in SessionManager must
		// stay at ten 1s, and the app must still go on to the search screen.
		CoreService.activityFlags = "1,1,1";
		assertEquals(SelectJourneyActivity.class, follow(launch()).getClass());
		assertEquals("1,1,1,1,1,1,1,1,1,1", new SessionManager(RuntimeEnvironment.getApplication()).getAccessFlags());
	}

	@Test
	public void backDuringTheVersionCheckDropsItsReply() throws Exception {
		CountDownLatch replied = new CountDownLatch(1);
		// The handler blocks on the latch, which keeps the version request open until the test
		// releases it after Back.
		backend.handle("CheckVersionInfo", p -> {
			try {
				replied.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "<VersionCheck><AM_VersionCode>1</AM_VersionCode></VersionCheck>";
		});
		SplashScreen splash = (SplashScreen) launch();
		// Back is pressed while the reply is still held, so the task completes after the screen
		// has been left.
		splash.onBackPressed();
		replied.countDown();
		// AsyncTask reports FINISHED only after its result step has run, so the check below covers
		// anything that step might start.
		idleUntil(() -> splash.checkInfo.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
	}

	@Test
	public void emptyReplyOpensInternetError() throws Exception {
		// Stops the backend, so the splash screen's first request gets no reply.
		backend.stop();
		Intent next = shadowOf(launchAndWait()).getNextStartedActivity();
		assertEquals(InternetErrorActivity.class.getName(), next.getComponent().getClassName());
		// The caller extra tells the error screen which screen sent it there.
		assertEquals("SplashScreen", next.getStringExtra("caller"));
	}

	/**
	 * Leaves the started intent queued, so the caller can take it with getNextStartedActivity.
	 */
	private Activity launchAndWait() throws Exception {
		Activity splash = launch();
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A view that is GONE or INVISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditTexts and Buttons are TextViews too, so their text is printed as well; empty texts
		// are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
