/*
 * Wraps an Android Dialog as the fingerprint popup and fills its layout, title, message, icon and
 * cancel-button text with resources looked up by key through ResourceLoader. The methods that
 * change the message all go through setMessage, which writes nothing until loadAll has found the
 * message view. setButtonListener has to be called before loadAll for the cancel button to get a
 * listener.
 */
package com.talvarix.fingerprint;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvarix.auth.fingerprint.ResourceLoader;
import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.ui.resource.ViewResource;

/**
 * Custom Dialog-like class for fingerprint authentication popup.
 * Loads its layout, texts and image through the ResourceLoader class.
 */
public class FingerprintDialog extends ResourceLoader{

    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private View.OnClickListener buttonListener;

    public FingerprintDialog(ContextWrapper context, Dialog dialog) throws ServiceException {
        super(context);
        this.dialog = dialog;
    }

    public void loadAll() throws ServiceException {
        // The no-title feature must be requested before setContentView, or Android rejects the
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int contentViewId = (int) getResource(SimpleStringDecoder.decode("40073D263240"));
        dialog.setContentView(contentViewId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither an outside touch nor the back key closes the dialog, so closing is left to the
        // cancel button and the authenticator's dismiss calls.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        titleView = (TextView) new ViewResource(SimpleStringDecoder.decode("440D350D1159501F61"))
                .loadInto(dialog, context)
                .getValue();
        titleView.setText((String) getResource(SimpleStringDecoder.decode("430D2E152E526A0E20134729415F21")));

        messageView = (TextView) new ViewResource(SimpleStringDecoder.decode("440D350D1159501F62"))
                .loadInto(dialog, context)
                .getValue();
        messageView.setText((String) getResource(SimpleStringDecoder.decode("430D2E152E526A0E20134034545D2052177839260133022C31")));

        ImageView fingerprintIconView = (ImageView) new ViewResource(SimpleStringDecoder.decode("59052C1E22665C0D277D"))
                .loadInto(dialog, context)
                .getValue();
        fingerprintIconView.setImageDrawable((Drawable) getResource(SimpleStringDecoder.decode("5618")));

        Button cancelButton = (Button) new ViewResource(SimpleStringDecoder.decode("521C232624515B0B3520"))
                .loadInto(dialog, context)
                .getValue();
        cancelButton.setText((String) getResource(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C224031452137062F0D")));
        // Uses whatever listener is set at this moment, so a later setButtonListener call does not
        // reach the button.
        cancelButton.setOnClickListener(buttonListener);

    }

    public void setButtonListener(View.OnClickListener listener){
        this.buttonListener = listener;
    }

    private void setMessage(String message) {
        if (messageView != null)
            messageView.setText(message);
    }

    /**
     * Takes a resource key rather than display text, and the looked-up string becomes the message.
     */
    protected void showError(String messageKey) {
        setMessage((String) getResource(messageKey));
    }

    protected void showWarning(String messageKey) {
        setMessage((String) getResource(messageKey));
    }

    protected void updateTimer(long millisUntilFinished) {
        StringBuilder builder = new StringBuilder();
        builder.append(getResource(SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C273B2B5A5A5B55")));
        // Integer division: 20100 ms shows 20 seconds, and anything under 2000 ms, such as 1900,
        // takes the single-second branch.
        long secondsUntilFinished = millisUntilFinished / 1000;
        if (secondsUntilFinished <= 1){
            builder.append(SimpleStringDecoder.decode("10252C172451151D3E6C4025565C2A5401"));
        } else{
            builder.append(SimpleStringDecoder.decode("10252C1724515B0770"));
            builder.append(String.valueOf(secondsUntilFinished));
            builder.append(SimpleStringDecoder.decode("101B281A285E5101"));
        }

        setMessage(builder.toString());
    }

    protected void showInfo(String messageKey) {
        setMessage((String) getResource(messageKey));
    }

    /**
     * Returns false when no dialog was given; the authenticator's timers check this before writing
     * to the dialog.
     */
    protected boolean isShowing() {
        if (dialog != null)
            return dialog.isShowing();
        return false;
    }


}
