package com.zenmevia.android.tablet.net.api.endpoints;

import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;

/**
 * Text messages the API server sends itself, not the phone.
 */
public class SmsEndpoint {

    /**
     * A free invitation from the account to the number (API form); blocks. 204 when that number was
     * invited before.
     */
    public static ApiResponse sendSponsored(long msisdn, String text) {
        return ApiClient.postAuthenticated("sms/sponsored", ApiClient.json("msisdn", msisdn, "text", text));
    }
}
