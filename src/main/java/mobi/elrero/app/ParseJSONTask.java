/*
 * Fetches a JSON array of restaurants with an HTTP POST on a background thread, then fills the
 * calling activity's lists on the UI thread. onPreExecute shows a progress dialog. doInBackground
 * reads the response body into a string and parses it, returning null on a non-200 status or any
 * failure. onPostExecute dismisses the dialog, then either shows an error alert or builds one map
 * per restaurant with usable coordinates and starts a logo download for each. stopTask and
 * onCancelled tear down the downloads and the pending request. The static fields is, jArray and
 * json are shared by every instance.
 */
package mobi.elrero.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSONTask extends AsyncTask<String, Void, JSONArray> {

	private HttpClient client;
	private RestaurantListView activity;
	private ProgressDialog progDlg;

	/**
	 * Logo downloads started by onPostExecute, kept so stopTask can cancel them; stopTask sets
	 * this to null.
	 */
	private ArrayList<BitmapDownloaderTask> bmpDownTasks;
	private boolean running = true;
	/**
	 * Kept in a field so the catch blocks and onCancelled can abort the request.
	 */
	private HttpPost postRequest = null;
	/**
	 * These are static, so every instance shares them. jArray is reset at the start of each run.
	 */
	static InputStream is = null;
	static JSONArray jArray = null;
	static String json = "";

	public ParseJSONTask(RestaurantListView act) {

		this.activity = act;
		bmpDownTasks = new ArrayList<BitmapDownloaderTask>();
	}

	@Override
	protected JSONArray doInBackground(String... params) {

		// Because jArray is static, a failed run after an earlier success would otherwise return
		// the previous run's array.
		jArray = null;
		try {
			// A new client is created for each run and closed in the finally block.
			client = AndroidHttpClient.newInstance("Android");
			// Only the first parameter, the full query URL, is used.
			postRequest = new HttpPost(params[0]);
                        
			HttpResponse response = client.execute(postRequest);

			 	StatusLine statusLine = response.getStatusLine();
			 	int statusCode = statusLine.getStatusCode();
			 	// Any status other than 200 returns null without reading the body; the finally
			 	// block still closes the client.
			 	if(statusCode == 200) {
			 	
			 		HttpEntity entity = response.getEntity();
			 		// getting the content of the page
				 	is = entity.getContent();
					// make sure the stream content is in UTF-8 format and the buffer length is 8K
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8000);
					StringBuilder sb = new StringBuilder();
					String line = null;
					
					while ((line = reader.readLine()) != null) {
						// readLine strips line endings, so a newline is added back; this does not
						// change how the JSON parses.
						sb.append(line + "\n");
					}
					is.close();
					json = sb.toString();
					// The body must be a top-level JSON array; an object or malformed text throws
					// JSONException, leaving jArray null.
					jArray = new JSONArray(json);
			 	} else {
			 		return null;
			 	}
		}
		catch (UnsupportedEncodingException e) {
			// On any failure the request is aborted and execution falls through to return jArray,
			// which is still null.
			e.printStackTrace();
			postRequest.abort();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			postRequest.abort();
		}
		catch (IOException e) {
			e.printStackTrace();
			postRequest.abort();
		} catch (JSONException e) {
			e.printStackTrace();
			postRequest.abort();
		} catch (Exception e) {
			e.printStackTrace();
			postRequest.abort();
		} finally {
			// The finally block runs on every path, including the early return for a non-200
			// status.
			if (client instanceof AndroidHttpClient) {
				((AndroidHttpClient) client).close();
			}
		}

		// return JSON
		return jArray;
	}

	@Override
	protected void onPostExecute(final JSONArray result) {

		try {
			// Wrapped because progDlg stays null if creating the dialog failed in onPreExecute.
			progDlg.dismiss();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// A null result comes from a non-200 status, or from a failed request or parse.
		if (result == null) {
			// Execute on response code other than 200
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					activity);
			alertDialogBuilder
					.setMessage("Network Error")
					.setCancelable(false)
					.setTitle("Result")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			
			try {
				// Both lists are emptied first, so each run replaces the previous results rather
				// than appending to them.
				activity.restaurantsList.clear();
                synchronized (activity.restImageList) {
                        activity.restImageList.clear();
                }
                final int nCount = result.length();
                // On an empty array the no-results text is shown and the method returns early,
                // skipping the code after the try that would hide that text.
                if (nCount == 0) {
                        activity.refreshList();
                        activity.no_results.setVisibility(View.VISIBLE);
                        activity.no_results.setText(R.string.message_no_results);
                        return;
                } else {
                		
                		JSONObject jRestObj;
                		// looping through All Items & adding them to
                        // ArrayList
                        for (int i = 0; i < nCount; i++) {
                                jRestObj = result.getJSONObject(i);
                                // getString throws JSONException if a key is missing; that stops
                                // the loop, and rows already added stay in the list, which is
                                // still refreshed below.
                                final String restID = jRestObj .getString(RestaurantListView.KEY_ID);
                                final String restName = jRestObj.getString(RestaurantListView.KEY_NAME);
                                final String restAddr = jRestObj.getString(RestaurantListView.KEY_ADDR);
                                final String restCity = jRestObj.getString(RestaurantListView.KEY_CITY);
                                final String restState = jRestObj.getString(RestaurantListView.KEY_STATE);
                                final String restZipCode = jRestObj.getString(RestaurantListView.KEY_ZIPCODE);
                                final String restPhone = jRestObj.getString(RestaurantListView.KEY_PHONE);
                                final String restWeb = jRestObj.getString(RestaurantListView.KEY_WEBSITE);
                                final String restCuisine = jRestObj.getString(RestaurantListView.KEY_CUISINE);
                                final String restIsClient = jRestObj.getString(RestaurantListView.KEY_ISCLIENT);
                                final String restSupervision = jRestObj.getString(RestaurantListView.KEY_SUPERVISION);
                                final String restLogo = jRestObj.getString(RestaurantListView.KEY_RESTLOGO);                                
                                final String restLat = jRestObj.getString(RestaurantListView.KEY_LATITUDE);
                                final String restLong = jRestObj.getString(RestaurantListView.KEY_LONGITUDE);
                                // Formatted to two decimals, so 1.23456 becomes "1.23";
                                // String.format uses the default locale, so the decimal separator
                                // can be a comma.
                                final String restDist = String.format("%.2f",jRestObj.getDouble(RestaurantListView.KEY_DISTANCE));

                                // Rows whose latitude or longitude is empty or the literal text
                                // "null" are dropped entirely: they get no list entry and no image
                                // entry.
                                if ((restLat != null) && (restLat.length() != 0) && (restLong != null) && (restLong.length() != 0)
                                                && !restLat.equals("null") && !restLong.equals("null")) {
                                	final HashMap<String, String> map = new HashMap<String, String>();

                                	map.put(RestaurantListView.KEY_ID, restID);
                                	map.put(RestaurantListView.KEY_NAME, restName);
                                	map.put(RestaurantListView.KEY_ADDR, restAddr);
                                	map.put(RestaurantListView.KEY_CITY, restCity);
                                	map.put(RestaurantListView.KEY_STATE, restState);
                                	map.put(RestaurantListView.KEY_ZIPCODE, restZipCode);
                                	map.put(RestaurantListView.KEY_PHONE, restPhone);
                                	map.put(RestaurantListView.KEY_WEBSITE, restWeb);
                                	map.put(RestaurantListView.KEY_RESTLOGO, restLogo);
                                	map.put(RestaurantListView.KEY_LATITUDE, restLat);
                                	map.put(RestaurantListView.KEY_LONGITUDE, restLong);
                                	map.put(RestaurantListView.KEY_CUISINE, restCuisine);
                                	map.put(RestaurantListView.KEY_ISCLIENT, restIsClient);
                                	map.put(RestaurantListView.KEY_SUPERVISION, restSupervision);
                                	map.put(RestaurantListView.KEY_DISTANCE, restDist);

                                	// Adding HashList to ArrayList
                                	activity.restaurantsList.add(map);
                                	
                                	final String imageURL;
                                	// Spaces in the logo name become %20, so "my logo.png" is
                                	// requested as "my%20logo.png".
                                	if (restLogo.length() != 0 && !restLogo.equalsIgnoreCase("null")) {
                                	imageURL = "https://www.foodlist.example/kosher_images/uploads/" + restLogo.replaceAll(" ","%20");
                                	BitmapDownloaderTask bmpTask = new BitmapDownloaderTask(activity, restID);
                                	bmpDownTasks.add(bmpTask);
                                	// The thread pool executor lets logos download in parallel
                                	// instead of queuing one after another.
                                	bmpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
                                	} else {
                                                // A restaurant without a logo still gets an image
                                                // entry, with a null bitmap keyed by its ID.
                                                final HashMap<String, Bitmap> imgMap = new HashMap<String, Bitmap>();
                                                imgMap.put(restID, null);
                                                activity.restImageList.add(imgMap);
                                    }
                                }
                        }
                }
            } catch (JSONException e) {
                    e.printStackTrace();
            } catch (Exception e) {
                    e.printStackTrace();
            }
            // Reached after the loop completes or after a caught exception, so the list is
            // refreshed and the no-results text hidden in both cases.
            activity.refreshList();
            activity.no_results.setText("");
            activity.no_results.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void onPreExecute() {

		try {
			// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
			// dismisses it.
			progDlg = new ProgressDialog(activity);
			progDlg.setMessage("Loading restaurants in\nyour area...");
			progDlg.setCancelable(false);
			progDlg.setIndeterminate(true);
			progDlg.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Cancels each logo download with interruption, closes the HTTP client, then empties and
	 * discards the download list.
	 */
	public void stopTask() {
		for(int i=0;i<bmpDownTasks.size();i++){
			BitmapDownloaderTask task = bmpDownTasks.get(i);
			if (task != null) {
				task.cancel(true);
			}
		}
		((AndroidHttpClient) client).close();
		bmpDownTasks.clear();
		bmpDownTasks = null;
	}
	
	@Override
	protected void onCancelled() {
		// The abort is wrapped because postRequest is still null if the task was cancelled before
		// doInBackground created it.
		running = false;
		try {
			postRequest.abort();
		} catch (Exception ex) {
			
		}
		super.onCancelled();
	}

}
