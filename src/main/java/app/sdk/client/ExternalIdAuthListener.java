/*
 * Reuses the parent's order-auth handling but plays data.programCode from the reply instead of the
 * requested external id. A reply without programCode throws, and the parent reports that as 604.
 */
package app.sdk.client;

import com.jetsenxsdk.callback.JetsenxUrlCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部视频编码鉴权结果：播放的节目为返回的 data.programCode，即外部编码对应的节目
 */
public class ExternalIdAuthListener extends OrderAuthListener {

    public ExternalIdAuthListener(JetsenxUrlCallback callback, String productCode, String externalId) {
        super(callback, productCode, externalId);
    }

    @Override
    protected String authorizedProgram(JSONObject data) throws JSONException {
        return data.getString("programCode");
    }
}
