package com.norriren.counterlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Represents the original popup shown on the first launch of the program.
 */
class EulaDialog {
	/**
     * The context on which to base the dialog.
     */
	private final Context context;
	
	/**
	 * The program's preferences.
	 */
	private final SharedPreferences prefs;
	
	/**
	 * The String referencing the boolean value in the program's preferences:
	 * 'If the dialog has been accepted once'.
	 */
	private final String eulaKey = "eula";
	
	/**
	 * Constructor.
     * @param context1 The context on which to base the dialog.
	 */
	EulaDialog(Context context1) {
		this.context = context1;
		// Uses the same "settings" file that the rest of the program reads.
		prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	/**
	 * Checks the value in the program's preference: 'Has the dialog been accepted once'.
	 * If false the function creates the dialog.
	 */
	void showEulaDialog() {
		// Only the OK button sets the flag. Closing the dialog any other way leaves it unset, so
		// it is shown again on the next call.
		if (!prefs.getBoolean(eulaKey, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View v = inflateAboutView(context);

			builder.setView(v);
			builder.setTitle(context.getString(R.string.about));
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					prefs.edit().putBoolean(eulaKey, true).apply();
				}});
			
			// Below API 21 the dialog gets an info icon; newer versions show none.
			if (Build.VERSION.SDK_INT < 21) {
				//shows an info icon on older API
				builder.setIcon(android.R.drawable.ic_dialog_info);
			}

			builder.show();
		}
	}

	/**
	 * Inflates activity_about with the website button, or the address as text when no app opens
	 * it, and the version. AboutActivity shows the same view.
	 */
	static View inflateAboutView(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.activity_about, null);
		Button websiteButton = v.findViewById(R.id.btnWebsite);
		
		final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ojanenSite)));
		
		// Without an app to open the link, the address is shown as plain text instead of a
		// button.
		if (websiteIntent.resolveActivity(context.getPackageManager()) == null) {
			//no browser on device
			websiteButton.setVisibility(View.GONE); //hides button
			v.findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE); //shows the website as text instead
		} else {
			websiteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					context.startActivity(websiteIntent);
				}});
		}

            TextView txtVersion = v.findViewById(R.id.txtVersion);
            // The version text is fixed here rather than read from the package.
            txtVersion.setText(context.getString(R.string.version, "1.1"));

		return v;
	}
}
