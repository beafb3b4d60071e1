package com.bratator.courier.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratator.courier.domain.PhoneInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

	/** Shared with the server: the check code of an SMS-code request is MD5(phone + this). */
	private static final String CHECK_CODE_SALT = "courier";

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** An 11-digit mainland mobile number; null and "" are not. */
	public static boolean isTel(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return false;
		}
		return phone.matches("^[1][34578][0-9]{9}$");
	}

	/** The check code the server asks along with a request for an SMS code. */
	public static String getEncodeCheckCode(String phone) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest((phone + CHECK_CODE_SALT).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One member of the "mes" parameter of a send: "tmplId":[{"phone":..,"num":..},..], num being
	 * the pickup number area+noone+nodivide+notwo. Callers wrap one or more of them in { }.
	 */
	public static String getSendMsgStr(String tmplId, List<PhoneInfo> phones) {
		JSONArray array = new JSONArray();
		try {
			for (PhoneInfo info : phones) {
				JSONObject obj = new JSONObject();
				obj.put("phone", info.getPhone());
				obj.put("num", nonNull(info.getArea()) + nonNull(info.getNoone()) + nonNull(info.getNodivide())
						+ nonNull(info.getNotwo()));
				array.put(obj);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return JSONObject.quote(tmplId) + ":" + array.toString();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
