/*
 * Holds two text views and four image views in public fields, so one object carries a row's
 * widgets.
 */
package com.lantevik.plugin.memsearch.internal;

import android.widget.ImageView;
import android.widget.TextView;

public class ResultListViewHolder {
    public TextView address;
    public TextView value;
    public ImageView edit;
    public ImageView remove;
    public ImageView save;
    public ImageView lock;
}
