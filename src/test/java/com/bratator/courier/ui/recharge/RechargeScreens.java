package com.bratator.courier.ui.recharge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.lifecycle.LiveData;
import com.bratator.courier.net.LiveDataService;
import com.bratator.courier.net.NetManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the recharge screens' tests share, beside ui.base.AppScreens. */
public final class RechargeScreens {
    private RechargeScreens() {
    }

    /** The app's LiveData calls as made: method name, request, and the answer's LiveData. */
    public static final class Calls {
        public final List<String> names = new ArrayList<>();
        public final List<Object> requests = new ArrayList<>();
        public final List<LiveData<?>> answers = new ArrayList<>();
        /** When each call was made (SystemClock.uptimeMillis, the main looper's clock). */
        public final List<Long> times = new ArrayList<>();

        public synchronized int count(String name) {
            int n = 0;
            for (String s : names) if (s.equals(name)) n++;
            return n;
        }

        /** The last call of that name, or -1. */
        public synchronized int last(String name) {
            return names.lastIndexOf(name);
        }

        /**
         * Waits (at most 10 s) for the answers of the calls still being observed, so that none
         * arrives after the test has ended.
         */
        public void settle() {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                boolean open = false;
                synchronized (this) {
                    for (LiveData<?> a : answers) open |= a.hasActiveObservers() && a.getValue() == null;
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (!open) return;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The answer of the last call of that name, or null while none has arrived. */
        public synchronized Object lastAnswer(String name) {
            int i = last(name);
            return i < 0 ? null : answers.get(i).getValue();
        }
    }

    /** Records every call the app makes on NetManager.liveData (set up by NetManager.init). */
    public static Calls recordCalls() {
        LiveDataService real = NetManager.liveData;
        Calls calls = new Calls();
        NetManager.liveData = (LiveDataService) Proxy.newProxyInstance(LiveDataService.class.getClassLoader(),
                new Class<?>[] {LiveDataService.class}, (proxy, method, args) -> {
                    Object answer;
                    try {
                        answer = method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (answer instanceof LiveData) {
                        synchronized (calls) {
                            calls.names.add(method.getName());
                            calls.requests.add(args == null ? null : args[0]);
                            calls.answers.add((LiveData<?>) answer);
                            calls.times.add(SystemClock.uptimeMillis());
                        }
                    }
                    return answer;
                });
        return calls;
    }

    /** Starts, in front of from, the activity from started last, and returns its controller. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> followController(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started from " + from);
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger drags the content of layout (a SmartRefreshLayout) by dy px and lets go: down refreshes, up loads more. */
    public static void drag(View layout, int dy) {
        long t = SystemClock.uptimeMillis();
        int y0 = dy > 0 ? 10 : layout.getHeight() - 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 8; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y0 + dy * i / 8, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y0 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like AppScreens.waitFor, but lets the main looper's clock run (animations, delayed posts). */
    public static void waitRunning(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
