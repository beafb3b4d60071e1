/*
 * Stand-in for the youth banner library 1.4.x (com.youth.banner): a click on a page, numbered
 * from 1.
 */
package com.youth.banner.listener;

public interface OnBannerClickListener {
    void OnBannerClick(int position);
}
