/*
 * Runs on the HTTP worker thread. On success it starts a second request, and the caller's URL
 * callback is answered by that request, not by this one. Every failure is posted to the main
 * handler as onFail: a ret other than "1", an unreadable reply, or an HTTP error. Subclasses
 * change only which program is played, by overriding authorizedProgram.
 */
package app.sdk.client;

import com.jetsenxsdk.callback.JetsenxUrlCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鉴权结果：ret "1" 时以已鉴权的节目码调用 SdkClient.getVideoUrls，播放地址经其回调返回
 */
public class OrderAuthListener implements HttpClient.ResponseListener {

    private final JetsenxUrlCallback callback;
    private final String productCode;
    private final String programCode;

    public OrderAuthListener(JetsenxUrlCallback callback, String productCode, String programCode) {
        this.callback = callback;
        this.productCode = productCode;
        this.programCode = programCode;
    }

    /**
     * 已鉴权的节目码：orderAuth 为请求的节目码
     */
    protected String authorizedProgram(JSONObject data) throws JSONException {
        return programCode;
    }

    @Override
    public void onResponse(String response) {
        Logger.debug(SdkClient.getLogTag(), "orderAuth " + productCode + " response: " + response);
        try {
            JSONObject json = new JSONObject(response);
            // A missing ret, desc or data, or text that is not JSON, throws here or below, and the
            // catch reports it as 604.
            String code = json.getString("ret");
            if ("1".equals(code)) {
                // SdkClient.authToken is read at this moment, on the worker thread.
                SdkClient.getVideoUrls(authorizedProgram(json.getJSONObject("data")), SdkClient.authToken, callback);
            } else {
                String desc = json.getString("desc");
                // code and desc are captured and posted so that onFail runs on the main thread, as
                // on every other failure path.
                SdkClient.mainHandler.post(() -> callback.onFail(code, desc));
            }
        } catch (Exception e) {
            Logger.error(SdkClient.getLogTag(), "orderAuth -- message : " + e.getMessage(), e);
            SdkClient.mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
        }
    }

    @Override
    public void onError(int errorCode, Exception exception) {
        Logger.error(SdkClient.getLogTag(), "orderAuth -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
        // With a null callback the error is only logged. The code is passed as text, so a status
        // of 503 becomes "503" and an I/O failure becomes "-1".
        if (callback != null) {
            SdkClient.mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
        }
    }
}
