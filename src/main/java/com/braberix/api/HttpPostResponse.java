/*
 * Immutable holder of the code, message and body that readResponse reads; the body array is stored
 * and returned as given.
 */
package com.braberix.api;

final class HttpPostResponse {
    private final int responseCode;
    private final String responseMessage;
    private final byte[] responseData;

    HttpPostResponse(int responseCode, String responseMessage, byte[] responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    int getResponseCode() {
        return responseCode;
    }

    String getResponseMessage() {
        return responseMessage;
    }

    byte[] getResponseData() {
        return responseData;
    }
}
