/*
 * Sends a GET request through a shared Volley queue and reports the JSON array response to a
 * caller-supplied ResultReceiver. The intent provides the URL, the request body, and the result
 * codes to use for success and failure. onHandleIntent only queues the request and returns, so
 * results arrive later through the Volley listeners. A success sends the array as a string; an
 * error sends the error message.
 */
package com.talrevik.canadamosquesfinder.services;

import app.masjid.actions.AppConfig;
import app.masjid.actions.RequestManager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class HttpRequestIntentService extends IntentService {

  public HttpRequestIntentService() {
    super("HttpRequestIntentService");
  }

  /**
   * Carries the JSON array as a string, or null, because the Bundle here stores the result with
   * putString.
   */
  private void sendResult(ResultReceiver receiver, int code, String msg, JSONArray result) {
    Bundle bundle = new Bundle();
    bundle.putString("com.example.canadamosquesfinder.RECEIVER_HTTP_MESSAGE", msg);
    bundle.putString("com.example.canadamosquesfinder.RECEIVER_HTTP_RESULT", result == null ? null : result.toString());
    receiver.send(code, bundle);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    final ResultReceiver receiver = intent.getParcelableExtra("com.example.canadamosquesfinder.RECEIVER");
    if (receiver == null) {
      Log.wtf("HttpRequestIntentService", "No receiver received. There is nowhere to send the results.");
      return;
    }

    final String url = intent.getStringExtra("com.example.canadamosquesfinder.RECEIVER_HTTP_URL");
    // Codes the caller leaves out default to -1 for both outcomes, so the receiver cannot tell
    // them apart by code alone.
    final int successCode = intent.getIntExtra("com.example.canadamosquesfinder.RECEIVER_RESULT_CODE_SUCCESS", -1);
    final int failCode = intent.getIntExtra("com.example.canadamosquesfinder.RECEIVER_RESULT_CODE_FAIL", -1);
    intent.getStringExtra("com.example.canadamosquesfinder.RECEIVER_HTTP_QS");
    final String body = intent.getStringExtra("com.example.canadamosquesfinder.RECEIVER_HTTP_BODY");

    try {
      // The null constructor argument means no JSON request body is built; getBody below supplies
      // the body instead.
      JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener() {
        @Override
        public void onResponse(Object jsonObject) {
          deliverResult((JSONArray) jsonObject);
        }

        public void deliverResult(JSONArray jsonArray) {
          sendResult(receiver, successCode, "", jsonArray);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // The failure bundle holds Volley's error message, which may be null, and no result.
          sendResult(receiver, failCode, error.getMessage(), null);
        }
      }) {
        @Override
        public byte[] getBody() {
          try {
            return body.getBytes();
          } catch (Exception ex) {
            return super.getBody();
          }
        }

        @Override
        public Map<String, String> getHeaders() {
          // Sends a single header, named by AppConfig.apiKey with AppConfig.appId as its value.
          Map<String, String> headers = new HashMap<>();
          headers.put(AppConfig.apiKey, AppConfig.appId);
          return headers;
        }
      };
      RequestManager.getInstance(this).addToRequestQueue(request);
    } catch (Exception ex) {
      // Only failures while building or queuing the request reach here; network errors go through
      // onErrorResponse.
      sendResult(receiver, failCode, ex.getMessage(), null);
    }
  }
}
