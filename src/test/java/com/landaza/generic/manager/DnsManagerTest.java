/*
 * Tests DnsManager.findUrlFromDns against a dnsmasq server that serves the records of
 * stubs/dns-config.conf, started once before all tests and stopped after them. Each test collects
 * callback answers in an Answers list, waits for the queued lookups, then checks the urls or error
 * codes. The tests build on each other through DnsManager's static cache, so the second expects
 * the cache the first one's refresh left, and the third ends with the network turned off.
 */
package com.landaza.generic.manager;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DnsManager against the records of stubs/dns-config.conf. Its cache is static: the tests run in the order of their names.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsManagerTest {

    /**
     * Shared by the class-level hooks: startDnsServer creates it and stopDnsServer ends it.
     */
    private static Process dnsServer;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each url, or each error's code and message, that the callback received */
    private static class Answers extends ArrayList<String> implements GetUrlCallback {
        @Override
        public void onUrlFound(String url) {
            add(url);
        }

        @Override
        public void onError(String message, int code) {
            // Errors are stored as "code message", so a test compares one string such as "-2 ..."
            // for both parts.
            add(code + " " + message);
        }
    }

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // The server stays in the foreground, so destroying this process stops it.
        dnsServer = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=stubs/dns-config.conf").inheritIO().start();
        // The dns.server property is "host:port". A TCP connect succeeds only once dnsmasq
        // listens.
        String[] server = System.getProperty("dns.server").split(":");
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket(server[0], Integer.parseInt(server[1]))) {
                return;
            } catch (Exception e) {
                // Attempts 0 to 50 are 51 tries 100 ms apart, about 5 seconds, before the last
                // failure is rethrown.
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws InterruptedException {
        dnsServer.destroy();
        // Waiting for the exit frees the port before another test class could start its own
        // server.
        dnsServer.waitFor();
    }

    /**
     * The list is returned at once, and the callbacks may fill it only later, on the main looper.
     */
    private Answers find(String urlKey) {
        Answers answers = new Answers();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, answers);
        return answers;
    }

    /** Waits for the lookups that were started, then idles the main looper, where their results come */
    private static void awaitRefresh() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in the order queued, so this countDown
        // runs only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Idling runs the results posted to the main looper, so the callbacks have filled the
        // lists before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void test1_cachedKeyGetsItsDefaultAtOnceAndOnlyOnce() throws Exception {
        Answers serverApi = find(DnsManager.SERVER_API_URL);
        Answers notCached = find("helpUrl");
        assertEquals(singletonList("https://www.portal.example/gestion/api/v1"), serverApi);
        assertEquals(0, notCached.size());

        // After the refresh the cached key still holds a single answer, so it is not answered a
        // second time.
        awaitRefresh();
        assertEquals(singletonList("https://www.portal.example/gestion/api/v1"), serverApi);
        assertEquals(singletonList("https://dns.portal.example/aide.php"), notCached);
    }

    @Test
    public void test2_refreshedCacheGivesTheRecords() throws Exception {
        // Here the cache already holds what the refresh in test1 fetched, so the v2 url from the
        // records replaces the default.
        Answers serverApi = find(DnsManager.SERVER_API_URL);
        Answers notInRecords = find(DnsManager.MY_ACCOUNT_URL);
        awaitRefresh();
        assertEquals(singletonList("https://dns.portal.example/gestion/api/v2"), serverApi);
        assertEquals(singletonList("https://www.portal.example/page.php?id=-200"), notInRecords);
    }

    @Test
    public void test3_keyWithoutUrl() throws Exception {
        Answers empty = find("emptyUrl");
        Answers unknown = find("unknownUrl");
        awaitRefresh();
        assertEquals(singletonList("-2 " + context.getString(R.string.dns_missing_url, "emptyUrl", "dns-config.example")), empty);
        assertEquals(singletonList("-2 " + context.getString(R.string.dns_missing_url, "unknownUrl", "dns-config.example")), unknown);

        // With no active network the lookup ends with code -1 and the no-internet message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answers offline = find("unknownUrl");
        awaitRefresh();
        assertEquals(singletonList("-1 " + context.getString(R.string.networking_noInternet_message)), offline);
    }
}
