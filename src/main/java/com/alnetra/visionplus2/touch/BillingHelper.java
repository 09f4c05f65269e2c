/*
 * Turns billing result codes into "code:text" strings by index lookup in two tables, each split on
 * "/" when the class loads.
 */
package com.alnetra.visionplus2.touch;

public class BillingHelper {

    private static final String[] RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    private static final String[] HELPER_RESPONSES = ("-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
            + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

    /**
     * "code:text" for billing response codes 0..8 and helper codes -1001..-1010.
     */
    public static String getResponseDesc(int code) {
        if (code <= -1001) {
            // Helper codes count down from -1001. So -1003 gives index 2 and "-1003:Purchase
            // signature verification failed", while -1011 gives index 10, past the ten entries,
            // and falls to the unknown-helper text.
            int index = -1001 - code;
            return index < HELPER_RESPONSES.length ? HELPER_RESPONSES[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes from -1000 to -1 and from 9 up get "Unknown"; codes 0 to 8 index RESPONSES
        // directly.
        return (code < 0 || code >= RESPONSES.length) ? code + ":Unknown" : RESPONSES[code];
    }
}
