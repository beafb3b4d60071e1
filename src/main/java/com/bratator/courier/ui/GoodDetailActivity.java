/*
 * Shows one product's details in a scrolling list and lets the user buy it. onCreate makes the
 * status bar see-through, inflates and binds the views, and then initView reads the product id
 * from the intent. getGoodInfo then requests the product using the saved user token. Its success
 * callback fills the price, name, picture and image lists and either creates or refreshes the
 * adapter. A later buy click reads the quantity, size and travel money chosen in that adapter and
 * sends them, with the stored price, to the payment screen.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bratator.courier.R;
import com.bratator.courier.adapter.GoodDetailAdapter;
import com.bratator.courier.bean.GoodBean;
import com.bratator.courier.engine.GoodService;
import com.bratator.courier.engine.UserAccountUtil;
import com.bratator.courier.util.CommonUtil;
import com.bratator.courier.util.HttpUtil;
import com.bratator.courier.util.NavigationBarUtil;
import com.bratator.courier.util.ProgressDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//商品详细信息界面
public class GoodDetailActivity extends AppCompatActivity {


    /**
     * These four fields stay null until ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.mRecyclerView)
    RecyclerView mMRecyclerView;
    @InjectView(R.id.activity_good_detail)
    LinearLayout mActivityGoodDetail;
    @InjectView(R.id.TV_buy)
    Button mTVBuy;
    @InjectView(R.id.TV_MyOrder)
    Button mOrder;
    private List<GoodBean> mGoodList;
    private List<String> goodDetail;
    private GoodDetailAdapter adapter;
    /**
     * Read from the intent extra "id"; it is 0 when the extra is absent.
     */
    private int goodId;
    /**
     * Unit price from the last successful response; the buy click multiplies it by the chosen
     * quantity.
     */
    private float money;
    private String name;
    private String pic;
    private List<String> mBannerPicList;
    private List<String> mGoodShowPicList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor needs Lollipop, so the whole see-through bar setup runs only from that
        // version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // These layout flags let content draw under the status and navigation bars, which is
            // why initView adds a bottom margin for the navigation bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#33000000"));//设置状态栏的颜色，透明半透明都可以
        }
        setContentView(R.layout.activity_good_detail);
        // inject must follow setContentView because it searches the inflated layout; initView and
        // the request both use the fields it fills.
        ButterKnife.inject(this);
        initView();
        //获取网络数据
        getGoodInfo();

    }

    /**
     * 初始化视图
     */
    private void initView() {
        goodId = getIntent().getIntExtra("id", 0);
        // Because content extends under the navigation bar, the root's bottom margin is set to the
        // bar height so the bottom buttons stay visible. The cast assumes the root's parent is a
        // FrameLayout.
        if (NavigationBarUtil.checkDeviceHasNavigationBar(this)) {
            int navigationBarHeight = NavigationBarUtil.getVirtualBarHeigh(this);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mActivityGoodDetail.getLayoutParams();
            params.setMargins(0, 0, 0, navigationBarHeight);
            mActivityGoodDetail.setLayoutParams(params);
        }

        mMRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mMRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //如果是5.0以上的版本，则状态栏改变
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //监听recyclerview，如果滑动到一定位置，改变状态栏颜色
                    LinearLayoutManager manager = (LinearLayoutManager) mMRecyclerView.getLayoutManager();
                    // This stays 0 while any part of the first item is on screen, so the bar turns
                    // orange only after that item has scrolled fully away. Because this runs only
                    // when the scroll state changes, the color updates when scrolling starts or
                    // stops, not on every frame.
                    int position = manager.findFirstVisibleItemPosition();
                    Window window = getWindow();
                    //如果滚动的position不是0，也就是用户又把图片拉上去了，那么就把颜色设置为橙色
                    if (position != 0) {
                        //设置状态栏的颜色，透明半透明都可以
                        window.setStatusBarColor(Color.parseColor("#f89d28"));
                    } else {
                        window.setStatusBarColor(Color.parseColor("#33000000"));
                    }

                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

    }

    /**
     * The progress dialog shown here is closed in both the success and the failure callbacks.
     */
    private void getGoodInfo() {
        UserAccountUtil userAccountUtil = new UserAccountUtil(this);
        UserAccountUtil.UserInfo userInfo = userAccountUtil.GetUserInfo();
        Map<String, String>
                values = new HashMap<>();
        values.put("accesstoken", userInfo.getToken());
        values.put("id", String.valueOf(goodId));
        ProgressDialogUtils.showProgressDialog(this, "加载中...");
        GoodService goodService = new GoodService(this);
        goodService.getGoodInfo(values, new HttpUtil() {

            @Override
            public <T> void doHttpResult(T t, Map<String, String> otherMsg) {

                ProgressDialogUtils.dismissProgressDialog();
                mGoodList = new ArrayList<GoodBean>();
                goodDetail = new ArrayList<>();
                // Joining with an empty string turns a missing value into the text "null" rather
                // than a null reference.
                pic = "" + otherMsg.get("pic");
                // price must hold numeric text; Float.parseFloat throws on null or non-numeric
                // input.
                money = Float.parseFloat(otherMsg.get("price"));
                name = "" + otherMsg.get("name");

                mBannerPicList = new ArrayList<>();
                mGoodShowPicList = new ArrayList<>();
                mGoodList = (List<GoodBean>) t;

                // The adapter receives the usage text first and the advantages text second.
                goodDetail.add(otherMsg.get("goodUse"));
                goodDetail.add(otherMsg.get("goodAdv"));

                //解析图片数组
                String[] split = otherMsg.get("mBannerPicList").split("#");

                for (int i = 0; i < split.length; i++) {
                    mBannerPicList.add(split[i]);
                }
                String[] split1 = otherMsg.get("mGoodShowPicList").split("#");

                for (int i = 0; i < split1.length; i++) {
                    mGoodShowPicList.add(split1[i]);
                }

                // The first response creates the adapter; any later response passes the new lists
                // to the existing adapter and redraws the list.
                if (adapter == null) {
                    adapter = new GoodDetailAdapter(GoodDetailActivity.this, mGoodList, goodDetail, mBannerPicList, mGoodShowPicList);
                    mMRecyclerView.setAdapter(adapter);
                } else {
                    adapter.setData(mGoodList, goodDetail, mBannerPicList, mGoodShowPicList);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public <T> void doHttpFailResult(T t) {
                // On failure only the dialog is closed; adapter stays null, so buy clicks are
                // ignored until a load succeeds.
                ProgressDialogUtils.dismissProgressDialog();
            }
        });
    }


    /**
     * Takes a View so it can serve as a click handler; it closes this screen.
     */
    public void goBack(View view) {
        finish();
    }

    @OnClick({R.id.TV_buy, R.id.TV_MyOrder, R.id.IV_contactkefu})
    public void onVwClicked(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.TV_buy:
                //检测购买数量和编号类型
                if (adapter == null) {
                    break;
                }
                int num = adapter.getChooseNum();
                if (num <= 0) {
                    CommonUtil.showToast(this, "数量必须大于0");
                    break;
                }
                int size = adapter.getChooseSize();
                // A size of 0 means no number type has been picked.
                if (size == 0) {
                    CommonUtil.showToast(this, "您还未选择编号类型！");
                    break;
                }
                int travelMoney = adapter.getTravelMoney();
                // Total is quantity times unit price, for example 3 × 12.5 = 37.5. travelMoney is
                // passed separately and is not added here.
                float payNum = num * money;
                intent = new Intent(this, ShopPayActivity.class);
                intent.putExtra("num", num);
                intent.putExtra("payNum", payNum);
                intent.putExtra("name", name);
                intent.putExtra("goodId", goodId);
                intent.putExtra("size", size);
                intent.putExtra("travelMoney", travelMoney);
                intent.putExtra("pic", pic);
                startActivity(intent);


                break;
            // Opens the order list with no extras.
            case R.id.TV_MyOrder:
                //我的订单
                intent = new Intent(this, ShopOrderActivity.class);
                startActivity(intent);
                break;
            // Opens the in-app page screen with a title and the address of the customer service
            // chat.
            case R.id.IV_contactkefu:
                intent = new Intent(this, InfoActivity.class);
                intent.putExtra("title", "示例快递客服");
                intent.putExtra("url", "https://www.sobot.com/chat/h5/index.html?sysNum=YOUR_SOBOT_SYS_NUM&source=2");
                startActivity(intent);
                break;
        }
    }
}
