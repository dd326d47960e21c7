package com.seltatro.rtvgame;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A player's answer to auth (the phone's profile) or to purchase (paid or the error).
 */
public class RTVAuth {

    public String username;
    /** Whole years since the profile's birth year, 0 when the profile has none. */
    public int age;
    public String avatarUrl;
    public String uuid;
    public String token;

    /**
     * Null both for a finished purchase and for an auth answer.
     */
    private String purchaseError;

    /**
     * Built only by the factories below, from within this package.
     */
    RTVAuth() {
    }

    /**
     * The profile as the phone keeps it: {info:{username, birth}, avatar, uuid, token}.
     */
    static RTVAuth fromProfile(String profile) throws JSONException {
        JSONObject json = new JSONObject(profile);
        RTVAuth auth = new RTVAuth();
        JSONObject info = json.optJSONObject("info");
        if (info != null) {
            auth.username = info.optString("username");
            String birth = info.optString("birth");
            // Only the first four characters count, and they must all be digits; otherwise age
            // stays 0.
            if (birth.length() >= 4 && birth.substring(0, 4).matches("\\d{4}")) {
                // Years are subtracted and nothing else: a birthday still to come this year is
                // counted, so age can be one more than the real age.
                auth.age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birth.substring(0, 4));
            }
        }
        // Unlike uuid and token, a missing avatar gives an empty string, not null.
        auth.avatarUrl = json.optString("avatar");
        auth.uuid = json.optString("uuid", null);
        auth.token = json.optString("token", null);
        return auth;
    }

    /**
     * A null error marks the purchase as done.
     */
    static RTVAuth purchased(String token, String error) {
        RTVAuth auth = new RTVAuth();
        auth.token = token;
        auth.purchaseError = error;
        return auth;
    }

    /** True when the phone reported the purchase done. */
    public boolean checkPurchaseResult() {
        return purchaseError == null;
    }

    public String checkPurchaseError() {
        return purchaseError;
    }
}
