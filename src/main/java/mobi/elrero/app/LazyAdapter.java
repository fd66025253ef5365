/*
 * Turns a list of restaurant records, each a map of string fields, into rows of a list for
 * RestaurantListView. getView fills the row's text fields and hides any line whose field is empty.
 * It styles the row by the "isclient" field and wires the phone, address and website lines to
 * dial, map and browser intents started from the activity. The logo is fetched through an
 * ImageLoader from a path built from the "restlogo" field.
 */
package mobi.elrero.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.elrero.app.util.ImageLoader;

public class LazyAdapter extends BaseAdapter {

	private RestaurantListView activity;
	/**
	 * Each map holds the string fields read in getView, such as "restname", "restphone",
	 * "latitude" and "isclient". A row's position is its index in this list.
	 */
	private ArrayList<HashMap<String, String>> restData;
	private ArrayList<HashMap<String, Bitmap>> restImage;
	/**
	 * Shared by all instances and replaced by each constructor.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public LazyAdapter(RestaurantListView act,
			ArrayList<HashMap<String, String>> restList,
			ArrayList<HashMap<String, Bitmap>> bmpList, ListView list) {
		activity = act;
		restData = restList;
		restImage = bmpList;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ImageLoader gets the application context rather than the activity.
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return restData.size();
	}

	public Object getItem(int position) {
		// The position itself is returned as the item, and getView looks the record up in restData
		// by index.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row still carries the previous record's text, visibility and listeners, so
		// everything below is set again on every call.
		if (convertView == null)
			vi = inflater.inflate(R.layout.restaurant_list, null);

		RelativeLayout back = (RelativeLayout) vi.findViewById(R.id.back_list);

		TextView restName = (TextView) vi.findViewById(R.id.restName);
		TextView restPhone = (TextView) vi.findViewById(R.id.phoneNumber);
		TextView restAddr = (TextView) vi.findViewById(R.id.address);
		TextView restURL = (TextView) vi.findViewById(R.id.url);

		TextView restDist = (TextView) vi.findViewById(R.id.distance);

		TextView restCuisine = (TextView) vi.findViewById(R.id.cuisine);
		TextView restSupervision = (TextView) vi.findViewById(R.id.supervision);

		ImageView restLogo = (ImageView) vi.findViewById(R.id.list_image);

		ImageView arrow = (ImageView) vi.findViewById(R.id.rightArrow);

		ImageView imgGlobe = (ImageView) vi.findViewById(R.id.imgGlobe);

		ImageView list_phone = (ImageView) vi.findViewById(R.id.list_phone);
		ImageView list_home = (ImageView) vi.findViewById(R.id.list_home);

		HashMap<String, String> restInfo = restData.get(position);

		// Setting all values in listview
		restName.setText(restInfo.get("restname"));
		restPhone.setText(restInfo.get("restphone"));
		restAddr.setText(restInfo.get("restaddress"));
		restURL.setText(restInfo.get("restweb"));
		restSupervision.setText(restInfo.get("supervision"));
		// The stored distance gets a unit suffix, so "2.4" is shown as "2.4 mi".
		restDist.setText(restInfo.get("distance") + " mi");
		restCuisine.setText("Cuisine: " + restInfo.get("restcuisine"));
		// The row position is kept on the address view, so its click listener can find this
		// record's coordinates.
		restAddr.setTag(position);

		restPhone.setClickable(true);
		restAddr.setClickable(true);
		restURL.setClickable(true);
		restPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView txtPhoneNumber = (TextView) v;
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// The number is taken from the displayed text, so "555-0100" becomes
				// "tel:555-0100". ACTION_DIAL only opens the dialer and does not place the call.
				callIntent.setData(Uri.parse("tel:"
						+ txtPhoneNumber.getText().toString()));
				activity.startActivity(callIntent);

			}
		});
		restAddr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView txtAddress = (TextView) v;
				int position = (Integer) txtAddress.getTag();
				HashMap<String, String> restInfo = restData.get(position);
				// Builds a maps query of the form "latitude,longitude" from the record's fields,
				// with zoom level 16.
				String strUri = "http://maps.google.com/maps?f=q&hl=en&geocode=&q="
						+ restInfo.get("latitude")
						+ ","
						+ restInfo.get("longitude") + "&ie=UTF8&z=16";

				Uri location = Uri.parse(strUri);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
				activity.startActivity(mapIntent);

			}
		});
		restURL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView txtURL = (TextView) v;
				Uri uri = Uri.parse("http://" + txtURL.getText().toString());
				Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(webIntent);

			}
		});
		// setPaintFlags replaces all existing paint flags with the underline flag alone.
		restURL.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		restAddr.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		restPhone.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Each optional field below shows its text and icon only when the value is not empty. An
		// empty phone hides both the number and its icon.
		if (!restInfo.get("restphone").equalsIgnoreCase("")
				&& !restInfo.get("restphone").equals(null)) {
			list_phone.setVisibility(View.VISIBLE);
			restPhone.setVisibility(View.VISIBLE);
		} else {
			list_phone.setVisibility(View.GONE);
			restPhone.setVisibility(View.GONE);
		}

		if (!restInfo.get("restaddress").equalsIgnoreCase("")
				&& !restInfo.get("restaddress").equals(null)) {
			list_home.setVisibility(View.VISIBLE);
			restAddr.setVisibility(View.VISIBLE);
		} else {
			list_home.setVisibility(View.GONE);
			restAddr.setVisibility(View.GONE);
		}

		if (!restInfo.get("restweb").equalsIgnoreCase("")
				&& !restInfo.get("restweb").equals(null)) {
			restURL.setVisibility(View.VISIBLE);
			imgGlobe.setVisibility(View.VISIBLE);
		} else {
			restURL.setVisibility(View.GONE);
			imgGlobe.setVisibility(View.GONE);
		}
		if (!restInfo.get("restcuisine").equalsIgnoreCase("")
				&& !restInfo.get("restcuisine").equals(null)) {
			restCuisine.setVisibility(View.VISIBLE);

		} else {
			restCuisine.setVisibility(View.GONE);
		}
		if (!restInfo.get("supervision").equalsIgnoreCase("")
				&& !restInfo.get("supervision").equals(null)) {
			restSupervision.setVisibility(View.VISIBLE);

		} else {
			restSupervision.setVisibility(View.GONE);
		}
		// This check runs after the field checks above, so it overrides them. A client row always
		// shows its cuisine line. A non-client row always hides cuisine, website and globe,
		// whatever data it has, and its background is made not clickable.
		if (restInfo.get("isclient").equalsIgnoreCase("Yes")) {
			arrow.setVisibility(View.VISIBLE);
			back.setBackgroundColor(Color.parseColor("#ECEDE8"));
			restCuisine.setVisibility(View.VISIBLE);
		} else {
			arrow.setVisibility(View.GONE);
			back.setBackgroundColor(Color.parseColor("#FFFFFF"));
			back.setClickable(false);
			restCuisine.setVisibility(View.GONE);
			restURL.setVisibility(View.GONE);
			imgGlobe.setVisibility(View.GONE);
		}

		String img_path = "http://www.dining-guide.example/kosher_images/uploads/"
				+ restInfo.get("restlogo");
		// Spaces in the logo file name are encoded, so "my logo.png" is requested as
		// "my%20logo.png".
		String new_path = img_path.replaceAll(" ", "%20");
		// The final path and the target ImageView are handed to the ImageLoader.
		imageLoader.DisplayImage(new_path, restLogo);

		return vi;
	}
}
