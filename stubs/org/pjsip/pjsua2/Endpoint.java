/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the library's
 * endpoint, in pure Java. It runs with mainThreadOnly and no worker threads: every callback (timers,
 * transport, registration, calls) is queued and delivered on the thread that calls libHandleEvents,
 * which blocks until an event is queued, a timer falls due, libWakeup is called or the time is up.
 * SIP traffic goes through the in-process SipSwitch.
 */
package org.pjsip.pjsua2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class Endpoint {
    private static volatile Endpoint current;

    private final Object lock = new Object();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final PriorityQueue<Timer> timers = new PriorityQueue<>();
    private boolean woken;
    private long timerSeq;
    private boolean created;
    private boolean started;
    private EpConfig config;
    private int transports;
    private boolean transportConnected;
    private final AudDevManager audDevManager = new AudDevManager();
    private final List<CodecInfo> codecs = new ArrayList<>();
    private boolean busy;
    private int tsxTimeout;
    private int tcpKaInterval;
    private long offlineRecordStart = -1;
    private String offlineRecordUserData;

    private static final class Timer implements Comparable<Timer> {
        final long due;
        final long seq;
        final Runnable task;

        Timer(long due, long seq, Runnable task) {
            this.due = due;
            this.seq = seq;
            this.task = task;
        }

        @Override
        public int compareTo(Timer o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }

    public Endpoint() {
        current = this;
        for (String id : new String[]{"opus/16000/1", "iLBC/8000/1", "G729/8000/1", "PCMU/8000/1", "PCMA/8000/1"}) {
            CodecInfo ci = new CodecInfo();
            ci.setCodecId(id);
            ci.setPriority((short) 128);
            codecs.add(ci);
        }
    }

    /** The endpoint of this process, or null before one is made or after delete(). */
    public static Endpoint instance() throws Exception {
        if (current == null) {
            throw new Exception("no endpoint");
        }
        return current;
    }

    static Endpoint current() {
        return current;
    }

    public void libCreate() throws Exception {
        if (created) {
            throw new Exception("libCreate: already created");
        }
        created = true;
    }

    public void libInit(EpConfig cfg) throws Exception {
        if (!created) {
            throw new Exception("libInit: library not created");
        }
        config = cfg;
        log(3, "libInit: user agent " + (cfg == null ? "" : cfg.getUaConfig().getUserAgent()));
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (config == null) {
            throw new Exception("transportCreate: library not initialised");
        }
        return transports++;
    }

    public void libStart() throws Exception {
        if (transports == 0) {
            throw new Exception("libStart: no transport");
        }
        started = true;
    }

    boolean isStarted() {
        return started;
    }

    /**
     * Runs the queued events and the timers that are due, on the calling thread. Waits up to
     * msecTimeout when there is nothing to do; returns the number of events run.
     */
    public int libHandleEvents(long msecTimeout) {
        long deadline = System.currentTimeMillis() + Math.max(0, msecTimeout);
        List<Runnable> batch = new ArrayList<>();
        synchronized (lock) {
            while (true) {
                long now = System.currentTimeMillis();
                while (!timers.isEmpty() && timers.peek().due <= now) {
                    batch.add(timers.poll().task);
                }
                while (!events.isEmpty()) {
                    batch.add(events.poll());
                }
                if (!batch.isEmpty() || woken || now >= deadline) {
                    woken = false;
                    break;
                }
                long until = deadline;
                if (!timers.isEmpty()) {
                    until = Math.min(until, timers.peek().due);
                }
                try {
                    lock.wait(Math.max(1, until - now));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        for (Runnable r : batch) {
            try {
                r.run();
            } catch (RuntimeException e) {
                log(1, "callback threw " + e);
                e.printStackTrace();
            }
        }
        return batch.size();
    }

    public void libWakeup() {
        synchronized (lock) {
            woken = true;
            lock.notifyAll();
        }
    }

    public void libDestroy() {
        delete();
    }

    /** Destroys the library: accounts are dropped from the switch and pending events discarded. */
    public synchronized void delete() {
        SipSwitch.get().endpointDestroyed(this);
        synchronized (lock) {
            events.clear();
            timers.clear();
            woken = true;
            lock.notifyAll();
        }
        created = false;
        started = false;
        config = null;
        if (current == this) {
            current = null;
        }
    }

    /** Queues a callback for the thread that handles events. */
    void post(Runnable r) {
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    /** Runs r on the event thread after ms. */
    void schedule(long ms, Runnable r) {
        synchronized (lock) {
            timers.add(new Timer(System.currentTimeMillis() + ms, timerSeq++, r));
            lock.notifyAll();
        }
    }

    void log(int level, String msg) {
        EpConfig cfg = config;
        if (cfg != null && cfg.getLogConfig().getWriter() != null && level <= cfg.getLogConfig().getLevel()) {
            cfg.getLogConfig().getWriter().write(new LogEntry(level, msg));
        }
    }

    /** Tells the endpoint that its transport to the switch is up, once. */
    void transportConnected(final String tpname) {
        if (transportConnected) {
            return;
        }
        transportConnected = true;
        OnTransportStateParam prm = new OnTransportStateParam();
        prm.setState(pjsip_transport_state.PJSIP_TP_STATE_CONNECTED);
        prm.setTpname(tpname);
        onTransportState(prm);
    }

    public CodecInfoVector codecEnum() throws Exception {
        CodecInfoVector v = new CodecInfoVector();
        v.addAll(codecs);
        return v;
    }

    public void codecSetPriority(String codecId, short priority) throws Exception {
        for (CodecInfo ci : codecs) {
            if (ci.getCodecId().equals(codecId)) {
                ci.setPriority(priority);
                return;
            }
        }
        throw new Exception("codecSetPriority: no codec " + codecId);
    }

    /** Fires onTimer with the same user data after msec, on the event thread. */
    public int utilTimerSchedule(long msec, SWIGTYPE_p_void userData) throws Exception {
        final OnTimerParam prm = new OnTimerParam();
        prm.setUserData(userData);
        prm.setMsecDelay(msec);
        schedule(msec, new Runnable() {
            @Override
            public void run() {
                onTimer(prm);
            }
        });
        int pending;
        synchronized (lock) {
            pending = timers.size();
        }
        onTimerSchedule((int) msec, pending);
        return (int) timerSeq;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void setTsxTimeout(int seconds) {
        tsxTimeout = seconds;
    }

    public void setBusyStatus(boolean busy) {
        this.busy = busy;
    }

    boolean isBusy() {
        return busy;
    }

    public void setTcpKaInterval(int seconds) {
        tcpKaInterval = seconds;
    }

    public void setRelayConfig(boolean enable, int testSeconds, float goodRecvRate, float doubleModeRecvRate) {
    }

    public void setVideoResolutionParam(pjsua_vid_resolution resolution) throws Exception {
    }

    public void setVideoFpsParam(pjsua_vid_fps fps) throws Exception {
    }

    public void setVideoBitrateParam(int bitrate) throws Exception {
    }

    /** Starts an offline voice recording; status 0 is reported at once. */
    public void startRecordOfflineVoice(String userData) {
        offlineRecordStart = System.currentTimeMillis();
        offlineRecordUserData = userData;
        post(offlineVoiceEvent(0, userData, 0, new byte[0]));
    }

    /** Stops it: status 1 when aborted, else 2 with the duration and the (silent) clip. */
    public void stopRecordOfflineVoice(boolean abort) {
        if (offlineRecordStart < 0) {
            return;
        }
        int ms = (int) (System.currentTimeMillis() - offlineRecordStart);
        offlineRecordStart = -1;
        if (abort) {
            post(offlineVoiceEvent(1, offlineRecordUserData, 0, new byte[0]));
        } else {
            post(offlineVoiceEvent(2, offlineRecordUserData, ms, new byte[ms * 32]));
        }
    }

    private Runnable offlineVoiceEvent(int status, String userData, int duration, byte[] audio) {
        final OnOfflineVoiceStatusParam prm = new OnOfflineVoiceStatusParam();
        prm.setStatus(status);
        prm.setUserData(userData);
        prm.setDuration(duration);
        prm.setAudioBuf(audio);
        return new Runnable() {
            @Override
            public void run() {
                onOfflineVoiceStatus(prm);
            }
        };
    }

    public void setAudioRawData(AudioRawDataParam prm) {
    }

    /** The length in ms of a 16 kHz, 16 bit mono clip. */
    public long getAudioDuration(AudioRawDataParam prm) {
        int rate = prm.getAudioSampleRate() > 0 ? prm.getAudioSampleRate() : 16000;
        int len = prm.getAudioBuf() == null ? prm.getAudioBufLen() : prm.getAudioBuf().length;
        return len * 1000L / (rate * 2L);
    }

    // callbacks, overridden by the app
    public void onTimer(OnTimerParam prm) {
    }

    public void onTransportState(OnTransportStateParam prm) {
    }

    public void onTimerSchedule(int expireMs, int nextExpireCount) {
    }

    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) {
    }

    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam prm) {
    }

    public void onPlaybackComplete() {
    }

    public void onReceiveGroupMessage(OnGroupMessageParam prm) {
    }
}
