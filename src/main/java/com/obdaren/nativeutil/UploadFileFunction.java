/*
 * Uploads a local file as a multipart POST with extra form fields on a new thread and reports the
 * outcome to the JavaScript side as an UPLOAD_FILE_RESULT event. apply checks its arguments,
 * returns a new id at once, and parses a "k=v&k2=v2" string into fields. It then makes up to three
 * attempts, building a fresh UploadTask for each one. UploadTask wraps a SyncHttpClient, so post
 * runs on the calling thread and its callback has run by the time start returns, which lets the
 * loop read the result flag straight away. A response whose JSON ret is 0 sends a success event
 * with the returned url. Otherwise a fail event is sent, and both events are evaluated on the
 * current activity's GL thread.
 */
package com.obdaren.nativeutil;

import android.annotation.SuppressLint;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UploadFileFunction
{
    private static final String TAG = "UploadFileFunction";

    /**
     * Next upload id; it starts at 1 and increases on each accepted call, so the -1 that apply
     * returns for bad input never matches a real id.
     */
    private static int _ID = 1;

    /**
     * One multipart POST of a single file; each task has its own client and parameters and is not
     * reused between attempts.
     */
    public static class UploadTask
    {
        private static final String TAG = UploadFileFunction.TAG + "$UploadTask";
        AsyncHttpClient httpClient = null;
        String url = null;
        RequestParams params = null;
        public UploadTask(String url, File f)
        {
            this.url = url;
            // SyncHttpClient makes post block and run its callbacks before returning; false turns
            // off its no-http-response workaround, and 80 and 443 are the HTTP and HTTPS ports.
            this.httpClient = new SyncHttpClient(false, 80, 443);
            // Values are in milliseconds: 120000 for the overall and response timeouts and 30000
            // to connect.
            this.httpClient.setTimeout(2 * 60 * 1000);
            this.httpClient.setConnectTimeout(30 * 1000);
            this.httpClient.setResponseTimeout(2 * 60 * 1000);
            this.httpClient.setLoggingEnabled(true);
            this.httpClient.setLoggingLevel(Log.VERBOSE);
            
            params = new RequestParams(); 
            params.setForceMultipartEntityContentType(true);
            params.setContentEncoding("UTF-8");
            // Streams placed in the params are closed by the library after the request.
            params.setAutoCloseInputStreams(true);
            
            try
            {
            	// If the file is missing, the task cannot be created and no request is sent.
            	params.put("file", f);
            }catch(FileNotFoundException e)
            {
            	Log.d(TAG, e.getMessage(), e);
            	throw new RuntimeException(e);
            }
        }
        
        /**
         * Errors from the server reach the handler through onFailure, but an exception thrown by
         * post itself is only logged and neither handler method is called.
         */
        public void start(final IResponseHandler handler)
        {
            try
            {
            	httpClient.post(this.url, 
            			this.params, 
            			new TextHttpResponseHandler(){

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, 
									Throwable throwable) {
								Log.d(TAG, "onFailure -> statusCode:"+ statusCode +" responseString:"+ responseString, throwable);
								handler.onFail();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString) {
								Log.d(TAG, "onSuccess -> statusCode:"+ statusCode +" responseString:"+ responseString);
								handler.onSucc(responseString);
							}
						});
            }catch(Exception e)
            {
            	Log.d(TAG, e.getMessage(), e);
            }
            

            
        }

        /**
         * Fields must be added before start, because the params are sent when post runs.
         */
        public void addFormData(String key, String value) {
            params.put(key, value);
        }

        /**
         * onSucc receives the response body as text; onFail carries no details.
         */
        public interface IResponseHandler
        {
            void onSucc(String res);
            void onFail();
        }
    }

    /**
     * Returns -1 without starting a thread for a null or empty url or file path; otherwise it
     * returns the id that the later UPLOAD_FILE_RESULT event carries.
     */
    public static int apply(String url, final String filePath, final String paramStr)
    {
        Log.d(TAG, "url -> "+ url);
        Log.d(TAG, "filePath -> "+ filePath);
        Log.d(TAG, "paramStr -> "+ paramStr);

        if (url == null ||
            url.length() == 0 ||
            filePath == null ||
            filePath.length() == 0)
        {
            return -1;
        }

        // The id is taken before the thread starts so the caller can match the event to this call.
        final int id = _ID++;
        final String fUrl = url;
        new Thread()
        {
            public void run()
            {
                try
                {
                    Map<String, String> params = new HashMap<String, String>();
                    // 消息体参数
                    if (paramStr != null && paramStr.length() > 0) 
                    {
                        // Pairs are split on & and then =, so "a=1&b&c=2=3&=4" gives a=1 and b="",
                        // while c=2=3 (three parts) and =4 (empty key) are dropped; values are not
                        // decoded.
                        String paramArray[] = paramStr.split("&");
                        for (int i = 0; i < paramArray.length; i++) {
                            String param[] = paramArray[i].split("=");
                            if (param.length == 1) {
                                String key = param[0];
                                if (key != null && key.length() > 0) {
                                    Log.d(TAG, "add param " + key + " -> ");
                                    params.put(key, "");
                                    continue;
                                }
                            } else if (param.length == 2) {
                                String key = param[0];
                                String value = param[1];
                                if (key != null && key.length() > 0) {
                                    Log.d(TAG, "add param " + key + " -> " + value);
                                    params.put(key, value);
                                }
                            }
                        }
                    }

                    // A one-element array lets the anonymous handler set a value that the loop
                    // reads; 1 means the server reported success.
                    final byte[] flag = {0};
                    File f = new File(filePath);
                    // At most three attempts, and the loop stops early once the flag is 1.
                    for (int i = 0; i < 3; i++) {
                        try {
                            Log.d(TAG, "start upload ..." + i);
                            // A missing file makes the constructor throw; the catch below logs it
                            // and the next attempt runs.
                            UploadTask task = new UploadTask(fUrl, f);
                            for (Map.Entry<String, String> e:params.entrySet()) {
                                task.addFormData(e.getKey(), e.getValue());
                            }
                            task.start(new UploadTask.IResponseHandler() {
                                @Override
                                public void onSucc(String result) {
                                    Log.d(TAG, "response:" + result);
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // ret and url are read from "_d" when present, otherwise from the top level
                                        JSONObject data = json.optJSONObject("_d");
                                        String url = null;
                                        int ret = -1;
                                        if (data != null) {
                                            ret = data.optInt("ret");
                                            url = data.optString("url");
                                        } else {
                                            ret = json.optInt("ret");
                                            url = json.optString("url");
                                        }
                                        // Only ret 0 counts as success; optInt reads a missing ret
                                        // as 0, and optString reads a missing url as an empty
                                        // string.
                                        if (ret == 0) {
                                            flag[0] = 1;
                                            dispatchSuccessEvent(id, url);
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, e.getMessage(), e);
                                    }
                                }

                                // An HTTP failure leaves the flag at 0, so the loop tries again.
                                @Override
                                public void onFail() {
                                }
                            });
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage(), e);
                        }

                        if (flag[0] == 1) {
                            break;
                        }
                    }
                    // The fail event is sent once, after every attempt has ended without a
                    // success.
                    if (flag[0] == 0) {
                        dispatchFailEvent(id);
                    }
               }catch(Exception e)
               {
                    // An exception outside the attempts, such as one raised while parsing the
                    // fields, also reports failure for this id.
                    Log.d(TAG, e.getMessage(), e);
                    dispatchFailEvent(id);
               }

            }
        }.start();

        return id;
    }

    private static void dispatchSuccessEvent(int id, String url)
    {
        // JSONObject.quote escapes the url into a quoted string literal, so quotes or backslashes
        // in it cannot break the script.
        String script = "cc.eventManager.dispatchCustomEvent(\"UPLOAD_FILE_RESULT\", {\"id\":"+ id +",\"isSuccess\":true, url:"+ JSONObject.quote(url) +"});";
        execScript(script);
    }

    private static void dispatchFailEvent(int id)
    {
        String script = "cc.eventManager.dispatchCustomEvent(\"UPLOAD_FILE_RESULT\", {\"id\":"+ id +",\"isSuccess\":false});";
        execScript(script);
    }

    private static void execScript(final String script)
    {
        // If no activity is current, the script is only logged and not run.
        final BaseEntryActivity ctx = (BaseEntryActivity)BaseEntryActivity.getContext();
        if (ctx == null) {
            Log.d(TAG, "no activity, drop script -> "+ script);
            return;
        }
        // The script is evaluated on the GL thread, where the cocos2d-x JavaScript engine runs,
        // and not on the upload thread.
        ctx.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "exec script -> "+ script);
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
