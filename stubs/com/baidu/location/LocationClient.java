/*
 * Stand-in for the Baidu location SDK (com.baidu.location, not served by any registry). There is
 * no location service here: start() reports, on the main thread, the fix that the system
 * property "location.fix" names ("lat,lng,province,city,address"), or a TypeServerError result
 * when the property is unset or unreadable.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    /**
     * The option is only stored and never read, so this stub reports one fix per start() whatever
     * the scan span. The Baidu SDK instead keeps reporting a new fix every scan span once that
     * span is 1000 ms or more.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = currentFix();
                for (BDLocationListener l : listeners) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    static BDLocation currentFix() {
        BDLocation location = new BDLocation();
        String fix = System.getProperty("location.fix");
        if (fix == null) {
            return location;
        }
        String[] parts = fix.split(",", 5);
        try {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            return location;
        }
        location.setAddress(parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "",
                parts.length > 4 ? parts[4] : "");
        location.setLocType(BDLocation.TypeNetWorkLocation);
        return location;
    }
}
