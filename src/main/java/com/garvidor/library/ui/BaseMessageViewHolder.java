/*
 * Binds the parts common to every message row: the sender label, the time, and a day header shown
 * only when a message starts a new day. Each bind parses the message's ISO 8601 sent time into
 * epoch milliseconds and compares its day string with that of the previous message, which is
 * dereferenced whenever this row is not the first.
 */
package com.garvidor.library.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.util.DateUtil;
import com.garvidor.library.util.TimestampUtils;
import com.google.android.gms.common.util.Strings;

import java.util.Date;

public class BaseMessageViewHolder extends RecyclerView.ViewHolder{

    public TextView sender;
    public TextView dailyTimestamp;
    public TextView date;
    public RelativeLayout card;
    public LinearLayout container;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        // Views are looked up once here, so a layout used with this holder needs views with these
        // IDs or the fields are null.
        sender = itemView.findViewById(R.id.garvidor_message_sender);
        dailyTimestamp = itemView.findViewById(R.id.garvidor_message_daily_timestamp);
        date = itemView.findViewById(R.id.garvidor_message_date);
        card = itemView.findViewById(R.id.garvidor_message_card);
        container = itemView.findViewById(R.id.garvidor_message_container);
    }

    public void bind(GarvidorMessage message, GarvidorMessage previousMessage, BaseMessageViewHolder holder) {
        long timestamp = getReceivedTime(message);
        setupDailyTimestamp(timestamp, previousMessage);
        setupSender(message);
        this.date.setVisibility(View.VISIBLE);
        this.date.setText(DateUtil.date(timestamp));
    }

    public void setupSender(GarvidorMessage message){
        // The sender is shown only when it is not blank and does not contain "garvidor". Otherwise
        // it is hidden.
        if (!Strings.isEmptyOrWhitespace(message.sender()) && !message.sender().contains("garvidor")){
            this.sender.setVisibility(View.VISIBLE);
            this.sender.setText(message.sender());
        } else {
            this.sender.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 and RecyclerView.NO_POSITION (-1) both show the header. Otherwise two messages on
     * the same day give equal strings from getDailyTimestamp and the header is hidden; if the
     * previous sent time cannot be parsed, the visibility is left as it was.
     */
    public void setupDailyTimestamp(long timestamp, GarvidorMessage aPreviousMessage) {
        int position = getAdapterPosition();
        String date = DateUtil.getDailyTimestamp(timestamp);
        if (position <= 0) {
            showDailyTimestamp(date);
        } else {
            Date previousDate = TimestampUtils.getUTCDateFromISO8601String(aPreviousMessage.sentTime());
            if (previousDate != null) {
                String lastMessageDate = DateUtil.getDailyTimestamp(previousDate.getTime());
                if (!date.equals(lastMessageDate)) {
                    showDailyTimestamp(date);
                } else {
                    hideDailyTimestamp();
                }
            }
        }
    }

    public void hideDailyTimestamp() {
        this.dailyTimestamp.setVisibility(View.GONE);
    }

    public void showDailyTimestamp(String string) {
        this.dailyTimestamp.setVisibility(View.VISIBLE);
        this.dailyTimestamp.setText(string);
    }

    /**
     * Returns epoch milliseconds of the sent time, or -1 when parsing yields null; callers pass
     * that value to the date formatters unchanged.
     */
    public long getReceivedTime(GarvidorMessage message) {
        Date sentDate = TimestampUtils.getUTCDateFromISO8601String(message.sentTime());
        return sentDate != null ? sentDate.getTime() : -1;
    }

}
