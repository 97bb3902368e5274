/*
 * A compound view with a send button and a text field that sends the typed text through an
 * injected sender. The constructor inflates the layout, picks the children by position, injects
 * the sender and subscribes to button taps. Taps are debounced and handled on the main thread.
 * Only text that passes validation is sent, and the field is cleared only after a send succeeds.
 */
package com.garvidor.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvidor.library.xmpp.IMessageSender;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public class SendFieldView extends RelativeLayout {
    @Inject IMessageSender sender;
    private EditText editText;

    public SendFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate ui
        LayoutInflater.from(context).inflate(R.layout.send_message_field, this, true);

        // The layout's first child must be the ImageButton and its second the EditText, or these
        // casts throw.
        ImageButton sendButton = (ImageButton) getChildAt(0);
        editText = (EditText) getChildAt(1);

        // In the layout editor's preview, injection and the tap subscription are skipped, so the
        // view only renders.
        if (!isInEditMode()) {
            init(context);

            setGravity(Gravity.CENTER_VERTICAL);
            RxView.clicks(sendButton)
                    .debounce(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                        // The 300 ms debounce means three quick taps send once, 300 ms after the
                        // last tap.
                        String text = editText.getText().toString();
                        if (isMessageValid(text)) {
                            // A failed send is only logged and keeps the text, so that the
                            // subscription and later taps still work.
                            try {
                                // send the message
                                sender.send(text);
                                // clean the field view
                                editText.setText("");
                            } catch (Exception e) {
                                Timber.e(e, e.getMessage());
                            }
                        }
                    }, e -> {
                        Timber.e(e, e.getMessage());
                    });
            editText.setBackgroundResource(R.drawable.send_field_bg);
        }
    }

    public SendFieldView(Context context) {
        this(context, null);

        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // setup dagger for Injection
        if (Garvidor.getInstance().component == null) {
            // Builds the component lazily when nothing has initialized it yet, since injection
            // below needs it.
            Garvidor.getInstance().initDagger(context);
        }

        Garvidor.getInstance().component.inject(this);
    }

    private boolean isMessageValid(String msg) {
        // Example: 32767 characters pass and 32768 are rejected, as are null and empty text;
        // rejected text stays in the field without any message.
        return !TextUtils.isEmpty(msg) && msg.length() < 32768;
    }
}
