/*
 * Sends one email through Amazon SES on a background thread and reports the outcome on the UI
 * thread. The constructor stores the templates, data, addresses and Cognito settings.
 * doInBackground renders a plain-text body and an HTML body from the two Mustache templates, using
 * the same data object for both. It then signs the request with Cognito identity-pool credentials
 * and sends it. Any failure is kept in one exception field instead of being thrown, and
 * onPostExecute hands that field to the listener, so setListener has to be called before the task
 * completes.
 */
package de.fenvilin.smartmap.gui.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.MessageRejectedException;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.io.FileNotFoundException;
import java.util.List;

public class FeedbackEmailSendingTask extends AsyncTask<Void, Integer, Void> {


    // ===========================================================
    // interfaces
    // ===========================================================
    public interface OnSubmissionFinishedListener {
        /**
         * Receives null when SES accepted the email; otherwise it receives the rendering or SES
         * exception that stopped the send.
         */
        public void onSubmissionFinished(Exception exception);
    }

    // ===========================================================
    // Variables
    // ===========================================================
    private String mMessageTemplateText;
    private String mMessageTemplateHTML;
    private String mSubject;
    private String mIdentityPoolId;
    private String mSendingEmailAdress;
    private OnSubmissionFinishedListener listener;
    /**
     * Outcome passed from the background step to the UI-thread step: null after a successful send,
     * otherwise the exception that was caught.
     */
    private Exception mException;
    private Context mContext;
    /**
     * Single data object rendered into both the text template and the HTML template.
     */
    private Object mMustacheParams;
    private String mMailSubject;
    private boolean success;
    private Regions mRegion;
    private List<String> mRecipientAdresses;

    // ===========================================================
    // Constructors
    // ===========================================================
    public FeedbackEmailSendingTask(String messageTemplateText, String messageTemplateHTML, Object mustacheParams, String mailSubject,
                                    String sendingEmailAdress, List<String> recipients,
                                    String identityPoolId, Regions sesRegion, Context applicationContext) {
        this.mMessageTemplateText = messageTemplateText;
        this.mMessageTemplateHTML = messageTemplateHTML;
        this.mMustacheParams = mustacheParams;
        this.mSubject = mailSubject;
        this.mSendingEmailAdress = sendingEmailAdress;
        this.mRecipientAdresses = recipients;
        this.mIdentityPoolId = identityPoolId;
        this.mContext = applicationContext;
        this.mRegion = sesRegion;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    protected Void doInBackground(Void... params) {

        // Credentials come from the Cognito identity pool in the given region, and the same region
        // is then used for the SES endpoint.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(this.mContext,
                mIdentityPoolId, mRegion);

        ClientConfiguration clientConfiguration = new ClientConfiguration();

        AmazonSimpleEmailServiceClient ses = new AmazonSimpleEmailServiceClient(credentialsProvider);
        ses.setRegion(Region.getRegion(mRegion));
        SendEmailRequest request = new SendEmailRequest();
        Destination d = new Destination();
        d.setToAddresses(mRecipientAdresses);

        // The recipient list also becomes the reply-to list, so a reply goes to the same
        // addresses.
        request.setReplyToAddresses(mRecipientAdresses);
        request.setDestination(d);

        request.setSource(mSendingEmailAdress);
        Message message = new  Message();
        Body b = new Body();
        Content textContent = new Content();
        try {
            // The plain-text body is rendered without HTML escaping. On a rendering error nothing
            // is sent: the method returns early with the exception stored, and onPostExecute still
            // reports it.
            textContent.setData(this.renderMessageBody(this.mMessageTemplateText, this.mMustacheParams, false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.mException = e;
            return null;
        } catch (MustacheException e) {
            e.printStackTrace();
            this.mException = e;
            return null;
        }
        textContent.setCharset("UTF-8");
        b.setText(textContent);

        Content htmlContent = new Content();
        htmlContent.setCharset("UTF-8");
        try {
            // The HTML body uses the same data with its values HTML-escaped; a failure is handled
            // the same way as for the text part.
            htmlContent.setData(this.renderMessageBody(this.mMessageTemplateHTML, this.mMustacheParams, true));
        } catch (FileNotFoundException | MustacheException e) {
            e.printStackTrace();
            this.mException = e;
            return null;
        }
        b.setHtml(htmlContent);
        message.setBody(b);

        Content subject = new Content();
        subject.setData(this.mSubject);
        subject.setCharset("UTF-8");
        message.setSubject(subject);
        request.setMessage(message);


        try {
            ses.sendEmail(request);
            // Clears any earlier value so that the listener and hasError both see success.
            this.mException = null;
        } catch (MessageRejectedException mre) {
            mre.printStackTrace();
            this.mException = mre;
        } catch (AmazonServiceException ase) {
            ase.printStackTrace();
            this.mException = ase;
        } catch (AmazonClientException ace ) {
            ace.printStackTrace();
            this.mException = ace;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the UI thread after doInBackground, including after an early return, and passes
        // either null or the stored exception.
        listener.onSubmissionFinished(this.mException);
    }

    /**
     * The template is compiled again on every call. With the default compiler, a variable missing
     * from data raises MustacheException. Values are HTML-escaped only for the HTML part.
     */
    private String renderMessageBody(String template, Object data, boolean escapeHTML) throws FileNotFoundException, MustacheException {
        Template tmpl = Mustache.compiler().escapeHTML(escapeHTML).compile(template);
        return tmpl.execute(data);
    }

    /**
     * Returns false until doInBackground has recorded a failure, so the result only means
     * something once the task has finished.
     */
    public boolean hasError() {
        return this.mException != null;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public OnSubmissionFinishedListener getListener() {
        return listener;
    }

    public void setListener(OnSubmissionFinishedListener listener) {
        this.listener = listener;
    }
}
