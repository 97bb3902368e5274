/*
 * A RecyclerView row holder that binds nothing; it only keeps the given item view.
 */
package com.garvidor.library.ui.adapter_delegates;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
