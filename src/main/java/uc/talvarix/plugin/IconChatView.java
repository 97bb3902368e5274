/*
 * Shows a floating chat icon that the user can tap to open or close a chat, or drag over the
 * screen and drop near the bottom center to delete. The constructor computes sizes and anchor
 * points from the screen size and density before building the view, because initView places the
 * icon at the default point. A touch listener tells taps from drags by the time since the press
 * and moves the icon only while the chat is closed. It reports chat state, hovering over the
 * delete area and deletion through ChatListener. The icon is hidden while the chat is open, and a
 * badge counts calls to updateBadge up to "9+".
 */
package uc.talvarix.plugin;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class IconChatView extends RelativeLayout {

    private Context context;

    private float density;
    private float dimension;
    private boolean chatOpen;
    private ChatListener chatListener;
    private TextView badge;
    private int counter = 0;
    /**
     * Set once a drag has lasted past the click time; onDelete only fires while it is set.
     */
    private boolean onMoving;
    // size
    private float height, width;
    // position icon
    private float marginDefaultPosition, marginXDeletePosition, marginYDeletePosition;
    private float xDefaultPosition, yDefaultPosition;
    // center of the delete area
    private float centerXDeleteArea, centerYDeleteArea;

    public IconChatView(Context context, int screenWidth, int screenHeight) {
        super(context);
        this.context = context;
        this.initDimensions(context, screenWidth, screenHeight);
        this.initView(context);

        this.setOnTouchListener(new OnTouchListener() {

            // Times are in milliseconds, and the radius is in raw screen pixels not scaled by
            // density, so the delete area is physically smaller on denser screens.
            private static final int MAX_CLICK_DURATION = 150;
            private static final int MAX_RADIUS = 100;
            private long startClickTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int x_cord = (int) motionEvent.getRawX();
                int y_cord = (int) motionEvent.getRawY();

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            long moveDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            if (!chatOpen) {
                                // Within 100 pixels of the delete center the icon snaps to the
                                // delete spot; elsewhere it follows the finger, centered and
                                // clamped to the screen. With density 2 (dimension 100.5) and
                                // width 1080, a raw x of 1070 gives 1019.75, which is clamped to
                                // 979.5.
                                if (Math.hypot(x_cord - centerXDeleteArea, y_cord - centerYDeleteArea) <= MAX_RADIUS) {
                                    chatListener.deleteSelected(true);
                                    setPosition(marginXDeletePosition, marginYDeletePosition);
                                } else {
                                    chatListener.deleteSelected(false);
                                    setPosition(Math.max(0, Math.min(x_cord - (dimension / 2), width - dimension)), Math.max(0, Math.min(y_cord - (dimension / 2), height - dimension)));

                                    // Only a move arriving after MAX_CLICK_DURATION marks a drag,
                                    // so a quick press that shifts slightly cannot trigger
                                    // deletion on release.
                                    if(!onMoving && moveDuration > MAX_CLICK_DURATION)
                                        setOnMoving(true);
                                }
                            }
                            break;
                        }
                        // below API 11 a move goes on to the release handling, but only the
                        // release itself toggles the chat

                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // A release within 150 ms of the press is a tap: a closed icon returns to
                        // its default corner and the chat toggles, which hides or shows the icon.
                        // A longer press counts as a drag and deletes only if released inside the
                        // radius while dragging.
                        if (clickDuration < MAX_CLICK_DURATION && (motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            if(!chatOpen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                setPosition(xDefaultPosition, yDefaultPosition);

                            setChatOpen(!chatOpen);
                        } else {
                            if (Math.hypot(x_cord - centerXDeleteArea, y_cord - centerYDeleteArea) < MAX_RADIUS && onMoving) {
                                chatListener.onDelete();
                            }
                        }
                        setOnMoving(false);
                        break;
                }
                return true;
            }
        });
    }



    /**
     * Sizes are density-scaled dp values plus 0.5. With density 2 on a 1080x1920 screen the icon
     * is 100.5 px, the default position is (959, 20.5), the delete spot is (489.75, 1690) and the
     * delete center is (540, 1740).
     */
    private void initDimensions(Context context, int w, int h){
        width = w;
        height = h;
        density = context.getResources().getDisplayMetrics().density;
        dimension = 50 * density + 0.5f;
        marginDefaultPosition = 10 * density + 0.5f;

        marginXDeletePosition = width/2 - dimension/2;
        marginYDeletePosition = height - (115 * density);
        centerXDeleteArea = width/2;
        centerYDeleteArea = height - (90 * density);

        xDefaultPosition = width - dimension - marginDefaultPosition;
        yDefaultPosition = marginDefaultPosition;

    }

    private void initView(Context context){

        // The id comes from a fixed string's hash, so it is the same on every run.
        this.setId("chatIcon".hashCode());

        // The view starts open, so the icon stays hidden until setChatOpen(false); no listener is
        // set yet, so no callback fires.
        this.setChatOpen(true);
        onMoving = false;

        // The layout and badge are looked up by name in the host app's package; getIdentifier
        // returns 0 when a name is missing.
        View inflaterView = inflate(context, getAppResource("iconchat_layout", "layout"), null);
        badge = inflaterView.findViewById(getAppResource("badge", "id"));
        this.addView(inflaterView);

        setPosition(xDefaultPosition, yDefaultPosition);

    }

    /**
     * From API 11 the view is moved with setX and setY; older versions replace the layout params
     * with wrap-content ones whose margins are the truncated coordinates.
     */
    private void setPosition(float x, float y){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            this.setX(x);
            this.setY(y);

        } else {
            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.leftMargin = (int) x;
            p.topMargin = (int) y;
            this.setLayoutParams(p);
        }
    }

    public void setChatOpen(boolean chatOpen) {

        this.chatOpen = chatOpen;

        if(this.chatOpen)
            this.setVisibility(View.GONE);
        else
            this.setVisibility(View.VISIBLE);

        if(chatListener != null)
            chatListener.onChatOpen(this.chatOpen);

    }

    public void setOnMoving(boolean onMoving) {

        this.onMoving = onMoving;
        if(chatListener != null)
            chatListener.onMoving(this.onMoving);
    }

    public void setListener(ChatListener listener){
        chatListener = listener;
    }

    /**
     * Each call increments the counter, so from the tenth call on the badge shows "9+"; resetBadge
     * sets it back to zero and hides it.
     */
    public void updateBadge(){

        counter++;

        if(counter > 9)
            badge.setText("9+");
        else
            badge.setText(String.valueOf(counter));

        badge.setVisibility(View.VISIBLE);
    }

    public void resetBadge(){
        counter = 0;
        badge.setVisibility(View.GONE);
    }

    public boolean isChatOpen(){
        return this.chatOpen;
    }

    public int getAppResource(String name, String type){
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
