/*
 * Shows the page at ApiConfig.privacyPolicyUrl in a WebView with JavaScript enabled. Links using
 * http or https stay inside the view. Any other scheme is handed to the system as an ACTION_VIEW
 * intent. Load errors appear as a short toast. Back finishes the screen rather than stepping back
 * through the WebView's history.
 */
package com.norvozo.claptofindmobilephone.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvozo.claptofindmobilephone.R;
import com.norvozo.claptofindmobilephone.network.ApiConfig;

public class WebActivity extends AppCompatActivity {
	private WebView webView;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		webView = (WebView) findViewById(R.id.wvPrivacyPolicy);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebActivity.this, description, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				// For a scheme such as mailto: or tel:, returning true keeps the WebView from
				// loading it. If no app handles the intent, the exception is only logged.
				if (!urlNewString.startsWith("http:")
						&& !urlNewString.startsWith("https:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(ApiConfig.privacyPolicyUrl);
	}
}
