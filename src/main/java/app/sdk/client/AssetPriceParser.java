/*
 * Copies each array element, in order, into a list. An empty array gives an empty list, and any
 * element that is not an object throws JSONException, so no partial list is returned.
 */
package app.sdk.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 资产价格列表：prices 的每一项按顺序作为一个 JSONObject；不是对象的项抛出异常
 */
public class AssetPriceParser {

    public static List<JSONObject> parse(JSONArray prices) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < prices.length(); i++) {
            list.add(prices.getJSONObject(i));
        }
        return list;
    }
}
