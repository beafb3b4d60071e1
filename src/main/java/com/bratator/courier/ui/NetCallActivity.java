/*
 * Hosts three tabs (call pane, contacts, call list) in a ViewPager under a custom bottom bar of
 * three icon and text pairs. Taps on the bar call setCurrentItem, and both taps and swipes reach
 * onPageSelected, which recolours the bar and refreshes the call list when its tab is chosen. When
 * the activity restarts, a worker thread waits one second and posts to mHandler, which refreshes
 * the call list on the main thread. A popup view is inflated once and shown through
 * showPermissionPrompt to send the user to the app's settings page.
 */
package com.bratator.courier.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.courier.R;
import com.bratator.courier.adapter.NoteViewPagerAdapter;
import com.bratator.courier.fragment.FragmentCallList;
import com.bratator.courier.fragment.FragmentCallPane;
import com.bratator.courier.fragment.FragmentContacts;
import com.bratator.courier.util.MainPageTransformer;
import com.bratator.courier.util.NavigationBarUtil;
import com.bratator.courier.util.PermissionUtils;
import com.bratator.courier.util.PopupWindowFactory;

import java.util.ArrayList;
import java.util.List;

public class NetCallActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager noteViewPager;
    private TextView nav1, nav2, nav3, mPopText;
    private ImageView icon1, icon2, icon3;
    private View popView;
    private Button mBtnSure, mBtnCancel;
    private LinearLayout mLayoutNav;
    private String[] perArray = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
        "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.READ_CONTACTS"};
    /**
     * The order here sets the page indices 0, 1 and 2 used by setCurrentItem and onPageSelected.
     */
    private List<Fragment> list = new ArrayList<>();
    /**
     * Kept as a field so mHandler and onPageSelected can call refresh on the call list directly.
     */
    private FragmentCallList mFragmentCallList;

    /**
     * Built during construction on the main thread, so it uses that thread's looper, and message 1
     * from onRestart's worker thread refreshes the list on the UI thread.
     */
    private Handler mHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    mFragmentCallList.refresh();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_call);

        // From Lollipop on, content is drawn under a transparent status bar and behind the
        // navigation bar, which is why setNavBottom lifts the bottom bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Must run before the adapter is set, because it assigns noteViewPager.
        init();
        list.add(new FragmentCallPane());
        list.add(new FragmentContacts());
        mFragmentCallList = new FragmentCallList();
        list.add(mFragmentCallList);
        NoteViewPagerAdapter nvpAdapter = new NoteViewPagerAdapter(getSupportFragmentManager(), list);
        noteViewPager.setAdapter(nvpAdapter);
        // the call list stays alive, so onRestart's refresh finds it created
        noteViewPager.setOffscreenPageLimit(2);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 延迟一秒后通知刷新通话记录
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    mHandler.sendEmptyMessage(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //绑定控件
    private void init() {
        nav1 = (TextView) findViewById(R.id.text_nav1);
        nav2 = (TextView) findViewById(R.id.text_nav2);
        nav3 = (TextView) findViewById(R.id.text_nav3);
        icon1 = (ImageView) findViewById(R.id.image_nav1);
        icon2 = (ImageView) findViewById(R.id.image_nav2);
        icon3 = (ImageView) findViewById(R.id.image_nav3);
        noteViewPager = (ViewPager) findViewById(R.id.mViewPager);
        noteViewPager.setPageTransformer(false, new MainPageTransformer());
        //设置点击事件
        findViewById(R.id.layout_nav1).setOnClickListener(this);
        findViewById(R.id.layout_nav2).setOnClickListener(this);
        findViewById(R.id.layout_nav3).setOnClickListener(this);
        //页面切换监听
        ((ViewPager)findViewById(R.id.mViewPager)).setOnPageChangeListener(this);

        //初始化第一个界面
        icon1.setImageResource(R.drawable.call_pane_icon2);
        nav1.setTextColor(getResources().getColor(R.color.navChange));

        mLayoutNav = (LinearLayout)findViewById(R.id.layout_nav);
        // Must come after mLayoutNav is assigned, since it reads and changes that view's layout
        // params.
        setNavBottom();

        // Inflated once and reused by every showPermissionPrompt call. Its two buttons are handled
        // in onClick.
        popView = View.inflate(this, R.layout.conform_pop_view, null);
        mBtnSure = (Button) popView.findViewById(R.id.pop_sure);
        mBtnCancel = (Button) popView.findViewById(R.id.pop_cancel);
        mPopText = (TextView) popView.findViewById(R.id.pop_title);

        mBtnSure.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    /**
     * Only the title changes between prompts; Sure opens the settings page and Cancel just closes
     * the popup, both through onClick.
     */
    public void showPermissionPrompt(String text) {
        mPopText.setText(text);
        PopupWindowFactory.show(this, popView);
    }

    private void setNavBottom() {
        if (NavigationBarUtil.checkDeviceHasNavigationBar(this)) {
            int height = NavigationBarUtil.getVirtualBarHeigh(this);
            // The cast needs layout_nav to sit in a RelativeLayout; the bottom margin equals the
            // navigation bar height, so the bar sits just above it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLayoutNav.getLayoutParams();//获取底部导航栏当前的布局参数
            params.bottomMargin = height;//改变底部的位置
            mLayoutNav.setLayoutParams(params);//将改变后的参数设置回底部导航栏中
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_sure:
                // Opens the settings page first, then closes the popup.
                PermissionUtils.openAppDetailSettings(this);
                PopupWindowFactory.dismiss();
                break;
            case R.id.pop_cancel:
                PopupWindowFactory.dismiss();
                break;
            // 切换子界面
            case R.id.layout_nav1:
                // Changing the page fires onPageSelected, which updates the bottom bar's colours
                // and icons.
                noteViewPager.setCurrentItem(0);
                break;
            case R.id.layout_nav2:
                noteViewPager.setCurrentItem(1);
                break;
            case R.id.layout_nav3:
                noteViewPager.setCurrentItem(2);
                break;
            default:break;
        }
    }

    @Override
    public void onPageScrolled(int position, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each case resets all three tabs and then highlights one; the order matters because
        // resetting last would undo the highlight.
        switch (position) {
            case 0:
                setNavColor();
                setNavImage();
                icon1.setImageResource(R.drawable.call_pane_icon2);
                nav1.setTextColor(getResources().getColor(R.color.navChange));
                break;
            case 1:
                setNavColor();
                setNavImage();
                icon2.setImageResource(R.drawable.contacts_icon2);
                nav2.setTextColor(getResources().getColor(R.color.navChange));
                break;
            case 2:
                setNavColor();
                setNavImage();
                icon3.setImageResource(R.drawable.call_list_icon2);
                nav3.setTextColor(getResources().getColor(R.color.navChange));
                // The call list is refreshed every time its tab is selected, by tap or by swipe.
                mFragmentCallList.refresh();
                break;
            default:break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Resets every tab label to the plain colour.
     */
    private void setNavColor() {
        nav1.setTextColor(getResources().getColor(R.color.nav));
        nav2.setTextColor(getResources().getColor(R.color.nav));
        nav3.setTextColor(getResources().getColor(R.color.nav));
    }
    /**
     * Resets every tab icon to its plain image.
     */
    private void setNavImage() {
        icon1.setImageResource(R.drawable.call_pane_icon);
        icon2.setImageResource(R.drawable.contacts_icon);
        icon3.setImageResource(R.drawable.call_list_icon);
    }
}
