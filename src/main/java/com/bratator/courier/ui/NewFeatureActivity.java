/*
 * Shows a full-screen intro of background images in a ViewPager, one page per entry in imgIds. An
 * anonymous adapter builds each page when asked and removes it when destroyed. Only the last page
 * gets a start button, which closes this screen and opens LoginActivity.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bratator.courier.R;
import com.bratator.courier.util.CirclePageIndicator;
import com.bratator.courier.util.NavigationBarUtil;
import com.bratator.courier.util.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class NewFeatureActivity extends FragmentActivity {

    ViewPager vp;
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private CirclePageIndicator mPageIndicator;
    /**
     * The order here is the page order, and the length sets getCount.
     */
    int[] imgIds = new int[] {
            R.drawable.biz_ad_new_version1_img_bg0,
            R.drawable.biz_ad_new_version1_img_bg1,
            R.drawable.biz_ad_new_version1_img_bg2
    };
    List<LinearLayout> imgList = new ArrayList<LinearLayout>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newfeature);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        vp = (ViewPager) findViewById(R.id.vp_newfeature);
        // 为viewpager添加切换动画
        vp.setPageTransformer(true, new ZoomOutPageTransformer());
        vp.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LinearLayout ll = new LinearLayout(getApplicationContext());
                // The image is set as the page background, so it is stretched to fill the page.
                ll.setBackgroundResource(imgIds[position]);
                // 如果到了最后一张图, 添加一个按钮
                if (position == imgIds.length - 1) {
                    Button btn = new Button(NewFeatureActivity.this);

                    // The bottom padding is in pixels: 150 with a navigation bar and 130 without,
                    // which lifts the button off the bottom edge.
                    if (NavigationBarUtil.checkDeviceHasNavigationBar(NewFeatureActivity.this)) {
                        ll.setPadding(0, 0, 0, 150);
                    } else {
                        ll.setPadding(0, 0, 0, 130);
                    }

                    //设置按钮位置
                    ll.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                    // 给按钮添加点击事件
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NewFeatureActivity.this, LoginActivity.class);
                            // Finishing first takes the intro off the back stack, so Back from the
                            // login screen does not return here.
                            finish();//activity结束
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                            startActivity(intent);
                        }
                    });
                    // 设置按钮背景资源图
                    btn.setBackgroundResource(R.drawable.start_btn);
                    // 将按钮添加到视图中
                    ll.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                 }
                imgList.add(ll);
                container.addView(ll);
                return ll;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page that instantiateItem added, using the view it returned.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so this identity check
                // matches a page to its view.
                return view == object;
            }

            @Override
            public int getCount() {
                return imgIds.length;
            }
        });
    }
}
