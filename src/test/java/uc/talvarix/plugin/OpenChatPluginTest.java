/*
 * Drives the open-chat plug-in through the Cordova host under Robolectric and checks both the
 * views it puts on screen and the results it sends back to JavaScript. setUp registers the
 * recorder js with "setcallback" before anything else, and js is where sent messages and the
 * delete signal later arrive. open() and connect() must run before input(), list(), item() and
 * row(), because those read the conversation view cached in chat. overlay() takes the last child
 * of the activity's content view, and icon() finds the collapsed icon by the id
 * "chatIcon".hashCode(). Open state is read back through checkStatus by status().
 */
package uc.talvarix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uc.talvarix.PluginHost;
import uc.talvarix.R;

@RunWith(RobolectricTestRunner.class)
public class OpenChatPluginTest {
    /**
     * Service name passed to every exec call in this class.
     */
    private static final String CHAT = "OpenChatPlugin";

    private PluginHost host;
    /** The conversation panel of the open chat; it leaves the overlay while collapsed. */
    private ConversationChatView chat;
    /** The context given with "setcallback": it receives sent messages and the delete signal. */
    private PluginHost.Recorder js;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        js = host.recorder();
        // "setcallback" puts no result on js by itself, which is why later tests can assert that
        // js is still empty.
        assertTrue(host.exec(CHAT, "setcallback", "[]", js));
    }

    // --- job 1: open, checkStatus, close ---

    @Test
    public void openShowsTheDimmedOverlayAndCloseRemovesIt() throws Exception {
        // With an argument, checkStatus answers an array of the state followed by the echoed
        // argument: "0" before open, so ["r1"] gives ["0","r1"]. Without an argument it answers
        // the bare state.
        assertEquals("[\"0\",\"r1\"]", status("[\"r1\"]"));

        PluginHost.Recorder openCall = host.recorder();
        assertTrue(host.exec(CHAT, "open", "[]", openCall));
        ViewGroup overlay = overlay();
        // Open adds two children: the hidden icon at index 0 and the conversation panel at index
        // 1.
        assertEquals(2, overlay.getChildCount());
        assertTrue(overlay.getChildAt(0) instanceof IconChatView);
        assertEquals("chatIcon".hashCode(), overlay.getChildAt(0).getId());
        assertEquals(View.GONE, overlay.getChildAt(0).getVisibility());
        assertTrue(overlay.getChildAt(1) instanceof ConversationChatView);
        // ARGB 0x99000000 is partly transparent black, the dim behind the open chat.
        assertEquals(0x99000000, ((ColorDrawable) overlay.getBackground()).getColor());
        // Open answers nothing on its own callback.
        assertTrue(openCall.results.isEmpty());
        assertEquals("[\"1\",\"r2\"]", status("[\"r2\"]"));
        assertEquals("1", status("[]"));

        host.exec(CHAT, "close", "[]", host.recorder());
        // Close detaches the overlay from the content view and empties it.
        assertNull(overlay.getParent());
        assertEquals(0, overlay.getChildCount());
        assertEquals("0", status("[]"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // exec returns false for an action name the plug-in does not handle.
        assertFalse(host.exec(CHAT, "reopen", "[]", host.recorder()));
    }

    // --- job 2: wait text ---

    @Test
    public void setWaitMessageShowsTheTextWhileWaiting() throws Exception {
        open();
        host.exec(CHAT, "setWaitMessage", "[\"Please wait\"]", host.recorder());
        // textView1 holds the wait text on the waiting screen.
        assertEquals("Please wait", ((TextView) overlay().findViewById(R.id.textView1)).getText().toString());
    }

    // --- job 3: connect, input filter ---

    @Test
    public void connectShowsTheAgentAndTheInputDropsRefusedCharacters() throws Exception {
        connect();
        ViewGroup overlay = overlay();
        assertEquals("Agent Smith", ((TextView) overlay.findViewById(R.id.title)).getText().toString());
        // Connecting replaces the waiting screen, so the wait view is no longer found.
        assertNull(overlay.findViewById(R.id.textView1));

        EditText input = input();
        // The input's filter drops each '#', so "a#b#c" becomes "abc", and it shows the
        // notSupportedChar toast.
        input.setText("a#b#c");
        assertEquals("abc", input.getText().toString());
        assertEquals(host.activity.getString(R.string.notSupportedChar), ShadowToast.getTextOfLatestToast());
    }

    // --- job 4: the user sends with Enter ---

    @Test
    public void enterSendsTheMessageEscapedToTheStoredCallback() throws Exception {
        connect();
        EditText input = input();
        input.setText("it's \"ok\"");
        // Only a key-down Enter is dispatched; it is enough to send.
        enter(input);

        assertEquals(1, js.results.size());
        PluginResult sent = js.last();
        assertEquals(PluginResult.Status.OK.ordinal(), sent.getStatus());
        // The result keeps the callback so js can receive later messages and the delete signal.
        assertTrue(sent.getKeepCallback());
        JSONObject json = new JSONObject(sent.getStrMessage());
        assertEquals(10, json.length());
        // The body sent to JS is escaped with numeric entities (' as &#39;, " as &#34;), while the
        // list row keeps the raw text.
        assertEquals("it&#39;s &#34;ok&#34;", json.getString("body"));
        assertEquals("sent", json.getString("description"));
        // State "0" marks the message as pending until JS confirms it through "send".
        assertEquals("0", json.getString("state"));
        assertTrue(json.getString("timestamp").matches("\\d\\d:\\d\\d"));
        assertEquals("", input.getText().toString());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("it's \"ok\"", item(0).getBody());
    }

    @Test
    public void enterOnEmptyInputSendsNothing() throws Exception {
        connect();
        enter(input());
        // An empty input sends nothing and adds no row.
        assertTrue(js.results.isEmpty());
        assertEquals(0, list().getAdapter().getCount());
    }

    // --- job 5: JS confirms the state of a sent message ---

    @Test
    public void sendConfirmsTheFirstPendingMessageWithThatBody() throws Exception {
        connect();
        type("same");
        type("same");
        // Two pending rows share the body "same"; the first confirmation matches the earliest
        // pending one, item 0, and copies its state and timestamp.
        host.exec(CHAT, "send", arg(sent("same", "1", "10:00")), host.recorder());
        assertEquals("1", item(0).getState());
        assertEquals("10:00", item(0).getTimestamp());
        assertEquals("0", item(1).getState());

        // Item 0 is no longer pending, so this confirmation lands on item 1; state "-1" shows the
        // error mark on that row only.
        host.exec(CHAT, "send", arg(sent("same", "-1", "10:01")), host.recorder());
        assertEquals("-1", item(1).getState());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.error_image).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.error_image).getVisibility());
    }

    // --- job 6 and job 7: receive while collapsed, badge, expand ---

    @Test
    public void agentMessagesWhileCollapsedCountOnTheBadgeAndMarkSentOnesRead() throws Exception {
        connect();
        type("hello");
        host.exec(CHAT, "send", arg(sent("hello", "1", "10:00")), host.recorder());

        // Collapsing shows the icon, removes the conversation so one child remains, makes the
        // overlay unclickable and clears the dim to colour 0.
        overlay().findViewById(R.id.chat_collapse).performClick();
        IconChatView icon = icon();
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1, overlay().getChildCount());
        assertFalse(overlay().isClickable());
        assertEquals(0, ((ColorDrawable) overlay().getBackground()).getColor());

        JSONArray in = new JSONArray()
                .put(agent("Hi &#39;you&#39;"))
                .put(agent("How can I help?"));
        // "receive" takes the message array as a JSON string inside the one-element argument
        // array.
        host.exec(CHAT, "receive", arg(in.toString()), host.recorder());
        TextView badge = icon.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Each agent message that arrives while collapsed counts on the badge: two messages give
        // "2".
        assertEquals("2", badge.getText().toString());
        // Entities in received bodies are decoded for display; the message lands at item 1, after
        // the user's "hello" at item 0.
        assertEquals("Hi 'you'", item(1).getBody());
        // An agent reply raises the confirmed sent message from "1" to "2".
        assertEquals("2", item(0).getState());
        // Receiving puts nothing on js; its one result is the earlier send of "hello".
        assertEquals(1, js.results.size());

        // Down and up at the same point count as a tap, which expands the chat, hides and clears
        // the badge and restores the dim.
        tap(icon);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(2, overlay().getChildCount());
        assertEquals(0x99000000, ((ColorDrawable) overlay().getBackground()).getColor());
    }

    @Test
    public void aTapThatJittersBelowApi11OpensTheChat() throws Exception {
        connect();
        overlay().findViewById(R.id.chat_collapse).performClick();
        IconChatView icon = icon();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 10 by reflection and restored in finally, so later tests see the
        // real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            touch(icon, MotionEvent.ACTION_DOWN, 270, 20);
            // A move of 2 px across and 1 px down between press and release still counts as a tap
            // at this API level.
            touch(icon, MotionEvent.ACTION_MOVE, 272, 21);
            touch(icon, MotionEvent.ACTION_UP, 272, 21);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(2, overlay().getChildCount());
    }

    @Test
    public void aTapOnTheOverlayCollapsesTheChat() throws Exception {
        connect();
        // A tap on the dimmed area collapses the chat, but it stays open: status remains "1".
        overlay().performClick();
        assertEquals(View.VISIBLE, icon().getVisibility());
        assertEquals(1, overlay().getChildCount());
        assertEquals("1", status("[]"));
    }

    @Test
    public void readMarksStopAtTheFirstMessageAlreadyRead() throws Exception {
        connect();
        type("a");
        type("b");
        host.exec(CHAT, "send", arg(sent("b", "1", "10:00")), host.recorder());
        host.exec(CHAT, "receive", arg(new JSONArray().put(agent("x")).toString()), host.recorder());
        host.exec(CHAT, "send", arg(sent("a", "1", "10:01")), host.recorder());
        type("c");
        host.exec(CHAT, "send", arg(sent("c", "1", "10:02")), host.recorder());
        // Rows are a(0), b(1), x(2), c(3), y(4); walking back from y, c goes from "1" to "2", x is
        // skipped, and b is already "2", so marking stops there and a keeps "1".
        host.exec(CHAT, "receive", arg(new JSONArray().put(agent("y")).toString()), host.recorder());
        assertEquals("1", item(0).getState());
        assertEquals("2", item(1).getState());
        assertEquals("2", item(3).getState());
    }

    @Test
    public void aMessageThatFailsToParseIsSkippedAndTheBadgeStopsAtNinePlus() throws Exception {
        connect();
        overlay().findViewById(R.id.chat_collapse).performClick();
        // The first entry is a string, not an object, so it is skipped; the ten objects m0 to m9
        // become the ten rows.
        JSONArray in = new JSONArray().put("not an object");
        for (int i = 0; i < 10; i++) {
            in.put(agent("m" + i));
        }
        host.exec(CHAT, "receive", arg(in.toString()), host.recorder());
        assertEquals(10, list().getAdapter().getCount());
        assertEquals("m0", item(0).getBody());
        // Ten unread messages exceed nine, so the badge reads "9+".
        assertEquals("9+", ((TextView) icon().findViewById(R.id.badge)).getText().toString());
    }

    // --- job 8: the failed-message menu ---

    @Test
    public void theFailedMessageMenuResendsDeletesOrCancels() throws Exception {
        connect();
        type("lost");
        type("gone");
        host.exec(CHAT, "send", arg(sent("lost", "-1", "10:00")), host.recorder());
        host.exec(CHAT, "send", arg(sent("gone", "-1", "10:00")), host.recorder());
        int sentBefore = js.results.size();

        // Both rows failed; the menu opened from row 0 ("lost") becomes the overlay's third child.
        ViewGroup menu = openMenu(0);
        // Resend closes the menu, sends "lost" to js once more, removes its old row and appends it
        // as pending "0" after "gone".
        menu.findViewById(R.id.button2).performClick();
        assertEquals(2, overlay().getChildCount());
        assertEquals(sentBefore + 1, js.results.size());
        assertEquals("lost", new JSONObject(js.last().getStrMessage()).getString("body"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("gone", item(0).getBody());
        assertEquals("0", item(1).getState());

        // button3 closes the menu and changes nothing.
        openMenu(0).findViewById(R.id.button3).performClick();
        assertEquals(2, overlay().getChildCount());
        assertEquals(2, list().getAdapter().getCount());

        // Delete removes row 0, now "gone", and sends nothing to js.
        openMenu(0).findViewById(R.id.delete_message).performClick();
        assertEquals(2, overlay().getChildCount());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("lost", item(0).getBody());
        assertEquals(sentBefore + 1, js.results.size());
    }

    // --- job 9: leaving the chat ---

    @Test
    public void theExitDialogLeavesOnYesOnly() throws Exception {
        connect();
        ViewGroup overlay = overlay();
        overlay.findViewById(R.id.exit_button).performClick();
        // The negative answer leaves the chat open and sends nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", status("[]"));
        assertTrue(js.results.isEmpty());

        overlay.findViewById(R.id.exit_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertDeleted(overlay);
    }

    @Test
    public void theWaitingScreenExitLeavesToo() throws Exception {
        open();
        ViewGroup overlay = overlay();
        // On the waiting screen the exit control carries the delete_message id.
        overlay.findViewById(R.id.delete_message).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertDeleted(overlay);
    }

    @Test
    public void droppingTheIconOnTheDeleteTargetLeaves() throws Exception {
        connect();
        ViewGroup overlay = overlay();
        overlay.findViewById(R.id.chat_collapse).performClick();
        IconChatView icon = icon();
        // The test treats this point as lying on the delete target; moving the icon there dims the
        // target.
        float cx = 160, cy = 470 - 90;

        touch(icon, MotionEvent.ACTION_DOWN, 270, 20);
        // Both drag tests hold the press 200 ms before the first move; the tap tests do not.
        Thread.sleep(200);
        touch(icon, MotionEvent.ACTION_MOVE, 100, 100);
        // While the icon is dragged, the overlay holds the icon and the delete target.
        assertEquals(2, overlay.getChildCount());
        View target = overlay.findViewById(R.id.deleteImage);
        assertEquals(1f, target.getAlpha(), 0f);
        touch(icon, MotionEvent.ACTION_MOVE, cx, cy);
        // Over the target its alpha drops from 1 to 0.5; nothing is sent until release.
        assertEquals(0.5f, target.getAlpha(), 0f);
        assertTrue(js.results.isEmpty());

        touch(icon, MotionEvent.ACTION_UP, cx, cy);
        assertDeleted(overlay);
    }

    @Test
    public void aDragDroppedAwayFromTheTargetKeepsTheChat() throws Exception {
        connect();
        overlay().findViewById(R.id.chat_collapse).performClick();
        IconChatView icon = icon();
        touch(icon, MotionEvent.ACTION_DOWN, 270, 20);
        Thread.sleep(200);
        touch(icon, MotionEvent.ACTION_MOVE, 100, 100);
        touch(icon, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1, overlay().getChildCount());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon is centred on the drop point: with a width of 50.5, x = 100 − 25.25 = 74.75.
        assertEquals(100 - 50.5f / 2, icon.getX(), 0f);
        assertTrue(js.results.isEmpty());
        assertEquals("1", status("[]"));
    }

    // --- job 10: the agent ends the session ---

    @Test
    public void disconnectDisablesTheInputAndKeepsTheChat() throws Exception {
        connect();
        // After the agent leaves, the input is disabled but the chat stays open.
        host.exec(CHAT, "disconnect", "[]", host.recorder());
        assertFalse(input().isEnabled());
        assertEquals(2, overlay().getChildCount());
        assertEquals("1", status("[]"));
    }

    // --- helpers ---

    private void open() throws Exception {
        host.exec(CHAT, "open", "[]", host.recorder());
        // The conversation view is cached here because it leaves the overlay while collapsed, and
        // the helpers still need it then.
        chat = (ConversationChatView) overlay().getChildAt(1);
    }

    private void connect() throws Exception {
        open();
        host.exec(CHAT, "connect", "[\"Agent Smith\"]", host.recorder());
    }

    private ViewGroup overlay() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The plug-in's overlay is taken to be the last view added to the content view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private IconChatView icon() {
        return (IconChatView) overlay().findViewById("chatIcon".hashCode());
    }

    private EditText input() {
        return chat.findViewById(R.id.messageText);
    }

    private ListView list() {
        return chat.findViewById(R.id.conversation);
    }

    private ChatMessage item(int position) {
        return (ChatMessage) list().getAdapter().getItem(position);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter, so it needs no layout pass.
        return list().getAdapter().getView(position, null, list());
    }

    private String status(String args) throws Exception {
        PluginHost.Recorder cb = host.recorder();
        host.exec(CHAT, "checkStatus", args, cb);
        PluginResult result = cb.last();
        // checkStatus answers a plain string without an argument and an array with one, so both
        // are returned as their text.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    private void type(String text) {
        EditText input = input();
        // Each call adds one pending row and one result on js.
        input.setText(text);
        enter(input);
    }

    private static void enter(EditText input) {
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Lays the list out and taps the error mark of a row, as the user does. */
    private ViewGroup openMenu(int position) {
        // Idling the main looper lets the list lay out its rows, so getChildAt works; the index is
        // shifted by the first visible position.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.error_image).performClick();
        assertEquals(3, overlay().getChildCount());
        return (ViewGroup) overlay().getChildAt(2);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the looper so the work the dialog button posts has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDeleted(ViewGroup overlay) throws Exception {
        // Leaving the chat sends "OK" on js with the callback kept, detaches the overlay and sets
        // the status back to "0".
        PluginResult deleted = js.last();
        assertEquals(PluginResult.Status.OK.ordinal(), deleted.getStatus());
        assertEquals("OK", deleted.getStrMessage());
        assertTrue(deleted.getKeepCallback());
        assertNull(overlay.getParent());
        assertEquals("0", status("[]"));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 270, 20);
        touch(view, MotionEvent.ACTION_UP, 270, 20);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times are now, with meta state 0; the event is recycled once the view has handled
        // it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String arg(String value) {
        // Wraps one value as a one-element JSON array, the shape exec expects for its arguments.
        return new JSONArray().put(value).toString();
    }

    private static String sent(String body, String state, String time) throws Exception {
        return new JSONObject().put("description", "sent").put("body", body)
                .put("state", state).put("timestamp", time).toString();
    }

    private static JSONObject agent(String body) throws Exception {
        // Agent messages carry no state field, unlike the confirmations built by sent().
        return new JSONObject().put("description", "receive").put("body", body).put("timestamp", "10:05");
    }
}
