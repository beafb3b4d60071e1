/*
 * Row holder that finds its goods picture view once, when it is created, so binding code can set
 * the image directly.
 */
package com.bratator.courier.holder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bratator.courier.R;

public class GoodPicHolder extends RecyclerView.ViewHolder {
    public ImageView mGoodShow;

    public GoodPicHolder(View itemView) {
        super(itemView);
        this.mGoodShow=(ImageView) itemView.findViewById(R.id.IV_good_pic_show);
    }
}
