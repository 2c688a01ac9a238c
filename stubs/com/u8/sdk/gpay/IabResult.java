// Stand-in: Google Play billing's result of an IabHelper operation (see IabHelper).
package com.u8.sdk.gpay;

public class IabResult {

    public static final int OK = 0;
    public static final int NOT_PAID = 1;

    private final int response;
    private final String message;

    /**
     * Keeps the message unchanged, whereas the billing sample's IabResult adds the response's
     * description to it.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
