/*
 * Provides small UI helpers tied to one Activity: a styled toast, a check on whether two packages
 * share a signing key, and an OK dialog that can restart the activity. All of them use the
 * Activity given to the constructor, for resources, the package manager, or as the toast and
 * dialog context.
 */
package mobi.elrero.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import mobi.elrero.app.R;

public class HelperMethods {

	private Activity mContext;

	// Constant values for custom toast
	public final int TOAST_SHORT = Toast.LENGTH_SHORT;
	public final int TOAST_LONG = Toast.LENGTH_LONG;
	public final int GRAV_CENTER = Gravity.CENTER;
	public final int GRAV_TOP = Gravity.TOP;
	public final int GRAV_BOTTOM = Gravity.BOTTOM;

	@SuppressWarnings("unused")
	private HelperMethods() {

	}

	public HelperMethods(Activity context) {
		mContext = context;
	}

	/**
	 * Check if the pro package is signed with the same key as the free one
	 * 
	 * @return true if the signatures match
	 */
	public final boolean isProVersion() {
		
		// SIGNATURE_MATCH requires both packages to be installed and signed with the same
		// certificates; any other result, including a missing package, gives false.
		return mContext.getPackageManager().checkSignatures("net.gkrm", "net.gkrm.pro") == PackageManager.SIGNATURE_MATCH;
		
	}
	
	/**
	 * Create a custom toast view
	 * 
	 * @param message
	 * @param length
	 * @param location
	 */
	public void customToast(String message, int length, int location) {

		// The toast uses this TextView as its whole view: a dark grey background, white bold 14sp
		// text and 10px padding.
		TextView tv = new TextView(mContext);
		tv.setBackgroundColor(Color.DKGRAY);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(14);
		tv.setPadding(10, 10, 10, 10);
		tv.setText(message);

		Toast toast = new Toast(mContext);
		toast.setView(tv);
		toast.setDuration(length);
		// location is a Gravity value such as GRAV_CENTER; with zero offsets the toast sits
		// exactly at that position.
		toast.setGravity(location, 0, 0);
		toast.show();
	}
	
	private void showOutcomeDialog(int title, String msg) {
		// This overload passes kill as false, so OK only closes the dialog.
		showOutcomeDialog(title, msg, false);
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it. When kill is set, OK finishes the
	 * activity and starts it again with its own Intent.
	 */
	private void showOutcomeDialog(int title, String msg, final boolean kill) {
		new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setTitle(mContext.getResources().getString(title))
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (kill) {
									Intent intent = mContext.getIntent();
									mContext.finish();
									mContext.startActivity(intent);
								}
							}
						}).create().show();
	}

}
