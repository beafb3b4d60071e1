/*
 * Shows an animated scanning demonstration and returns RESULT_OK to its caller once the user
 * confirms. Opening the screen stores "frist_scan" as true in SPUtils. The confirm button is made
 * visible only after a five-second background delay, and the back key is ignored, so back cannot
 * close the screen.
 */
package com.bratator.courier.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratator.courier.R;
import com.bratator.courier.util.SPUtils;

public class ScanDemoActivity extends AppCompatActivity implements View.OnClickListener{

    Button mBtSure;
    ImageView mIvScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_demo);
        SPUtils.putBoolean(this,"frist_scan",true);
        initView();
    }
    private void initView(){
        mBtSure = (Button)findViewById(R.id.bt_sure);
        mBtSure.setOnClickListener(this);
        mIvScan = (ImageView)findViewById(R.id.iv_scangif);
        // The GIF is decoded from a drawable resource, with no_pic shown until the first frame is
        // ready and the source data cached on disk.
        Glide.with(this).load(R.drawable.scandemo).asGif().placeholder(R.drawable.no_pic).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mIvScan);

        // The wait runs on a separate thread so the UI thread is not blocked; the visibility
        // change is posted back with runOnUiThread because views may only be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtSure.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_sure:
                Intent intent = new Intent();
                // The result intent carries no extras; only the result code tells the caller the
                // demo was confirmed.
                setResult(Activity.RESULT_OK,intent);
                ScanDemoActivity.this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }
}
