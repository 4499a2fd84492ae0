/*
 * Shows a device's last stored position on a map inside a WebView. onCreate reads the latitude and
 * longitude saved in the database for the address in the "DeviceAdrr" extra, falling back to 0.0
 * for both when there is no row. setupWebView loads a fixed map page and exposes the two
 * coordinates to its script through an "android" interface. Links on the map page's scheme and
 * host stay in the WebView; others go to an external app.
 */
package com.lorletro.sw001;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;

public class WebMap extends Activity {


    private WebView mWebView;
    private static final String MAP_URL = "https://gmaps-samples.googlecode.com/svn/trunk/articles-android-webmap/simple-android-map.html";
    private String addr = "";
    /**
     * Read by the page's script through JavaScriptInterface, so they must be set before the page
     * asks for them.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;
    public DBAdapter dbAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_map);
		mWebView = (WebView)findViewById(R.id.map_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		Intent intent = getIntent();
		addr = intent.getStringExtra("DeviceAdrr");
		dbAdapter = DBAdapter.init(WebMap.this);
		dbAdapter.open();
		Cursor mCursor = dbAdapter.queryDataByMAC(addr);
  		if (mCursor.moveToNext()) {
			latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
			longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
  		}
		mCursor.close();
		String language = getResources().getString(R.string.language);
		String url;
		if(!"cn".equals(language)){
			url = "http://ditu.google.cn/maps?hl=en&mrt=loc&q="+latitude+","+longitude;
		}else{
			url = "http://ditu.google.cn/maps?hl=cn&mrt=loc&q="+latitude+","+longitude;
		}
		
		Log.e("", "url = " + url);
		mWebView.setWebViewClient(new WebViewClient() {  
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		        Uri uri = Uri.parse(url);
		        if (isMapPage(uri)) {
		            view.loadUrl(url);  
		        } else {
		            try {
		                startActivity(new Intent(Intent.ACTION_VIEW, uri));
		            } catch (ActivityNotFoundException e) {
		                Log.e("", "no activity for url = " + url);
		            }
		        }
		        // Returning true means this client handles every navigation itself, either in the
		        // WebView or by handing it to another app.
		        return true;  
		    }  
		});
		setupWebView(latitude, longitude);
	}
	/**
	 * Compares only scheme and host, case-insensitively, so any path on the map page's host counts
	 * as a map page.
	 */
	private static boolean isMapPage(Uri uri) {
		Uri mapUri = Uri.parse(MAP_URL);
		return mapUri.getScheme().equalsIgnoreCase(uri.getScheme())
				&& mapUri.getHost().equalsIgnoreCase(uri.getHost());
	}
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void setupWebView(double mLatitude, double mLongitude) {
		mWebView.loadUrl(MAP_URL);
		// The interface is added after loadUrl is called, but the page loads asynchronously.
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "android");
	}
	
	
	private class JavaScriptInterface {


        @JavascriptInterface
        public double getLatitude() {
            return latitude;
        }

        @JavascriptInterface
        public double getLongitude() {
            return longitude;
        }

    }

}
