/*
 * Resolves service URLs from DNS TXT records and keeps them in a process-wide map that starts out
 * holding hardcoded defaults. findUrlFromDns answers right away from that map when it has a
 * non-empty value, and it starts a background TXT lookup on every call either way. The background
 * task retries the lookup recursively and parses each record as "key|value" after stripping
 * quotes. It then hands the resulting map back to a callback on the main thread, which merges it
 * into the shared map or reports an error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Class to retrieve the urls from DNS TXT records. This class is needed to be used as singleton to keep the same cache for all over the application
 */
public class DnsManager {

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";


    /**
     * Passed as the starting retry value, so a lookup that keeps returning nothing is attempted 11
     * times: once with 10, then once each for 9 down to 0.
     */
    private static final int retryCount = 10;
    private static DnsManager instance;
    /**
     * Static and shared by every caller; entries are only added or overwritten through putAll,
     * never removed.
     */
    private static Map<String, String> cache = new HashMap<>();

    /**
     * The defaults are written only when the singleton is first created, so later refreshes
     * overwrite them but nothing restores them.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    private DnsManager() {
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // When true, the caller has already received the cached value, and the refresh callback
        // below will not call it again, so each request gets at most one callback.
        final boolean completionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> refreshDnsMap) {
                // The whole refreshed map is merged, including other keys and their possibly empty
                // values, but only when this request's own key has a non-empty value.
                if (refreshDnsMap.containsKey(urlKey) && !TextUtils.isEmpty(refreshDnsMap.get(urlKey))) {
                    updateCache(refreshDnsMap);
                    if (!completionCalled) {
                        callback.onUrlFound(refreshDnsMap.get(urlKey));
                    }
                } else {
                    if (!completionCalled) {
                        // A missing or empty key is reported as -2 while connected and as -1 when
                        // offline; neither is reported if a cached value was already delivered.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-config.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };
        // Runs even after a cache hit, so a later request can see newer values.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<Context, String>(context, "dns-config.example"));
    }

    /**
     * This Method will set the hardcoded default urls in the cache in case the DNS update fail
     */
    private static void addDefaultUrlsToCache() {
        // The defaults are collected first and then merged through the same path that DNS
        // refreshes use.
        Map<String, String> newCache = new HashMap<>();
        newCache.put(DnsManager.ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        newCache.put(DnsManager.SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        newCache.put(DnsManager.SERVER_URL, "https://www.portal.example/");
        newCache.put(DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        newCache.put(DnsManager.FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        newCache.put(DnsManager.MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        newCache.put(DnsManager.MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        updateCache(newCache);
    }

    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }

    /****************************************************************************************************
     *
     *
     *
     * ASYNCTASKS
     *
     *
     *
     ***************************************************************************************************/

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        /**
         * Invoked from onPostExecute, so the callback runs on the main thread.
         */
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // A null name yields an empty map, which findUrlFromDns treats as a missing URL.
            String urlDns = params[0].second;
            if (urlDns == null) {
                return new HashMap<>();
            }
            List<String> dnsRecords;

            // we ask for the dns
            dnsRecords = lookupForTXT(params[0].first, urlDns, retryCount);

            // Null comes back only when the name is too short; a failed lookup returns an empty
            // list instead.
            if (dnsRecords == null) {
                return new HashMap<>();
            }

            Map<String, String> refreshDnsMap = new HashMap<>();
            for (String dnsRecord : dnsRecords) {
                String[] urls = dnsRecord.replace("\"", "").split("\\|");
                // An empty array happens only when the record is made of separators alone, such as
                // "|", because split drops trailing empty strings.
                if (urls.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + dnsRecord);
                } else {
                    if (urls.length < 2) {
                        // A record without a separator maps its key to an empty string, which the
                        // caller treats the same as an absent key.
                        refreshDnsMap.put(urls[0], "");
                    } else {
                        refreshDnsMap.put(urls[0], urls[1]);
                    }
                }
            }
            return refreshDnsMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> refreshDnsMap) {
            super.onPostExecute(refreshDnsMap);
            mRefreshDnsCallback.onRefreshFinished(refreshDnsMap);
        }

        private List<String> lookupForTXT(Context context, String urlDns, int retry) {
            Log.i("DNS", "performLookup for " + urlDns);
            // This rejects the name and returns null, skipping all retries.
            if (urlDns.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> resultRecords = new ArrayList<>();
            // A Resolver cache
            Cache tmpCache = new Cache();

            // Each attempt gets a fresh resolver cache, so a retry sends a new query instead of
            // reusing the failed answer from the previous attempt.
            try {
                Lookup lookup = new Lookup(urlDns, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(tmpCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                // Lookup.run returns null when nothing is found, which leaves resultRecords empty
                // and triggers a retry.
                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        resultRecords.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                // Exceptions are only logged, so a failed attempt falls through to the retry check
                // like an empty answer.
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // clear cache
            tmpCache.clearCache();

            // Recursion stops at the first attempt that yields any record, or when retry reaches
            // 0, in which case the empty list is returned.
            if (resultRecords.isEmpty() && retry > 0) {
                return lookupForTXT(context, urlDns, retry - 1);
            } else {
                return resultRecords;
            }
        }
    }
}
