package com.daltedex.telecom.voip;

/**
 * Media tuning constants of the engine.
 */
public class VoipConstant {
    /** FEC levels, "loss%,src,grp|...": the same form as the Wi-Fi FEC ratio. */
    public static final String VOIP_FEC_LEVEL_CONFIG = "5,6,15|10,7,15|15,8,15|20,9,15|25,5,22|30,5,25|40,5,28|100,5,35";
    /** Seconds between postkid (relay) switches. */
    public static final int VOIP_POSTKID_CHANGE_INTERVAL = 2;
    /** A receive rate below this counts as poor. */
    public static final float VOIP_GOOD_RECV_RATE_THRESHOLD = 0.7f;
}
