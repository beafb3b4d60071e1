/*
 * Holds a banner inside a recycler row and starts it cycling through the image sources set on it,
 * loaded through BannerImageLoader.
 */
package com.bratator.courier.holder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.bratator.courier.R;
import com.bratator.courier.util.BannerImageLoader;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerHolder extends RecyclerView.ViewHolder {
    private Banner mBanner;
    /**
     * setSource swaps this reference, so it has to be called before initBanner for the banner to
     * receive the new list.
     */
    public List<String> images = new ArrayList<>();

    public BannerHolder(View itemView) {
        super(itemView);
        this.mBanner = (Banner) itemView.findViewById(R.id.banner);
    }

    public void initBanner() {
        // The delay is in milliseconds: 5000 means each image stays for 5 seconds. It is set
        // before start.
        mBanner.setDelayTime(5000);
        mBanner.setImages(images)
                .setImageLoader(new BannerImageLoader())
                .start();
    }

    public void setSource(List<String> source) {
        this.images = source;
    }
}
