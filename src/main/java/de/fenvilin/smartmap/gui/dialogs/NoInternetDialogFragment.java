/*
 * Shows a no-internet notice with a checkbox and keeps it from reappearing. showOnce checks a
 * private preference and a static flag before showing the dialog. The OK handler clears the
 * preference when the checkbox is left unchecked. The preference suppresses the dialog across
 * launches, and the flag suppresses it for the rest of the process.
 */
package de.fenvilin.smartmap.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import de.fenvilin.smartmap.gui.R;

public class NoInternetDialogFragment extends DialogFragment {

    private static final String PROPERTIES_INTERNET_DIALOG = "internet_dialog";
    private static final String PROPERTY_SHOW_AGAIN = "again";
    /**
     * Static, so it is shared by every instance and stays true for the life of the process once
     * set.
     */
    public static boolean mHasDialogBeenShown = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_remember_choice, null);
        builder.setView(dialogView)
                .setTitle(R.string.dialog_no_internet_title)
                .setMessage(R.string.dialog_no_internet_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.show_again);
                        // An unchecked box means "don't show again"; a checked box leaves the
                        // stored value untouched, and closing the dialog without OK writes
                        // nothing.
                        if (!checkBox.isChecked()) {
                            SharedPreferences settings = getActivity().getSharedPreferences(PROPERTIES_INTERNET_DIALOG, Context.MODE_PRIVATE);
                            // commit writes synchronously, so the choice is stored before the
                            // dialog finishes closing.
                            settings.edit().putBoolean(PROPERTY_SHOW_AGAIN, false).commit();
                        }
                    }
                });
        return builder.create();
    }

    public void showOnce(AppCompatActivity activity, String tag) {
        SharedPreferences settings = activity.getSharedPreferences(PROPERTIES_INTERNET_DIALOG, Context.MODE_PRIVATE);
        // Defaults to true, so the dialog shows until OK has been pressed once with the box
        // unchecked.
        boolean showAgain = settings.getBoolean(PROPERTY_SHOW_AGAIN, true);
        if (showAgain && !mHasDialogBeenShown) {
            // The flag is set before showing, so a second call in the same process is skipped even
            // if the first dialog is still open.
            mHasDialogBeenShown = true;
            show(activity.getSupportFragmentManager(), tag);
        }
    }

}
