/*
 * Shows a detail screen whose only wired control is a share button. onCreate loads the layout,
 * looks up the button and registers the activity as its click listener. A click builds a share
 * panel with the app icon, a fixed title and text, and a link read from string resources. A toast
 * then reports whether sharing succeeded, failed or was cancelled.
 */
package com.bratator.courier.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.bratator.courier.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 消息详情界面
 */
public class TrendsInfoActivity extends BaseActivity implements View.OnClickListener {

    Button mBtnShare;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        setContentView(R.layout.trends_info);

        // initViews must come first, because bindEvents dereferences the button it assigns.
        initViews();
        bindEvents();
    }

    private void bindEvents() {
        mBtnShare.setOnClickListener(this);
    }

    private void initViews() {
        mBtnShare = (Button) findViewById(R.id.btn_trendsinfo_share);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_trendsinfo_share:
                // The image is built from a drawable resource. The panel offers only the five
                // platforms passed to setDisplayList, and open() shows it with the callback
                // attached.
                UMImage image = new UMImage(this, R.drawable.app_icon);
                new ShareAction(TrendsInfoActivity.this).withMedia(image).withTitle("蜂达达")
                        .withText("蜂达达派件神器，短信全网最低，低至1分钱一条，诚邀体验！！")
                        .withTargetUrl(getResources().getString(R.string.shareUrl))
                        .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE,
                                SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onResult(SHARE_MEDIA platform) {
                                Toast.makeText(TrendsInfoActivity.this, " 分享成功啦", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, Throwable t) {
                                Toast.makeText(TrendsInfoActivity.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform) {
                                Toast.makeText(TrendsInfoActivity.this, " 分享取消了", Toast.LENGTH_SHORT).show();
                            }
                        }).open();
                break;
            default:
                break;
        }
    }
}
