/*
 * Shows an about dialog with the app's version name, read from the package manager, and a button
 * that opens InfoDialogFragment as a second dialog. onCreateView sets the title on the dialog the
 * DialogFragment already holds.
 */
package hpi.de.android.view.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hpi.de.android.R;

public class AboutDialogFragment extends DialogFragment {
	public AboutDialogFragment() {
		// Keeps this fragment instance when the activity is re-created, for example on rotation.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		getDialog().setTitle(R.string.about_dialog_title);
		
		// The version text and the button's click handler are both set inside this try, so if the
		// package lookup fails, neither is set.
		try {
			Context ctx = inflater.getContext().getApplicationContext();
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			TextView versionStringDisplay = (TextView) view.findViewById(R.id.sm_version_string);
			versionStringDisplay.setText(versionName);
			Button moreInfoButton = (Button) view.findViewById(R.id.sm_more_info_button);
			moreInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InfoDialogFragment fragment = new InfoDialogFragment();
					FragmentManager fm = getActivity().getSupportFragmentManager();
					fragment.show(fm, "moreInfoDlg");
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return view;
	}
}
