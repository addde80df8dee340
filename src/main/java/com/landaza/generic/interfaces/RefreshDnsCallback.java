package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Callback of one DNS refresh, with the urls by key that its TXT records hold
 */
public interface RefreshDnsCallback {

    /**
     * Called once a refresh ends, with only the urls that refresh read.
     */
    void onRefreshFinished(Map<String, String> refreshDnsMap);
}
