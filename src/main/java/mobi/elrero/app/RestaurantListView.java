package mobi.elrero.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.elrero.app.util.ApiHandler;
import mobi.elrero.app.util.GPSTracker;
import mobi.elrero.app.util.HelperMethods;

/**
 * Lists restaurants near a location taken from GPS or from the Google Play location client. The
 * data is fetched by ParseJSONTask.
 */
public class RestaurantListView extends SherlockActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener 
{
	/**
	 * getRestaurants appends lat, long and dist query parameters to this.
	 */
	static final String BASEURL = "https://app.foodlist.example/app.gps_v1.php";

	// All static variables
	static final String KEY_ID = "id";
	/**
	 * These keys are both the JSON field names that ParseJSONTask reads and the keys of each row
	 * map in restaurantsList.
	 */
	static final String KEY_NAME = "restname";
	static final String KEY_ADDR = "restaddress";
	static final String KEY_CITY = "restcity";
	static final String KEY_STATE= "reststate";
	static final String KEY_ZIPCODE = "restzipcode";
	static final String KEY_PHONE = "restphone";
	static final String KEY_WEBSITE = "restweb";
	static final String KEY_RESTLOGO = "restlogo";
	static final String KEY_LATITUDE= "latitude";
	static final String KEY_LONGITUDE = "longitude";
	static final String KEY_CUISINE = "restcuisine";
	static final String KEY_ISCLIENT = "isclient";
	static final String KEY_SUPERVISION = "supervision";
	static final String KEY_DISTANCE = "distance";
	
        // instance of restaurant list view, used to interract with all other activities
	public static RestaurantListView mainAct;
        
        // list of restaurants
	ArrayList<HashMap<String, String>> restaurantsList = new ArrayList<HashMap<String, String>>();
        // list of logo belonging to a restaurant
	ArrayList<HashMap<String, Bitmap>> restImageList = new ArrayList<HashMap<String, Bitmap>>();
       // URL to get list of restaurants
	String queryURL;
	/**
	 * Holds isLocationEnabled(): true when at least one location provider is enabled.
	 */
	private Boolean locationEnabled = false;
	
        // flag to check if we are using GPS or Google Play Location Service
	Boolean useGPS;
	LazyAdapter adapter;
	
	ListView list;
	TextView no_results;
	LocationManager manager;
	private static HelperMethods mHelper;
	GPSTracker gps = null;
	ParseJSONTask parsejsontask = null;

	// Default location
	public String strCurrentLat = "40.722006";
	public String strCurrentLong = "-73.984095";
	/**
	 * Sent as the dist parameter. The default of 20 matches SearchActivity's starting intDist.
	 */
	public double dblSearchDist = 20.0;
	public String strSearchAddress = "*";
	public boolean closeMe = false;
	//Location Client is used to get Location from Google Play Location API
	private LocationClient mLocationClient;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// SearchActivity writes the search parameters into this instance and calls getRestaurants
		// on it.
		mainAct = this;
                useGPS = false;
                gps = new GPSTracker(this);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Create a new location client, using the enclosing class to handle callbacks.
		mLocationClient = new LocationClient(this, this, this);
		mHelper = new HelperMethods(this);
		ApiHandler api_handler = new ApiHandler();
		
