/*
 * Builds a plain-text report of the phone records that PhoneService still holds for the signed-in
 * user, and uploads it as a log file. sendFailReport reads the user first and stops if there is
 * none. It then writes a header and one line per record into the cache directory and passes the
 * file to HttpUtil.sendErrLog.
 */
package com.bratator.courier.util;

import android.content.Context;

import com.bratator.courier.domain.PhoneInfo;
import com.bratator.courier.engine.PhoneService;
import com.bratator.courier.engine.UserAccountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Reports numbers that are still in the local store after a successful send: writes them to a
 * small log file and uploads it (/api/common/uploadlog).
 */
public class DelPhoneFailUpload {

	private Context context;

	public DelPhoneFailUpload(Context context) {
		this.context = context;
	}

	public void sendFailReport() {
		UserAccountUtil util = new UserAccountUtil(context);
		UserAccountUtil.UserInfo userInfo = util.GetUserInfo();
		if (userInfo == null) {
			return;
		}
		PhoneService phoneService = new PhoneService(context);
		List<PhoneInfo> free = phoneService.getAllPhones();
		List<PhoneInfo> saved = phoneService.getAllTmplPhones();
		// The millisecond timestamp in the name gives reports made at different moments separate
		// files.
		File file = new File(context.getCacheDir(), "delphonefail_" + System.currentTimeMillis() + ".txt");
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write("phone=" + userInfo.getPhone() + "\n");
				out.write("time=" + TimeUtils.getNormalTime(System.currentTimeMillis()) + "\n");
				out.write("free=" + free.size() + ";saved=" + saved.size() + "\n");
				for (PhoneInfo info : free) {
					// Each record line is id,phone,tmplid. Free records come before saved ones, in
					// the same order as the counts line.
					out.write(info.getId() + "," + info.getPhone() + "," + info.getTmplid() + "\n");
				}
				for (PhoneInfo info : saved) {
					out.write(info.getId() + "," + info.getPhone() + "," + info.getTmplid() + "\n");
				}
			} finally {
				// The writer is closed before the upload so that every buffered line is in the
				// file HttpUtil reads.
				out.close();
			}
			HttpUtil.sendErrLog(userInfo.getToken(), file);
		} catch (Exception e) {
			MyLogger.e("DelPhoneFailUpload", "report failed: " + e);
		}
	}
}
