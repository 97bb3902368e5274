/*
 * Robolectric tests for GarvidorRecyclerViewAdapter: row kinds, day headers, read marking, stable
 * item ids, and remove with undo against the library's database. They also test the UTC timestamp
 * helpers and download temp-file handling. setUp resets the library, stores user "anna" and
 * creates a PluginHost, whose activity hosts the lists. The row and file helpers write straight to
 * the database, so adapter reads and writes can be checked there. Some tests replace RxJava's io
 * scheduler or error handler, and tearDown resets those hooks so they don't carry into later
 * tests.
 */
package com.garvidor.library;

import static com.garvidor.library.GarvidorTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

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
import com.garvidor.library.util.DownloadUtils;
import com.garvidor.library.util.TimestampUtils;
import com.garvidor.library.xmpp.models.OutgoingMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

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

    @After
    public void tearDown() {
        // Without this reset, a TestScheduler or trampoline installed by one test would keep
        // running io work in the next.
        RxJavaPlugins.reset();
    }

    /**
     * Incoming rows come from the backend to "anna"; outgoing rows come from anna's address to
     * OutgoingMessage.GARVIDOR. Each row is stored before it is returned.
     */
    private GarvidorDbMessage row(String uuid, String time, String state, boolean incoming) {
        GarvidorDbMessage message = GarvidorDbMessage.builder().uuid(uuid).body("text " + uuid)
                .sender(incoming ? "backend@xmpp.vendor.example/Server" : "anna@push1-2.xmpp.messaging.example/Mobile")
                .recipient(incoming ? "anna" : OutgoingMessage.GARVIDOR.toString())
                .state(state).serverSentTime(time).previewText("preview " + uuid).build();
        db.put(message).blockingGet();
        return message;
    }

    private GarvidorFile file(String messageId, String type) {
        // The file record is linked to its message by messageId, and its type decides whether a
        // row shows as image or PDF.
        GarvidorFile file = GarvidorFile.builder().messageId(messageId).filename(messageId).type(type).size(10)
                .remoteUri("file:///nowhere/" + messageId).build();
        db.insertOrUpdateFile(file).blockingGet();
        return file;
    }

    private static GarvidorRecyclerViewAdapter adapter() {
        return new GarvidorRecyclerViewAdapter(new GarvidorRecyclerViewAdapter.ActionListener() {
            @Override
            public void onImageClick(GarvidorMessage message) {
            }

            @Override
            public void onPdfClick(GarvidorMessage message) {
            }
        });
    }

    private static List<GarvidorMessage> messages(GarvidorDbMessage... rows) {
        List<GarvidorMessage> messages = new ArrayList<>();
        for (GarvidorDbMessage row : rows) {
            messages.add(GarvidorMessage.create(row));
        }
        return messages;
    }

    /**
     * Item ids are the hashCode of each message id, so this checks both the order and the identity
     * of rows. For example, "earlier".hashCode() must be the id at position 0.
     */
    private static void assertIds(GarvidorRecyclerViewAdapter adapter, String... ids) {
        assertEquals(ids.length, adapter.getItemCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals("row " + i, ids[i].hashCode(), adapter.getItemId(i));
        }
    }

    private Callback<Integer> recordTo(AtomicReference<Integer> removed) {
        return new Callback<Integer>() {
            @Override
            public void success(Integer count) {
                removed.set(count);
            }

            @Override
            public void failure(Throwable throwable) {
                // Failure is thrown as an AssertionError, so a failed database call fails the test
                // instead of leaving the reference null.
                throw new AssertionError(throwable);
            }
        };
    }

    @Test
    public void storedMessagesShowByKindWithDayHeadersAndRemoveCanBeUndone() throws Exception {
        // Six rows are stored, but the list call returns three. After the three adds below, the
        // adapter holds six rows, the count undo later awaits.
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
        // Only the first row of each day shows a header. Row 0 starts the first day and row 2
        // starts the second; the other rows share a day with the row above.
        int[] header = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        for (int i = 0; i < kinds.length; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertEquals("row " + i, kinds[i], holder.getClass());
            assertEquals("day header of row " + i, header[i], ((BaseMessageViewHolder) holder).dailyTimestamp.getVisibility());
        }

        // showing a received message marks it read
        await("read time of the shown message", () -> db.get("in-image").blockingGet().read() != null);

        AtomicReference<Integer> removed = new AtomicReference<>();
        // Removing position 0 deletes in-text from the database, passes a count of 1 to the
        // callback and leaves five rows.
        adapter.remove(0, recordTo(removed));
        await("the removal", () -> removed.get() != null);
        assertEquals(Integer.valueOf(1), removed.get());
        assertEquals(5, adapter.getItemCount());
        assertNull(db.get("in-text").blockingGet());

        // Undo puts back both the stored row and the adapter row. After layout, position 0 is
        // again the received text holder.
        adapter.undo();
        await("the undo", () -> adapter.getItemCount() == 6);
        assertNotNull(db.get("in-text").blockingGet());
        layout(list);
        assertEquals(ReceivedMessageViewHolder.class, list.findViewHolderForAdapterPosition(0).getClass());
    }

    @Test
    public void theReadUpdateAndARemovalKeepToTheirMessageWhenAMessageComesInMeanwhile() throws Exception {
        GarvidorDbMessage early = row("early", "2026-01-10T10:00:00Z", "OPENED_CONFIRMED", true);
        GarvidorDbMessage unread = row("unread", "2026-01-10T11:00:00Z", "RECEIVED_CONFIRMED", true);
        GarvidorDbMessage earlier = row("earlier", "2026-01-10T09:00:00Z", "OPENED_CONFIRMED", true);
        GarvidorDbMessage earliest = row("earliest", "2026-01-10T08:00:00Z", "OPENED_CONFIRMED", true);
        GarvidorRecyclerViewAdapter adapter = adapter();
        // This runs before io is replaced. Under a TestScheduler, blocking on io work would wait
        // until triggerActions is called.
        adapter.timeProvider.now().blockingGet();
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);

        // Only early (10:00) and unread (11:00) are shown at first. unread still has no read time,
        // so binding it queues a read update on io.
        adapter.set(messages(early, unread));
        RecyclerView list = new RecyclerView(host.activity);
        list.setLayoutManager(new LinearLayoutManager(host.activity));
        list.setAdapter(adapter);
        layout(list);
        // an earlier message comes in before the read update of the shown row has run
        adapter.add(GarvidorMessage.create(earlier));
        await("the read time", () -> {
            io.triggerActions();
            return db.get("unread").blockingGet().read() != null;
        });
        assertIds(adapter, "earlier", "early", "unread");

        AtomicReference<Integer> removed = new AtomicReference<>();
        // Position 1 is early. The add of earliest (08:00) shifts it to 2 before the delete runs.
        // The final ids and the missing early row show the delete kept to its message.
        adapter.remove(1, recordTo(removed));
        adapter.add(GarvidorMessage.create(earliest));
        await("the removal", () -> {
            io.triggerActions();
            return removed.get() != null;
        });
        assertIds(adapter, "earliest", "earlier", "unread");
        assertNull(db.get("early").blockingGet());
    }

    @Test
    public void undoPutsBackOnlyTheLastRemovedMessageWithItsOwnRow() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Errors RxJava can't deliver go to this list. The final assert requires that none
        // happened.
        RxJavaPlugins.setErrorHandler(errors::add);
        // Trampoline runs io work at once on the calling thread, so each step is finished before
        // the next line.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        GarvidorDbMessage first = row("first", "2026-01-10T10:00:00Z", "OPENED_CONFIRMED", true);
        GarvidorRecyclerViewAdapter adapter = adapter();
        // Undo with nothing removed must leave the adapter empty.
        adapter.undo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getItemCount());

        // the second message has no stored row, so its removal finds nothing to delete
        List<GarvidorMessage> shown = messages(first);
        shown.add(GarvidorMessage.builder().id("second").body("b").sender("backend@xmpp.vendor.example/Server")
                .sentTime("2026-01-10T11:00:00Z").state("OPENED_CONFIRMED").previewText("b").build());
        adapter.set(shown);
        AtomicReference<Integer> removed = new AtomicReference<>();
        adapter.remove(0, recordTo(removed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), removed.get());
        // The second removal takes "second", which has no stored row. The reference still holds
        // the first count and is not checked again.
        adapter.remove(0, recordTo(removed));
        adapter.undo();
        shadowOf(Looper.getMainLooper()).idle();

        // Undo restores only the last removal. "second" returns, and "first" stays deleted from
        // both the adapter and the database.
        assertNull(db.get("first").blockingGet());
        assertIds(adapter, "second");
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void aRecycledRowHidesTheTitleAndSenderThatItsNewMessageHasNot() throws Exception {
        GarvidorRecyclerViewAdapter adapter = adapter();
        FrameLayout parent = new FrameLayout(host.activity);
        for (String type : new String[]{"image/png", "application/pdf"}) {
            adapter.set(Arrays.asList(GarvidorMessage.create(row("titled", "2026-01-10T10:00:00Z", "OPENED_CONFIRMED", true),
                    file("titled", type))));
            // The holder is created and bound by hand and then bound again below. This reuses one
            // instance the way a recycled row is reused.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
            adapter.bindViewHolder(holder, 0);
            BaseMessageViewHolder row = (BaseMessageViewHolder) holder;
            View title = holder instanceof ImageMessageViewHolder ? ((ImageMessageViewHolder) holder).title : ((PDFMessageViewHolder) holder).title;
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals(View.VISIBLE, row.sender.getVisibility());

            // The new message has an empty sender and preview text and the same file type. Title
            // and sender must both go from visible to hidden on the reused holder.
            adapter.set(Arrays.asList(GarvidorMessage.builder().id("plain").body("b").sender("")
                    .sentTime("2026-01-10T11:00:00Z").state("OPENED_CONFIRMED").previewText("")
                    .file(file("plain", type)).build()));
            adapter.bindViewHolder(holder, 0);
            assertEquals(type, View.GONE, title.getVisibility());
            assertEquals(type, View.GONE, row.sender.getVisibility());
        }
    }

    @Test
    public void timesAreReadAndWrittenInUtcOnADeviceInAnotherZone() {
        TimeZone zone = TimeZone.getDefault();
        // Under GMT+2, reading the epoch string as local time would give -7,200,000 ms instead of
        // 0. Formatting new Date(0) as local time would show 02:00 instead of midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            assertEquals(0L, TimestampUtils.getUTCDateFromISO8601String("1970-01-01T00:00:00Z").getTime());
            assertEquals("1970-01-01T00:00:00Z", TimestampUtils.getISO8601StringFromDate(new Date(0)));
        } finally {
            // The default zone is restored in finally, so a failed assert can't leave GMT+2 in
            // place for other tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aNewDownloadDropsTheStaleTempFileAndKeepsTheFinishedOne() throws Exception {
        GarvidorFile statement = GarvidorFile.builder().messageId("m-1").filename("statement.pdf").type("application/pdf")
                .size(10).remoteUri("http://127.0.0.1/statement.pdf").build();
        File done = new File(DownloadUtils.getDownloadPathByGarvidorFile(statement));
        File tmp = new File(DownloadUtils.getDownloadTmpPathByGarvidorFile(statement));
        done.getParentFile().mkdirs();
        // Both the finished file and a stale temp file exist, each holding one byte, before the
        // download is started.
        for (File file : new File[]{done, tmp}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
        }

        DownloadUtils.downloadGarvidorFile(host.activity, statement);

        assertTrue(done.exists());
        assertFalse(tmp.exists());
    }

    private static void layout(RecyclerView list) {
        // The list is measured exactly 1080 by 20000. With that height every row is laid out, so
        // findViewHolderForAdapterPosition returns a holder for each position instead of null for
        // rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }
}
