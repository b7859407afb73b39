// Stand-in for the IAB helper's IabResult: a billing response code and its message.
package com.android.googleplay.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        String description = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().isEmpty()) {
            this.message = description;
        } else {
            this.message = message + " (response: " + description + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
