/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SIP account.
 * It registers with the in-process SipSwitch (credentials are required), receives the calls the
 * switch routes to its user and sends the account-level requests of the custom build (arbitrary
 * and query messages, INFO requests, carrier info). Callbacks come on the endpoint's event thread.
 */
package org.pjsip.pjsua2;

public class Account {
    private static int nextId = 0;

    private AccountConfig config;
    private int id = -1;
    private boolean registered;
    private int regStatus;
    private String regStatusText = "";
    private CarrierParam carrier;
    private String carrierName;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        create(cfg, false);
    }

    /** Adds the account; when the config names a registrar it registers at once, as pjsua does. */
    public void create(AccountConfig cfg, boolean makeDefault) throws Exception {
        if (Endpoint.current() == null) {
            throw new Exception("Account.create: library not initialised");
        }
        if (cfg == null || cfg.getIdUri() == null || SipSwitch.userOf(cfg.getIdUri()) == null) {
            throw new Exception("Account.create: invalid id URI");
        }
        synchronized (Account.class) {
            id = nextId++;
        }
        config = cfg;
        if (cfg.getRegistrarUri() != null && !cfg.getRegistrarUri().isEmpty()) {
            setRegistration(true);
        }
    }

    public void modify(AccountConfig cfg) throws Exception {
        checkValid();
        config = cfg;
        setRegistration(true);
    }

    /** Sends a REGISTER (renew) or an un-REGISTER; the result arrives in onRegState. */
    public void setRegistration(boolean renew) throws Exception {
        checkValid();
        if (renew) {
            SipSwitch.get().register(this);
        } else {
            SipSwitch.get().unregister(this, true);
        }
    }

    public boolean isValid() {
        return id >= 0;
    }

    private void checkValid() throws Exception {
        if (id < 0) {
            throw new Exception("account deleted");
        }
    }

    public AccountInfo getInfo() throws Exception {
        checkValid();
        AccountInfo ai = new AccountInfo();
        ai.setId(id);
        ai.setUri(config.getIdUri());
        ai.setRegIsActive(registered);
        ai.setRegStatus(regStatus);
        ai.setRegStatusText(regStatusText);
        return ai;
    }

    public int getId() {
        return id;
    }

    AccountConfig config() {
        return config;
    }

    void regResult(boolean active, int status, String text) {
        registered = active;
        regStatus = status;
        regStatusText = text;
    }

    /** Deletes the account; it leaves the switch without a callback. Repeated calls do nothing. */
    public synchronized void delete() {
        if (id >= 0) {
            SipSwitch.get().unregister(this, false);
            id = -1;
        }
    }

    /** Sends an out-of-dialog MESSAGE; the switch's answer comes back in onArbitraryMessageSent. */
    public void sendArbitraryMessage(SendArbitraryMessageParam prm) throws Exception {
        checkValid();
        SipSwitch.get().message(this, prm.getTxOption(), prm.getUserData());
    }

    public void sendQueryMessage(SendQueryMessageParam prm) throws Exception {
        checkValid();
        SipTxOption tx = new SipTxOption();
        tx.setTargetUri(prm.getDestUri());
        tx.setContentType(prm.getContentType());
        tx.setMsgBody(prm.getContent());
        SipSwitch.get().message(this, tx, null);
    }

    public void setCarrierInfo(CarrierParam prm, String name) throws Exception {
        checkValid();
        carrier = prm;
        carrierName = name;
    }

    public CarrierParam getCarrier() {
        return carrier;
    }

    /** Sends an INFO; the answer comes back in onInfoResponse. */
    public void sendInfoRequest(SendInfoRequestParam prm) throws Exception {
        checkValid();
        SipSwitch.get().info(this, prm);
    }

    // callbacks, overridden by the app
    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onArbitraryMessageSent(SWIGTYPE_p_void userData, int status, long serverTimestamp) {
    }

    public void onInfoResponse(OnInfoResponseParam prm) {
    }
}
