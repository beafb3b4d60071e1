package com.ixvoro.android.kit.core;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ixvoro.android.kit.tool.sqlite.DatabaseKit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings("unused")
public class BestKit {

    private final static HashMap<Class<? extends BestKit>, BestKit> mMap = new HashMap<>();

    /**
     * 使用UTF-8编码
     * 常用字符串的字符集
     */
    final static String UTF_8 = "UTF-8";

    private Context mContext = null;

    BestKit() {
    }

    /**
     * 初始化Application上下文
     * 模块化开发时在此方法中初始化
     *
     * @param context 一般情况下是Application的Context
     */
    public static void init(Context context) {
        Context kitContext = BestKit.get().getContext();
        if (kitContext == null) {
            BestKit.get().setContext(context);
        }
    }

    /**
     * 设置上下文
     *
     * @param context Android 上下文
     */
    final void setContext(Context context) {
        mContext = context;
    }

    /**
     * 获取上下文，需要先使用{@link #init}初始化
     *
     * @return 返回初始化后的上下文
     */
    @SuppressWarnings("WeakerAccess")
    public final Context getContext() {
        return BestKit.get().mContext;
    }

    /**
     * 获取上下文
     *
     * @param context 可能为Null的上下文
     * @return 返回保存的上下文
     */
    final Context requireContext(Context context) {
        return isNull(context) ? getContext() : context;
    }

    /**
     * 所有{@link BestKit}功能
     *
     * @return 返回全局的{@link BestKit}
     */
    public static BestKit get() {
        return BestKits.KIT;
    }

    @SuppressWarnings("unchecked")
    private <T extends BestKit> T getKit(Class<T> clazz) {
        try {
            BestKit kit = mMap.get(clazz);
            if (isNull(kit)) {
                kit = clazz.newInstance();
                mMap.put(clazz, kit);
            }
            return (T) kit;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create an instance of " + clazz, e);
        }
    }

    /**
     * 释放{@link BestKit}以及相关工具
     */
    public void clear() {
        mMap.clear();
    }

    /**
     * 判定字符串是否为空
     *
     * @param str 字符串
     * @return 空则返回true，否则返回false
     */
    @SuppressWarnings("all")
    public boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    @SuppressWarnings("all")
    public boolean isEmpty(Object[] list) {
        return list == null || list.length == 0;
    }

    @SuppressWarnings("all")
    public boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    @SuppressWarnings("all")
    public boolean isEmpty(Map<?, ?> list) {
        return list == null || list.isEmpty();
    }

    public boolean isNull(Object o) {
        return o == null;
    }

    public boolean isNotNull(Object o) {
        return !isNull(o);
    }

    /**
     * 判定字符串不为空
     *
     * @param str 字符串
     * @return 非空返回true，空则返回false
     */
    @SuppressWarnings("all")
    public boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    @SuppressWarnings("all")
    public boolean isNotEmpty(Object[] list) {
        return !isEmpty(list);
    }

    @SuppressWarnings("all")
    public boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    @SuppressWarnings("all")
    public boolean isNotEmpty(Map<?, ?> list) {
        return !isEmpty(list);
    }

    public boolean equals(Object first, Object second) {
        if (isNull(first)) {
            return isNull(second);
        }

        //noinspection all
        return first.equals(second);
    }

    /**
     * 将对象转换为Double
     *
     * @param object 待转换对象
     * @param n      默认值
     * @return 返回转换得到的double
     */
    public double toDouble(Object object, double n) {
        Double value = toDouble(object);
        return value != null ? value : n;
    }

    /**
     * 将对象转换为Double
     *
     * @param object 待转换对象
     * @return 返回转换得到的Double
     */
    public Double toDouble(Object object) {
        if (object instanceof Double) {
            return (Double) object;
        }

        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }

        if (object instanceof String) {
            try {
                return Double.valueOf((String) object);
            } catch (NumberFormatException e) {
                log(e);
            }
        }

