/*
 * A list row holding one text view that shows a date string, created by inflating its layout and
 * filled through a static bind.
 */
package com.garvidor.library.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvidor.library.R;

public class DateSeparatorViewHolder extends RecyclerView.ViewHolder {

    public TextView date;

    public DateSeparatorViewHolder(View itemView) {
        super(itemView);
        this.date = itemView.findViewById(R.id.garvidor_message_date_separator);
    }

    public static DateSeparatorViewHolder create(Context context, ViewGroup parent){
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed so the layout parameters are resolved.
        return new DateSeparatorViewHolder(LayoutInflater.from(context).inflate(R.layout.garvidor_date_separator, parent, false));
    }

    public static void bind(DateSeparatorViewHolder holder, String data){
        holder.date.setText(data);
    }

}
