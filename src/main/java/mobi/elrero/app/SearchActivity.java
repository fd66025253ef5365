/*
 * Lets the user pick a search radius and an optional address, then writes the resulting
 * coordinates and distance into the shared RestaurantListView.mainAct and starts a new restaurant
 * query there. Seek bar progress p maps to p + 3 miles. Search geocodes the address, and falls
 * back to the current GPS location when the field is empty, nothing matches or geocoding fails.
 * Cancel and back set closeMe so the list activity also finishes when it resumes.
 */
package mobi.elrero.app;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.List;

public class SearchActivity extends SherlockActivity {
	
    TextView textDist;
    EditText editAddr;
    /**
     * Stays 20 until the bar is touched; afterwards it holds progress + 3, so progress 0 gives 3
     * and 17 gives 20.
     */
    int intDist = 20;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_page);
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		textDist = (TextView) findViewById(R.id.textDist);
		editAddr = (EditText) findViewById(R.id.editAddress);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Seek Bar to get distance
		SeekBar sb = (SeekBar) findViewById(R.id.seekDist);  
		sb .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		         int progressChanged = 0;

	         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                 progressChanged = progress;
	            String miles = "miles";
	        	// The offset makes 3 miles the smallest radius.
	        	progressChanged = progressChanged + 3;
	             textDist.setText(Integer.toString(progressChanged) + " " + miles);
	             intDist = progressChanged;
	         }

	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         public void onStopTrackingTouch(SeekBar seekBar) {
	            String miles = "miles";
	         	// If the bar was touched but never moved, progressChanged is still 0, so the distance is
	         	// read from the bar's position.
	         	if (progressChanged == 0) {
	            		progressChanged = seekBar.getProgress() + 3;
	            	}
	                 textDist.setText(Integer.toString(progressChanged) + " " + miles);
	                 intDist = progressChanged;
	         }
	});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String strAddress;
				strAddress = editAddr.getText().toString();
				// The radius is stored before the location branch, so every path searches with the
				// chosen distance.
				RestaurantListView.mainAct.dblSearchDist = intDist;
				if (strAddress.length() != 0) {
					Geocoder geocoder;
					List<Address> address;
					geocoder = new Geocoder(SearchActivity.this);
					// Get GeoCoder to get Address from Location name
					try {
						// Up to five matches are requested and only the first is used.
						address = geocoder.getFromLocationName(strAddress, 5);
						if (address != null && !address.isEmpty()) {
							final Address location = address.get(0);
							RestaurantListView.mainAct.strCurrentLat = Double
									.toString(location.getLatitude());
							RestaurantListView.mainAct.strCurrentLong = Double
									.toString(location.getLongitude());
						} else {
							// If no address is found then get the current location
							RestaurantListView.mainAct.getCurGPSLocation();
						}
					} catch (Exception ex) {
						// On failure, as when no address is found, the current location is used.
						ex.printStackTrace();
						RestaurantListView.mainAct.getCurGPSLocation();
					}
				} else {
					RestaurantListView.mainAct.getCurGPSLocation();
				}
				// This screen closes, then getRestaurants starts a new ParseJSONTask on the list
				// activity with the values set above.
				finish();
				RestaurantListView.mainAct.getRestaurants();
				RestaurantListView.mainAct.refreshList();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// close the current activity
				RestaurantListView.mainAct.closeMe = true;
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back behaves like Cancel, closing the list activity as well.
		RestaurantListView.mainAct.closeMe = true;
		finish();
	}
}
