/*
 * Runs HttpRequestIntentService under Robolectric against the local API server and checks what it
 * sends back through a ResultReceiver. The get helper builds an intent holding the receiver, the
 * URL and the two result codes. It runs the service's handleIntent on the test thread, then pumps
 * the main looper until the receiver has stored a bundle in the shared code and answer fields.
 * Each test reads those fields afterwards, so get must return before any assertion.
 */
package com.talrevik.canadamosquesfinder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.masjid.actions.AppConfig;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestIntentServiceTest {

    /**
     * Every extra key and result key is this prefix plus a suffix, so the tests pass only if the
     * service builds its keys from the same text.
     */
    private static final String KEY = "com.example.canadamosquesfinder.";
    /**
     * The receiver in get writes these on the main looper. answer stays null until a result
     * arrives, and get waits on exactly that.
     */
    private int code;
    private Bundle answer;

    @Before
    public void setUp() throws Exception {
        // Starts the server and sets api.baseUrl before the tests below read AppConfig's URLs.
        TestApi.server();
    }

    private void get(String url) throws Exception {
        // With a handler on the main looper, onReceiveResult runs only when that looper is idled,
        // which TestApi.await does.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code = resultCode;
                answer = resultData;
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpRequestIntentService.class)
                .putExtra(KEY + "RECEIVER", receiver)
                .putExtra(KEY + "RECEIVER_HTTP_URL", url)
                .putExtra(KEY + "RECEIVER_RESULT_CODE_SUCCESS", 1)
                .putExtra(KEY + "RECEIVER_RESULT_CODE_FAIL", 2);
        // The reply is posted to the receiver's handler, so the test does not see it until the
        // main looper runs.
        Robolectric.buildIntentService(HttpRequestIntentService.class, intent).create().handleIntent();
        TestApi.await(() -> answer != null);
    }

    @Test
    public void getDeliversTheServersJsonToTheReceiver() throws Exception {
        get(AppConfig.allCitiesUrl);
        // The test handed in 1 as the success code and 2 as the failure code, so 1 here means the
        // request succeeded.
        assertEquals(1, code);
        // On success the message extra is present and empty, not null.
        assertEquals("", answer.getString(KEY + "RECEIVER_HTTP_MESSAGE"));
        JSONArray cities = new JSONArray(answer.getString(KEY + "RECEIVER_HTTP_RESULT"));
        assertEquals("Canada", cities.getJSONObject(0).getString("country"));
        assertEquals("CA", cities.getJSONObject(0).getString("code"));
    }

    @Test
    public void aFailedRequestGoesBackWithTheFailureCodeAndNoResult() throws Exception {
        get(AppConfig.baseUrl + "/NoSuchPath");
        // A path the server does not serve brings back the failure code, and the missing result
        // key makes getString give null.
        assertEquals(2, code);
        assertNull(answer.getString(KEY + "RECEIVER_HTTP_RESULT"));
    }

    @Test
    public void twoRequestsInARowAnswerEachAtItsOwnReceiver() throws Exception {
        Bundle[] answers = new Bundle[2];
        // This test uses one service instance and calls onHandleIntent directly, with no result
        // codes in the intents. It checks only that each receiver gets its own bundle.
        HttpRequestIntentService service = Robolectric.buildIntentService(HttpRequestIntentService.class).create().get();
        for (int i = 0; i < 2; i++) {
            int caller = i;
            service.onHandleIntent(new Intent().putExtra(KEY + "RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    answers[caller] = resultData;
                }
            }).putExtra(KEY + "RECEIVER_HTTP_URL", AppConfig.allCitiesUrl));
        }
        // Times out after 10 s if either receiver is skipped, or if both answers reach the first
        // receiver and leave answers[1] null.
        TestApi.await(() -> answers[0] != null && answers[1] != null);
    }
}
