package kr.peldezo.rest;

/**
 * Receives the answer of an APIRequest. A Java interface, so implementers may take the response
 * as nullable or as non-null.
 */
public interface APICallback {
    void onCallback(APIRequest.ResponseData responseData);
}
