/*
 * Builds a shared screen shell with a side menu, a content frame and a title view, and routes the
 * menu's taps to other screens or to confirmation dialogs. onCreate reads the user's details,
 * comma-separated access flags and the latest known version code from SessionManager, compares
 * that version with the installed package's version, and registers this activity as the click
 * listener for every menu entry. onClick dispatches on the tapped view's id. Navigation branches
 * only build an Intent, which is started once at the end. Dialog branches store their Dialog in a
 * shared field that their button listeners later cancel.
 */
package com.galnofen.itsdolphinbusservice.activitybase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.AboutUsActivity;
import com.galnofen.itsdolphinbusservice.Activity_ContactUs;
import com.galnofen.itsdolphinbusservice.CancellationActivity;
import com.galnofen.itsdolphinbusservice.DisabledActivity;
import com.galnofen.itsdolphinbusservice.FeedbackActivity;
import com.galnofen.itsdolphinbusservice.GalleryActivity;
import com.galnofen.itsdolphinbusservice.MyBookingActivity;
import com.galnofen.itsdolphinbusservice.R;
import com.galnofen.itsdolphinbusservice.RegistrationActivity;
import com.galnofen.itsdolphinbusservice.data.SessionManager;

/**
 * Each menu view registered in onCreate reports here, so any new menu entry needs both a
 * setOnClickListener call and a matching id branch in onClick.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    public ImageButton menuButton;
    public FrameLayout contentFrame;
    public TextView titleView;
    private SideMenu sideMenu;
    private TextView userNameView, mobileView, emailView;
    private RelativeLayout profileLayout;
    /**
     * Filled by splitting the session string on commas. Only indices 2 (bookings) and 3
     * (cancellation) are read, so the string needs at least four entries or those taps throw
     * ArrayIndexOutOfBoundsException.
     */
    private String[] accessFlags;
    private TextView myBookingsView, cancellationView, galleryView, feedbackView, aboutUsView, contactUsView;
    private Button updateButton, logoutButton, exitButton;
    /**
     * The server value comes from the session and the installed value from PackageManager, and the
     * update tap compares only these two numbers.
     */
    private int serverVersionCode, installedVersionCode;
    private SessionManager sessionManager;
    private String userName, mobile, email;
    /**
     * Reassigned whenever a dialog branch runs. The inner listeners read this field rather than a
     * local, so they cancel whichever dialog was created most recently.
     */
    private Dialog dialog;

    @Override
    public void onClick(View v) {
        // Stays null for the menu toggle and all dialog branches, so the final startActivity runs
        // only for branches that set it.
        Intent intent = null;
        if (v.getId() == R.id.ib_menuButton) {

            sideMenu.toggle();

        } else if (v.getId() == R.id.rlMyBookings) {

            // A flag of exactly "0" sends the user to DisabledActivity. Any other text, including
            // an empty string, opens the real screen.
            if (accessFlags[2].equals("0")) {
                intent = new Intent(getApplicationContext(),
                        DisabledActivity.class);
            } else {
                intent = new Intent(BaseActivity.this, MyBookingActivity.class);
            }

        } else if (v.getId() == R.id.rlCancellation) {
            if (accessFlags[3].equals("0")) {
                intent = new Intent(getApplicationContext(),
                        DisabledActivity.class);
            } else {
                intent = new Intent(BaseActivity.this,
                        CancellationActivity.class);
            }
        } else if (v.getId() == R.id.rlGallery) {

            intent = new Intent(BaseActivity.this, GalleryActivity.class);

        } else if (v.getId() == R.id.rlFeedback) {

            intent = new Intent(BaseActivity.this, FeedbackActivity.class);

        } else if (v.getId() == R.id.rlAboutUs) {

            intent = new Intent(BaseActivity.this, AboutUsActivity.class);

        } else if (v.getId() == R.id.rlContactUs) {

            intent = new Intent(BaseActivity.this, Activity_ContactUs.class);

        } else if (v.getId() == R.id.ivMenuUpdate) {

            // compare the installed version with the latest one known to the session
            if (installedVersionCode >= serverVersionCode) {
                // For example, installed 5 and server 5 take this branch and show an information
                // dialog, while installed 4 and server 5 go to the update prompt below.
                dialog = new Dialog(BaseActivity.this);
                // Android requires window features to be requested before setContentView,
                // otherwise an AndroidRuntimeException is thrown.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exitdialog);
                dialog.setCancelable(false);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(getResources().getString(R.string.youusinglatestversion));
                Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
                btnPositive.setText(getResources().getString(R.string.ok));
                Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
                // Hiding the negative button leaves OK as the only way out, because
                // setCancelable(false) also blocks back-press dismissal.
                btnNegative.setVisibility(View.GONE);

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else {
                dialog = new Dialog(BaseActivity.this);
                // Unlike the other dialogs, this one keeps its title bar because no
                // FEATURE_NO_TITLE is requested, so setTitle text is shown.
                dialog.setTitle(getResources().getString(R.string.newupdateavilable));
                dialog.setContentView(R.layout.exitdialog);
                dialog.setCancelable(false);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText(getResources().getString(R.string.newversionavailable));
                Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
                btnPositive.setText(getResources().getString(R.string.updatenow));
                Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
                btnNegative.setText(getResources().getString(R.string.notnow));

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Tries the store app's market scheme first. If no installed activity
                        // handles it, ActivityNotFoundException triggers the web store URL
                        // instead. Either path finishes this activity.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galnofen.itsdolphinbusservice")));
                            finish();
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galnofen.itsdolphinbusservice")));
                            finish();
                        }

                    }
                });
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
            dialog.show();

        } else if (v.getId() == R.id.ivMenuLogout) {

            // A logged-in user must confirm before logging out, while a guest is reset and
            // redirected without a dialog.
            if (sessionManager.isLoggedIn()) {
                dialog = new Dialog(BaseActivity.this);
                dialog.setTitle(getResources().getString(R.string.alert));
                dialog.setContentView(R.layout.exitdialog);
                dialog.setCancelable(false);
                TextView txtTitle = (TextView) dialog
                        .findViewById(R.id.txtTitle);
                txtTitle.setText(getResources().getString(
                        R.string.aresurelogout));
                Button btnPositive = (Button) dialog
                        .findViewById(R.id.btnPositive);
                Button btnNegative = (Button) dialog
                        .findViewById(R.id.btnNegative);

                btnPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        Intent intent = new Intent(BaseActivity.this, RegistrationActivity.class);
                        // Passes the cached name, mobile and email to saveLogoutDetails together
                        // with true, so those details are handed back to the session on logout.
                        sessionManager.saveLogoutDetails(true, userName, mobile, email);
                        // NEW_TASK together with CLEAR_TASK removes every existing activity in the
                        // task, so Back cannot return to screens that needed a login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        finish();
                    }
                });
                btnNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            } else {
                // Clears the registered flag, the user details and the login flag before routing
                // to registration. The intent built here is started by the shared call at the end
                // of onClick.
                sessionManager.setRegistered(false);
                sessionManager.saveUserDetails(false, "", "", "");
                sessionManager.setLoggedIn(false);
                intent = new Intent(getApplicationContext(), RegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

        } else if (v.getId() == R.id.ivMenuExit) {

            dialog = new Dialog(BaseActivity.this);

            // Reuses the exitdialog layout and keeps its default text, since no title or button
            // labels are set in this branch.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.exitdialog);
            dialog.setCancelable(false);

            Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
            Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();

                    finish();
                    // finish closes this screen, then System.exit(0) ends the whole process,
                    // including any other activities still in the stack.
                    System.exit(0);

                }
            });

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();
                }
            });

            dialog.show();
        }
        // Runs after the if-chain, so exactly one navigation intent, or none, is started per tap.
        if (intent != null)
            startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        sideMenu = new SideMenu(this);

        sideMenu.setMenu(R.layout.sliding_menu);

        sessionManager = new SessionManager(BaseActivity.this);

        // Splitting on commas keeps empty tokens between commas, so "1,,0,1" yields four entries
        // and index 1 is "".
        accessFlags = sessionManager.getAccessFlags().split(
                ",");
        // Read once here, so the comparison in onClick uses the value the session held when this
        // screen was created.
        serverVersionCode = sessionManager.getLatestVersionCode();
        userName = sessionManager.getUserName();
        mobile =sessionManager.getMobile();
        email = sessionManager.getEmail();

        menuButton = (ImageButton) findViewById(R.id.ib_menuButton);

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        userNameView = (TextView) findViewById(R.id.tv_userName);
        mobileView = (TextView) findViewById(R.id.tv_mobile);
        emailView = (TextView) findViewById(R.id.tv_email);

        profileLayout = (RelativeLayout) findViewById(R.id.rlProfile);

        myBookingsView = (TextView) findViewById(R.id.rlMyBookings);
        cancellationView = (TextView) findViewById(R.id.rlCancellation);
        galleryView = (TextView) findViewById(R.id.rlGallery);
        feedbackView = (TextView) findViewById(R.id.rlFeedback);
        aboutUsView = (TextView) findViewById(R.id.rlAboutUs);
        contactUsView = (TextView) findViewById(R.id.rlContactUs);

        // Looked up in the activity's own layout. The dialogs look up the same id through
        // dialog.findViewById, so the two never share a view.
        titleView = (TextView) findViewById(R.id.txtTitle);

        updateButton = (Button) findViewById(R.id.ivMenuUpdate);
        logoutButton = (Button) findViewById(R.id.ivMenuLogout);
        exitButton = (Button) findViewById(R.id.ivMenuExit);


        PackageInfo pInfo = null;

        try {
            // Flag 0 requests only basic package information, which is enough to read versionCode
            // for this app's own package.
            pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        installedVersionCode = pInfo.versionCode;


        userNameView.setText(userName);
        mobileView.setText(mobile);
        emailView.setText(email);

        menuButton.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        myBookingsView.setOnClickListener(this);
        cancellationView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        aboutUsView.setOnClickListener(this);
        contactUsView.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        // The profile layout is registered as well, but onClick has no branch for its id, so
        // tapping it leaves intent null and nothing starts.
        exitButton.setOnClickListener(this);

        accessFlags = sessionManager.getAccessFlags()
                .split(",");

        // The same menu button serves as Login or Logout depending on the session, and onClick
        // uses the same isLoggedIn check to decide what a tap does.
        if (!sessionManager.isLoggedIn()) {
            logoutButton.setText("Login");
        } else {
            logoutButton.setText("Logout");
        }

    }
}
