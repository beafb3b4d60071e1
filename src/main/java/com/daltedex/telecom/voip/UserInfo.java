package com.daltedex.telecom.voip;

/**
 * The signed-in user as the engine registers it: the SIP user (account_user_id), the SIP
 * password, the auth token value and the phone number.
 */
public class UserInfo {
    private final String userName;
    private final String password;
    private final String token;
    private final String phoneNumber;

    public UserInfo(String userName, String password, String token, String phoneNumber) {
        this.userName = userName;
        this.password = password;
        this.token = token;
        this.phoneNumber = phoneNumber;
    }

    public UserInfo(UserInfo other) {
        this(other.userName, other.password, other.token, other.phoneNumber);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
