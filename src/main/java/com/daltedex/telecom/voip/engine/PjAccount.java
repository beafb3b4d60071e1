/*
 * Sets up and runs the user's SIP account. The constructor builds an AccountConfig with an
 * identity in one of two domains, a TCP registrar at the edge, digest credentials and an optional
 * token header, then creates the account. The config is kept, so setEdgeServer can change the
 * registrar and apply it again with modify. Library callbacks become EndpointListener calls:
 * registration replies are sorted into auth failure, registered or unregistered, and incoming
 * calls have their X- headers parsed from the raw message.
 */
package com.daltedex.telecom.voip.engine;

import android.net.ConnectivityManager;

import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.UserInfo;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SWIGTYPE_p_void;
import org.pjsip.pjsua2.SipHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's SIP account, registered over TCP at the edge with the SIP user (account_user_id) and
 * password. It turns the account's callbacks into EndpointListener calls: registration result,
 * bad credentials, incoming calls (with their X- headers, keys lower-cased) and sent messages.
 * The "bibi" account and the dialer account differ only in their domain.
 */
public class PjAccount extends Account {
    private static final String DOMAIN_BIBI = "live.voip.example";
    private static final String DOMAIN_DIALER = "phone.voip.example";
    /**
     * Registration expiry requested from the registrar, in seconds.
     */
    private static final int REG_TIMEOUT_SEC = 300;

    private final EndpointListener mListener;
    /**
     * Kept for the account's lifetime so setEdgeServer can modify and re-apply it.
     */
    private final AccountConfig mConfig = new AccountConfig();
    private String mEdgeAddr;
    private int mEdgePort;

    public PjAccount(EndpointListener listener, UserInfo userInfo, String edgeHost, int edgePort, AppInfo appInfo,
                     ConnectivityManager connectivityManager, boolean isDialerAccount) throws Exception {
        mListener = listener;
        mEdgeAddr = edgeHost;
        mEdgePort = edgePort;
        String domain = isDialerAccount ? DOMAIN_DIALER : DOMAIN_BIBI;
        mConfig.setIdUri("sip:" + userInfo.getUserName() + "@" + domain);
        mConfig.setRegistrarUri(registrar());
        mConfig.setRegTimeoutSec(REG_TIMEOUT_SEC);
        // Digest credentials with realm "*" answer a challenge from any realm; data type 0 is a
        // plain-text password, and a null password becomes "".
        mConfig.getAuthCreds().add(new AuthCredInfo("digest", "*", userInfo.getUserName(), 0,
                userInfo.getPassword() == null ? "" : userInfo.getPassword()));
        // The token header goes only on registration requests, and only when the token is
        // non-empty.
        if (userInfo.getToken() != null && !userInfo.getToken().isEmpty()) {
            SipHeader h = new SipHeader();
            h.setHName("X-Auth-Token");
            h.setHValue(userInfo.getToken());
            mConfig.getRegHeaders().add(h);
        }
        // Must come after the config is complete, since create applies it to the library account.
        create(mConfig);
    }

    private String registrar() {
        // Host "edge" and port 5060 give "sip:edge:5060;transport=tcp".
        return "sip:" + mEdgeAddr + ":" + mEdgePort + ";transport=tcp";
    }

    public String getEdgeAddr() {
        return mEdgeAddr;
    }

    public int getEdgePort() {
        return mEdgePort;
    }

    public void registration() throws Exception {
        setRegistration(true);
    }

    /** Moves the account to another edge and registers there. */
    public void setEdgeServer(String host, int port) throws Exception {
        // The fields are updated first because registrar() builds the new URI from them; modify
        // then applies it to the live account.
        mEdgeAddr = host;
        mEdgePort = port;
        mConfig.setRegistrarUri(registrar());
        modify(mConfig);
    }

    public void close() {
        delete();
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // A missing code counts as 0, which falls through to the unregistered branch.
        int code = prm.getCode() == null ? 0 : prm.getCode().swigValue();
        if (code == 401 || code == 403) {
            mListener.eventAuthenticateFailed();
        } else if (code / 100 == 2) {
            // A 2xx reply with expiration 0 reports nothing.
            if (prm.getExpiration() > 0) {
                mListener.onRegisterStateChanged(true);
            }
        } else {
            mListener.onRegisterStateChanged(false);
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        Map<String, String> xHeaders = new HashMap<>();
        boolean anonymous = false;
        String msg = prm.getRdata() == null ? "" : prm.getRdata().getWholeMsg();
        // Every line of the raw message with a colon after its first character is read as a
        // header. "X-Call-Type: 4" becomes key "x-call-type" with value "4", and a repeated name
        // keeps its last value.
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            // A line with no colon, or one that starts with a colon, is skipped.
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (name.startsWith("x-")) {
                xHeaders.put(name, value);
            } else if (name.equals("from") && value.toLowerCase().contains("anonymous")) {
                anonymous = true;
            }
        }
        boolean isP2CC = "4".equals(xHeaders.get("x-call-type"));
        mListener.onIncomingCall(prm.getCallId(), xHeaders, isP2CC, anonymous);
    }

    @Override
    public void onArbitraryMessageSent(SWIGTYPE_p_void userData, int status, long serverTimestamp) {
        // The int comes back from the RequestId that was supplied as the message's user data.
        mListener.onArbitraryMessageSent(RequestId.getId(userData), status, serverTimestamp);
    }
}
