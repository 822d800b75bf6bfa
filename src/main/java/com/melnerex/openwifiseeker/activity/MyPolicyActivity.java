/*
 * Shows the privacy policy bundled with the app in a web view below a white-titled toolbar, with
 * an up button that returns to the parent activity.
 */
package com.melnerex.openwifiseeker.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.openwifiseeker.R;

public class MyPolicyActivity extends AppCompatActivity {

	private WebView policyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.policy);

		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        policyWebView = findViewById(R.id.privacyPolicy);
        policyWebView.loadUrl("file:///android_asset/privacy-policy.html");

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
            // Handles the toolbar up arrow; other items go to the default handler.
            NavUtils.navigateUpFromSameTask(this);
            return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
