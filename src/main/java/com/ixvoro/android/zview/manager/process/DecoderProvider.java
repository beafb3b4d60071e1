/*
 * Pools decoders so that each one is lent to at most one frame at a time. mAll holds every
 * registered decoder and mIdle holds those not currently lent out; provideAll empties mIdle and
 * giveback refills it, so calls must pair each take with a return. All methods are synchronized on
 * the pool.
 */
package com.ixvoro.android.zview.manager.process;

import com.ixvoro.android.zview.decoder.Decoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 解码器池: 取出的解码器在归还前不会再被取出, 因此一个解码器不会同时处理两帧。
 */
final class DecoderProvider {

    private final Set<Decoder> mAll = new LinkedHashSet<>();
    private final Set<Decoder> mIdle = new LinkedHashSet<>();

    synchronized void add(Decoder decoder) {
        // A decoder that is already registered is ignored, so adding it twice cannot put it in the
        // idle set twice.
        if (mAll.add(decoder)) {
            mIdle.add(decoder);
        }
    }

    /**
     * The return value tells whether the decoder was registered; a lent-out decoder removed here
     * will not rejoin the pool when returned.
     */
    synchronized boolean remove(Decoder decoder) {
        mIdle.remove(decoder);
        return mAll.remove(decoder);
    }

    /**
     * Takes out every idle decoder; empty when all are busy.
     */
    synchronized Collection<Decoder> provideAll() {
        // The idle decoders are copied into a new list before clearing, so the caller owns the
        // returned collection.
        Collection<Decoder> list = new ArrayList<>(mIdle);
        mIdle.clear();
        return list;
    }

    synchronized void giveback(Decoder decoder) {
        // Only registered decoders go back into the idle set, so returning a removed or unknown
        // decoder does nothing.
        if (mAll.contains(decoder)) {
            mIdle.add(decoder);
        }
    }

    /**
     * This releases every registered decoder, including ones still lent out, and then forgets them
     * all.
     */
    synchronized void releaseAll() {
        for (Decoder decoder : mAll) {
            decoder.release();
        }
        mAll.clear();
        mIdle.clear();
    }
}
