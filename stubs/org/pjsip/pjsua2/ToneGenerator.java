/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a DTMF tone
 * port. It keeps the digits it was asked to play.
 */
package org.pjsip.pjsua2;

public class ToneGenerator extends AudioMedia {
    private boolean created;
    private final StringBuilder played = new StringBuilder();

    public void createToneGenerator() throws Exception {
        created = true;
    }

    public void playDigits(ToneDigitVector digits) throws Exception {
        if (!created) {
            throw new Exception("tone generator not created");
        }
        for (ToneDigit d : digits) {
            played.append(d.getDigit());
        }
    }

    public String getPlayedDigits() {
        return played.toString();
    }

    public void stop() throws Exception {
    }
}
