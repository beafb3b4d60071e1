/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: SIP credentials.
 */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private String scheme;
    private String realm;
    private String username;
    private String data;
    private int dataType;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String v) {
        scheme = v;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String v) {
        realm = v;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String v) {
        username = v;
    }

    public String getData() {
        return data;
    }

    public void setData(String v) {
        data = v;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int v) {
        dataType = v;
    }

    public AuthCredInfo() {
    }

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    /**
     * Does nothing here, whereas the SWIG class's delete() frees its native object.
     */
    public void delete() {
    }
}
