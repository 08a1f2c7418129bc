/*
 * Dialog fragment that builds a plain AlertDialog with the app's info title and text and one OK
 * button.
 */
package hpi.de.android.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import hpi.de.android.R;

/**
 * Dialog with further information about the app, opened from AboutDialogFragment.
 */
public class InfoDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so a press only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.info_dialog_title)
				.setMessage(R.string.info_dialog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
