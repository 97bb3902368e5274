/*
 * Checks GarvidorDatabase and StorageManager inside Robolectric's Android environment. Messages
 * are stored, read back, updated and queried; file rows are upserted and deleted along with their
 * message; and StorageManager round-trips a notification. Each call returns an RxJava type, and
 * blockingGet, blockingFirst and blockingAwait turn it into a direct result, so every assertion
 * sees finished work.
 */
package com.garvidor.library.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.notifications.Notification;
import com.garvidor.library.storage.models.GarvidorDbMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarvidorDatabaseTest {
    private Context context;
    private GarvidorDatabase db;

    /**
     * Each test builds a new GarvidorDatabase on the Robolectric application, and Robolectric
     * gives each test a fresh application environment.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new GarvidorDatabase(context);
    }

    /**
     * Fills every column except read and readAck, which the caller passes. Every message gets the
     * same recipient, which the getAll checks rely on.
     */
    static GarvidorDbMessage message(String uuid, String state, String read, String readAck) {
        return GarvidorDbMessage.builder().uuid(uuid).body("body " + uuid).sender("backend@xmpp.vendor.example/Server")
                .recipient("anna").state(state).serverSentTime("2026-01-10T12:00:00Z").previewText("preview " + uuid)
                .read(read).readAck(readAck).receivedAck("2026-01-10T12:00:01Z").subject("s").build();
    }

    @Test
    public void everyColumnIsStoredAndReadBackAndUpdatesAnswerTheUuidOrMinusOne() {
        GarvidorDbMessage stored = message("m1", "RECEIVED", null, null);
        // put answers a positive number on success, so > 0 is the success check.
        assertTrue(db.put(stored).blockingGet() > 0);

        // Equality with the built object shows that every column round-trips. A uuid that was
        // never stored gives null from get and false from exists.
        assertEquals(stored, db.get("m1").blockingGet());
        assertTrue(db.exists("m1").blockingGet());
        assertFalse(db.exists("m2").blockingGet());
        assertNull(db.get("m2").blockingGet());

        // Each update answers the uuid it changed, or the string "-1" when no row matches, as with
        // "unknown" below.
        assertEquals("m1", db.updateState("m1", "RECEIVED_CONFIRMED").blockingGet());
        assertEquals("m1", db.updateReadTime("m1", "2026-01-10T13:00:00Z").blockingGet());
        assertEquals("-1", db.updateReadAck("unknown", "2026-01-10T13:00:00Z").blockingGet());
        GarvidorDbMessage updated = db.get("m1").blockingGet();
        assertEquals("RECEIVED_CONFIRMED", updated.state());
        assertEquals("2026-01-10T13:00:00Z", updated.read());
        // readAck stays null because that update went to a uuid that does not exist.
        assertNull(updated.readAck());
    }

    @Test
    public void queriesByStateRecipientAndUnackedReadAndDeleteTakesTheFileAlong() {
        db.put(message("a", "SENT", null, null)).blockingGet();
        // Only b has a read time but no readAck, so it alone is read but unacknowledged; c has
        // both values and a has neither.
        db.put(message("b", "OPENED", "2026-01-10T13:00:00Z", null)).blockingGet();
        db.put(message("c", "OPENED_CONFIRMED", "2026-01-10T13:00:00Z", "2026-01-10T13:00:01Z")).blockingGet();

        List<GarvidorDbMessage> sent = db.getByState("SENT").blockingFirst();
        assertEquals(1, sent.size());
        assertEquals("a", sent.get(0).uuid());
        List<GarvidorDbMessage> unacked = db.getReadButUnAckedMessages().blockingFirst();
        assertEquals(1, unacked.size());
        assertEquals("b", unacked.get(0).uuid());
        assertEquals(3, db.getAll("anna").blockingGet().size());
        assertTrue(db.getAll("bob").blockingGet().isEmpty());

        GarvidorFile file = GarvidorFile.builder().messageId("b").filename("a.pdf").type("application/pdf").size(42)
                .remoteUri("http://127.0.0.1/a.pdf").build();
        // The second insert carries the same messageId and replaces the row instead of adding one,
        // so the read gives back the state-2 version with a local URI.
        db.insertOrUpdateFile(file).blockingGet();
        db.insertOrUpdateFile(file.withState(2).withLocalUri("file:///a.pdf")).blockingGet();
        GarvidorFile read = db.getFileByMessageId("b").blockingGet();
        assertEquals(file.withState(2).withLocalUri("file:///a.pdf"), read);

        // delete answers the number of rows removed: 1 the first time and 0 once the uuid is gone.
        // The message's file row goes with it.
        assertEquals(Integer.valueOf(1), db.delete("b").blockingGet());
        assertNull(db.getFileByMessageId("b").blockingGet());
        assertEquals(Integer.valueOf(0), db.delete("b").blockingGet());

        // flush empties the messages, so the same recipient then gets an empty list.
        db.flush().blockingAwait();
        assertTrue(db.getAll("anna").blockingGet().isEmpty());
    }

    @Test
    public void storageKeepsObjectsAsJsonIncludingTheNotificationSound() {
        // StorageManager is a key-value store separate from the message tables; put answers true
        // here, and so does remove.
        StorageManager storage = new StorageManager(context);
        // A Uri field checks that a value which is not a primitive survives storage and comes back
        // equal.
        Uri sound = Uri.parse("android.resource://uc.talvarix/7");
        Notification push = Notification.builder().title("t").soundResourceUri(sound).iconId(5).build();

        assertTrue(storage.put(Notification.KEY, push).blockingGet());
        Notification back = storage.get(Notification.KEY, Notification.class).blockingGet();
        assertEquals(sound, back.getSoundResourceUri());
        assertEquals(5, back.getIconId());

        assertTrue(storage.remove(Notification.KEY).blockingGet());
        assertNull(storage.get(Notification.KEY, Notification.class).blockingGet());
    }
}
