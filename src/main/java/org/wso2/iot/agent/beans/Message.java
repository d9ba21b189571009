package org.wso2.iot.agent.beans;

/**
 * One chat message: when, what and who ("USER" or "ADMIN").
 */
public class Message {

    /**
     * A 12-digit ddMMyyyyHHmm string as OperationManager writes it, so it orders by day first, not
     * by time.
     */
    private String date;
    private String message;
    private String sender;

    public Message(String date, String message, String sender) {
        this.date = date;
        this.message = message;
        this.sender = sender;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }
}
