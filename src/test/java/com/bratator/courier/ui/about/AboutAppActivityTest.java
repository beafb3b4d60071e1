/*
 * Starts the About screen and checks its title, its version and the QR code drawn as a bitmap.
 * Saving the QR code takes two taps: the first only requests storage permission, and after the
 * permission is granted the second writes exactly one picture and shows a toast. Version notes,
 * user agreement, privacy policy and customer service then each open through follow(), which
 * builds the activity from the last intent that About started.
 */
package com.bratator.courier.ui.about;

import static com.bratator.courier.ui.base.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.bratator.courier.R;
import com.bratator.courier.common.Constant;
import com.bratator.courier.ui.web.WebActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About: version, the download QR code and saving it, update notes, the web pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void aboutShowsVersionAndQrCodeSavesItAndOpensNotesAndPages() {
        AboutAppActivity about = start(AboutAppActivity.class);
        assertEquals("关于我们", text(about, R.id.bar_name_tv));
        assertEquals("v1.0.3", text(about, R.id.app_about_version_iv));
        ImageView qr = about.findViewById(R.id.app_about_qr_code_iv);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        // saving asks for storage access first, then writes the picture
        click(about, R.id.app_about_save_picture_tv);
        // The first tap only asks for access; the single file checked below shows that it saved
        // nothing.
        assertNotNull(shadowOf(about).getLastRequestedPermission());
        shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(about, R.id.app_about_save_picture_tv);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String[] saved = new File(Constant.INSTANCE.getPIC_PATH()).list();
        // Exactly one file must exist, with the QR code name prefix.
        assertTrue(saved != null && saved.length == 1 && saved[0].startsWith("IMG_FDD_QR_CODE_"));

        click(about, R.id.app_about_version_info_tv);
        // follow() builds the notes screen from the intent that About just started.
        Activity notes = follow(about);
        RecyclerView list = notes.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        click(about, R.id.app_about_agreement_tv);
        Activity agreement = follow(about);
        // The agreement is shown in WebActivity, whose title bar names the page.
        assertTrue(agreement instanceof WebActivity);
        assertEquals("用户协议", text(agreement, R.id.bar_name_tv));
        click(about, R.id.app_about_privacy_tv);
        assertEquals("隐私政策", text(follow(about), R.id.bar_name_tv));
        // The right-hand button of the title bar opens customer service.
        click(about, R.id.bar_right_image_text_rl);
        assertEquals("客服咨询", text(follow(about), R.id.bar_name_tv));
    }
}
