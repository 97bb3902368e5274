/*
 * Holds an in-memory list of messages for a RecyclerView and hands view creation and binding to
 * adapter delegates chosen per item. Messages enter through set() or add(), which can cap the list
 * at messageCountLimit and order it by sent date. remove() deletes a message from the database and
 * the list, and undo() restores it from the two undoable fields that remove() fills. Binding a
 * received message also marks it read: the list entry is swapped on the main thread, the read time
 * is written to the database on an io thread, and the adapter then refreshes.
 */
package com.garvidor.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garvidor.common.Preconditions;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.time.ITimeProvider;
import com.garvidor.library.ui.adapter_delegates.EmptyAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.IncomingImageAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.IncomingMessageAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.IncomingPDFAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.OutgoingImageAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.OutgoingMessageAdapterDelegate;
import com.garvidor.library.ui.adapter_delegates.OutgoingPDFAdapterDelegate;
import com.garvidor.library.util.Messages;
import com.garvidor.library.util.TimestampUtils;
import com.garvidor.library.util.UnitConverter;
import com.garvidor.library.xmpp.XmppOpenMessageManager;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager;

import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class GarvidorRecyclerViewAdapter extends RecyclerView.Adapter
        implements IGarvidorRecyclerViewAdapter {

    /**
     * Backing list for every position the RecyclerView asks about; add() replaces it with the list
     * the sort returns, so other code must not keep the old reference.
     */
    private List<GarvidorMessage> messages = new ArrayList<>();

    /**
     * Built once in the constructor; gives each message its view type, view holder and binding,
     * with EmptyAdapterDelegate for messages that no other delegate takes.
     */
    private final AdapterDelegatesManager<List<GarvidorMessage>> delegatesManager;

    /**
     * Upper bound on list size; null means no cap. Only set() and add() apply it, so a lower value
     * set later leaves the current list as it is until the next set() or add().
     */
    private Integer messageCountLimit;

    /**
     * Message last passed to remove(), kept so undo() can add it back; it is set before the
     * database lookup starts.
     */
    private GarvidorMessage undoableMessage;
    /**
     * Database row of that message, filled in only after db.get succeeds; undo() compares its uuid
     * with undoableMessage.id() so it never restores a row saved for a different message.
     */
    private GarvidorDbMessage undoableDbMessage;

    @Inject
    IGarvidorDatabase db;
    @Inject
    ITimeProvider timeProvider;
    @Inject
    XmppOpenMessageManager openMessageManager;
    @Inject
    UnitConverter unitConverter;

    /**
     * Read once by the constructor when it builds the two text delegates.
     */
    boolean clipboardToast = true;
    boolean isUrlInPlainMessagesClickable = true;

    public GarvidorRecyclerViewAdapter(ActionListener listener) {
        ((ApplicationComponent) (Garvidor.getInstance().component)).inject(this);
        // Stable ids come from getItemId, which hashes the message id, so rows keep their identity
        // across full refreshes.
        setHasStableIds(true);
        // A null listener is rejected here, before the image and PDF delegates that take it are
        // built.
        Preconditions.checkNotNull(listener);
        delegatesManager = new AdapterDelegatesManager<>();
        delegatesManager.addDelegate(new IncomingMessageAdapterDelegate(clipboardToast,
                isUrlInPlainMessagesClickable)).addDelegate(new OutgoingMessageAdapterDelegate(clipboardToast,
                isUrlInPlainMessagesClickable))
                        .addDelegate(new IncomingImageAdapterDelegate(listener))
                        .addDelegate(new OutgoingImageAdapterDelegate(listener))
                        .addDelegate(new IncomingPDFAdapterDelegate(listener))
                        .addDelegate(new OutgoingPDFAdapterDelegate(listener));
        delegatesManager.setFallbackDelegate(new EmptyAdapterDelegate());
    }

    public void setMessageCountLimit(Integer messageCountLimit) {
        this.messageCountLimit = messageCountLimit;
    }

    @Override
    public void setClipboardToast(boolean clipboardToast) {
        this.clipboardToast = clipboardToast;
        //TODO, recreate AdapterDelegateManager to apply this modification
    }

    @Override
    public void setUrlInPlainMessagesClickable(boolean urlInPlainMessageClickable) {
        isUrlInPlainMessagesClickable = urlInPlainMessageClickable;
        //TODO, recreate AdapterDelegateManager to apply this modification
    }

    /**
     * Receives taps on image and PDF messages; the constructor passes it to the four image and PDF
     * delegates.
     */
    public interface ActionListener {
        void onImageClick(GarvidorMessage message);
        void onPdfClick(GarvidorMessage message);
    }

    @Override
    public long getItemId(int idx) {
        // Out-of-range positions still get a fixed id instead of failing
        GarvidorMessage msg = null;

        try {
            msg = messages.get(idx);
        } catch (IndexOutOfBoundsException ignored) { }

        // The id comes from the message id alone, so it stays the same when an entry is replaced
        // by a copy with the same id, as add() and the read-time swap do.
        return msg != null ? msg.id().hashCode() : "null".hashCode();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            return delegatesManager.getItemViewType(messages, position);
        } catch (IndexOutOfBoundsException e) {
            // A position past the end gets the fixed view type Integer.MAX_VALUE - 1 instead of
            // letting the exception escape.
            return Integer.MAX_VALUE - 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Skip positions that are out of range
        if (position >= messages.size()) return;

        delegatesManager.onBindViewHolder(messages, position, holder);

        // Runs after every bind, so each time a received message is shown it may start a read-time
        // update; once its list entry is OPENED_CONFIRMED, later binds skip it.
        notifyReadPlainMessage(position);
    }

    /**
     * Marks a shown message as read. Example: a message in state OPENED is bound; map swaps in a
     * copy with that readTime and state OPENED_CONFIRMED at its current index, the database gets
     * the same readTime, and the emitted string goes to notifyMessageOpened before a full refresh.
     */
    private void notifyReadPlainMessage(final int position){
        GarvidorMessage message;
        try {
            message = messages.get(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if (message == null) {
            return;
        }

        if (message.state().equals("RECEIVED_CONFIRMED")
                || message.state().equals("OPENED")) {

            // Final copies so the anonymous functions below can capture them.
            final GarvidorMessage finalMessage = message;
            final GarvidorRecyclerViewAdapter adapter = this;

            // The list swap in map runs on the main thread, where the list is read and changed;
            // the database write runs on the io thread. The result is handled on the main thread.
            timeProvider.now()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Function<Date, String>() {
                        @Override
                        public String apply(@NonNull Date date) throws Exception {
                            String readTime = TimestampUtils.getISO8601StringFromDate(date);
                            GarvidorMessage newMessage = finalMessage
                                    .withReadTime(readTime)
                                    .withState("OPENED_CONFIRMED");

                            // The message is looked up again, as the list may have changed since
                            // the bind; replacing it keeps the list size and order unchanged.
                            int index = adapter.alreadyInTheList(finalMessage);
                            // If the message has left the list, only the database is updated.
                            if (index != -1) {
                                adapter.messages.set(index, newMessage);
                            }
                            return readTime;
                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Function<String, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(@NonNull String readTime) throws Exception {
                            // The row is matched by the original message's id; the value it emits
                            // is what the subscriber passes on as the uuid.
                            return adapter.db.updateReadTime(finalMessage.id(), readTime);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(@NonNull String uuid) throws Exception {
                                Garvidor.getInstance().notifyMessageOpened(uuid);
                                // The full refresh rebinds every row, but the swapped entry is now
                                // OPENED_CONFIRMED, so binding it does not start another update.
                                adapter.notifyDataSetChanged();
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(@NonNull Throwable e) throws Exception {
                                   // Errors from either step are only logged; a swap already made
                                   // in map stays in the list even if the database write fails.
                                   Timber.e(e,"notifyReadPlainMessage error: %s", e.getMessage());
                               }
                           }
                    );
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces the whole list; null leaves it empty. With a cap of 3 and 10 incoming messages, the
     * input goes to the sort and subList(7, 10) keeps its last three; at or under the cap the
     * messages are copied in as given, without sorting.
     */
    @Override
    public void set(@Nullable List<GarvidorMessage> messages) {
        this.messages.clear();

        if (messages != null) {
            if (messageCountLimit != null && messageCountLimit < messages.size()) {
                Messages.sortMessagesBySentDate(messages);
                this.messages.addAll(messages.subList(messages.size() - messageCountLimit, messages.size()));
            } else {
                this.messages.addAll(messages);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Empties the list with one range-removal notice; an empty list sends no notice.
     */
    public void clear() {
        int size = messages.size();
        if (size > 0) {
            messages.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * index must be valid now, or messages.get throws before anything starts. undoableMessage
     * changes at once, while undoableDbMessage changes only once the row is read, so an undo() in
     * between finds mismatched uuids and does nothing. If db.get finds no row, the chain completes
     * empty and neither callback method is called.
     */
    @Override
    public void remove(final int index, final Callback<Integer> callback) {
        final GarvidorMessage message = messages.get(index);
        undoableMessage = message;
        final GarvidorRecyclerViewAdapter adapter = this;

        db.get(message.id())
                .doOnSuccess(new Consumer<GarvidorDbMessage>() {
                    @Override
                    public void accept(@NonNull GarvidorDbMessage dbMessage) throws Exception {
                        undoableDbMessage = dbMessage;
                    }
                })
                .flatMap(new Function<GarvidorDbMessage, MaybeSource<Integer>>() {
                    @Override
                    public MaybeSource<Integer> apply(@NonNull GarvidorDbMessage dbMessage) throws Exception {
                        // The delete starts only after the row has been saved for undo.
                        return adapter.db.delete(message.id()).toMaybe();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Integer>() {
                            @Override
                            public void accept(Integer count) throws Exception {
                                // Exactly one deleted row removes the item at its current
                                // position, looked up again as the list may have changed; any other
                                // count, or a message no longer listed, forces a full refresh. The
                                // callback gets the count in both cases.
                                int current = adapter.alreadyInTheList(message);
                                if (count == 1 && current != -1) {
                                    Timber.d("Removed message: " + message.toString());
                                    adapter.messages.remove(current);
                                    adapter.notifyItemRemoved(current);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                callback.success(count);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.failure(throwable);
                            }
                        }
                );
    }

    /**
     * Adds a new message or updates a listed one with the same id; null is ignored. With a cap of
     * 50 and 50 messages listed, index 0 is removed first, which is the oldest only if the list is
     * already sorted, then the new message is appended, the list sorted, and its insert reported
     * at the index the sort gave it.
     */
    @Override
    public void add(GarvidorMessage message) {
        if (message == null) {
            return;
        }

        int index = alreadyInTheList(message);
        if (index == -1) {
            Timber.d("Adding %s", message.body());
            // Before inserting we check if number of messages has exceeded the max number of messages
            // to contemplate, if so we remove the oldest one
            if (messageCountLimit != null && messages.size() >= messageCountLimit) {
                messages.remove(0);
                notifyItemRemoved(0);
            }

            messages.add(message);
            // The insert position is searched in this sorted list, not taken from the append.
            messages = Messages.sortMessagesBySentDate(messages);
            notifyItemInserted(alreadyInTheList(message));
        } else {

            // An existing entry is replaced only for the SENT to SENT_CONFIRMED step; any other
            // duplicate, including a repeat of the same state, is dropped without a notice.
            GarvidorMessage alreadyMessage = messages.get(index);
            if (alreadyMessage.id().equals(message.id())
                    && alreadyMessage.state().equals("SENT")
                    && message.state().equals("SENT_CONFIRMED")) {
                messages.set(index, message);
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Linear search by id, returning the first matching index or -1. A null id on either side
     * never matches, so add() treats a message with a null id as new every time.
     */
    private int alreadyInTheList(@NonNull GarvidorMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            GarvidorMessage m;
            if ((m = messages.get(i)) != null && m.id() != null && message.id() != null &&
                    m.id().equals(message.id())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void undo() {
        final GarvidorRecyclerViewAdapter adapter = this;
        // Nothing is restored until the row of the last removed message has been read.
        if (undoableDbMessage == null || !undoableDbMessage.uuid().equals(undoableMessage.id())) {
            return;
        }
        // Restores the saved database row, then re-adds the message through add(), which applies
        // the cap and the sort. A failed write is only logged.
        db.put(undoableDbMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // add() drops the message if it is already listed, for example on a second
                        // undo() with the same saved fields, since neither field is cleared here.
                        adapter.add(undoableMessage);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        Timber.e(e, "undo error: %s", e.getMessage());
                    }
                });
    }
}
