/*
 * Stand-in for the far end of the native pjsua2 library (org.pjsip.pjsua2), which can't be had
 * here: an in-process SIP switch (registrar and proxy). Accounts register with it, and a call is
 * routed by the number dialled (the user part of the request URI, "+86" and other non-digits
 * aside) to the peer the run sets for that number, or else to an account registered under that
 * user, or else answered 404.
 *
 * Peers are set with the system property voip.peers, e.g.
 *   -Dvoip.peers=13800000001=answer,13800000002=busy,13800000003=decline,13800000004=noanswer
 * answer: 180 Ringing, then 200 OK (media up, RTP counters rising);
 * busy: 600 Busy Everywhere; decline: 180 Ringing, then 603 Decline;
 * noanswer: 180 Ringing, then 480 Temporarily Unavailable.
 * voip.ringMs (default 1000) is how long a peer rings before it answers or refuses.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SipSwitch {
    private static final SipSwitch INSTANCE = new SipSwitch();
    private static final Pattern USER = Pattern.compile("sips?:([^@;>]+)@([^;>]*)");
    private static final String HOST = "switch.invalid";

    private final Map<String, Account> registered = new HashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private int nextCallId = 0;

    static SipSwitch get() {
        return INSTANCE;
    }

    /** The user part of a SIP URI, or null. */
    static String userOf(String uri) {
        Matcher m = USER.matcher(uri == null ? "" : uri);
        return m.find() ? m.group(1) : null;
    }

    private static String digits(String user) {
        String d = user.replaceAll("[^0-9]", "");
        if (d.length() == 13 && d.startsWith("86")) {
            d = d.substring(2);
        }
        return d;
    }

    /** The behaviour voip.peers sets for the number, or null. */
    static String peerFor(String user) {
        String spec = System.getProperty("voip.peers", "");
        String want = digits(user);
        for (String entry : spec.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && !want.isEmpty() && digits(entry.substring(0, eq).trim()).equals(want)) {
                return entry.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    private static long ringMs() {
        return Long.getLong("voip.ringMs", 1000L);
    }

    private static String reasonOf(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            case 606: return "Not Acceptable";
            default: return code < 300 ? "OK" : "Error";
        }
    }

    private static Endpoint endpoint() {
        Endpoint ep = Endpoint.current();
        if (ep == null) {
            throw new IllegalStateException("no endpoint");
        }
        return ep;
    }

    // registration

    void register(final Account acc) {
        final AccountConfig cfg = acc.config();
        boolean ok = false;
        // Credentials are only checked for being non-empty, never against a secret: any username
        // with any non-empty data registers with 200, and only an account with no such pair gets
        // 401.
        for (AuthCredInfo c : cfg.getAuthCreds()) {
            if (c.getUsername() != null && !c.getUsername().isEmpty() && c.getData() != null && !c.getData().isEmpty()) {
                ok = true;
            }
        }
        final int code = ok ? 200 : 401;
        synchronized (this) {
            String user = userOf(cfg.getIdUri());
            if (ok) {
                registered.put(user, acc);
            } else if (registered.get(user) == acc) {
                registered.remove(user);
            }
        }
        final Endpoint ep = endpoint();
        ep.post(new Runnable() {
            @Override
            public void run() {
                if (!acc.isValid()) {
                    return;
                }
                String registrar = cfg.getRegistrarUri() == null ? HOST : cfg.getRegistrarUri();
                ep.transportConnected("tcp:" + registrar.replaceFirst("^sips?:", "").replaceFirst(";.*$", ""));
                ep.log(4, "REGISTER " + cfg.getIdUri() + " -> " + code);
                acc.regResult(code == 200, code, reasonOf(code));
                OnRegStateParam prm = new OnRegStateParam();
                prm.setCode(pjsip_status_code.swigToEnum(code));
                prm.setReason(reasonOf(code));
                prm.setExpiration(code == 200 ? (int) Math.max(cfg.getRegTimeoutSec(), 300) : 0);
                acc.onRegState(prm);
            }
        });
    }

    void unregister(final Account acc, boolean report) {
        synchronized (this) {
            registered.values().remove(acc);
        }
        acc.regResult(false, 200, "OK");
        if (report && Endpoint.current() != null) {
            endpoint().post(new Runnable() {
                @Override
                public void run() {
                    OnRegStateParam prm = new OnRegStateParam();
                    prm.setCode(pjsip_status_code.PJSIP_SC_OK);
                    prm.setReason("OK");
                    prm.setExpiration(0);
                    acc.onRegState(prm);
                }
            });
        }
    }

    synchronized void endpointDestroyed(Endpoint ep) {
        registered.clear();
        for (Session s : sessions.values()) {
            s.ended = true;
        }
        sessions.clear();
    }

    // messages

    void message(final Account acc, SipTxOption tx, final SWIGTYPE_p_void userData) {
        endpoint().post(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent and the transmit options are ignored: a 200 is always reported
                // on the event thread, whatever the target or body, so no delivery failure can
                // ever reach the account this way.
                acc.onArbitraryMessageSent(userData, 200, System.currentTimeMillis());
            }
        });
    }

    void info(final Account acc, SendInfoRequestParam prm) {
        final SipTxOption tx = prm.getTxOption();
        final SWIGTYPE_p_void userData = prm.getUserData();
        endpoint().post(new Runnable() {
            @Override
            public void run() {
                // No INFO leaves the process: every request gets back a built 200 OK response,
                // whatever its target or body, with the target URI copied from the options, or
                // empty when there are none.
                OnInfoResponseParam r = new OnInfoResponseParam();
                r.setToUri(tx == null ? "" : tx.getTargetUri());
                r.setCode(pjsip_status_code.PJSIP_SC_OK);
                r.setReason("OK");
                r.setRdata(new SipRxData("SIP/2.0 200 OK\r\nCSeq: 1 INFO\r\n\r\n", HOST));
                r.setUserData(userData);
                acc.onInfoResponse(r);
            }
        });
    }

    // calls

    synchronized Session session(int id) {
        return sessions.get(id);
    }

    /** Starts an outgoing call: CALLING now, the rest as the peer of the number dictates. */
    Session dial(Account acc, Call owner, String dstUri, CallOpParam prm) throws Exception {
        final String user = userOf(dstUri);
        if (user == null) {
            throw new Exception("makeCall: invalid URI " + dstUri);
        }
        final Session s = newSession(acc, owner);
        s.info.remoteUri = dstUri;
        s.info.remoteContact = "<" + dstUri + ">";
        s.info.localUri = acc.config().getIdUri();
        s.info.localContact = "<" + acc.config().getIdUri() + ";transport=tcp>";
        s.txHeaders = new ArrayList<>(prm == null ? new SipHeaderVector() : prm.getTxOption().getHeaders());
        // Responses here are timed locally rather than by network traffic: with voip.ringMs at
        // 1000, an answer peer goes EARLY at 100 ms and CONFIRMED at 1100 ms after the call
        // starts.
        s.post(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0, "", null);

        String peer = peerFor(user);
        if (peer != null) {
            final long ring = ringMs();
            final String contact = "<sip:" + user + "@" + HOST + ";transport=tcp>";
            switch (peer) {
                case "answer":
                    s.later(100, pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180, contact);
                    s.later(100 + ring, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200, contact);
                    break;
                case "busy":
                    s.later(100, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 600, contact);
                    break;
                case "decline":
                    s.later(100, pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180, contact);
                    s.later(100 + ring, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 603, contact);
                    break;
                case "noanswer":
                    s.later(100, pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180, contact);
                    s.later(100 + ring, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 480, contact);
                    break;
                default:
                    // A peer spec that names none of the four known behaviours ends the call with
                    // 500 at 100 ms instead of ringing.
                    s.later(100, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 500, contact);
                    break;
            }
            return s;
        }
        Account callee;
        synchronized (this) {
            callee = registered.get(user);
        }
        if (callee == null || !callee.isValid()) {
            // A number with no voip.peers entry and no live registered account is refused with
            // 404, with no contact.
            s.later(100, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 404, null);
            return s;
        }
        // an account of this switch: it gets the INVITE
        final Session in = newSession(callee, null);
        in.peer = s;
        in.incoming = true;
        s.peer = in;
        in.info.callIdString = s.info.callIdString;
        in.info.localUri = callee.config().getIdUri();
        in.info.remoteUri = acc.config().getIdUri();
        in.info.remoteContact = "<" + acc.config().getIdUri() + ";transport=tcp>";
        in.info.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        in.info.stateText = "INCOMING";
        StringBuilder invite = new StringBuilder("INVITE " + dstUri + " SIP/2.0\r\n");
        invite.append("From: <").append(acc.config().getIdUri()).append(">\r\n");
        invite.append("To: <").append(dstUri).append(">\r\n");
        invite.append("Call-ID: ").append(s.info.callIdString).append("\r\n");
        invite.append("Contact: ").append(in.info.remoteContact).append("\r\n");
        for (SipHeader h : s.txHeaders) {
            invite.append(h.getHName()).append(": ").append(h.getHValue()).append("\r\n");
        }
        invite.append("\r\n");
        final OnIncomingCallParam ip = new OnIncomingCallParam();
        ip.setCallId(in.id);
        ip.setRdata(new SipRxData(invite.toString(), HOST));
        final Account calleeAcc = callee;
        endpoint().post(new Runnable() {
            @Override
            public void run() {
                if (!in.ended && calleeAcc.isValid()) {
                    calleeAcc.onIncomingCall(ip);
                }
            }
        });
        return s;
    }

    private synchronized Session newSession(Account acc, Call owner) {
        Session s = new Session(nextCallId++, acc, owner);
        sessions.put(s.id, s);
        return s;
    }

    private synchronized void forget(Session s) {
        sessions.remove(s.id);
    }

    /** A call as the switch and the library see it. */
    final class Session {
        final int id;
        final Account account;
        volatile Call owner;
        volatile boolean ended;
        final CallInfo info = new CallInfo();
        Session peer;
        boolean incoming;
        List<SipHeader> txHeaders = new ArrayList<>();
        AudioMedia audio;
        long confirmedAt = -1;

        Session(int id, Account account, Call owner) {
            this.id = id;
            this.account = account;
            this.owner = owner;
            info.id = id;
            info.callIdString = UUID.randomUUID().toString().replace("-", "");
        }

        synchronized CallInfo snapshot() {
            CallInfo c = new CallInfo();
            c.id = info.id;
            c.state = info.state;
            c.stateText = info.stateText;
            c.lastReason = info.lastReason;
            c.lastStatusCode = info.lastStatusCode;
            c.localUri = info.localUri;
            c.localContact = info.localContact;
            c.remoteUri = info.remoteUri;
            c.remoteContact = info.remoteContact;
            c.callIdString = info.callIdString;
            for (CallMediaInfo m : info.media) {
                CallMediaInfo k = new CallMediaInfo();
                k.setIndex(m.getIndex());
                k.setType(m.getType());
                k.setStatus(m.getStatus());
                k.setAudioConfSlot(m.getAudioConfSlot());
                c.media.add(k);
            }
            return c;
        }

        /** Received packets grow by one per 20 ms frame while the call is up. */
        synchronized StreamStat streamStat() {
            // Counters here come from elapsed time, unlike pjsua2, where they count RTP actually
            // sent and received: a call confirmed 1000 ms ago gives 1000/20+1 = 51 packets and
            // 51*40 = 2040 bytes in each direction, while loss and discard stay zero.
            long pkts = confirmedAt < 0 ? 0 : (System.currentTimeMillis() - confirmedAt) / 20 + 1;
            RtcpStreamStat rx = new RtcpStreamStat();
            rx.setPkt(pkts);
            rx.setBytes(pkts * 40);
            RtcpStreamStat tx = new RtcpStreamStat();
            tx.setPkt(pkts);
            tx.setBytes(pkts * 40);
            RtcpStat rtcp = new RtcpStat();
            rtcp.setRxStat(rx);
            rtcp.setTxStat(tx);
            StreamStat st = new StreamStat();
            st.setRtcp(rtcp);
            return st;
        }

        void later(long ms, final pjsip_inv_state state, final int code, final String contact) {
            endpoint().schedule(ms, new Runnable() {
                @Override
                public void run() {
                    if (!ended) {
                        apply(state, code, reasonOf(code), contact);
                    }
                }
            });
        }

        void post(final pjsip_inv_state state, final int code, final String reason, final String contact) {
            endpoint().post(new Runnable() {
                @Override
                public void run() {
                    apply(state, code, reason, contact);
                }
            });
        }

        /** Moves the call to a new state and tells its owner, on the event thread. */
        void apply(pjsip_inv_state state, int code, String reason, String contact) {
            boolean mediaUp = false;
            boolean mediaDown = false;
            synchronized (this) {
                if (ended && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    return;
                }
                if (info.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    return;
                }
                info.state = state;
                info.stateText = state.toString().substring("PJSIP_INV_STATE_".length());
                info.lastReason = reason == null ? "" : reason;
                info.lastStatusCode = code > 0 ? pjsip_status_code.swigToEnum(code) : null;
                if (contact != null) {
                    info.remoteContact = contact;
                }
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && audio == null) {
                    audio = new AudioMedia();
                    CallMediaInfo m = new CallMediaInfo();
                    m.setIndex(0);
                    m.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
                    m.setStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
                    m.setAudioConfSlot(audio.getPortId());
                    info.media.add(m);
                    confirmedAt = System.currentTimeMillis();
                    mediaUp = true;
                }
                if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    ended = true;
                    mediaDown = audio != null;
                }
            }
            Endpoint ep = Endpoint.current();
            if (ep != null) {
                ep.log(4, "call " + id + " " + info.stateText + " " + code + " " + reason);
            }
            Call c = owner;
            if (mediaDown && c != null) {
                c.onStreamDestroyed(new OnStreamDestroyedParam(0));
            }
            c = owner;
            if (c != null) {
                c.onCallState(stateParam(code, reason, contact));
            }
            c = owner;
            if (mediaUp && c != null) {
                c.onCallMediaState(new OnCallMediaStateParam());
            }
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                synchronized (this) {
                    info.media.clear();
                    audio = null;
                }
                forget(this);
            }
        }

        private OnCallStateParam stateParam(int code, String reason, String contact) {
            StringBuilder msg = new StringBuilder();
            if (code > 0) {
                msg.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
                msg.append("Call-ID: ").append(info.callIdString).append("\r\n");
                msg.append("CSeq: 1 INVITE\r\n");
                if (contact != null) {
                    msg.append("Contact: ").append(contact).append("\r\n");
                }
                msg.append("\r\n");
            }
            SipTransaction tsx = new SipTransaction();
            tsx.setStatusCode(code);
            tsx.setStatusText(reason);
            tsx.setMethod("INVITE");
            TsxStateEventSrc src = new TsxStateEventSrc();
            src.setRdata(new SipRxData(msg.toString(), HOST));
            TsxStateEvent tse = new TsxStateEvent();
            tse.setSrc(src);
            tse.setTsx(tsx);
            SipEventBody body = new SipEventBody();
            body.setTsxState(tse);
            SipEvent e = new SipEvent();
            e.setType(pjsip_event_id_e.PJSIP_EVENT_TSX_STATE);
            e.setBody(body);
            OnCallStateParam prm = new OnCallStateParam();
            prm.setE(e);
            prm.setContact(contact == null ? info.remoteContact : contact);
            return prm;
        }

        /** Answers an incoming call: 1xx rings, 2xx connects both sides, an error refuses it. */
        void answer(CallOpParam prm) throws Exception {
            int code = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
            String reason = prm.getReason() != null ? prm.getReason() : reasonOf(code);
            if (!incoming) {
                throw new Exception("answer: not an incoming call");
            }
            if (code < 200) {
                post(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, reason, null);
                peer.post(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, reason, "<" + info.localUri + ";transport=tcp>");
            } else if (code < 300) {
                post(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, reason, null);
                peer.post(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, reason, "<" + info.localUri + ";transport=tcp>");
            } else {
                hangup(prm);
            }
        }

        /** Ends the call: cancels or refuses it before it is up, sends BYE after. */
        void hangup(CallOpParam prm) {
            boolean up = info.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            boolean incomingUnanswered = incoming && !up;
            int code;
            String localReason;
            String remoteReason;
            if (up) {
                code = 200;
                localReason = "Normal call clearing";
                remoteReason = "Normal call clearing";
            } else if (incomingUnanswered) {
                code = prm != null && prm.getStatusCode() != null ? prm.getStatusCode().swigValue() : 603;
                localReason = reasonOf(code);
                remoteReason = reasonOf(code);
            } else {
                code = 487;
                localReason = "Request Terminated";
                remoteReason = "Request Terminated";
            }
            ended = true;
            final int c = code;
            final String r = localReason;
            endpoint().post(new Runnable() {
                @Override
                public void run() {
                    apply(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, c, r, null);
                }
            });
            final Session other = peer;
            if (other != null && !other.ended) {
                other.ended = true;
                final String rr = remoteReason;
                endpoint().post(new Runnable() {
                    @Override
                    public void run() {
                        other.apply(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, c, rr, null);
                    }
                });
            }
        }
    }
}
