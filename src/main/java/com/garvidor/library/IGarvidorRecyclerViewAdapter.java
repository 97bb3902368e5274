/*
 * Declares the settings and list edits an app can apply to the message list adapter. Removal
 * reports its result through a Callback instead of returning it.
 */
package com.garvidor.library;

import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.messages.GarvidorMessage;

import java.util.List;

/**
 * What an app can do with the message list adapter.
 */
public interface IGarvidorRecyclerViewAdapter {
    void setClipboardToast(boolean clipboardToast);

    void setUrlInPlainMessagesClickable(boolean urlInPlainMessageClickable);

    void set(List<GarvidorMessage> messages);

    /**
     * The outcome arrives later through the Callback's success or failure instead of as a return
     * value.
     */
    void remove(int index, Callback<Integer> callback);

    void add(GarvidorMessage message);

    void undo();
}
