/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the SWIG JNI
 * class, as pure Java. Native objects are entries of a table keyed by fake pointers, so the SWIG
 * proxy classes of the tree (OnInfoResponseParam, SendInfoRequestParam) work unchanged.
 */
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Emulates native memory with a table of field maps keyed by pointers that step by 16 from 0x1000;
 * a nested struct is a separate entry, made on first access and linked by its pointer.
 */
public class pjsua2JNI {
    private static final AtomicLong NEXT = new AtomicLong(0x1000);
    private static final Map<Long, Map<String, Object>> TABLE = new ConcurrentHashMap<>();

    /** Allocates a native object and returns its pointer. */
    static long alloc() {
        long ptr = NEXT.addAndGet(16);
        TABLE.put(ptr, new HashMap<String, Object>());
        return ptr;
    }

    static void free(long ptr) {
        TABLE.remove(ptr);
    }

    static synchronized Object get(long ptr, String field) {
        Map<String, Object> o = TABLE.get(ptr);
        return o == null ? null : o.get(field);
    }

    static synchronized void set(long ptr, String field, Object value) {
        Map<String, Object> o = TABLE.get(ptr);
        if (o != null) {
            o.put(field, value);
        }
    }

    /** Copies every field of one object into another (a struct assignment). */
    static synchronized void copy(long from, long to) {
        Map<String, Object> src = TABLE.get(from);
        Map<String, Object> dst = TABLE.get(to);
        if (src != null && dst != null) {
            dst.clear();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                Object v = e.getValue();
                // Unlike a C++ struct assignment, only header vectors get a fresh list; other
                // values, child pointers included, stay shared with the source.
                dst.put(e.getKey(), v instanceof SipHeaderVector ? copyHeaders((SipHeaderVector) v) : v);
            }
        }
    }

    private static SipHeaderVector copyHeaders(SipHeaderVector v) {
        SipHeaderVector c = new SipHeaderVector();
        c.addAll(v);
        return c;
    }

    private static long child(long ptr, String field) {
        Object v = get(ptr, field);
        if (v == null) {
            long c = alloc();
            set(ptr, field, c);
            return c;
        }
        return (Long) v;
    }

    private static long longOf(Object v) {
        return v == null ? 0 : (Long) v;
    }

    // OnInfoResponseParam
    public static long new_OnInfoResponseParam() {
        long p = alloc();
        set(p, "code", 0);
        return p;
    }

    public static void delete_OnInfoResponseParam(long cPtr) {
        free(cPtr);
    }

    public static void OnInfoResponseParam_userData_set(long cPtr, OnInfoResponseParam self, long value) {
        set(cPtr, "userData", value);
    }

    public static long OnInfoResponseParam_userData_get(long cPtr, OnInfoResponseParam self) {
        return longOf(get(cPtr, "userData"));
    }

    public static void OnInfoResponseParam_toUri_set(long cPtr, OnInfoResponseParam self, String value) {
        set(cPtr, "toUri", value);
    }

    public static String OnInfoResponseParam_toUri_get(long cPtr, OnInfoResponseParam self) {
        return (String) get(cPtr, "toUri");
    }

    public static void OnInfoResponseParam_code_set(long cPtr, OnInfoResponseParam self, int value) {
        set(cPtr, "code", value);
    }

    public static int OnInfoResponseParam_code_get(long cPtr, OnInfoResponseParam self) {
        return (Integer) get(cPtr, "code");
    }

    public static void OnInfoResponseParam_reason_set(long cPtr, OnInfoResponseParam self, String value) {
        set(cPtr, "reason", value);
    }

    public static String OnInfoResponseParam_reason_get(long cPtr, OnInfoResponseParam self) {
        return (String) get(cPtr, "reason");
    }

    public static void OnInfoResponseParam_rdata_set(long cPtr, OnInfoResponseParam self, long value, SipRxData v) {
        // rdata is copied into a child made on demand, so later changes to the passed SipRxData do
        // not show through.
        copy(value, child(cPtr, "rdata"));
    }

    public static long OnInfoResponseParam_rdata_get(long cPtr, OnInfoResponseParam self) {
        return child(cPtr, "rdata");
    }

    // SendInfoRequestParam
    public static long new_SendInfoRequestParam() {
        return alloc();
    }

    public static void delete_SendInfoRequestParam(long cPtr) {
        free(cPtr);
    }

    public static void SendInfoRequestParam_txOption_set(long cPtr, SendInfoRequestParam self, long value, SipTxOption v) {
        copy(value, child(cPtr, "txOption"));
    }

    public static long SendInfoRequestParam_txOption_get(long cPtr, SendInfoRequestParam self) {
        return child(cPtr, "txOption");
    }

    public static void SendInfoRequestParam_userData_set(long cPtr, SendInfoRequestParam self, long value) {
        set(cPtr, "userData", value);
    }

    public static long SendInfoRequestParam_userData_get(long cPtr, SendInfoRequestParam self) {
        return longOf(get(cPtr, "userData"));
    }
}