        return null;
    }

    /**
     * 将对象转换为long
     *
     * @param object 待转换对象
     * @param n      默认值
     * @return 返回转换得到的Long
     */
    public long toLong(Object object, long n) {
        Long value = toLong(object);
        return value != null ? value : n;
    }

    /**
     * 将对象转换为Long
     *
     * @param object 待转换对象
     * @return 返回转换得到的Long
     */
    public Long toLong(Object object) {
        if (object instanceof Long) {
            return (Long) object;
        }

        if (object instanceof Number) {
            return ((Number) object).longValue();
        }

        if (object instanceof String) {
            try {
                return (long) Double.parseDouble((String) object);
            } catch (NumberFormatException e) {
                log(e);
            }
        }

        return null;
    }

    /**
     * 将对象转换为Integer
     *
     * @param object 待转换对象
     * @param n      默认值
     * @return 返回转换得到的Integer
     */
    public int toInteger(Object object, int n) {
        Integer value = toInteger(object);
        return value != null ? value : n;
    }

    /**
     * 将对象转换为Integer
     *
     * @param object 待转换对象
     * @return 返回转换得到的Integer
     */
    public Integer toInteger(Object object) {
        if (object instanceof Integer) {
            return (Integer) object;
        }

        if (object instanceof Number) {
            return ((Number) object).intValue();
        }

        if (object instanceof String) {
            try {
                return (int) Double.parseDouble((String) object);
            } catch (NumberFormatException e) {
                log(e);
            }
        }

        return null;
    }

    /**
     * 打印对象
     *
     * @param objects 待输出的对象
     */
    public String log(Object... objects) {
        return logger().log(objects);
    }

    /**
     * 打印对象
     *
     * @param throwable 异常对象
     * @param objects   待输出对象列表
     */
    public String log(Throwable throwable, Object... objects) {
        return logger().log(throwable, objects);
    }

    /**
     * 安全执行，不会产生异常
     *
     * @param callable 待执行代码
     * @return 执行的返回值
     */
    public <T> T runSafely(Callable<T> callable) {
        return runSafely(callable, null);
    }

    /**
     * 安全执行，不会产生异常
     *
     * @param callable     待执行代码
     * @param defaultValue 默认值
     * @return 执行的返回值
     */
    public <T> T runSafely(Callable<T> callable, T defaultValue) {
        try {
            return callable.call();
        } catch (Throwable e) {
            log(e);
            return defaultValue;
        }
    }

    /**
     * 将后台任务的执行结果构造成{@link MutableLiveData}
     *
     * @param callable 后台任务
     * @return 返回构造的{@link LiveData}
     */
    public <V> LiveData<V> liveData(Callable<V> callable) {
        return executor().asyncTask(callable);
    }

    /**
     * 获取线程池相关工具类
     *
     * @return 返回线程池相关工具类对象
     */
    @SuppressWarnings("WeakerAccess")
    public ExecutorKit executor() {
        return ExecutorKit.instance();
    }

    /**
     * 获取日志相关工具
     *
     * @return 返回{@link LogKit}
     */
    public LogKit logger() {
        return LogKit.instance();
    }

    /**
     * 获取视图相关工具
     *
     * @return 返回{@link ViewKit}
     */
    public ViewKit view() {
        return getKit(ViewKit.class);
    }

    /**
     * 获取提示框相关工具
     *
     * @return 返回{@link ToastKit}
     */
    public ToastKit toast() {
        return getKit(ToastKit.class);
    }

    /**
     * 获取字符串相关工具
     *
     * @return 返回{@link StringKit}
     */
    public StringKit string() {
        return getKit(StringKit.class);
    }

    /**
     * 获取输入输出流相关工具
     *
     * @return 返回{@link IOKit}
     */
    public IOKit io() {
        return getKit(IOKit.class);
    }

    /**
     * 获取异常崩溃相关工具
     *
     * @return 返回{@link CrashKit}
     */
    public CrashKit crash() {
        return getKit(CrashKit.class);
    }

    /**
     * 获取手机设备相关工具
     *
     * @return 返回{@link PhoneKit}
     */
    public PhoneKit phone() {
        return getKit(PhoneKit.class);
    }

    /**
     * 获取Json相关工具
     *
     * @return 返回{@link JsonKit}
     */
    public JsonKit json() {
        return getKit(JsonKit.class);
    }

    /**
     * 获取文本加密相关工具
     *
     * @return 返回{@link CipherKit}
     */
    public CipherKit cipher() {
        return getKit(CipherKit.class);
    }

    /**
     * 获取图片相关工具
     *
     * @return 返回{@link ImageKit}
     */
    public ImageKit image() {
        return getKit(ImageKit.class);
    }

    /**
     * 获取Time相关的帮助类
     *
     * @return 返回{@link TimeKit}对象
     */
    public TimeKit time() {
        return getKit(TimeKit.class);
    }

    /**
     * 获取文件相关的工具
     *
     * @return 返回文件相关的工具
     */
    public FileKit file() {
        return getKit(FileKit.class);
    }

    /**
     * 获取APK相关工具
     *
     * @return 返回{@link ApkKit}
     */
    public ApkKit apk() {
        return getKit(ApkKit.class);
    }

    /**
     * 获取缓存相关工具
     *
     * @return 返回{@link CacheKit}
     */
    public CacheKit cache() {
        return CacheKit.instance();
    }

    /**
     * 获取所有反射相关工具
     *
     * @return 返回{@link ReflectKit}
     */
    public ReflectKit reflect() {
        return getKit(ReflectKit.class);
    }

    /**
     * 获取事件相关工具
     *
     * @return 返回{@link EventKit}
     */
    public EventKit event() {
        return getKit(EventKit.class);
    }

    /**
     * 获取数据库相关工具
     *
     * @return 返回{@link DatabaseKit}
     */
    public DatabaseKit database() {
        return DatabaseKit.get();
    }

    /**
     * 获取数据库相关工具
     *
     * @param context 上下文
     * @param name    数据库名字
     * @return 返回 {@link DatabaseKit}
     */
    public DatabaseKit database(Context context, String name) {
        return DatabaseKit.get(context, name);
    }

    private static class BestKits {
        private final static BestKit KIT = new BestKit();
    }
}
