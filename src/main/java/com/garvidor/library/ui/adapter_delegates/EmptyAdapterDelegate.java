package com.garvidor.library.ui.adapter_delegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garvidor.library.messages.GarvidorMessage;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;

import java.util.List;

import timber.log.Timber;

/**
 * This is the fallback AdapterDelegate for the AdapterDelegatesManager.
 * If no other AdapterDelegates can handle a defined view type this one will.
 * Generally saying : a fallback which does nothing
 */
public class EmptyAdapterDelegate extends AdapterDelegate<List<GarvidorMessage>> {

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
    // A bare View with no layout, so an item no other delegate matches takes up no visible
    // content.
    return new EmptyViewHolder(new View(parent.getContext()));
  }

  /**
   * Binds nothing. It only logs the position, the list size and the message, so the item that
   * reached the fallback can be traced.
   */
  @Override
  protected void onBindViewHolder(@NonNull List<GarvidorMessage> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
      GarvidorMessage message = null;
      try {
          message = items.get(position);
      } catch (ArrayIndexOutOfBoundsException ignored) {}
      Timber.w("EmptyAdapterDelegate", "Fallback to this empty adapter for message at position " + position + " from a list of " + items.size() + " elements. Message toString: " + message);
      // nop (null op)
  }

  /**
   * Returns true for every position, so it is only usable as the fallback. Registered as an
   * ordinary delegate, it would take items meant for the others.
   */
  @Override
  public boolean isForViewType(@NonNull List<GarvidorMessage> items, int position) {
      // This delegate doesn't care about the kind of view it is delegated to
    return true;
  }
}
