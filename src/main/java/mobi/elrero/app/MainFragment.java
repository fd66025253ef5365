/*
 * Hosts a WebView that shows the app's site. The start page is the "url" extra when it is on an
 * app host, otherwise APP_URL, and a bundled offline page is shown instead when no network is
 * available. The WebViewClient keeps app-host pages in the view and sends tel, maps, pdf, mailto
 * and off-site links to other apps with ACTION_VIEW. Load errors show a bundled error page. Page
 * scripts reach WebAppInterface as "Android" to show toasts and open RestaurantListView. web and
 * handler are static and set in onCreateView, which loadURL relies on.
 */
package mobi.elrero.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import mobi.elrero.app.util.ApiHandler;
import mobi.elrero.app.util.HelperMethods;

/**
 * Handles the browser. It loads URLs and displays a progress bar during site
 * loading.
 */
public class MainFragment extends SherlockFragment {
	/**
	 * Static and shared by every instance. Each onCreateView points it at the newest view.
	 */
	public static WebView web;
	private static Handler handler = null;
	public static String APP_URL = "https://app.dining-guide.example/";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main, container, false);

		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
		web = (WebView) rootView.findViewById(R.id.webView);
		// Created on the thread running onCreateView, which is the main thread, so loadURL posts
		// its loads there.
		handler = new Handler();

		// Enable JavaScript
		web.getSettings().setJavaScriptEnabled(true);

		// Disable "Open new Windows/Tabs"
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		web.getSettings().setSupportMultipleWindows(false);
		web.getSettings().setSupportZoom(false);
		// Replaces the whole user agent string rather than adding to it.
		web.getSettings().setUserAgentString("gkrm");
		// Methods of WebAppInterface marked with @JavascriptInterface become callable from page
		// scripts through the object named "Android".
		web.addJavascriptInterface(new WebAppInterface(getSherlockActivity()),"Android");
		web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
		// Update the progress bar on progress changes
		web.setWebChromeClient(new WebChromeClient() {
			// WebView reports progress from 0 to 100, while the activity's progress bar is scaled
			// to 10000, so 45 becomes 4500.
			public void onProgressChanged(WebView view, int progress) {
				// Avoid occasional NullPointerException exception
				if (getSherlockActivity() != null)
					// Update the progress bar
					getSherlockActivity().setProgress(progress * 100);
			}
		});

		// Display an error web page in case of error
		web.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with the bundled error.html.
				loadPage("error.html");

			}

			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				// Returning true means the app handled the URL itself, and returning false lets
				// the WebView load it.
				boolean overrideUrl = true;

				// The checks match anywhere in the lowercased URL and run in this order. For
				// example, an app-host link whose query contains ".pdf" is still sent to another
				// app.
				if (url.toLowerCase().contains("tel:")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (url.toLowerCase().contains("maps.google.com")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else if (url.toLowerCase().contains(".pdf")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else if (url.toLowerCase().contains("mailto:")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else if (!isAppUrl(url)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
				else {
					// Only app-host URLs that matched none of the checks above stay in the
					// WebView.
					overrideUrl = false;
				}
				return overrideUrl;

	}
		});


		
		String url = APP_URL;
		Bundle extras = getSherlockActivity().getIntent().getExtras();


		if (extras != null)
		{
			String extraUrl = extras.getString("url");
			// A missing or off-site "url" extra is ignored and APP_URL is kept. isAppUrl returns
			// false for null.
			if (isAppUrl(extraUrl))
			{
				url = extraUrl;
			}
		}

		ApiHandler api_handler = new ApiHandler();
		if (api_handler.isNetworkAvailable(getActivity()))
		{
			loadURL(url);
		}
		else
		{
			loadPage("noconn.html");
		}

		return rootView;
	}



	/**
	 * Checks whether a URL is a web page of the app's site, on the dining guide or food list domain
	 * or one of its subdomains.
	 * 
	 * @param url
	 *            the URL to check
	 * @return true if the URL is an http(s) URL on a dining guide or food list host
	 */
	private static boolean isAppUrl(String url) {
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// A dot is prepended before matching, so the bare domain and any subdomain pass but
		// lookalikes fail. For example, "dining-guide.example" and "m.dining-guide.example" match,
		// while "baddining-guide.example" becomes ".baddining-guide.example" and does not match.
		return scheme != null && host != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& (("." + host.toLowerCase()).endsWith(".dining-guide.example")
						|| ("." + host.toLowerCase()).endsWith(".foodlist.example"));
	}

	/**
	 * Load a page from the assets folder.
	 * 
	 * @param page
	 *            the name of the page in the assets folder
	 */
	public void loadPage(String page) {
	    String url = "file:///android_asset/www/" + page;
	    loadURL(url);
	}

	/**
	 * Load a web page from a given URL.
	 * 
	 * The load is posted to the handler created on the main thread.
	 * 
	 * @param url
	 *            the URL of the web page
	 */
	public static void loadURL(final String url) {
		// loadUrl must run on the UI thread. Posting through the handler lets callers on other
		// threads, such as the script bridge, use this method.
		handler.post(new Runnable() {
			public void run() {
				web.loadUrl(url);
			}
		});
	}

	/**
	 * Not static, so it can call the fragment's startActivity and getSherlockActivity.
	 */
	public class WebAppInterface {
		Context mContext;
		private HelperMethods mHelper;
		/** When wrapper object initialized, save context for later */
		WebAppInterface(Context context) {
			mContext = context;
			mHelper = new HelperMethods(getSherlockActivity());

		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			// The toast text comes straight from the page script.
			mHelper.customToast(toast,Toast.LENGTH_LONG,Gravity.CENTER);
		}

		/** Open the restaurant list search */
		@JavascriptInterface
		public void openLocationSearch() {

			startActivity(new Intent(getSherlockActivity(),
					RestaurantListView.class));

		}

		/** Open the restaurant list search by area */
		@JavascriptInterface
		public void openAreaSearch() {

			// The only difference from openLocationSearch is the "flag" extra, set to true.
			startActivity(new Intent(getSherlockActivity(),
					RestaurantListView.class).putExtra("flag", true));

		}

	}

}
