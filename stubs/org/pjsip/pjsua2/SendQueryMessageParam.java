/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a query-carrier MESSAGE.
 */
package org.pjsip.pjsua2;

public class SendQueryMessageParam {
    private String contentType;
    private String content;
    private String destUri;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String v) {
        contentType = v;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String v) {
        content = v;
    }

    public String getDestUri() {
        return destUri;
    }

    public void setDestUri(String v) {
        destUri = v;
    }

    public void delete() {
    }
}
