/*
 * Holds the server base address and the request paths the app posts to, plus two values of another
 * kind: a user-facing error text and a complete external chat URL. Every other value is a relative
 * path that starts with a slash and names no host. The shown services hand these paths to
 * HttpUtil.doPost, for example CHARGE_RECORD and PRE_CALL.
 */
package com.bratator.courier.constants;

public interface IPConstants {
    /**
     * Fixed when the interface is first initialised: the system property courier.legacyUrl, if set
     * at that moment, wins over the built-in default, and later changes to the property do not
     * reach this constant.
     */
    public static final String BASE_URL = System.getProperty("courier.legacyUrl", "http://203.0.113.11:8080");
    /**
     * 登陆
     */
    public static final String LOGIN = "/api/user/login";
    public static final String SCAN_LOGIN = "/api/user/scanlogin";
    /**
     * 登出
     */
    public static final String LOGOUT = "/api/user/logout";
    public static final String GOODS_LIST = "/api/goods/list";
    public static final String GOODS_PAY = "/api/goods/pay";
    public static final String GOODS_ORDERLIST = "/api/goods/orderlist";
    public static final String GOODS_INFO = "/api/goods/info";
    /**
     * 发送短信
     */
    public static final String MESSAGE_CHECK = "/api/message/list";
    public static final String MESSAGE_SEND = "/api/message/send";
    /**
     * Posted by CallInfoService.relaseLock; an answer with errcode 0 yields an empty result.
     */
    public static final String AFTERCALLING = "/api/message/aftercalling";
    public static final String DO_SHARE = "/api/order/doshare";
    /**
     * Posted by CallInfoService.setLock, whose success answer carries no data for the caller.
     */
    public static final String CALL_SUCCESS = "/api/message/callsuccess";
    /**
     * Posted by CallInfoService.getCallTime, which reads the lefttime field of the answer.
     */
    public static final String PRE_CALL = "/api/message/precall";
    /**
     * 获取签名列表
     */
    public static final String TMPL_SIGN = "/api/tmpl/signlist";
    public static final String TMPL_LIST = "/api/tmpl/list";
    public static final String TMPL_EDIT = "/api/tmpl/edittmpl";
    public static final String TMPL_DEL = "/api/tmpl/deltmpl";
    public static final String SAVE_VOICE = "/api/tmpl/savevoice";
    public static final String CHECK_TMPL = "/api/tmpl/checktmpl";
    /**
     * 忘记密码
     */
    public static final String FIND_PSW_CODE = "/api/user/getfindpwdtelcode";
    public static final String FORGET_PSW = "/api/user/resetpwd";
    public static final String CHANGE_PSW = "/api/user/changepwd";
    /**
     * 注册
     */
    public static final String REGIST = "/api/user/register";
    public static final String GET_CODE = "/api/user/getregtelcode";
    //请求计算充值赠送
    public static final String CALC_GIFTFEE = "/api/order/calcchargegiftfee";
    /**
     * ChargeService.alipay posts here and treats an empty data field as a failure even when
     * errcode is 0.
     */
    public static final String ALIPAY = "/api/order/alipay";
    /**
     * ChargeService.wxpay posts here and needs seven fields inside the data object of the answer.
     */
    public static final String WXPAY = "/api/order/wxpay";
    //请求充值记录
    public static final String CHARGE_RECORD = "/api/order/recordlist";
    /**
     * 回执详情页
     */
    public static final String REPLY_LIST = "/api/message/replylist";
    public static final String REPLY_DETAIL = "/api/message/replydetail";
    public static final String REPLY_DEL = "/api/message/delreply";
    public static final String USEREPLY = "/api/message/reply";
    public static final String DO_RESEND = "/api/message/resend";
    /**
     * 最新动态
     */
    public static final String TRENDS_LIST = "/api/common/activitylist";
    /**
     * 版本更新
     */
    public static final String VERSION_UPDATE = "/api/common/getversion";
    /**
     * 请求消息推送
     */
    public static final String NOTIFICATION = "/api/user/notificationlist";
    /**
     * 优惠券
     */
    public static final String COUPON_LIST = "/api/order/coupon";
    public static final String HOME_DATA = "/api/message/index";
    /**
     * Holds the same string as VERSION_UPDATE, so either name gives the same path.
     */
    public static final String UPDATE = "/api/common/getversion";//版本更新
    public static final String CONTACT = "/mobile/home/contact";
    public static final String HELP = "/mobile/home/help"; //使用帮助页面
    public static final String DELIVERY_CHECK = "/api/common/getdeliveryinfo";
    /**
     * Not a path: a message text meaning an invalid login state, kept beside the paths.
     */
    public static final String ERR_MSG = "无效登录状态";
    public static final String FEEDBACK = "/api/common/postfeedback";
    public static final String QUESTION = "/mobile/home/question";
    public static final String FEE_DESC = "/mobile/home/desc";
    public static final String USER_DEAL = "/mobile/home/tip";
    /**
     * 发送日志
     */
    public static final String LOGUPLOAD = "/api/common/uploadlog";
    public static final String DO_SHARE_ACTIVITY = "/api/user/doshareactivity";
    /*客服地址*/
    public static final String CUSTOMER_URL = "https://www.sobot.com/chat/h5/index.html?sysNum=" +
            "YOUR_SOBOT_SYSNUM&source=2";

}
