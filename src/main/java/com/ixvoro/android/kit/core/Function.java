package com.ixvoro.android.kit.core;

public interface Function<I, O> {

    /**
     *
     * @param t 待转换的类型
     * @return 转换后的类型
     */
    O apply(I t);

}
