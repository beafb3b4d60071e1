/*
 * Stand-in for the umeng social SDK 6.0 (com.umeng.socialize, not served by any registry): the
 * share targets the app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QQ, WEIXIN, QZONE, WEIXIN_CIRCLE
}
