package de.fenvilin.smartmap.gui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.regions.Regions;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import de.fenvilin.smartmap.gui.R;
import de.fenvilin.smartmap.gui.model.UserFeedbackData;
import de.fenvilin.smartmap.gui.utils.FeedbackEmailSendingTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeebackFormFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeebackFormFragment extends Fragment implements FeedbackEmailSendingTask.OnSubmissionFinishedListener {
    // the fragment initialization parameters
    private static final String ARG_SUBJECT_SELECTIONS_RESOURCE = "subjectSelectionsResource";
    private static final String ARG_MAIL_SUBJECT_PREFIX = "mailSubjectPrefix";
    private static final String ARG_SENDING_EMAIL_ADDRESS = "sendingAddress";
    private static final String ARG_RECIPIENT_ADDRESSES = "recipientAddresses";
    private static final String ARG_CONTEXT_KEYS = "appContextKeys";
    private static final String ARG_CONTEXT_VALUES = "appContextValues";
    private static final String ARG_AWS_REGION = "awsRegion";
    private static final String ARG_IDENTITY_POOL_ID = "identityPoolID";
    private static final String ARG_ASK_FOR_PHONE = "askForPhone";
    private static final String ARG_EXPLANATION_TEXT = "explanationText";

    // the id of the arrays / string array that contain subjects
    private Integer mSubjectSelectionsResourceID;
    private String mMailSubjectPrefix;
    // the sending email address
    private String mSendingEmailAddress;
    // the email addresses of feedback recipients
    private List<String> mRecipientAdresses;
    // the aws region for cognito
    private Regions mRegion;
    // the aws cognito intentity pool id
    private String mIdentityPoolID;
    // the app context. A map of strings that can contain additional information about the app: version, state, os version etc.
    private Map<String, String> mFeedbackContext;
    // whether we should ask for the user's phone number or not
    private boolean mAskForPhoneNumber;
    // an optional explanation text that illustrates the feedback form's purpose and context
    private String mExplanationText;

    private OnFragmentInteractionListener mListener;

    /* views */
    private EditText mSubjectField;
    private EditText mNameField;
    private EditText mPhoneField;
    private EditText mEmailField;
    private Spinner mSubjectSelect;
    private EditText mMessageField;
    private TextView mErrorTextView;
    private LinearLayout mErrorLayout;
    private ScrollView mScrollView;
    private TextView mExplanationTextField;

    /* errors */
    private List<Pair<String, View>> mErrors;

    /** progress dialog for sending the message */
    private ProgressDialog mProgressDialog;

    /* sending task */
    private FeedbackEmailSendingTask mSendingTask;

    /**
     * Android recreates fragments through this constructor. All configuration must therefore come
     * from the arguments Bundle set in newInstance.
     */
    public FeebackFormFragment() {
        // Required empty public constructor
    }

    /**
     * Use this method instantiate a new feedback fragment
     * @param subjectSelectionResourceId The resource id of the array that contains possible subjects. If null, a text field for subject input will be shown
     * @param mailSubjectPrefix A prefix that goes in front of the feedback subject. E.g., "the subject of the email is [here goes the prefix]: [subject]"
     * @param sendingEmailAdress The email address of the feedback sender
     * @param recipients The email addresses of the feedback addressees
     * @param awsRegion The aws region that will be used for sending feedback
     * @param identityPoolID The aws identity pool id that will be used for sending feedback
     * @param explanationText An optional text that will be shown above the feedback form and gives contextual or general information
     * @return a new instance of the feedback fragment
     */
    public static FeebackFormFragment newInstance(
            Integer subjectSelectionResourceId,
            String mailSubjectPrefix,
            String sendingEmailAdress,
            ArrayList<String> recipients,
            Regions awsRegion,
            String identityPoolID,
            boolean askForPhoneNumber,
            String explanationText,
            Map<String, String> contextInfo
        ) {

        FeebackFormFragment fragment = new FeebackFormFragment();
        Bundle args = new Bundle();
        // The id is stored only when given. onCreate checks containsKey, so a null id stays null
        // and the free-text subject field is shown instead of the spinner.
        if(subjectSelectionResourceId != null)
            args.putInt(ARG_SUBJECT_SELECTIONS_RESOURCE, subjectSelectionResourceId);
        args.putString(ARG_MAIL_SUBJECT_PREFIX, mailSubjectPrefix);
        args.putString(ARG_SENDING_EMAIL_ADDRESS, sendingEmailAdress);
        args.putStringArrayList(ARG_RECIPIENT_ADDRESSES, recipients);
        // The region travels as its name string and is turned back into a Regions value with
        // Regions.fromName in onCreate. awsRegion must not be null.
        args.putString(ARG_AWS_REGION, awsRegion.getName());
        args.putString(ARG_IDENTITY_POOL_ID, identityPoolID);
        args.putBoolean(ARG_ASK_FOR_PHONE, askForPhoneNumber);

        // The context map is flattened into two parallel lists, keys and values, because a Bundle
        // cannot hold a Map directly. Entry i of one list belongs to entry i of the other. For
        // {"version"="1.2", "state"="idle"} this gives keys ["version","state"] and values
        // ["1.2","idle"], in whatever order the key set yields. contextInfo must not be null.
        Set<String>keySet = contextInfo.keySet();
        ArrayList<String> keys = new ArrayList<>(keySet);
        ArrayList<String> values = new ArrayList<>(keySet.size());

        for(String k : keys) {
            values.add(contextInfo.get(k));
        }

        args.putStringArrayList(ARG_CONTEXT_KEYS, keys);
        args.putStringArrayList(ARG_CONTEXT_VALUES, values);
        // A null or empty text is not stored at all, so mExplanationText stays null and the
        // explanation field is left untouched.
        if(explanationText != null && explanationText.length() != 0)
            args.putString(ARG_EXPLANATION_TEXT, explanationText);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // only set when a subject selection resource was given, so that null keeps meaning "show the text field"
            if (getArguments().containsKey(ARG_SUBJECT_SELECTIONS_RESOURCE))
                mSubjectSelectionsResourceID = getArguments().getInt(ARG_SUBJECT_SELECTIONS_RESOURCE);
            mMailSubjectPrefix = getArguments().getString(ARG_MAIL_SUBJECT_PREFIX);
            mSendingEmailAddress = getArguments().getString(ARG_SENDING_EMAIL_ADDRESS);
            mRecipientAdresses = getArguments().getStringArrayList(ARG_RECIPIENT_ADDRESSES);
            mIdentityPoolID = getArguments().getString(ARG_IDENTITY_POOL_ID);
            String regionName = getArguments().getString(ARG_AWS_REGION);
            ArrayList<String> keys = getArguments().getStringArrayList(ARG_CONTEXT_KEYS);
            ArrayList<String> values = getArguments().getStringArrayList(ARG_CONTEXT_VALUES);
            mFeedbackContext = new HashMap<>(keys.size());
            mAskForPhoneNumber = getArguments().getBoolean(ARG_ASK_FOR_PHONE);
            mExplanationText = getArguments().getString(ARG_EXPLANATION_TEXT);

            String key, value;
            // This rebuilds the map by index, so values needs at least as many entries as keys.
            // newInstance guarantees that by adding exactly one value per key. Keys come from a
            // Map's key set, so there are no duplicates to overwrite each other.
            for(int i = 0; i < keys.size(); i++) {
                key = keys.get(i);
                value = values.get(i);
                mFeedbackContext.put(key, value);
            }

            mRegion = Regions.fromName(regionName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_feeback_form, container, false);

        mSubjectField = (EditText)rootView.findViewById(R.id.subjectField);
        mNameField = (EditText)rootView.findViewById(R.id.nameField);
        mPhoneField = (EditText)rootView.findViewById(R.id.phoneField);
        mEmailField = (EditText)rootView.findViewById(R.id.emailField);
        View phoneLabel = rootView.findViewById(R.id.phoneLabel);
        mSubjectSelect = (Spinner)rootView.findViewById(R.id.subjectSelect);
        mMessageField = (EditText)rootView.findViewById(R.id.messageEditField);
        mErrorTextView = (TextView) rootView.findViewById(R.id.errorTextView);
        mErrorLayout = (LinearLayout) rootView.findViewById(R.id.errorLayout);
        mScrollView = (ScrollView) rootView.findViewById(R.id.formScrollView);
        Button submitButton = (Button)rootView.findViewById(R.id.submitButton);
        mExplanationTextField = (TextView)rootView.findViewById(R.id.explanationTextField);
        mExplanationTextField.setMovementMethod(LinkMovementMethod.getInstance());

        // handle OK-button behavior
        // on button click: validate data, and submit it, if it is valid
        submitButton.setOnClickListener(new OkButtonListener(this));

        Button cancelButton = (Button)rootView.findViewById(R.id.cancel_button);
        // Handling cancellation: simply pop the fragment off of the lifecycle list
        cancelButton.setOnClickListener(new CancelButtonListener());

        // show or hide phone fields depending on whether it is required or not
        if(mAskForPhoneNumber){
            mPhoneField.setVisibility(View.VISIBLE);
            phoneLabel.setVisibility(View.VISIBLE);
        }
        else {
            mPhoneField.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
        }

        // prefill and show either the subject field or the spinner
        if(mSubjectSelectionsResourceID == null) {
            mSubjectSelect.setVisibility(View.GONE);
            mSubjectField.setVisibility(View.VISIBLE);
        }
        else {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), mSubjectSelectionsResourceID, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSubjectSelect.setAdapter(adapter);
            mSubjectSelect.setVisibility(View.VISIBLE);
            mSubjectField.setVisibility(View.GONE);

        }

        // prefill, show the explanation text line, make links clickable
        if(mExplanationText != null) {
            mExplanationTextField.setMovementMethod(LinkMovementMethod.getInstance());
            mExplanationTextField.setLinksClickable(true);
            // The explanation is rendered as HTML, and the link movement method makes its links
            // clickable.
            mExplanationTextField.setText(Html.fromHtml(mExplanationText));
        }

        // hide the error message layout
        mErrorLayout.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Collects every failed check into mErrors as (message, view) pairs and returns true only when
     * the list is empty. OkButtonListener reads mErrors afterwards to list the messages and
     * highlight the views.
     */
    public boolean validateFields() {
        // reset all backgrounds from previous iteration
        if (mErrors != null) {
            for (Pair<String, View> p : mErrors) {
                View v = p.second;
                // Clears the error background that the previous failed submit put on this view.
                v.setBackgroundResource(0);
            }
        }

        // reset errors
        mErrors = new ArrayList<>();

        boolean result = false;
        String message = mMessageField.getText().toString();
        // Trimming makes a message of only whitespace count as empty.
        if(message == null || message.trim().length() == 0) {
            mErrors.add(new Pair<>(getContext().getString(R.string.sm_feedback_error_no_message), (View)mMessageField));
        }


        View v;

        // A subject error is raised only when the text field is empty and the spinner reports no
        // selection (-1). The error is attached to whichever of the two is visible, so the right
        // view gets highlighted.
        if((mSubjectField.getText() == null || mSubjectField.getText().length() == 0) && mSubjectSelect.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            if (mSubjectField.getVisibility() != View.GONE) {
                v = mSubjectField;
            } else {
                v = mSubjectSelect;
            }
            mErrors.add(new Pair<>
                    (getContext().getString(R.string.sm_feedback_error_no_subject), v));
        }

        // if the email is not empty, it needs to match the email format
        if(mEmailField.getText().length() != 0
                && !Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText()).matches()) {
            mErrors.add(new Pair<>
                    (getContext().getString(R.string.sm_feedback_error_email_format),
                            (View) mEmailField));
        }

        // the email or, if asked for, the phone number field needs to be filled out
        if ((mEmailField.getText() == null || mEmailField.getText().length() == 0) && (!mAskForPhoneNumber || (mPhoneField.getText() == null || mPhoneField.getText().length() == 0))) {
            if(mEmailField.getText().length() == 0) {
                v = mEmailField;
            } else {
                v = mPhoneField;
            }
            mErrors.add(new Pair<>
                    (getContext().getString(R.string.sm_feedback_error_no_contact_data), v));
        }

        if (mErrors.isEmpty()) {
            result = true;
        }
        return result;
        }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSubmissionFinished(Exception e) {
        // if there is an exception, show the error message, otherwise pop the fragment from the stack
        if (e == null) {
            // On success a toast is shown and the form is popped off the back stack.
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.sm_feedback_submission_successfull), Toast.LENGTH_LONG);
            toast.show();
            getFragmentManager().popBackStack();
        } else {
            // On failure the form stays with the user's input intact. The view scrolls to the top,
            // where the error layout sits.
            mErrorTextView.setText(getActivity().getString(R.string.sm_submission_error_text));
            mErrorLayout.setVisibility(View.VISIBLE);
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }

        // Runs in both branches, closing the dialog opened in OkButtonListener.
        mProgressDialog.dismiss();
    }

    /**
     * Interface for communicating interactions in this fragment to the
     * activity that contains it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Cancel Button OnClickListener. There is no validation for this, this simply pops the fragment off the lifecycle/activity stack
     */
    private class CancelButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FeebackFormFragment.this.getFragmentManager().popBackStack();
        }
    }

    /**
     * Ok Button OnClickListener. This validates the field's information, and if it is valid, it sends the feedback in.
     * In case of errors or problems with the sending process, the user is notified.
     */
    private class OkButtonListener implements View.OnClickListener {

        /**
         * This is the fragment itself, passed in by onCreateView. It is not the outer
         * OnFragmentInteractionListener field of the same name.
         */
        private FeedbackEmailSendingTask.OnSubmissionFinishedListener mListener;

        public OkButtonListener(FeedbackEmailSendingTask.OnSubmissionFinishedListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Builds the error text as the intro, a blank line, then one bullet per error. With
            // two errors this is intro + "\n\n * first\n * second\n".
            if (!validateFields()) {
                StringBuilder sbld = new StringBuilder();
                sbld.append(FeebackFormFragment.this.getContext().getString(R.string.sm_feedback_error_form_errors_intro)).append("\n\n");
                for (Pair<String, View> p : mErrors) {
                    String errorMessage = p.first;
                    sbld.append(" * " + errorMessage + "\n");
                    View theErronoeusView = p.second;
                    // The highlight stays until the next validateFields call resets it.
                    theErronoeusView.setBackgroundResource(R.drawable.error_background);
                }
                mErrorTextView.setText(sbld.toString());
                mErrorLayout.setVisibility(View.VISIBLE);
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            } else {
                // show progress dialog
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getContext().getString(R.string.sm_feedback_progress_dialog_title));
                // The dialog cannot be dismissed by the user. It is closed only in
                // onSubmissionFinished, which must therefore always run after the task is started.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // fetch data, e.g. the user's email address
                String userEmail = mEmailField.getText().toString();
                // fetch data, e.g. the user's phone number
                String userPhone = mPhoneField.getText().toString();
                // fetch data, e.g. the user's name
                String userName = mNameField.getText().toString();
                String subject = null;
                // fetch the subject, either from the subject spinner or from our subject field
                if (mSubjectSelectionsResourceID != null) {
                    // if we should show the subject selection, we check the selection spinner for the selected subject
                    int position = mSubjectSelect.getSelectedItemPosition();
                    if (position != Spinner.INVALID_POSITION) {
                        // The position indexes the same string array the spinner adapter was built
                        // from, so it maps to the entry the user saw. With no selection, subject
                        // stays null.
                        subject = getContext().getResources().getStringArray(mSubjectSelectionsResourceID)[position];
                    }
                } else {
                    // if we don't show the subject selection spinner, but just the text input field, we fetch the subject from there
                    subject = mSubjectField.getText().toString();
                }
                // fetch the user feedback
                String message = mMessageField.getText().toString();

                // build the model for the mustache template, with the data we fetched from the views and the application context
                UserFeedbackData mustacheParams = new UserFeedbackData();
                mustacheParams.user_name = userName;
                mustacheParams.user_email = userEmail;
                mustacheParams.user_phone = userPhone;
                mustacheParams.subject = subject;
                mustacheParams.message = message;
                // This is a Mustache lambda for the templates. The rendered section body is taken
                // as the name of a string resource in the app package, and its localized text is
                // written in its place. If no such resource exists (getIdentifier returns 0),
                // nothing is written and only a warning is logged.
                mustacheParams.translate = new Mustache.Lambda() {
                    @Override
                    public void execute(Template.Fragment frag, Writer out) throws IOException {
                        String key = frag.execute();
                        int resourceID = getContext().getResources().getIdentifier(key, "string", getContext().getPackageName());
                        if (resourceID == 0) {
                            Log.w("SmartMap FeedBack", "resource could not be identified for key " + key + " type string and package " + getContext().getPackageName());
                        } else {
                            String translation = getContext().getString(resourceID);
                            out.write(translation);
                        }
                    }
                };
                String emailSubject = null;

                // prepare the final subject
                if (mMailSubjectPrefix != null) {
                    // The prefix is joined to the subject with no separator. "Feedback: " plus
                    // "Crash" gives "Feedback: Crash". Without a prefix, emailSubject stays null.
                    emailSubject = new StringBuilder().append(mMailSubjectPrefix).append(subject).toString();
                }

                // fetch the given context data
                List<Map<String, String>> context = new ArrayList<>();
                // Each context entry becomes a small map with "key" and "value", so the template
                // can loop over all entries the same way. The caller's entries come in HashMap
                // order, followed by the fixed OS, Device and App Info entries.
                for (String key : mFeedbackContext.keySet()) {
                    Map<String, String> contextData = new HashMap<>();
                    contextData.put("value", mFeedbackContext.get(key));
                    contextData.put("key", key);
                    context.add(contextData);
                }

                // fetch the android version
                Map<String, String> contextData = new HashMap<>();
                contextData.put("key", "OS");
                contextData.put("value", new StringBuilder().append("Android ").append(Build.VERSION.RELEASE).toString());
                context.add(contextData);
                // fetch the phone's device model
                contextData = new HashMap<>();
                contextData.put("key", "Device");
                // For example, manufacturer "Google" and model "Pixel 3" give "Google Pixel 3".
                contextData.put("value", new StringBuilder().append(Build.MANUFACTURER).append(" ").append(Build.MODEL).toString());
                context.add(contextData);


                // fetch application information: package name & version
                try {
                    contextData = new HashMap<>();
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    contextData.put("key", "App Info");
                    contextData.put("value", new StringBuilder().append(pInfo.packageName).append(" ").append(pInfo.versionName).toString());
                    context.add(contextData);
                } catch (PackageManager.NameNotFoundException nnf) {
                    nnf.printStackTrace();
                }

                // set the context
                mustacheParams.context = new ArrayList<>(context);

                // fetch the raw mustache template for both the text and html representation of the mail
                try {
                    InputStream is = getActivity().getApplicationContext().getAssets().open("feedback_content.text.mustache");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder b = new StringBuilder();
                    // readLine strips line terminators, so each line gets its line break back
                    // for the plain-text mail.
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        b.append(line).append('\n');
                    }
                    reader.close();
                    String mustacheTextTemplate = b.toString();

                    InputStream htmlis = getActivity().getApplicationContext().getAssets().open("feedback_content.html.mustache");
                    BufferedReader htmlreader = new BufferedReader(new InputStreamReader(htmlis));
                    StringBuilder hb = new StringBuilder();
                    for (String line = htmlreader.readLine(); line != null; line = htmlreader.readLine()) {
                        hb.append(line);
                    }
                    htmlreader.close();
                    String mustacheHTMLTemplate = hb.toString();

                    // build the sending task and execute it
                    mSendingTask = new FeedbackEmailSendingTask(mustacheTextTemplate, mustacheHTMLTemplate, mustacheParams, emailSubject, mSendingEmailAddress, mRecipientAdresses, mIdentityPoolID, mRegion, getActivity().getApplicationContext());
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // The listener has to be set before execute so the result reaches
                    // onSubmissionFinished.
                    mSendingTask.setListener(mListener);
                    mSendingTask.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    // No task runs, so the form reports the error and closes the progress dialog.
                    mListener.onSubmissionFinished(e);
                }
            }

        }
    }

    public boolean isAskForPhoneNumber() {
        return mAskForPhoneNumber;
    }

    /**
     * onCreate overwrites this value from the arguments, and onCreateView reads it once to show or
     * hide the phone field and its label.
     */
    public void setAskForPhoneNumber(boolean askForPhoneNumber) {
        this.mAskForPhoneNumber = askForPhoneNumber;
    }
}
