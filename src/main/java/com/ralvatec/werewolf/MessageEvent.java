package com.ralvatec.werewolf;

/**
 * Event posted on EventBus by UploadActivity when the game may start; MainActivity.Event reads
 * the JSON text it carries (updateFlg, gameUrl, preloadPath).
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageEvent{" + message + "}";
    }
}
