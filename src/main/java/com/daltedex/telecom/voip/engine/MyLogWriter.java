package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * Takes the SIP library's log lines into the SDK log, and the relay (postkid) changes it reports
 * into the current call's statistics.
 */
public class MyLogWriter extends LogWriter {
    private VoipCallStat mVoipCallStat;

    public void setVoipCallStat(VoipCallStat voipCallStat) {
        mVoipCallStat = voipCallStat;
    }

    @Override
    public void write(LogEntry entry) {
        String msg = entry.getMsg();
        LogUtil.d("pjsip", msg);
        VoipCallStat stat = mVoipCallStat;
        if (stat != null && msg != null && msg.contains("postkid")) {
            stat.addPostKidsFlow(msg.trim());
        }
    }
}
