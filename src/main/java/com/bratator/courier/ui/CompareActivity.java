/*
 * Compares a new and a previous phone number, each shown in 3-4-4 groups with up to two differing
 * digit positions in green. It also shows a bitmap shared through the application object. Buttons
 * return a result to the caller: delNum 1 with delName "old" or "new" names the number to delete,
 * and delNum 0 means neither. The shared bitmap map is cleared when the screen finishes.
 */
package com.bratator.courier.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bratator.courier.R;

public class CompareActivity extends AppCompatActivity {
    @InjectView(R.id.tv_new_phone)
    TextView mTvNewPhone;
    @InjectView(R.id.tv_last_phone)
    TextView mTvLastPhone;
    @InjectView(R.id.iv_compare)
    ImageView mIvCompare;
    /**
     * Neither num nor bianhao is read or written in this class.
     */
    private int num;
    private String bianhao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colouring the status bar needs API 21 or later; older versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f89d28"));

        }
        setContentView(R.layout.activity_compare);
        // ButterKnife.inject must follow setContentView so the annotated views can be found before
        // initView uses them.
        ButterKnife.inject(this);
        initView();
    }

    /**
     * Back returns RESULT_OK with delNum 0, the same result as the cancel button.
     */
    public void goBack(View view) {
        Intent intent = new Intent();
        intent.putExtra("delNum", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initView() {
        Intent intent = getIntent();
        final String phoneNew = intent.getStringExtra("phoneNew");
        final String phoneLast = intent.getStringExtra("phoneLast");
        StringBuilder builderLast = new StringBuilder(phoneLast);
        // Both extras must be non-null, and each must be at least 7 characters or the second
        // insert throws. "13812345678" becomes "138 1234 5678", with spaces at indexes 3 and 8.
        builderLast.insert(3, " ").insert(8, " ");
        StringBuilder builderNew = new StringBuilder(phoneNew);
        builderNew.insert(3, " ").insert(8, " ");
        String new_phone = builderNew.toString();
        String last_phone = builderLast.toString();
        // "first" is an index into the unspaced number and defaults to 0. Indexes 3 to 6 shift by
        // one for the first space and 7 or more by two, so index 7 ('5' above) maps to 9 in "138
        // 1234 5678".
        int firstPosition = intent.getIntExtra("first", 0);
        if (firstPosition >= 3 && firstPosition < 7) {
            firstPosition = firstPosition + 1;
        } else if (firstPosition >= 7) {
            firstPosition = firstPosition + 2;
        }
        SpannableString lastSpanString = new SpannableString(last_phone);
        SpannableString newSpanString = new SpannableString(new_phone);
        // The same character position is coloured in both numbers. A position at or past the
        // spaced length makes setSpan throw.
        lastSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.check_green)), firstPosition, firstPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        newSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.check_green)), firstPosition, firstPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second highlight is applied only when the caller sent "second"; its index is mapped
        // the same way as "first".
        if (intent.hasExtra("second")) {
            int secondPosition = intent.getIntExtra("second", 0);
            if (secondPosition >= 3 && secondPosition < 7) {
                secondPosition = secondPosition + 1;
            } else if (secondPosition >= 7) {
                secondPosition = secondPosition + 2;
            }
            lastSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.check_green)), secondPosition, secondPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            newSpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.check_green)), secondPosition, secondPosition + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTvLastPhone.setText(lastSpanString);
        mTvNewPhone.setText(newSpanString);
        // Reads the "bitmap" entry from the application-wide map; onDestroy clears that whole map
        // once the screen finishes, so a rotation keeps it.
        MyApp myApp = (MyApp) this.getApplicationContext();
        // A missing "bitmap" entry gives null, and the image view is then left empty.
        Bitmap bitmap = (Bitmap) myApp.getBitmap().get("bitmap");

        mIvCompare.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated.
        if (isFinishing()) {
            MyApp myApp = (MyApp) this.getApplicationContext();
            myApp.getBitmap().clear();
        }
    }

    @OnClick({R.id.btn_new_select_left, R.id.btn_new_select_right, R.id.btn_last_select_left, R.id.btn_last_select_right, R.id.btn_cancel})
    public void onViewClicked(View view) {
        Intent intent = new Intent();

        switch (view.getId()) {
            case R.id.btn_new_select_left:
            case R.id.btn_new_select_right:
                // Choosing the new number reports delName "old", and choosing the last number
                // reports "new"; every choice ends with RESULT_OK and finish.
                intent.putExtra("delNum", 1);
                intent.putExtra("delName", "old");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_last_select_left:
            case R.id.btn_last_select_right:
                intent.putExtra("delNum", 1);
                intent.putExtra("delName", "new");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_cancel:
                intent.putExtra("delNum", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }


    }
}
