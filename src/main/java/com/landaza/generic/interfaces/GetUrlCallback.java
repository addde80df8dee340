package com.landaza.generic.interfaces;

/**
 * Callback of DnsManager.findUrlFromDns: the url found for the asked key, or the error message with its code
 * (-1 when the device is offline, -2 when the DNS records lack the url)
 */
public interface GetUrlCallback {

    /**
     * Called with the url for the asked key, not with the key itself.
     */
    void onUrlFound(String url);

    /**
     * Branch on code; for -2 the message names the key and the records' domain.
     */
    void onError(String message, int code);
}
