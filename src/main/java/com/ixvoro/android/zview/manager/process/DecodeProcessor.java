/*
 * Runs two groups of decoders, bar and tel, on a shared thread pool over image frames and combines
 * their results into one delivery to ZManager. For a stream of frames, sequenceDecode stores each
 * side's first successful result under mResultLock. checkSequenceState then uses the required
 * flags, validity windows and waiting time to decide when the stored pair is handed on through
 * onDecodeResult. Decoding stays paused until startDecode is called, and each delivery pauses it
 * again, so the next read needs another startDecode. singleDecode is a blocking one-shot
 * alternative that ignores the pause flag and the stored results.
 */
package com.ixvoro.android.zview.manager.process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvoro.android.zview.core.Location;
import com.ixvoro.android.zview.core.ZLog;
import com.ixvoro.android.zview.core.image.ImageData;
import com.ixvoro.android.zview.decoder.DecodeException;
import com.ixvoro.android.zview.decoder.DecodeResult;
import com.ixvoro.android.zview.decoder.Decoder;
import com.ixvoro.android.zview.manager.ZManager;
import com.ixvoro.android.zview.manager.analysis.Event;
import com.ixvoro.android.zview.manager.analysis.ZAnalyzer;
import com.ixvoro.android.zview.manager.collect.ZCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DecodeProcessor {
    private static final String TAG = "DecodeProcessor";

    /**
     * Static, so thread names stay unique across every DecodeProcessor instance, counting up from
     * ZProcess-1.
     */
    private static final AtomicInteger sThreadCounter = new AtomicInteger(1);
    private final ExecutorService mExecutor;
    private final ZManager mManager;
    private final DecoderProvider mBarDecoderProvider;
    private final DecoderProvider mTelDecoderProvider;
    // 是否由使用方释放图像，为false时识别成功后自动释放
    private boolean mConsumeImageEnabled = false;

    // 处理新解码结果的锁
    private final Object mResultLock = new Object();
    // 是否处于暂停状态
    private final AtomicBoolean mDecodePaused = new AtomicBoolean(true);

    // 等待另一个解码结果有效的时间（毫秒），小等于等于0将不做等待
    private long mWaitingMills = 200;
    // 条码上一个解码结果
    private DecodeResult mLastBarDecodeResult = DecodeResult.EMPTY;
    // 条码上一个解码结果的有效时间（毫秒）
    private long mBarValidMills = 2000;
    // 是否先识别条码
    private boolean mDecodeBarFirstly = false;
    // 电话号码上一个解码结果
    private DecodeResult mLastTelDecodeResult = DecodeResult.EMPTY;
    // 电话号码上一个解码结果的有效时间（毫秒）
    private long mTelValidMills = 2000;

    /**
     * Set by configMode. mDecodeBar and mDecodeTel choose which decoder groups run. mBarRequired
     * and mTelRequired make a valid result on that side mandatory before a pair is delivered.
     */
    private boolean mDecodeBar;
    private boolean mBarRequired;
    private boolean mDecodeTel;
    private boolean mTelRequired;

    /**
     * Set on every startDecode; result events report the time since this moment, not the time
     * spent decoding one frame.
     */
    private long mStartDecodeMillis;

    /**
     * Filters get a one-element list and return the result to keep, which may be a different one,
     * or null to drop it.
     */
    @Nullable
    private ZManager.ResultFilter mTelResultFilter;
    @Nullable
    private ZManager.ResultFilter mBarResultFilter;

    public DecodeProcessor(ZManager zManager) {
        mManager = zManager;
        mBarDecoderProvider = new DecoderProvider();
        mTelDecoderProvider = new DecoderProvider();
        // Each outer task blocks in invokeAny while its decoder callables run in this same pool; a
        // cached pool adds threads on demand, so outer and inner tasks can run together.
        mExecutor = Executors.newCachedThreadPool(
                runnable -> {
                    String name = "ZProcess-" + sThreadCounter.getAndIncrement();
                    return new Thread(runnable, name);
                });
    }

    /**
     * Returns true once the stored pair has been passed to onDecodeResult, which itself delivers
     * only while decoding is running. A side marked required must hold a valid result, and at
     * least one side must be valid. An enabled side still lacking a result is waited for while the
     * other side's result is younger than mWaitingMills. Example with mWaitingMills 200: tel
     * decoded at 1000, bar enabled but not required and empty. A check at 1150 waits (150 < 200);
     * a check at 1250 delivers tel with bar EMPTY.
     */
    private boolean checkSequenceState(long timestamp) {
        synchronized (mResultLock) {
            DecodeResult barResult = mLastBarDecodeResult;
            DecodeResult telResult = mLastTelDecodeResult;

            // Validity is measured against the frame timestamp passed in, not the clock: a result
            // from 1000 with a 2000 ms window is valid for frames up to 2999.
            boolean isBarValid = isResultValid(barResult, timestamp, mBarValidMills);
            boolean isTelValid = isResultValid(telResult, timestamp, mTelValidMills);
            if ((mBarRequired && !isBarValid) || (mTelRequired && !isTelValid)) {
                ZLog.d(TAG, "checkResult: not required");
                return false;
            }

            // Past this check at least one side is valid, so the wait test below only reads the
            // source of the valid side's result.
            if (!isBarValid && !isTelValid) {
                ZLog.d(TAG, "checkResult: no valid result");
                return false;
            }

            // both sides are evaluated, so neither timestamp lookup is skipped
            if ((mDecodeBar && !isBarValid && (timestamp - telResult.getSource().getTimestamp() < mWaitingMills))
                    | (mDecodeTel && !isTelValid && (timestamp - barResult.getSource().getTimestamp() < mWaitingMills))) {
                ZLog.d(TAG, "checkResult: need wait");
                return false;
            }

            // This runs inside mResultLock, so a concurrent dispatch cannot change either stored
            // result between the checks and the delivery.
            onDecodeResult(barResult, telResult);
            return true;
        }
    }

    /**
     * EMPTY is a sentinel compared by identity in isResultValid, so after this both sides count as
     * missing.
     */
    private void clearResults() {
        ZLog.i(TAG, "clearResults");
        mLastBarDecodeResult = DecodeResult.EMPTY;
        mLastTelDecodeResult = DecodeResult.EMPTY;
    }

    /**
     * A result that is not decoded is turned into a DecodeException, so invokeAny treats it as a
     * failure and keeps waiting for another decoder. The finally block records an analysis Event
     * with the decoder id, the outcome and the elapsed milliseconds, whether the decoder
     * succeeded, returned nothing or threw.
     */
    private static DecodeResult decode(String event, ImageData imageData, Decoder decoder) throws Exception {
        ZLog.d(TAG, decoder.getId() + " start decode");
        long startMillis = System.currentTimeMillis();
        boolean decoded = false;
        try {
            final DecodeResult result;
            try {
                result = decoder.decode(imageData);
                // Captured before the throw below so the finally block reports the real outcome;
                // it stays false if decode itself throws.
                decoded = result.isDecoded();
                if (!result.isDecoded()) {
                    throw new DecodeException(imageData, "not decoded");
                }
            } catch (DecodeException e) {
                // Not-decoded failures pass through without a log line; only other exceptions are
                // logged as warnings before being rethrown.
                throw e;
            } catch (Exception e) {
                ZLog.w(TAG, decoder.toString() + " decode error:" + e.getMessage());
                throw e;
            }

            return result;
        } finally {
            ZLog.d(TAG, decoder.getId() + " finishing decode");
            long costTime = System.currentTimeMillis() - startMillis;
            Event analysisEvent = new Event(event, decoder.getId(), decoded, costTime);
            ZAnalyzer.getInstance().recordNewResultEvent(analysisEvent);
        }
    }

    /**
     * Runs on a pool thread with the first successful bar result for one frame. The result is
     * ignored if a bar result still valid at this frame's timestamp is already stored, for example
     * from another frame's task that finished first. Locks this, then mResultLock;
     * checkSequenceState re-enters mResultLock, which Java monitors allow.
     */
    private synchronized void dispatchBarDecoderResult(String event, DecodeResult result) {
        synchronized (mResultLock) {
            long timestamp = result.getSource().getTimestamp();
            if (isResultValid(mLastBarDecodeResult, timestamp, mBarValidMills)) {
                ZLog.d(TAG, "already have valid bar result");
                return;
            }

            if (null != mBarResultFilter) {
                // The filter may return a different result, which then replaces the decoded one.
                result = mBarResultFilter.filter(Collections.singletonList(result));
                if (null == result) {
                    ZLog.d(TAG, "bar result is filtered");
                    return;
                }
            }

            ZLog.i(TAG, "dispatch new bar result");
            mLastBarDecodeResult = result;
            // With bar-first ordering, a stored tel result from an earlier frame than this bar
            // result is discarded, so the tel result must come from the same or a later frame. For
            // a bar result at 1000, a tel result at 900 is dropped and one at 1000 is kept;
            // results without a source are left alone.
            if (mDecodeBarFirstly) {
                if (null != mLastTelDecodeResult.getSource()
                        && mLastTelDecodeResult.getSource().getTimestamp() < timestamp) {
                    mLastTelDecodeResult = DecodeResult.EMPTY;
                }
            }

            Event resultEvent = Event.createFromResult(event + "-Result", result);
            // Cost is measured from startDecode, not from this frame, so it reflects how long the
            // whole read took.
            resultEvent.setCostMillis(System.currentTimeMillis() - mStartDecodeMillis);
            ZAnalyzer.getInstance().recordNewResultEvent(resultEvent);

            // Each newly stored result may complete the pair, so the combination rules are checked
            // right away at this frame's timestamp.
            checkSequenceState(timestamp);
        }
    }

    /**
     * Same flow as the bar dispatch but without the bar-first clearing; a tel result never clears
     * a stored bar result.
     */
    private synchronized void dispatchTelDecoderResult(String event, DecodeResult result) {
        synchronized (mResultLock) {
            long timestamp = result.getSource().getTimestamp();
            if (isResultValid(mLastTelDecodeResult, timestamp, mTelValidMills)) {
                ZLog.d(TAG, "already have valid tel result");
                return;
            }

            if (null != mTelResultFilter) {
                result = mTelResultFilter.filter(Collections.singletonList(result));
                if (null == result) {
                    ZLog.d(TAG, "tel result is filtered");
                    return;
                }
            }

            ZLog.i(TAG, "dispatch new tel result");
            mLastTelDecodeResult = result;

            Event resultEvent = Event.createFromResult(event + "-Result", result);
            resultEvent.setCostMillis(System.currentTimeMillis() - mStartDecodeMillis);
            ZAnalyzer.getInstance().recordNewResultEvent(resultEvent);

            checkSequenceState(timestamp);
        }
    }

    /**
     * Checks in order: EMPTY by identity, then the decoded flag, then an age strictly below the
     * window. A result newer than the timestamp gives a negative age and so counts as valid.
     */
    private static boolean isResultValid(DecodeResult decodeResult, long timestamp, long validateTimeMills) {
        if (decodeResult == DecodeResult.EMPTY) {
            return false;
        }

        if (!decodeResult.isDecoded()) {
            return false;
        }

        return timestamp - decodeResult.getSource().getTimestamp() < validateTimeMills;
    }

    private void onDecodeResult(DecodeResult barResult, DecodeResult telResult) {
        // The compare-and-set allows one delivery per startDecode and pauses decoding in the same
        // step; while paused, calls reach here with no effect.
        if (mDecodePaused.compareAndSet(false, true)) {
            ZLog.i(TAG, "onDecodeResult");
            mLastBarDecodeResult = DecodeResult.EMPTY;
            mLastTelDecodeResult = DecodeResult.EMPTY;
            // The collector receives the pair before ZManager is notified.
            ZCollector.getInstance().requestUpload(barResult, telResult);
            mManager.onDecoderResult(barResult, telResult);
        }
    }

    public void addBarDecoder(Decoder decoder) {
        this.mBarDecoderProvider.add(decoder);
    }

    public void addTelDecoder(Decoder decoder) {
        this.mTelDecoderProvider.add(decoder);
    }

    public void clearBarResultFilter() {
        this.mBarResultFilter = null;
    }

    public void clearTelResultFilter() {
        this.mTelResultFilter = null;
    }

    /**
     * Changing the mode discards both stored results, so the next pair must be decoded again under
     * the new flags.
     */
    public void configMode(boolean decodeBar, boolean barRequired, boolean decodeTel, boolean telRequired) {
        this.mDecodeBar = decodeBar;
        this.mBarRequired = barRequired;
        this.mDecodeTel = decodeTel;
        this.mTelRequired = telRequired;
        clearResults();
    }

    public boolean isConsumeImageEnabled() {
        return mConsumeImageEnabled;
    }

    public boolean isPaused() {
        return mDecodePaused.get();
    }

    public void releaseDecoders() {
        this.mTelDecoderProvider.releaseAll();
        this.mBarDecoderProvider.releaseAll();
    }

    public boolean removeBarDecoder(Decoder decoder) {
        return mBarDecoderProvider.remove(decoder);
    }

    public boolean removeTelDecoder(Decoder decoder) {
        return mTelDecoderProvider.remove(decoder);
    }

    public void reset() {
        clearResults();
    }

    /**
     * Returns true only when decoding tasks were submitted for this frame. It returns false when
     * paused, when stored results already formed a pair, when neither side needs decoding, or when
     * no decoder is available. The work then runs asynchronously: one task per side waits for the
     * first successful decoder and dispatches its result, and a third task waits for the decoders
     * and then handles the image.
     */
    public boolean sequenceDecode(String event, ImageData imageData) {
        if (mDecodePaused.get()) {
            ZLog.i(TAG, "decode paused");
            return false;
        }

        ZLog.i(TAG, "start process");
        long timestamp = imageData.getTimestamp();
        // Stored results can satisfy the rules at a newer timestamp, for example once the waiting
        // time has passed, so a pair may be delivered without decoding this frame.
        if (checkSequenceState(timestamp)) {
            ZLog.i(TAG, "finish process: check result is ok");
            return false;
        }

        boolean decoderBar = false;
        // A side is decoded again only if it is enabled and has no result still valid at this
        // frame.
        if (mDecodeBar && !isResultValid(mLastBarDecodeResult, timestamp, mBarValidMills)) {
            decoderBar = true;
        }

        boolean decodeTel = false;
        if (mDecodeTel && !isResultValid(mLastTelDecodeResult, timestamp, mTelValidMills)) {
            decodeTel = true;
        }

        if (!decoderBar && !decodeTel) {
            ZLog.w(TAG, "finish process: unexpected no needing for decoding while result is not ok");
            return false;
        }

        Collection<Decoder> barDecoders = decoderBar
                ? mBarDecoderProvider.provideAll()
                : new HashSet<>();
        Collection<Decoder> telDecoders = decodeTel
                ? mTelDecoderProvider.provideAll()
                : new HashSet<>();

        // If both collections are empty, no decoder could be handed out for either side.
        if ((barDecoders.size() + telDecoders.size()) == 0) {
            ZLog.i(TAG, "finish process: all decoders are busy");
            return false;
        }

        // Set when any decoder of either side decodes; read after the latch to decide how the
        // image is released.
        final AtomicBoolean isDecodedMark = new AtomicBoolean(false);
        // One count per decoder task, counted down in each task's finally block; the
        // image-handling task below waits on it.
        final CountDownLatch waitLatch = new CountDownLatch(barDecoders.size() + telDecoders.size());

        final List<Callable<DecodeResult>> barDecodeCallables = new ArrayList<>();
        for (Decoder decoder : barDecoders) {
            barDecodeCallables.add(() -> {
                try {
                    DecodeResult result = decode(event, imageData, decoder);
                    List<Location> allLocations = result.getAllLocations();
                    // Only non-empty location lists are forwarded to the manager, tagged with the
                    // decoder that produced them.
                    if (!allLocations.isEmpty()) {
                        mManager.updateLocation(result.getDecoder(), allLocations);
                    }
                    if (result.isDecoded()) {
                        isDecodedMark.set(true);
                    }
                    return result;
                } finally {
                    waitLatch.countDown();
                    // The decoder is given back to its provider in finally, so later frames can
                    // use it even when decoding throws.
                    mBarDecoderProvider.giveback(decoder);
                }
            });
        }

        // invokeAny returns the first callable that completes without throwing and cancels the
        // rest. It throws if every callable throws, or if the list is empty because this side was
        // skipped. The exception then stays in the ignored Future and nothing is dispatched.
        mExecutor.submit(() -> {
            DecodeResult result = mExecutor.invokeAny(barDecodeCallables);
            dispatchBarDecoderResult(event, result);
            return null;
        });

        final List<Callable<DecodeResult>> telDecodeCallables = new ArrayList<>();
        for (Decoder decoder : telDecoders) {
            telDecodeCallables.add(() -> {
                try {
                    DecodeResult result = decode(event, imageData, decoder);
                    List<Location> allLocations = result.getAllLocations();
                    if (!allLocations.isEmpty()) {
                        mManager.updateLocation(result.getDecoder(), allLocations);
                    }
                    if (result.isDecoded()) {
                        isDecodedMark.set(true);
                    }
                    return result;
                } finally {
                    waitLatch.countDown();
                    mTelDecoderProvider.giveback(decoder);
                }
            });
        }

        // The tel side runs the same way and independently of the bar task, so the two sides'
        // results may be dispatched in either order.
        mExecutor.submit(() -> {
            DecodeResult result = mExecutor.invokeAny(telDecodeCallables);
            dispatchTelDecoderResult(event, result);
            return null;
        });

        // Image ownership: if nothing decoded, the image is offered to the collector and released
        // only if refused. If something decoded, the image is released unless mConsumeImageEnabled
        // leaves it to the caller.
        mExecutor.submit(() -> {
            try {
                waitLatch.await();
            } catch (InterruptedException e) {
                // donothing
            }
            if (!isDecodedMark.get()) {
                // the collector keeps the image as background if it accepts it
                if (!ZCollector.getInstance().updateBackgroundImage(imageData)) {
                    imageData.release();
                }
            } else if (!mConsumeImageEnabled) {
                ZLog.i(TAG, "auto release image");
                imageData.release();
            }
            return null;
        });

        return true;
    }

    public void setBarResultFilter(ZManager.ResultFilter resultFilter) {
        this.mBarResultFilter = resultFilter;
    }

    public void setBarValidMills(long validBarMills) {
        this.mBarValidMills = validBarMills;
    }

    public void setConsumeImageEnabled(boolean enabled) {
        mConsumeImageEnabled = enabled;
    }

    public void setDecodeBarFirstly(boolean decodeFirstly) {
        mDecodeBarFirstly = decodeFirstly;
    }

    public void setTelResultFilter(ZManager.ResultFilter resultFilter) {
        this.mTelResultFilter = resultFilter;
    }

    public void setTelValidMills(long validTelMills) {
        this.mTelValidMills = validTelMills;
    }

    public void setWaitingMills(long waitingMills) {
        this.mWaitingMills = waitingMills;
    }

    /**
     * Blocking one-shot decode that ignores the pause flag and the stored results and does not
     * release the image. Bar and then tel are decoded one after the other, each waiting for its
     * first successful decoder. A side that is disabled or fails is returned as EMPTY.
     */
    @NonNull
    public ZManager.Result singleDecode(String event, ImageData imageData) {
        Collection<Decoder> barDecoders = mDecodeBar
                ? mBarDecoderProvider.provideAll()
                : new HashSet<>();
        Collection<Decoder> telDecoders = mDecodeTel
                ? mTelDecoderProvider.provideAll()
                : new HashSet<>();

        final List<Callable<DecodeResult>> barDecodeCallables = new ArrayList<>();
        // These callables give the decoder back but, unlike those in sequenceDecode, report no
        // locations and set no mark.
        for (Decoder decoder : barDecoders) {
            barDecodeCallables.add(() -> {
                try {
                    return decode(event, imageData, decoder);
                } finally {
                    mBarDecoderProvider.giveback(decoder);
                }
            });
        }

        final List<Callable<DecodeResult>> telDecodeCallables = new ArrayList<>();
        for (Decoder decoder : telDecoders) {
            telDecodeCallables.add(() -> {
                try {
                    return decode(event, imageData, decoder);
                } finally {
                    mTelDecoderProvider.giveback(decoder);
                }
            });
        }

        DecodeResult barResult = DecodeResult.EMPTY;
        if (mDecodeBar) {
            try {
                // The wrapper runs invokeAny on a pool thread while get blocks the caller. When no
                // decoder succeeds or none was provided, the exception is swallowed and barResult
                // stays EMPTY.
                barResult = mExecutor.submit(() -> mExecutor.invokeAny(barDecodeCallables)).get();
            } catch (Exception e) {
                // donothing
            }
        }

        DecodeResult telResult = DecodeResult.EMPTY;
        if (mDecodeTel) {
            try {
                telResult = mExecutor.submit(() -> mExecutor.invokeAny(telDecodeCallables)).get();
            } catch (Exception e) {
                // donothing
            }
        }

        // Result takes the tel result first, then the bar result.
        return new ZManager.Result(telResult, barResult);
    }

    /**
     * The start time is reset on every call, but results are cleared only on the paused-to-running
     * switch, so a call while already running keeps the stored results.
     */
    public void startDecode() {
        mStartDecodeMillis = System.currentTimeMillis();
        if (mDecodePaused.compareAndSet(true, false)) {
            clearResults();
        }
    }

    /**
     * Tasks already submitted keep running and may still store results, but no pair is delivered
     * until startDecode is called again.
     */
    public void stopDecode() {
        mDecodePaused.set(true);
    }

    /**
     * Times the spans between startLog and stopLog. The average covers the last 20 spans, while
     * min and max cover every span since creation. In precise mode the start times of the last 21
     * spans give a frames-per-second rate.
     */
    public static final class PerformanceAnalyser {
        private static final String TAG = "PerformanceAnalyser";

        private final String mName;
        private final AtomicBoolean mLogging = new AtomicBoolean(false);
        private final LinkedList<Float> mCostTimes = new LinkedList<>();
        @Nullable
        private final LinkedList<Long> mFrameNanoSeconds;
        private long mLogStartNanoSeconds;
        private float mSumCostMillis = 0;
        private float mMinCostMillis = Float.MAX_VALUE;
        /**
         * Float.MIN_VALUE is the smallest positive float, so the first positive cost replaces it.
         */
        private float mMaxCostMillis = Float.MIN_VALUE;

        public PerformanceAnalyser(String name) {
            this(name, false);
        }

        public PerformanceAnalyser(String name, boolean precise) {
            mName = name;
            if (precise) {
                mFrameNanoSeconds = new LinkedList<>();
            } else {
                mFrameNanoSeconds = null;
            }
        }

        /**
         * Keeps a sliding sum: when a 21st sample arrives, the oldest is removed and subtracted,
         * so the sum always matches the 20 samples held.
         */
        private void addCostTime(float costTime) {
            mSumCostMillis += costTime;
            mCostTimes.addLast(costTime);
            if (mCostTimes.size() > 20) {
                Float lastTime = mCostTimes.removeFirst();
                mSumCostMillis -= lastTime;
            }
            if (mMaxCostMillis < costTime) {
                mMaxCostMillis = costTime;
            }
            if (mMinCostMillis > costTime) {
                mMinCostMillis = costTime;
            }
        }

        private void addFrameTime(long frameNanoSeconds) {
            if (null != mFrameNanoSeconds) {
                mFrameNanoSeconds.addLast(frameNanoSeconds);
                // 21 timestamps give the 20 intervals used by getFps.
                if (mFrameNanoSeconds.size() > 21) {
                    mFrameNanoSeconds.removeFirst();
                }
            }
        }

        public float getAverageMillis() {
            // With no samples this is 0 / 0, which gives NaN; toString checks for that case first.
            return mSumCostMillis / mCostTimes.size();
        }

        public float getFps() {
            float fps = -1.f;
            if (mFrameNanoSeconds != null && mFrameNanoSeconds.size() > 1) {
                long startNanoSeconds = mFrameNanoSeconds.getFirst();
                long totalFrameNanoSeconds = mFrameNanoSeconds.getLast() - startNanoSeconds;
                // Intervals divided by elapsed time: 21 starts spanning 0.5 s give 1e9 / 5e8 * 20
                // = 40 fps. The result is -1 outside precise mode or with fewer than two starts.
                fps = 1000000000.f / totalFrameNanoSeconds * (mFrameNanoSeconds.size() - 1);
            }
            return fps;
        }

        public float getLatestMillis() {
            // Throws NoSuchElementException when no span has been recorded yet.
            return mCostTimes.getLast();
        }

        public float getMaxMillis() {
            return mMaxCostMillis;
        }

        public float getMinMillis() {
            return mMinCostMillis;
        }

        public void startLog() {
            // A second start without a stop only logs a warning and keeps the first start time; in
            // precise mode each accepted start is also recorded as a frame time.
            if (mLogging.compareAndSet(false, true)) {
                mLogStartNanoSeconds = System.nanoTime();
                addFrameTime(mLogStartNanoSeconds);
            } else {
                ZLog.w(TAG, "log is already started ");
            }
        }

        public void stopLog() {
            if (mLogging.compareAndSet(true, false)) {
                // Nanoseconds to milliseconds: 12,500,000 ns gives 12.5 ms.
                float costTime = (System.nanoTime() - mLogStartNanoSeconds) / 1000000.f;
                addCostTime(costTime);
            } else {
                ZLog.w(TAG, "log is not started ");

            }
        }

        @NonNull
        @Override
        public String toString() {
            if (mCostTimes.isEmpty()) {
                return mName + ": empty data";
            }

            float aveMills = getAverageMillis();
            float latestMills = getLatestMillis();
            float maxMills = getMaxMillis();
            float minMills = getMinMillis();

            Locale locale = Locale.getDefault();
            String statistics = String.format(locale,
                    "%s performance: latest:%.1fms, avg:%.1fms, min:%.1fms, max:%.1fms",
                    mName,
                    latestMills, aveMills,
                    minMills, maxMills);
            float fps = getFps();
            // A non-positive fps, such as the -1 returned outside precise mode, leaves the rate
            // out of the text.
            if (fps > 0) {
                statistics += String.format(locale, ", fps:%.1f", fps);
            }
            return statistics;
        }
    }
}
