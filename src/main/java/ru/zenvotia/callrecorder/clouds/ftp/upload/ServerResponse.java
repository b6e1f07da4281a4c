package ru.zenvotia.callrecorder.clouds.ftp.upload;

/**
 * The server's reply to the last file stored.
 */
public class ServerResponse {

    private final int code;
    private final String text;

    ServerResponse(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
