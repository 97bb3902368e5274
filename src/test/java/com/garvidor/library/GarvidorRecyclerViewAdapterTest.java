package com.garvidor.library;

import static com.garvidor.library.GarvidorTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.ui.BaseMessageViewHolder;
import com.garvidor.library.ui.ReceivedMessageViewHolder;
import com.garvidor.library.ui.SentMessageViewHolder;
import com.garvidor.library.ui.adapter_delegates.ImageMessageViewHolder;
import com.garvidor.library.ui.adapter_delegates.PDFMessageViewHolder;
import com.garvidor.library.xmpp.models.OutgoingMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import uc.talvarix.PluginHost;

@RunWith(RobolectricTestRunner.class)
public class GarvidorRecyclerViewAdapterTest {
    private PluginHost host;
    private IGarvidorDatabase db;

    @Before
    public void setUp() throws Exception {
        GarvidorTestSupport.reset();
        host = new PluginHost();
        db = GarvidorTestSupport.db();
        GarvidorTestSupport.users().setUser(new User("anna", "secret")).blockingGet();
    }

    private GarvidorDbMessage row(String uuid, String time, String state, boolean incoming) {
        GarvidorDbMessage message = GarvidorDbMessage.builder().uuid(uuid).body("text " + uuid)
                .sender(incoming ? "backend@xmpp.vendor.example/Server" : "anna@push1-2.xmpp.messaging.example/Mobile")
                .recipient(incoming ? "anna" : OutgoingMessage.GARVIDOR.toString())
                .state(state).serverSentTime(time).previewText("preview " + uuid).build();
        db.put(message).blockingGet();
        return message;
    }

    private GarvidorFile file(String messageId, String type) {
        GarvidorFile file = GarvidorFile.builder().messageId(messageId).filename(messageId).type(type).size(10)
                .remoteUri("file:///nowhere/" + messageId).build();
        db.insertOrUpdateFile(file).blockingGet();
        return file;
    }

    @Test
    public void storedMessagesShowByKindWithDayHeadersAndRemoveCanBeUndone() throws Exception {
        row("in-text", "2026-01-10T11:00:00Z", "OPENED_CONFIRMED", true);
        row("in-image", "2026-01-10T12:00:00Z", "RECEIVED_CONFIRMED", true);
        file("in-image", "image/png");
        row("in-pdf", "2026-01-11T10:00:00Z", "OPENED_CONFIRMED", true);
        file("in-pdf", "application/pdf");
        GarvidorDbMessage outText = row("out-text", "2026-01-11T11:00:00Z", "SENT_CONFIRMED", false);
        GarvidorDbMessage outImage = row("out-image", "2026-01-11T12:00:00Z", "SENT", false);
        GarvidorDbMessage outPdf = row("out-pdf", "2026-01-11T13:00:00Z", "SENT_CONFIRMED", false);

        AtomicReference<List<GarvidorMessage>> loaded = new AtomicReference<>();
        Garvidor.getInstance().getMessagesAsList(new Callback<List<GarvidorMessage>>() {
            @Override
            public void success(List<GarvidorMessage> result) {
                loaded.set(result);
            }

            @Override
            public void failure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        await("the stored list", () -> loaded.get() != null);
        assertEquals(3, loaded.get().size());

        GarvidorRecyclerViewAdapter adapter = new GarvidorRecyclerViewAdapter(new GarvidorRecyclerViewAdapter.ActionListener() {
            @Override
            public void onImageClick(GarvidorMessage message) {
            }

            @Override
            public void onPdfClick(GarvidorMessage message) {
            }
        });
        adapter.set(new ArrayList<>(loaded.get()));
        // sent messages arrive one by one, as the app adds them from the sent broadcasts
        adapter.add(GarvidorMessage.create(outPdf, file("out-pdf", "application/pdf")));
        adapter.add(GarvidorMessage.create(outText));
        adapter.add(GarvidorMessage.create(outImage, file("out-image", "image/jpeg")));

        RecyclerView list = new RecyclerView(host.activity);
        list.setLayoutManager(new LinearLayoutManager(host.activity));
        list.setAdapter(adapter);
        layout(list);

        Class<?>[] kinds = {ReceivedMessageViewHolder.class, ImageMessageViewHolder.class, PDFMessageViewHolder.class,
                SentMessageViewHolder.class, ImageMessageViewHolder.class, PDFMessageViewHolder.class};
        int[] header = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        for (int i = 0; i < kinds.length; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertEquals("row " + i, kinds[i], holder.getClass());
            assertEquals("day header of row " + i, header[i], ((BaseMessageViewHolder) holder).dailyTimestamp.getVisibility());
        }

        // showing a received message marks it read
        await("read time of the shown message", () -> db.get("in-image").blockingGet().read() != null);

        AtomicReference<Integer> removed = new AtomicReference<>();
        adapter.remove(0, new Callback<Integer>() {
            @Override
            public void success(Integer count) {
                removed.set(count);
            }

            @Override
            public void failure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        await("the removal", () -> removed.get() != null);
        assertEquals(Integer.valueOf(1), removed.get());
        assertEquals(5, adapter.getItemCount());
        assertNull(db.get("in-text").blockingGet());

        adapter.undo();
        await("the undo", () -> adapter.getItemCount() == 6);
        assertNotNull(db.get("in-text").blockingGet());
        layout(list);
        assertEquals(ReceivedMessageViewHolder.class, list.findViewHolderForAdapterPosition(0).getClass());
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }
}
