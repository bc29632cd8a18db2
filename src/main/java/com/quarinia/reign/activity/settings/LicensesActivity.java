/*
 * Shows the license page in a WebView loaded from a fixed remote address. An action-bar home
 * button closes the screen.
 */
package com.quarinia.reign.activity.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.UiHelper;

public class LicensesActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        WebView webView = (WebView) findViewById(R.id.licenses_web_view);
        webView.loadUrl("https://downloads.example/app-data/Android+Licenses.html");

        // With no action bar in the theme, the home button, icon and font setup are all skipped.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // A transparent drawable hides the app icon next to the home arrow.
            getActionBar().setIcon(android.R.color.transparent);
            UiHelper.setActionBarFont(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Every item other than home is passed to the superclass to handle.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
