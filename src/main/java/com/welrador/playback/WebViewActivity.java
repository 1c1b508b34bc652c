/*
 * Shows the page at MainActivity.currentUrl in a WebView. onCreate loads that address, and
 * loadWebView then sets the user agent, drawing options and WebSettings, many of them gated on the
 * device's API level.
 */
package com.welrador.playback;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity  {
	
	private WebView webView;
	/**
	 * Read once when the class loads and compared with Build.VERSION_CODES below.
	 */
	private static final int sdkLevel = android.os.Build.VERSION.SDK_INT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser_activity);
		webView = (WebView) findViewById(R.id.vpdeo_vdd_webView);
		loadWebView(MainActivity.currentUrl);
	}

	

	@SuppressWarnings("deprecation")
	private void loadWebView(String currentUrl) {
		webView.loadUrl(currentUrl);
		
		// Applied only from KitKat on; older devices keep the default agent.
		String fixedUserAgent =  "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		    webView.getSettings().setUserAgentString(fixedUserAgent);
		}
        
        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);
        
        webView.setDrawingCacheEnabled(true);
        // setBackground exists from Jelly Bean on; older levels use setBackgroundDrawable, hence
        // the deprecation suppression.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			webView.setBackground(null);
			webView.getRootView().setBackground(null);
		} else {
			webView.getRootView().setBackgroundDrawable(null);
		}
        
        webView.setWillNotCacheDrawing(false);
        webView.setAlwaysDrawnWithCacheEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);
        
        final WebSettings settings = webView.getSettings();
        
        // App cache size is set only below Jelly Bean MR2, smooth transitions only from Honeycomb
        // up to but not including Jelly Bean MR1, and the database path only below KitKat.
        if (sdkLevel < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	settings.setAppCacheMaxSize(Long.MAX_VALUE);
        }
        
        if (sdkLevel < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && sdkLevel >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	settings.setEnableSmoothTransition(true);
        }
        	
        // sdkLevel > JELLY_BEAN means API 17 and up, so on those levels media waits for a user
        // gesture.
        if (sdkLevel > android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	settings.setMediaPlaybackRequiresUserGesture(true);
		}
        
        if (sdkLevel < android.os.Build.VERSION_CODES.KITKAT) {
        	settings.setDatabasePath(getCacheDir() + "/databases");
		}
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        
       // Cache files go to the app's cache directory and geolocation data to its files directory.
       settings.setAppCacheEnabled(true);
      // use the application`s cache directory.
       settings.setAppCachePath(getCacheDir().toString());
      //Set the cache mode to be used for resources.
       settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
       settings.setGeolocationDatabasePath(getFilesDir().toString());
       settings.setAllowFileAccess(true);
       settings.setDatabaseEnabled(true);
       settings.setSupportZoom(true);
       settings.setBuiltInZoomControls(true);
       if (sdkLevel >= android.os.Build.VERSION_CODES.HONEYCOMB) {
       	settings.setDisplayZoomControls(false);
       	settings.setAllowContentAccess(true);
	}
       settings.setDefaultTextEncodingName("utf-8");
       // From API 17 on, pages loaded from file URLs may not read other files or other origins.
       if (sdkLevel > android.os.Build.VERSION_CODES.JELLY_BEAN) {
    	   settings.setAllowFileAccessFromFileURLs(false);
           settings.setAllowUniversalAccessFromFileURLs(false);
       }
       
       settings.setJavaScriptEnabled(true);
       settings.setAppCacheEnabled(true);
       settings.setBuiltInZoomControls(true);
       settings.setSaveFormData(true);
    }
	
}
