/*
 * Reads three string extras, builds the gateway address from them and hands it to a WebView with
 * JavaScript enabled; the screen holds no other logic.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.activitybase.BaseActivity;

/**
 * The payment gateway screen: opens the RedirectURL that Insert_Order returned in a WebView,
 * with the order id and its signature from PaymentSelectionActivity as query parameters.
 */
public class PayCCAvenueActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_pay_ccavenue, contentFrame, true);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.payment);

        Bundle extras = getIntent().getExtras();
        WebView gatewayView = (WebView) findViewById(R.id.wv_payment);
        gatewayView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps redirects and link taps inside this WebView instead of
        // handing them to an external browser.
        gatewayView.setWebViewClient(new WebViewClient());
        // appendQueryParameter percent-encodes each value and joins it with ? or & depending on
        // whether RedirectURL already carries a query.
        gatewayView.loadUrl(Uri.parse(extras.getString("RedirectURL")).buildUpon()
                .appendQueryParameter("OrderID", extras.getString("EcommerceOrderId"))
                .appendQueryParameter("Signature", extras.getString("ORDER_ID"))
                .build().toString());
    }
}
