package com.stfalcon.chatkit.commons;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for ChatKit's ViewHolder (the ChatKit library is not served), written from the app's
 * calls: the base of the dialog and message holders, which show one item in onBind.
 */
public abstract class ViewHolder<DATA> extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);
}
