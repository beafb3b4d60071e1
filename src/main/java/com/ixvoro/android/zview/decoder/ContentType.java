/*
 * Names what kind of content was recognised, using shared constant instances, so that identity
 * comparison works for the two kinds defined here.
 */
package com.ixvoro.android.zview.decoder;

/**
 * 识别内容的类型
 */
public final class ContentType {

    /**
     * The constructor is private, so empty() and phoneNumber() are the only ways to obtain a
     * ContentType.
     */
    private static final ContentType EMPTY = new ContentType("empty");
    private static final ContentType PHONE_NUMBER = new ContentType("phoneNumber");

    private final String name;

    private ContentType(String name) {
        this.name = name;
    }

    public static ContentType empty() {
        return EMPTY;
    }

    public static ContentType phoneNumber() {
        return PHONE_NUMBER;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