               // Check if the network is available or not
		if (!api_handler.isNetworkAvailable(this)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_connection)
					.setCancelable(false)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
                                    finish();
								}
							});
			dialog.create().show();
        } else {
                // Relaxes StrictMode so that disk and network calls on the main thread are not
                // flagged, such as the Geocoder lookup in SearchActivity.
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                locationEnabled = isLocationEnabled();
                // Get Location Manager for GPS Location
                manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                // Get the view for the listed restaurant
                list = (ListView) findViewById(R.id.list);
                // The adapter holds these same list objects. ParseJSONTask clears and adds to them
                // in place and then calls refreshList, so the lists must never be reassigned.
                adapter = new LazyAdapter(RestaurantListView.this, restaurantsList, restImageList, list);
    	        list.setAdapter(adapter);
                no_results = (TextView) findViewById(R.id.no_results);
                // If the user clicks on a listed object, then create a URL and pass control to web view to show the details of the restaurant
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> l, final View v, int pos, final long id) 
					{
						// build the URL for restaurant detail page
						if (restaurantsList.get(pos).get(KEY_ISCLIENT).equalsIgnoreCase("Yes")) 
						{
							String strRestURL = "https://app.foodlist.example/restaurant-detail.php?id=" + restaurantsList.get(pos).get(KEY_ID);
							Intent i = new Intent(RestaurantListView.this, GKRM.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("url", strRestURL);
							startActivity(i);
						}
					}	
				});
                // If the "flag" extra is set, open the search page instead of getting the location
                if (getIntent().getBooleanExtra("flag", false) == true) {
                	startActivity(new Intent(this, SearchActivity.class));
                } else {
                        getList();
                }
	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// SearchActivity sets closeMe on cancel or back, so returning here closes this activity
		// too.
		if (closeMe) {
                finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_restaurant, menu);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean handled = true;
		final int itemId = item.getItemId();

	
		if (itemId == R.id.action_search) {
				// Handle Search action
				final Intent intent = new Intent(RestaurantListView.this,SearchActivity.class);
				startActivity(intent);

		} else if (itemId == R.id.action_refresh) {
				// Refresh restarts the activity with the same intent, which runs onCreate and
				// getList again.
				finish();
				startActivity(getIntent());
		} else {
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 comes from the Google Play services error dialog and 121 from the location
		// settings screen. Case 121 falls into default, which only breaks.
		switch (requestCode) {
			case 0:
                if (resultCode == RESULT_OK) getList();
                break;
			case 121:
					if (resultCode == RESULT_OK) {
							getCurGPSLocation();
							getRestaurants();
							refreshList();
							useGPS = true;
					}
			default:
					break;
		} 
		// Whatever the request code, an enabled GPS provider makes the activity restart with its
		// intent.
		if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			finish();
			startActivity(getIntent());
		}
	}
        
    @Override
    protected void onStop() {
            clearResources();
            super.onStop();
    }
	
    private void clearResources() {
            // The task's downloads and client are stopped before the task itself is cancelled.
            if(parsejsontask != null){
                    parsejsontask.stopTask();
                    parsejsontask.cancel(true);
                    parsejsontask = null;
            }
            gps.stopUsingGPS();
            System.gc();
    }
	
	// get Location Info
	private void getList()
	{
                // locationEnabled is computed once in onCreate, so a provider change is only seen after a
                // restart.
                // Only the network path needs Google Play services.
                if (locationEnabled){
			final ContentResolver contentResolver = getBaseContext().getContentResolver();
			final boolean gpsStatus = 
					Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
			final boolean networkStatus = 
					Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
			// GPS is preferred: its position is read at once and the query runs now. With only the
			// network provider, the query waits for onConnected.
			if (gpsStatus) 
			{
				getCurGPSLocation();
				getRestaurants();
				refreshList();
				useGPS = true;
			} else if (networkStatus) {
				if (servicesConnected()) mLocationClient.connect();
				useGPS = false;
			} else {
				buildAlertMessageNoGps();
			}
		} else {
			buildAlertMessageNoGps();
		}
	}

	// Get GPS Location
	public void getCurGPSLocation() 
	{

		// check if GPS enabled		
	    if(gps.canGetLocation()){
	    	   	
	 	strCurrentLat = Double.toString(gps.getLatitude() );
	 	strCurrentLong = Double.toString(gps.getLongitude());
	 	
	    }	
	}
	
	// generate list of Restaurants
	public void getRestaurants() 
	{
		// With the defaults this gives BASEURL?lat=40.722006&long=-73.984095&dist=20.0. The system
		// property elrero.baseurl, when set, takes BASEURL's place.
		queryURL = System.getProperty("elrero.baseurl", BASEURL);
		
		// append lat
		queryURL = queryURL + "?lat=" + strCurrentLat;
		// append long
		queryURL = queryURL + "&long=" + strCurrentLong;
		// append distance
   	queryURL = queryURL + "&dist=" + dblSearchDist;
   	               // send the URL to execute process
   	parsejsontask = new ParseJSONTask(this);
   	parsejsontask.execute(queryURL);
	}

	// Function to update the contents of the list view
	public void refreshList(){
		adapter.notifyDataSetChanged();
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
	}
	
	private Boolean isLocationEnabled() {
		final ContentResolver contentResolver = getBaseContext().getContentResolver();
		final boolean networkStatus = 
					Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
     	final boolean gpsStatus = 
        			Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);		
     	// False only when both the network and GPS providers are off.
     	return networkStatus || gpsStatus;
	}
	
	// If GPS is not enabled then display dialog box asking for enabling it
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RestaurantListView.this);
        builder.setMessage(R.string.message_no_gps)
       		   .setTitle(R.string.title_gps)
               .setCancelable(true)
               .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                   @Override
				public void onClick(final DialogInterface dialog,
						@SuppressWarnings("unused") final int id) {
					// The result arrives in onActivityResult as request code 121.
					startActivityForResult(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
				}
               })
               .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                   @Override
				public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        // Declining to open the settings closes the activity.
                        finish();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Check if Google Play Service is installed or not
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        // Google Play services was not available for some reason
        } else {
            // Get the error dialog from Google Play services
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode,
                    this,
                    0);
            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
            	// Display the error dialog
                errorDialog.show();
            }
            
            // The error dialog uses request code 0, and onActivityResult answers a RESULT_OK with
            // that code by calling getList again.
            return false;
        }
    }

	 @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
            // Runs only in network mode. If getLastLocation gives no location, the exception is
            // swallowed and the query still runs with the previous coordinates.
            if (!useGPS) {
            	try {
                        // Get Location via Google API
                        Location currentLocation = mLocationClient.getLastLocation();
                        strCurrentLat = Double.toString(currentLocation.getLatitude());
                        strCurrentLong = Double.toString(currentLocation.getLongitude());
                } catch (Exception ex) {
                	// Don't do anything if exception occurs
                } finally {
                	getRestaurants();
                	refreshList();
                }
            }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    protected void onDestroy() {
            mLocationClient.disconnect();
            clearResources();
            super.onDestroy();
    }
}
