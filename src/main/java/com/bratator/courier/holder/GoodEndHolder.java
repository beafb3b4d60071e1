/*
 * Wraps an item view as a recycler row without binding any child views or adding behavior.
 */
package com.bratator.courier.holder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public class GoodEndHolder extends RecyclerView.ViewHolder{
    public GoodEndHolder(View itemView) {
        super(itemView);
    }
}
