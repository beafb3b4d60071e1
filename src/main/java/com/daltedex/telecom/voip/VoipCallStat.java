/*
 * Gathers statistics for one VoIP call: the constructor takes a snapshot of device and network
 * details, and setters and add methods fill in call identity, timestamps, SIP and RTP counters,
 * round-trip samples and several "|"-terminated event flows. callType gates behavior:
 * setCallbackType raises it to VOIPCALL_CALLBACK, and setIncomingNumber records only at or above
 * that value, so a callback must be marked before its incoming number is reported. Quality data
 * lives in one VoipCallQuality, which is either replaced or merged depending on isNeedAddStat.
 */
package com.daltedex.telecom.voip;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class VoipCallStat {

	/**
	 * Values meant for lastState, which starts at VOIPCALL_STATE_BEFOREINVITE. setLastState itself
	 * accepts any string.
	 */
	public static final String VOIPCALL_STATE_BEFOREINVITE = "before invite";
	public static final String VOIPCALL_STATE_BEFORERINGING = "before ringing";
	public static final String VOIPCALL_STATE_RINGING = "ringing";
	public static final String VOIPCALL_STATE_TALKING = "talking";

	/**
	 * Call kinds are compared by order as well as equality: every value from VOIPCALL_CALLBACK (2)
	 * upward counts as callback-like in setIncomingNumber and setCallbackType, so a new kind must
	 * respect that ordering.
	 */
	public static final int VOIPCALL_OUTGOING = 0;
	public static final int VOIPCALL_INCOMING = 1;
	public static final int VOIPCALL_CALLBACK = 2;
	public static final int VOIPCALL_CALLBACK_2G = 3;
	public static final int VOIPCALL_CONFERENCE = 4;
	public static final int VOIPCALL_RECOVERED = 5;

	/**
	 * Values for isAnswer, which starts at VOIPCALL_NOANSWERED.
	 */
	public static final int VOIPCALL_ANSWERED = 1;
	public static final int VOIPCALL_NOANSWERED = 0;
	private String callId;
	/**
	 * The flow strings start as "" and grow through their add methods. For example,
	 * addStatusFlow("a") followed by addStatusFlow("b") gives "a|b|".
	 */
	private String statusFlow = "";
    private int callType = VOIPCALL_OUTGOING;
	private String infoFlow = "";
	private String postKidsFlow = "";
	private String invalidGpInfo = "";
	private String gapStat = "";
	private VoipCallQuality voipCallQuality;
	private String caller = "";
	private String callee = "";
	private String wifiBssid = "";
	private String networkName = "";
	private String edgeIp = "";
	private String imei = "";
	/**
	 * Stays -1 when no version could be parsed from the callback user agent.
	 */
	private int appversion = -1;
	private String channelcode = "";
	private String macAddress = "";
	private String city = "";
	private String callback_number = "";
	private String callback_type = "";
	private String latitude = "";
	private String longitude = "";
    /**
     * Holds one of the VOIPCALL_TYPE_* constants declared below, defaulting to C2C.
     */
    private int callC2XType = VOIPCALL_TYPE_C2C;
	private int isAnswer = VOIPCALL_NOANSWERED;
	private String finalBev = "";
	private int isRoaming = 0;
	public static final int VOIPCALL_TYPE_C2C = 0;
	public static final int VOIPCALL_TYPE_C2P = 1;
	public static final int VOIPCALL_TYPE_C2P_C2C = 2;
	/**
	 * Epoch-millisecond times; only the invite start is filled by the constructor, and the rest
	 * stay 0 until they are set.
	 */
	private long inviteStartTime = 0;
	private long ringStartTime = 0;
	private long talkStartTime = 0;
	private long finishTime = 0;
	private long talkSendSuccCount = 0;
	private long talkSendFailCount = 0;
	private long talkRecvSuccCount = 0;
	private long talkRecvFailCount = 0;
	private long optionsReqTime = 0;
	private long executeRequestTime = 0;
	private long optionsRespTime = 0;

	private long sipReqTotal = 0;
	private long sip2xxRsp = 0;
	private long sipOtherRsp = 0;
	private long sipNoRsp = 0;
	private String rtpServerCands = "";
	private long rtpSelectedTime = 0;
	private String rtpSelection = "";
	private String platform = "a";
	private String lastState = VOIPCALL_STATE_BEFOREINVITE;
	private int networkType;
	/**
	 * A nonzero value switches setVoipCallQuality from replacing the stored quality to merging
	 * into it.
	 */
	private int isNeedAddStat = 0;
	private String r1Ip = "";
	private String r2Ip = "";
	private int codec = 0;

	private String sdkChannel = "";
	private int sdkVersion = 0;
    private String codeFlow = "";
	public String getCodeFlow() {
		return codeFlow;
	}

	/**
	 * Despite its name, this appends the value plus "|" instead of replacing, so codeFlow builds
	 * up as "a|b|".
	 */
	public void setCodeFlow(String codeFlow) {
		this.codeFlow += codeFlow + "|";
	}

	/**
	 * Reads network name and type, the device id, the Wi-Fi BSSID (left as "" when NetworkUtils
	 * returns null), MAC address and last selected edge IP. It then derives the app version and
	 * channel from the callback user agent. getDeviceId needs the phone-state permission.
	 */
	public VoipCallStat(Context context)
	{
		LogUtil.d("VOIPENGINE", "voipCallstat create");
		networkName = NetworkUtils.getNetName(context);
		networkType = NetworkUtils.getNetworkPlatType(context);
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		if(NetworkUtils.getWifiBssid(context) != null) {
			wifiBssid = NetworkUtils.getWifiBssid(context);
		}
        // sdkVersion is a fixed number, and sdkChannel falls back to the default given here when
        // the preference is unset.
        sdkVersion = Integer.valueOf("10221");
        sdkChannel = PrefEssentialUtil.getKeyString("channel_code", "TouchPal");
		String chanel = "";
		String version = "";

		// user agent layout: <prefix>/<version>/<x>/<channel>/...
		IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
		if(callback != null) {
			String sUA = callback.getUserAgent();
			if(!TextUtils.isEmpty(sUA)) {
				// Trace for "ua/6010/Android/ch01/rest": the first segment is skipped, version
				// becomes "6010", "Android" is skipped and chanel becomes "ch01". The channel
				// needs a '/' after it, so "ua/6010/Android/ch01" leaves chanel "", and each
				// missing separator leaves the later fields empty.
				int pos = sUA.indexOf('/');
				if(pos != -1) {
					sUA = sUA.substring(pos+1);
					pos = sUA.indexOf('/');
					if(pos != -1) {
						version = sUA.substring(0, pos);
						sUA = sUA.substring(pos+1);
						pos = sUA.indexOf('/');
						if(pos != -1) {
							sUA = sUA.substring(pos+1);
							pos = sUA.indexOf('/');
							if(pos != -1) {
								chanel = sUA.substring(0, pos);
							}
						}
					}
				}
			}
		}
		channelcode = chanel;
		// A non-empty version must be all digits, because Integer.valueOf throws
		// NumberFormatException for anything else and that exception leaves the constructor.
		if(!TextUtils.isEmpty(version)) {
			appversion = Integer.valueOf(version);
		}
		macAddress = NetworkUtils.getLocalMacAddressFromIp();
		// Stores the text form of the address of the edge most recently chosen by EdgeSelector.
		edgeIp = EdgeSelector.getLastSelectEdge().getAddress().getHostAddress();

	     // Marks construction time as the start of the invite.
	     inviteStartTime = new Date().getTime();
	     LogUtil.d("VOIPENGINE", "voipCallstat create end");
	}

	public String getCallId() {
		return callId;
	}
	public String getSdkChannel() {
		return sdkChannel;
	}

	public void setSdkChannel(String sdkChannel) {
		this.sdkChannel = sdkChannel;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * callId must be non-null. Trace for "111_222_1": the trailing "_1" is dropped, so callId is
	 * "111_222". Splitting the original argument on "_" gives [111, 222, 1], so caller is "111"
	 * and callee is "222". Input with fewer than two parts leaves caller and callee unchanged.
	 */
	public void setCallId(String callId) {
		String regex = "_1$";

		String[] callIdParts = callId.split(regex);
		if(callIdParts.length >= 1)
			this.callId = callIdParts[0];
		else
			this.callId = callId;

		regex = "_";
		String[] callerCalleeParts = callId.split(regex);
		if(callerCalleeParts.length >= 2)
		{
			caller = callerCalleeParts[0];
			callee = callerCalleeParts[1];
		}
	}

	public String getStatusFlow() {
		return statusFlow;
	}

	/**
	 * The add methods append an entry plus "|", while the matching set methods replace the whole
	 * string.
	 */
	public void addStatusFlow(String statusFlow) {
		this.statusFlow += statusFlow + "|";
	}

	public void setStatusFlow(String subStatusFlow) {
		this.statusFlow = subStatusFlow;
	}

	public String getInfoFlow() {
		return infoFlow;
	}

	public String getPostKidsFlow() {
		return postKidsFlow;
	}

	public void addInfoFlow(String infoFlow) {
		this.infoFlow += infoFlow + "|";
	}

	public void setInfoFlow(String infoFlow) {
		this.infoFlow = infoFlow;
	}

	public void addPostKidsFlow(String postKidsFlow) {
		this.postKidsFlow += postKidsFlow + "|";
	}

	public void addInvlidGpFlow(String flow) {
		this.invalidGpInfo += flow + "|";
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	/**
	 * Returns 0 until some VoipCallQuality has been stored.
	 */
	public float getQulity() {

		TLog.d("VOIPENGINE", "getQulity....2");
		if(voipCallQuality != null) {
			return voipCallQuality.qulity();
		}

		return 0;
	}

	/**
	 * A null argument is ignored. When isNeedAddStat is nonzero and a quality is already held, the
	 * new one is merged in through add; otherwise it becomes the stored instance.
	 */
	public void setVoipCallQuality(VoipCallQuality voipCallQuality) {

		if (null != voipCallQuality) {
			if (isNeedAddStat != 0 && null != this.voipCallQuality)
				this.voipCallQuality.add(voipCallQuality);
			else
				this.voipCallQuality = voipCallQuality;
		}
	}

	public String getCaller() {
	    return caller;
    }

	public void setCaller(String caller) {
	    this.caller = caller;
    }

	public String getCallee() {
	    return callee;
    }

	public void setCallee(String callee) {
	    this.callee = callee;
    }

	public String getWifiBssid() {
	    return wifiBssid;
    }

	public void setWifiBssid(String wifiBssid) {
	    this.wifiBssid = wifiBssid;
    }

	public String getNetworkName() {
	    return networkName;
    }

	public void setNetworkName(String networkName) {
	    this.networkName = networkName;
    }

	public int getNetworkType() {
	    return networkType;
    }

	public void setNetworkType(int networkType) {
	    this.networkType = networkType;
    }

	public int getAppversion() {
	    return appversion;
    }

	public void setAppversion(int appversion) {
	    this.appversion = appversion;
    }

	public String getChannelcode() {
	    return channelcode;
    }

	public void setChannelcode(String channelcode) {
	    this.channelcode = channelcode;
    }

	public String getEdgeIp() {
	    return edgeIp;
    }

	public void setEdgeIp(String edgeIp) {
	    this.edgeIp = edgeIp;
    }

	/**
	 * Returns "" until setIncomingNumber runs for a callback-like call.
	 */
	public String getIncmoingNumber()
	{
		return callback_number;
	}

	public String getImei() {
	    return imei;
    }

	public void setImei(String imei) {
	    this.imei = imei;
    }

	public String getMacAddress() {
	    return macAddress;
    }

	public void setMacAddress(String macAddress) {
	    this.macAddress = macAddress;
    }

	public String getLastState() {
		return lastState;
	}

	public int getCallC2XType() {
	    return callC2XType;
    }

	public void setCallC2XType(int callC2XType) {
	    this.callC2XType = callC2XType;
    }

	public void setLastState(String lastState) {
		this.lastState = lastState;
	}

	public String getFinalBev() {
		return finalBev;
	}

	public void setFinalBev(String finalBev) {
		this.finalBev = finalBev;
	}

	public int getIsAnswer() {
	    return isAnswer;
    }

	public void setIsAnswer(int isAnswer) {
	    this.isAnswer = isAnswer;
    }

	/**
	 * Takes effect only when callType is VOIPCALL_CALLBACK or higher. It logs "callbackincoming"
	 * to the status and info flows and stores the number, or "empty" when the number is blank. For
	 * lower call types the call does nothing.
	 */
	public void setIncomingNumber(String number) {
		if(callType >= VOIPCALL_CALLBACK)
		{
			addStatusFlow("callbackincoming");
			addInfoFlow("callbackincoming");
			if(!TextUtils.isEmpty(number))
				callback_number = number;
			else 
				callback_number = "empty";
		}
    }

	/**
	 * A blank type is stored as "unknown". Outgoing and incoming calls are promoted to
	 * VOIPCALL_CALLBACK, while higher kinds such as CALLBACK_2G keep their value.
	 */
	public void setCallbackType(String type)
	{
		if(!TextUtils.isEmpty(type))
			callback_type = type;
		else 
			callback_type = "unknown";
		if(callType < VOIPCALL_CALLBACK) {
			callType = VOIPCALL_CALLBACK;
		}
	}

	public String getCallbackType() {
	    return callback_type;
    }

	/**
	 * isRoaming has no setter in this class, so it always reads 0.
	 */
	public int getIsRoaming() {
	    return isRoaming;
    }

	public String getCity() {
	    return city;
    }

	public void setCity(String city) {
	    this.city = city;
    }

	public String getLatitude() {
	    return latitude;
    }

	public void setLatitude(String latitude) {
	    this.latitude = latitude;
    }

	public String getLongitude() {
	    return longitude;
    }

	public void setLongitude(String longitude) {
	    this.longitude = longitude;
    }

	public long getInviteStartTime() {
	    return inviteStartTime;
    }

	public void setInviteStartTime(long inviteStartTime) {
	    this.inviteStartTime = inviteStartTime;
    }

	public long getRingStartTime() {
	    return ringStartTime;
    }

	public void setRingStartTime(long ringStartTime) {
	    this.ringStartTime = ringStartTime;
    }

	public long getTalkStartTime() {
	    return talkStartTime;
    }

	public void setTalkStartTime(long talkStartTime) {
	    this.talkStartTime = talkStartTime;
    }

	public long getFinishTime() {
	    return finishTime;
    }

	public void setFinishTime(long finishTime) {
	    this.finishTime = finishTime;
    }

	public long getTalkSendSuccCount() {
	    return talkSendSuccCount;
    }

	public void setTalkSendSuccCount(long talkSendSuccCount) {
	    this.talkSendSuccCount = talkSendSuccCount;
    }

	public long getTalkSendFailCount() {
	    return talkSendFailCount;
    }

	public void setTalkSendFailCount(long talkSendFailCount) {
	    this.talkSendFailCount = talkSendFailCount;
    }

	public long getTalkRecvSuccCount() {
	    return talkRecvSuccCount;
    }

	public void setTalkRecvSuccCount(long talkRecvSuccCount) {
	    this.talkRecvSuccCount = talkRecvSuccCount;
    }

	public long getTalkRecvFailCount() {
	    return talkRecvFailCount;
    }

	public void setTalkRecvFailCount(long talkRecvFailCount) {
	    this.talkRecvFailCount = talkRecvFailCount;
    }

	public long getSipReqTotal() {
	    return sipReqTotal;
    }

	public void setSipReqTotal(long sipReqTotal) {
		this.sipReqTotal = sipReqTotal;
	}

	public long getSip2xxRsp() {
	    return sip2xxRsp;
    }

	public void setSip2xxRsp(long sip2xxRsp) {
		this.sip2xxRsp = sip2xxRsp;
	}

	public long getSipOtherRsp() {
	    return sipOtherRsp;
    }

	public void setSipOtherRsp(long sipOtherRsp) {
		this.sipOtherRsp = sipOtherRsp;
	}

	public long getSipNoRsp() {
	    return sipNoRsp;
    }

	public void setSipNoRsp(long sipNoRsp) {
	    this.sipNoRsp = sipNoRsp;
    }

	public VoipCallQuality getVoipCallQuality() {
	    return voipCallQuality;
    }

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getRtpSelection() {
		return rtpSelection;
	}

	public void setRtpSelection(String rtpSelection) {
		this.rtpSelection = rtpSelection;
	}

	public long getOptionsReqTime() {
	    return optionsReqTime;
    }

	public void setOptionsReqTime(long optionsReqTime) {
	    this.optionsReqTime = optionsReqTime;
    }

	public void setExecuteRequestTime(long time){
		this.executeRequestTime = time;
	}

	public long getExecuteRequestTime() {
		return executeRequestTime;
	}

	public long getOptionsRespTime() {
		return optionsRespTime;
    }

	public void setOptionsRespTime(long optionsRespTime) {
		this.optionsRespTime = optionsRespTime;
    }

	public String getRtpServerCands() {
		return rtpServerCands;
	}

	public void setRtpServerCands(String rtpServerCands) {
		this.rtpServerCands = rtpServerCands;
	}

	public long getRtpSelectedTime() {
    	return rtpSelectedTime;
    }

	public void setRtpSelectedTime(long rtpSelectedTime) {
    	this.rtpSelectedTime = rtpSelectedTime;
    }

	public int getIsNeedAddStat() {
	    return isNeedAddStat;
    }

	public void setIsNeedAddStat(int isNeedAddStat) {
	    this.isNeedAddStat = isNeedAddStat;
    }

	public String getInvalidGpInfo() {
	    return invalidGpInfo;
    }

	public void setInvalidGpInfo(String invalidGpInfo) {
	    this.invalidGpInfo = invalidGpInfo;
    }

	public String getR1Ip() {
	    return r1Ip;
    }

	public void setR1Ip(String r1Ip) {
	    this.r1Ip = r1Ip;
    }

	public String getR2Ip() {
	    return r2Ip;
    }

	public void setR2Ip(String r2Ip) {
	    this.r2Ip = r2Ip;
    }

	public String getGapStat() {
	    return gapStat;
    }

	public void setGapStat(String gapStat) {
	    this.gapStat = gapStat;
    }

	public int getCodec() {
	    return codec;
    }

	public void setCodec(int codec) {
	    this.codec = codec;
    }

	/**
	 * Round-trip samples filled by addC2c and addC2p. They are public, so the getList helpers can
	 * be applied to them directly.
	 */
	public ArrayList<Integer> rttC2CList = new ArrayList<Integer>();
	public ArrayList<Integer> rttC2PList = new ArrayList<Integer>();

	public void addC2c(int value) {
		rttC2CList.add(value);
	}

	public void addC2p(int value) {
		rttC2PList.add(value);
	}

	/**
	 * Sorts the given list in place, so the caller's list is reordered, and returns its last
	 * element; an empty list gives 0. Example: [30, 10, 20] becomes [10, 20, 30] and the result is
	 * 30.
	 */
	public int getListMax(ArrayList<Integer> list) {
		int nRet = 0;

		if (list.size() > 0) {
			Collections.sort(list);
			nRet = list.get(list.size() - 1);
		}

		return nRet;
	}

	/**
	 * Uses integer division, so the average is truncated: [3, 4] sums to 7 and 7 / 2 gives 3. An
	 * empty list gives 0.
	 */
	public int getListAverage(ArrayList<Integer> list) {
		int nRet = 0;
		int nCount = list.size();

		if (nCount > 0) {
			for (int i=0; i<nCount; i++) {
				nRet += list.get(i);
			}

			nRet /= nCount;
		}

		return nRet;
	}
}
