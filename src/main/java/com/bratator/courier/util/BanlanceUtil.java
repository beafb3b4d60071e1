/*
 * Decides whether an account balance covers a send. Each text costs 50 and each voice costs 60,
 * and the gift count makes that many texts free.
 */
package com.bratator.courier.util;

import com.bratator.courier.engine.UserAccountUtil;

import java.util.Map;

public class BanlanceUtil {

	/**
	 * Type "1" charges texts only, "2" voice only and "3" both for every recipient; any other type
	 * costs nothing and returns true. Example: size 10, gift 4, type "3" gives 6*50 + 10*60 = 900.
	 */
	public static boolean checkAccount(UserAccountUtil.UserInfo userInfo, String mType, int size) {
		float banance = Float.parseFloat(userInfo.getBalance());
		int giftCount = Integer.parseInt(userInfo.getGiftCount());
		int msgPrice = 0;
		int voicePrice = 0;
		if (mType.equals("1")) {
			msgPrice = (size - giftCount) * 50;
		} else if (mType.equals("2")) {
			voicePrice = size * 60;
		} else if (mType.equals("3")) {
			voicePrice = size * 60;
			msgPrice = (size - giftCount) * 50;
		}
		// A gift count larger than the text count would otherwise make the cost negative.
		if (msgPrice < 0) {
			msgPrice = 0;
		}
		if (voicePrice + msgPrice > banance) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean checkAllSend(UserAccountUtil.UserInfo userInfo, Map<String, Integer> map) {
		float banance = Float.parseFloat(userInfo.getBalance());
		int giftCount = Integer.parseInt(userInfo.getGiftCount());

		// All three keys must be present, since unboxing a missing value throws.
		int type1size = map.get("1");
		int type2size = map.get("2");
		int type3size = map.get("3");

		int msgPrice = (type1size + type3size - giftCount) * 50;
		int voicePrice = (type2size + type3size) * 60;

		if (msgPrice < 0) {
			msgPrice = 0;
		}
		if (voicePrice + msgPrice > banance) {
			return false;
		} else {
			return true;
		}
	}
}
