/*
 * Wraps the SDK's remote calls in static methods that share one set of static credentials, tokens
 * and cached format data. init signs a request with the accesser, app secret and current second,
 * stores the returned member code and tokens on success, then loads the movie format list before
 * reporting success. checkInitialized then guards the other calls, which start from commonHeaders
 * and add the stored Bearer token and user token. Responses are parsed as JSON, judged by ret "1"
 * or code "200" or "1000" depending on the endpoint, and mostly posted to the main thread.
 * refreshToken falls back to loginAgain, and video results are labelled from the cached formats.
 */
package app.sdk.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jetsenxsdk.bean.MovieFormatInfo;
import com.jetsenxsdk.bean.SeriesInfo;
import com.jetsenxsdk.bean.VideoInfo;
import com.jetsenxsdk.callback.JetsenxBaseCallback;
import com.jetsenxsdk.callback.JetsenxChangeOrderCallback;
import com.jetsenxsdk.callback.JetsenxFreeSeriesCallback;
import com.jetsenxsdk.callback.JetsenxInitCallback;
import com.jetsenxsdk.callback.JetsenxPayQrcodeCallback;
import com.jetsenxsdk.callback.JetsenxPreOrderCallback;
import com.jetsenxsdk.callback.JetsenxPricesCallback;
import com.jetsenxsdk.callback.JetsenxRefreshCallback;
import com.jetsenxsdk.callback.JetsenxSpecificationsCallback;
import com.jetsenxsdk.callback.JetsenxUrlCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 网络请求工具类
 *
 * 包含以下功能：
 * 1. 初始化（init）
 * 2. 获取影片规格（getMovieSpecifications）
 * 3. 刷新Token（refreshToken / loginAgain）
 * 4. 鉴权获取播放地址（orderAuth / orderAuthByExternalId）
 * 5. 获取视频地址（getVideoUrls）
 * 6. 获取免费视频地址（getFreeVideoUrls / getFreeSeries）
 * 7. 数据上报（reportEvent）
 * 8. 支付相关（getAllAssetPrices / createPreOrder / getPayQrcode / changeOrderDetail）
 */
public abstract class SdkClient {

    /**
     * Every log call reads this through getLogTag. It is not final, so reassigning it changes the
     * tag of all later log lines.
     */
    public static String LOG_TAG = "JetsenxNetUtil";
    /**
     * Bound to the main looper. Every result and failure reaches its callback through a post here,
     * except those of refreshToken and loginAgain. That lets callers touch UI directly from the
     * callbacks.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 用于并发请求的线程池
    public static final ExecutorService executor = Executors.newFixedThreadPool(5);

    // SDK 核心字段
    public static String tenant = "";
    /**
     * init stores it only after a successful response. checkInitialized requires it, agCode,
     * accesser and memberCode to be non-empty. It also feeds the signatures built by
     * buildBaseParams and loginAgain.
     */
    public static String appSecret = "";
    public static String accesser = "";
    public static String mac = "";
    public static String uid = "";
    public static String agCode = "";
    public static String memberCode = "";
    public static String packageName = "";
    /**
     * loginAgain sends this as the isMemeber query value, "true" or "false".
     */
    public static boolean member = false;
    /**
     * init sends the caller's source as utype, while its own source parameter is always "sdk".
     * loginAgain sends neither this nor extendJson.
     */
    public static String source = "";
    public static String extendJson = "";

    // 登录相关
    public static String authToken = "";     // Bearer token
    /**
     * Sent as X-Auth-Token on order, price and payment calls, and as the token field of
     * refreshToken. Both refreshToken and loginAgain replace it on success.
     */
    public static String userToken = "";     // 用户级别 token
    /**
     * Read only by refreshToken. A successful refresh or relogin replaces it with the value the
     * server returns.
     */
    public static String refreshToken = "";  // 刷新令牌

    // 产品规格信息
    public static MovieFormatInfo[] movieFormats;
    /**
     * While null, getVideoUrls skips the free-series check entirely. Once set, any requested code
     * equal to a series program routes the whole request to getFreeVideoUrls.
     */
    public static SeriesInfo[] seriesInfos;

    /**
     * 初始化SDK
     *
     * 流程：
     * 1. 调用 /ums_api/openapi/init 获取 token、memberCode、userToken、refreshToken
     * 2. 设置字段并获取影片规格列表(specs)
     * 3. 成功后回调 JetsenxInitCallback.onInitSuccess
     */
    public static void init(String tenant, String accesser, String appSecret, String agCode, String mac, String uid, boolean isMember, String packageName, String source, String extendJson, JetsenxInitCallback callback) {
        // Stored before the request because commonHeaders reads tenant to build this very
        // request's headers. Every other argument is kept only if the server answers ret "1".
        SdkClient.tenant = tenant;
        Map<String, String> params = new HashMap<>();
        params.put("accesser", accesser);
        // Seconds since the epoch, as decimal text. For example, 12345678 ms becomes "12345".
        long reqtime = System.currentTimeMillis() / 1000;
        params.put("reqtime", String.valueOf(reqtime));
        // The signature input is accesser, appSecret and the current second joined as text. For
        // example, "acc" + "sec" + 12345 gives "accsec12345", which TokenSigner.sign turns into
        // the token value.
        params.put("token", TokenSigner.sign(accesser + appSecret + reqtime));
        params.put("agcode", agCode);
        params.put("mac", mac);
        params.put("uid", uid);
        // The boolean goes out as "true" or "false" under this key as spelled.
        params.put("isMemeber", isMember + "");
        params.put("type", "sdk");
        params.put("packageName", packageName);
        // The source key is always "sdk". The caller's source argument travels under utype on the
        // next line.
        params.put("source", "sdk");
        params.put("utype", source);
        params.put("extendJson", extendJson);

        String url = "https://api.media-service.example/ums_api/openapi/init";
        // Only tenant and version headers are sent, because no token exists before init succeeds.
        HttpClient.get(url, params, commonHeaders(), new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "initAuth response received");
                // With no callback the response is dropped before anything is stored. A successful
                // init without a callback therefore leaves the client uninitialized.
                if (callback == null) {
                    Logger.warn(getLogTag(), "initAuth callback is null ");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    String resultCode = json.getString("ret");
                    // Only ret "1" counts as success. Any other value is reported to the callback
                    // with the server's ret and desc unchanged.
                    if ("1".equals(resultCode)) {
                        // Credentials are committed only here. A rejected init keeps the previous
                        // values, and checkInitialized keeps its earlier verdict.
                        SdkClient.setAppSecret(appSecret);
                        SdkClient.setAccesser(accesser);
                        SdkClient.setMac(mac);
                        SdkClient.setUid(uid);
                        SdkClient.setAgCode(agCode);
                        SdkClient.setPackageName(packageName);
                        SdkClient.setMember(isMember);
                        SdkClient.setSource(source);
                        SdkClient.setExtendJson(extendJson);
                        // A missing data object or key throws and ends in the "604" report. The
                        // credential fields set just above stay set even then.
                        JSONObject data = json.getJSONObject("data");
                        SdkClient.setMemberCode(data.getString("memberCode"));
                        // The "Bearer " prefix is stored with the token, so later calls can put
                        // the value straight into the Authorization header.
                        SdkClient.setAuthToken("Bearer " + data.getString("appToken"));
                        SdkClient.setUserToken(data.getString("userToken"));
                        SdkClient.setRefreshToken(data.getString("refreshToken"));
                        // Continues with the format list. onInitSuccess fires from
                        // loadMovieSpecifications whether or not that list loads.
                        SdkClient.init(callback);
                    } else {
                        String desc = json.getString("desc");
                        mainHandler.post(() -> callback.onFail(resultCode, desc));
                    }
                } catch (Exception e) {
                    // Covers non-JSON bodies, a missing ret or desc, and missing data keys alike.
                    // The caller gets "604" with a fixed message.
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    // The numeric error code becomes decimal text, so 500 becomes "500", and the
                    // exception message is the description.
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 获取影片规格（对外接口）
     */
    public static void getMovieSpecifications(JetsenxSpecificationsCallback callback) {
        // 检查是否初始化
        if (checkInitialized(callback)) return;

        // commonHeaders builds a new map each call, so adding Authorization here affects only this
        // request.
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        String url = "https://api.media-service.example/services/open/jetsenx/common/getMovieSpecifications";
        HttpClient.get(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "getMovieSpecifications response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    if ("200".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray specs = data.getJSONArray("specs");
                        // Gson maps the specs array to an array of MovieFormatInfo. These formats
                        // go to the caller only and are not cached; loadMovieSpecifications is the
                        // method that fills movieFormats.
                        MovieFormatInfo[] formats = new Gson().fromJson(specs.toString(), MovieFormatInfo[].class);
                        mainHandler.post(() -> {
                            callback.onMovieSpecifications(formats);
                        });
                    } else {
                        // For a non-200 reply the server's message field becomes the second onFail
                        // argument, with the code as the first.
                        String message = json.getString("message");
                        mainHandler.post(() -> callback.onFail(code, message));
                    }
                } catch (Exception e) {
                    Logger.error(getLogTag(), "getMovieSpecifications -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                Logger.error(getLogTag(), "getMovieSpecifications -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 加载影片规格并保存，结束后回调 onInitSuccess（callback 可为 null）
     */
    public static void loadMovieSpecifications(final JetsenxInitCallback callback) {
        // Runs without an initialization check. Its callers reach it only after tokens have been
        // stored or the check has passed.
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        String url = "https://api.media-service.example/services/open/jetsenx/common/getMovieSpecifications";
        HttpClient.get(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "getMovieSpecifications response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    if ("200".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray specs = data.getJSONArray("specs");
                        MovieFormatInfo[] formats = new Gson().fromJson(specs.toString(), MovieFormatInfo[].class);
                        // Only a "200" code replaces movieFormats. Any other code leaves the
                        // previous array in place, which is null before the first successful load.
                        SdkClient.setMovieFormats(formats);
                    }
                    // Reached for every code, so init reports success even when the server rejects
                    // the format request.
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onInitSuccess(getMemberCode());
                        }
                    });
                } catch (Exception e) {
                    // Parse failures are only logged and still end in onInitSuccess.
                    // fillVideoFormats simply skips labelling while movieFormats is null.
                    Logger.error(getLogTag(), "getMovieSpecifications -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onInitSuccess(getMemberCode());
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                Logger.error(getLogTag(), "getMovieSpecifications -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
                mainHandler.post(() -> {
                    if (callback != null) {
                        // Network failures also end in success, reporting whatever member code is
                        // currently stored.
                        callback.onInitSuccess(getMemberCode());
                    }
                });
            }
        });
    }

    /**
     * 刷新Token
     *
     * 使用 refreshToken 刷新 userToken，失败时重新登录
     */
    public static void refreshToken(JetsenxRefreshCallback callback) {
        // Passes null, so an uninitialized client never invokes the caller's callback here,
        // neither success nor failure.
        if (checkInitialized(null)) return;
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        // The body fields below go out with a JSON content type and a locale cookie alongside the
        // Bearer app token.
        headers.put("Content-Type", "application/json");
        headers.put("Cookie", "locale=en-us");
        Map<String, String> params = new HashMap<>();
        // The refresh request carries both the refresh token and the current user token.
        params.put("refreshToken", refreshToken);
        params.put("token", userToken);
        String url = "https://api.media-service.example/services/open/jetsenx/user/refreshToken";
        HttpClient.post(url, params, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "refreshToken response received");
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    // This endpoint signals success with code "1000". init and the order calls use
                    // ret "1", and the content calls use code "200".
                    if ("1000".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        String token = data.getString("token");
                        String newRefreshToken = data.getString("refreshToken");
                        // An empty token despite "1000" is treated like a failure and falls back
                        // to a full login.
                        if (!TextUtils.isEmpty(token)) {
                            // Only userToken and refreshToken change here. authToken and
                            // memberCode keep the values from init or the last login.
                            SdkClient.setUserToken(token);
                            SdkClient.setRefreshToken(newRefreshToken);
                            if (callback != null) {
                                // Invoked directly on whatever thread HttpClient delivers the
                                // response on, not posted through mainHandler.
                                callback.onRefreshSuccess();
                            }
                        } else {
                            if (callback != null) {
                                // The fallback runs only when a callback exists, so with a null
                                // callback a failed refresh changes nothing and reports nothing.
                                SdkClient.relogin(callback);
                            }
                        }
                    } else {
                        if (callback != null) {
                            SdkClient.relogin(callback);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        // Parse errors, including a missing data, token or refreshToken key, also
                        // fall back to relogin before the error is logged.
                        SdkClient.relogin(callback);
                    }
                    Logger.error(getLogTag(), "refreshToken -- message : " + e.getMessage(), e);
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    // A network failure goes straight to relogin. With a null callback it is only
                    // logged.
                    SdkClient.relogin(callback);
                }
                Logger.error(getLogTag(), "refreshToken -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
            }
        });
    }

    /**
     * 重新登录
     */
    public static void relogin(JetsenxRefreshCallback callback) {
        // Delegates unchanged to loginAgain, which reports onRefreshSuccess or onRefreshFail on
        // the same callback.
        SdkClient.loginAgain(callback);
    }

    /**
     * 再次登录
     *
     * 刷新失败后，调用 /ums_api/member/openapi/login 重新获取 token
     */
    public static void loginAgain(final JetsenxRefreshCallback callback) {
        // Rebuilds the init query from the stored fields, with the same signature scheme and no
        // initialization check. Unlike init, it sends no utype or extendJson.
        Map<String, String> params = new HashMap<>();
        params.put("accesser", accesser);
        long reqtime = System.currentTimeMillis() / 1000;
        params.put("reqtime", String.valueOf(reqtime));
        params.put("token", TokenSigner.sign(accesser + appSecret + reqtime));
        params.put("agcode", agCode);
        params.put("mac", mac);
        params.put("uid", uid);
        params.put("isMemeber", member + "");
        params.put("type", "sdk");
        params.put("packageName", packageName);
        params.put("source", "sdk");

        String url = "https://api.media-service.example/ums_api/member/openapi/login";
        HttpClient.get(url, params, commonHeaders(), new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "againInit response received");
                // As in init, a null callback drops the response before any session value is
                // replaced.
                if (callback == null) {
                    Logger.warn(getLogTag(), "againInit callback is null ");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("ret");
                    // On ret "1" all four session values are replaced. The movie format list is
                    // not reloaded.
                    if ("1".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        SdkClient.setMemberCode(data.getString("memberCode"));
                        SdkClient.setAuthToken("Bearer " + data.getString("appToken"));
                        SdkClient.setUserToken(data.getString("userToken"));
                        SdkClient.setRefreshToken(data.getString("refreshToken"));
                        // Success is reported directly on the delivering thread, not through
                        // mainHandler.
                        callback.onRefreshSuccess();
                    } else {
                        callback.onRefreshFail();
                    }
                } catch (Exception e) {
                    // Missing keys in a ret "1" reply also end in onRefreshFail. Session values
                    // already replaced before the failing key stay replaced.
                    callback.onRefreshFail();
                    Logger.error(getLogTag(), "againInit -- message : " + e.getMessage(), e);
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    // A network failure reports onRefreshFail. The error is logged only when a
                    // callback exists.
                    callback.onRefreshFail();
                    Logger.error(getLogTag(), "againInit -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
                }
            }
        });
    }

    /**
     * 鉴权获取播放地址
     *
     * @param productCode 产品编码
     * @param programCode 节目码
     * @param callback    回调
     */
    public static void orderAuth(String productCode, String programCode, JetsenxUrlCallback callback) {
        if (checkInitialized(callback)) return;
        // 影片格式没获取过的话，再获取一次
        if (movieFormats == null) {
            // The missing format list is requested in the background with no callback. The auth
            // request below does not wait for it, so this call's result can arrive before
            // movieFormats is filled.
            loadMovieSpecifications(null);
        }
        // Starts from the signed base parameters, then adds the product, member and program codes.
        HashMap<String, String> params = buildBaseParams();
        params.put("productCode", productCode);
        params.put("memberCode", memberCode);
        params.put("programCode", programCode);
        String url = "https://api.media-service.example/bms_api/openapi/orderAuth";
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        // Both tokens travel: the Bearer app token as Authorization and the user token as
        // X-Auth-Token.
        headers.put("X-Auth-Token", userToken);
        // OrderAuthListener receives the caller's callback and both codes, and handles parsing and
        // delivery of the result.
        HttpClient.get(url, params, headers, new OrderAuthListener(callback, productCode, programCode));
    }

    /**
     * 外部视频编码鉴权获取播放地址
     *
     * @param productCode 产品编码
     * @param externalId  外部视频编码
     * @param callback    回调
     */
    public static void orderAuthByExternalId(String productCode, String externalId, JetsenxUrlCallback callback) {
        if (checkInitialized(callback)) return;
        // 影片格式没获取过的话，再获取一次
        if (movieFormats == null) {
            loadMovieSpecifications(null);
        }
        HashMap<String, String> params = buildBaseParams();
        params.put("productCode", productCode);
        params.put("memberCode", memberCode);
        // The external id is sent under the programCode key. Only the endpoint and listener
        // distinguish this call from orderAuth.
        params.put("programCode", externalId);
        String url = "https://api.media-service.example/bms_api/openapi/orderAuthByExternalId";
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        headers.put("X-Auth-Token", userToken);
        // ExternalIdAuthListener receives the callback together with the product code and external
        // id.
        HttpClient.get(url, params, headers, new ExternalIdAuthListener(callback, productCode, externalId));
    }

    /**
     * 异步获取视频地址
     * 在线程池中执行网络请求
     */
    public static void getVideoUrlsAsync(final String progCodes, final String appToken, final JetsenxUrlCallback callback) {
        // Checking here makes an uninitialized client fail at once on the main thread without
        // taking a pool thread. getVideoUrls checks again when it runs.
        if (checkInitialized(callback)) return;
        // The request starts from one of the five executor threads. The returned Future is
        // discarded, so the result arrives only through the callback.
        executor.submit(() -> getVideoUrls(progCodes, appToken, callback));
    }

    /**
     * 获取视频地址（回调在主线程）
     *
     * @param progCodes 节目码（多个用,分隔）
     * @param appToken  app token
     * @param callback  回调
     */
    public static void getVideoUrls(String progCodes, String appToken, final JetsenxUrlCallback callback) {
        if (checkInitialized(callback)) return;
        // 检查是否在免费剧列表中
        if (seriesInfos != null && matchesSeries(progCodes)) {
            getFreeVideoUrls(progCodes, callback);
            return;
        }
        JsonObject params = new JsonObject();
        // Comma-separated codes become a JSON array without trimming, so "a,b" gives
        // {"progCodes":["a","b"]}. A space after a comma stays part of the next code.
        params.add("progCodes", new Gson().toJsonTree(progCodes.split(",")));
        String url = "https://api.media-service.example/services/open/jetsenx/common/getVideoUrls";
        Map<String, String> headers = commonHeaders();
        // Authorization comes from the caller's appToken argument as given, not from the stored
        // authToken that the free path uses.
        headers.put("Authorization", appToken);
        // The JSON text is passed as the params argument of this GET call.
        HttpClient.get(url, params.toString(), headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "getVideoUrls response: " + response);
                // A null callback drops the response. Network errors below are likewise ignored
                // when the callback is null.
                if (callback == null) {
                    Logger.warn(getLogTag(), "getVideoUrls callback is null ");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    if ("200".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray videoUrls = data.getJSONArray("videoUrls");
                        // Each result is labelled from the cached formats before delivery. Without
                        // a cached list the results pass through unchanged.
                        VideoInfo[] videoInfos = SdkClient.applyVideoFormats(new Gson().fromJson(videoUrls.toString(), VideoInfo[].class));
                        mainHandler.post(() -> callback.onVideoUrls(videoInfos));
                    } else {
                        // A non-200 code reports the server's message. If the message key is
                        // missing, the catch reports "604" instead.
                        String message = json.getString("message");
                        mainHandler.post(() -> callback.onFail(code, message));
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 匹配免费剧集
     */
    public static boolean matchesSeries(String progCodes) {
        // Splits on commas without trimming, so " b" does not match "b". It iterates seriesInfos
        // directly, so that field must be non-null, which getVideoUrls checks before calling.
        String[] codeList = progCodes.split(",");
        for (SeriesInfo seriesInfo : seriesInfos) {
            String program = seriesInfo.getProgram();
            // Uses exact string equality against each series program and returns on the first hit.
            // For example, codes "a,b" with programs "c" then "b" returns true at "b"; no hit
            // returns false.
            if (Arrays.asList(codeList).contains(program)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取免费视频地址
     */
    public static void getFreeVideoUrls(String progCodes, final JetsenxUrlCallback callback) {
        if (checkInitialized(callback)) return;
        // 影片格式没获取过的话，再获取一次
        if (movieFormats == null) {
            // Same lazy format load as in orderAuth. It is not awaited, so this response may be
            // labelled without formats.
            loadMovieSpecifications(null);
        }
        JsonObject params = new JsonObject();
        params.add("progCodes", new Gson().toJsonTree(progCodes.split(",")));
        Map<String, String> headers = commonHeaders();
        // Uses the stored Bearer app token rather than a caller-supplied one as in getVideoUrls.
        headers.put("Authorization", authToken);
        String url = "https://api.media-service.example/services/open/jetsenx/common/getFreeVideoUrls";
        // Sends the same progCodes JSON array shape as getVideoUrls, split on commas without
        // trimming.
        HttpClient.get(url, params.toString(), headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "getFreeVideoUrls response: " + response);
                if (callback == null) {
                    Logger.warn(getLogTag(), "getFreeVideoUrls callback is null ");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    if ("200".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray videoUrls = data.getJSONArray("videoUrls");
                        // Free results get the same format labelling as paid ones before they are
                        // posted to the callback.
                        VideoInfo[] videoInfos = SdkClient.applyVideoFormats(new Gson().fromJson(videoUrls.toString(), VideoInfo[].class));
                        mainHandler.post(() -> callback.onVideoUrls(videoInfos));
                    } else {
                        String message = json.getString("message");
                        mainHandler.post(() -> callback.onFail(code, message));
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 获取免费剧列表
     */
    public static void getFreeSeries(JetsenxFreeSeriesCallback callback) {
        // 检查是否初始化
        if (checkInitialized(callback)) return;

        // Only tenant, version and the Bearer app token are sent. The request has no parameters.
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        String url = "https://api.media-service.example/services/open/jetsenx/common/getFreeSeries";
        HttpClient.get(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "getFreeSeries response: " + response);
                if (callback == null) {
                    Logger.warn(getLogTag(), "getFreeSeries callback is null ");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("code");
                    if ("200".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        // Each list entry is read as a string, giving one code per entry in server
                        // order. An empty list gives an empty array.
                        String[] codes = new String[list.length()];
                        for (int i = 0; i < list.length(); i++) {
                            codes[i] = list.getString(i);
                        }
                        mainHandler.post(() -> callback.onSuccess(codes));
                    } else {
                        // This endpoint's failure text is read from msg, not message. A missing
                        // msg key ends in the "604" report.
                        String msg = json.getString("msg");
                        mainHandler.post(() -> callback.onFail(code, msg));
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 数据上报
     *
     * 公共参数与 data 合并后以 JSON 发送到 /acs/sdk/
     */
    public static void reportEvent(HashMap data) {
        // No initialization check here. Before init succeeds, the base parameters are sent with
        // the stored empty values.
        HashMap<String, String> params = buildBaseParams();
        // Caller entries overwrite base parameters with the same key. For example, a "uid" entry
        // in data replaces the stored uid.
        params.putAll(data);
        String url = "https://api.media-service.example/acs/sdk/";
        // Gson serialises the merged map to JSON, which is sent as the params of a GET call. The
        // response and any error are only logged.
        HttpClient.get(url, new Gson().toJson(params), commonHeaders(), new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug(getLogTag(), "report response: " + response);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                Logger.error(getLogTag(), "report -- code : " + errorCode + "  message : " + exception.getMessage(), exception);
            }
        });
    }

    /**
     * 检查SDK是否已初始化
     *
     * @return true 表示未初始化（调用方应返回），false 表示已初始化
     */
    public static boolean checkInitialized(final JetsenxBaseCallback callback) {
        // All four values must be non-empty. Within this class, memberCode is set only from a
        // successful init or login reply, so it marks an established session.
        if (TextUtils.isEmpty(agCode) || TextUtils.isEmpty(accesser) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(memberCode)) {
            Logger.warn(LOG_TAG, "请先进行init初始化！");
            if (callback != null) {
                // The failure is posted with code "605" so it reaches the callback on the main
                // thread, like the other failures.
                mainHandler.post(() -> callback.onFail("605", "请先进行init初始化！"));
            }
            return true;
        }
        return false;
    }

    /**
     * 构建公共请求参数
     * 包含 accesser、reqtime、token、agcode、mac、uid
     * token 为 accesser + appSecret + 时间戳 的签名
     */
    public static HashMap buildBaseParams() {
        // A raw HashMap, which lets reportEvent merge a raw caller map into it without casts.
        HashMap params = new HashMap();
        params.put("accesser", accesser);
        long reqtime = System.currentTimeMillis() / 1000;
        params.put("reqtime", String.valueOf(reqtime));
        // The signature input is accesser, appSecret and the current second as text, the same
        // scheme init uses.
        params.put("token", TokenSigner.sign(accesser + appSecret + reqtime));
        params.put("agcode", agCode);
        params.put("mac", mac);
        params.put("uid", uid);
        return params;
    }

    /**
     * 获取公共请求头
     * 包含 tenant、versionCode、versionName
     */
    public static Map<String, String> commonHeaders() {
        // A new map each call, so callers can add Authorization or X-Auth-Token without affecting
        // other requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("tenant", tenant);
        // Fixed version values, the same for every request.
        headers.put("versionCode", "15");
        headers.put("versionName", "com.jetsenxsdk");
        return headers;
    }

    /**
     * 为视频地址填充格式信息
     * 根据 movieFormats 列表，为每个 VideoInfo 设置 format 和 desc
     */
    public static VideoInfo[] fillVideoFormats(VideoInfo[] videoInfos) {
        // Without a cached format list the array is returned untouched.
        if (movieFormats != null) {
            // Edits the VideoInfo objects in place and returns the same array that was passed in.
            for (VideoInfo video : videoInfos) {
                String specCode = video.getSpecCode();
                for (MovieFormatInfo info : movieFormats) {
                    // Substring match where the first format whose code contains the spec code
                    // wins. For example, spec "hd" matches a format code "hd_1080"; a null spec
                    // code throws, which callers report as "604".
                    if (info.getCode().contains(specCode)) {
                        video.setFormat(info.getName());
                        video.setDesc(info.getDesc());
                        break;
                    }
                }
            }
        }
        return videoInfos;
    }

    /**
     * 获取所有资产价格
     */
    public static void getAllAssetPrices(String accesser, String appSecret, JetsenxPricesCallback callback) {
        // Returns before any request when the client is not initialized, and the callback receives
        // "605".
        if (checkInitialized(callback)) return;
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        headers.put("X-Auth-Token", userToken);
        // The query is built from the caller's accesser and appSecret plus the stored memberCode.
        // The signature uses those arguments, not the stored credentials.
        long reqtime = System.currentTimeMillis() / 1000;
        String url = "https://api.media-service.example/bms_api/openapi/getAllAssetPrices?" + "accesser=" + accesser + "&reqtime=" + reqtime + "&token=" + TokenSigner.sign(accesser + appSecret + reqtime) + "&memberCode=" + memberCode;
        // A POST with an empty body, since every value rides in the query string.
        HttpClient.post(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "getAllAssetPrices response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("ret");
                    // Order and price calls share the ret and desc reply shape, with success on
                    // ret "1".
                    if ("1".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray prices = data.getJSONArray("prices");
                        // AssetPriceParser turns the prices array into a list. If it throws, the
                        // caller gets "604".
                        List allAssetPrices = AssetPriceParser.parse(prices);
                        mainHandler.post(() -> {
                            callback.onAllAssetPrices(allAssetPrices);
                        });
                    } else {
                        String desc = json.getString("desc");
                        mainHandler.post(() -> callback.onFail(code, desc));
                    }
                } catch (Exception e) {
                    Logger.error(getLogTag(), "getAllAssetPrices -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * 创建订单
     */
    public static void createPreOrder(String accesser, String appSecret, String productCode, String vendorPolicyCode, String seriesCode, JetsenxPreOrderCallback callback) {
        if (checkInitialized(callback)) return;
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        headers.put("X-Auth-Token", userToken);
        // Product, vendor policy and series codes are added to the signed query. The POST body
        // stays empty.
        long reqtime = System.currentTimeMillis() / 1000;
        String url = "https://api.media-service.example/bms_api/openapi/createPreOrder?" + "accesser=" + accesser + "&reqtime=" + reqtime + "&token=" + TokenSigner.sign(accesser + appSecret + reqtime) + "&memberCode=" + memberCode + "&productCode=" + productCode + "&vendorPolicyCode=" + vendorPolicyCode + "&seriesCode=" + seriesCode;
        HttpClient.post(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "createPreOrder response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("ret");
                    if ("1".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        String orderCode = data.getString("orderCode");
                        // preTime must convert to an int, or getInt throws and the call ends in
                        // "604". It reaches the callback as the second argument.
                        int preTime = data.getInt("preTime");
                        mainHandler.post(() -> {
                            callback.onCreatePreOrder(orderCode, preTime);
                        });
                    } else {
                        String desc = json.getString("desc");
                        mainHandler.post(() -> callback.onFail(code, desc));
                    }
                } catch (Exception e) {
                    Logger.error(getLogTag(), "createPreOrder -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * Signs with accesser plus the token argument in place of the app secret and puts the agCode
     * argument in the query. The headers still carry the stored tokens. orderCode, type and source
     * go in the POST body, with type as decimal text.
     */
    public static void getPayQrcode(String agCode, String accesser, String token, String orderCode, int type, String source, JetsenxPayQrcodeCallback callback) {
        if (checkInitialized(callback)) return;
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        headers.put("X-Auth-Token", userToken);
        Map<String, String> params = new HashMap<>();
        params.put("orderCode", orderCode);
        params.put("type", type + "");
        params.put("source", source);
        long reqtime = System.currentTimeMillis() / 1000;
        String url = "https://api.media-service.example/bms_api/openapi/getPayQrcodeUrl?" + "accesser=" + accesser + "&reqtime=" + reqtime + "&token=" + TokenSigner.sign(accesser + token + reqtime) + "&agcode=" + agCode;
        HttpClient.post(url, params, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "getPayQrcodeUrl response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("ret");
                    if ("1".equals(code)) {
                        JSONObject data = json.getJSONObject("data");
                        // Both codeUrl and qrcodeUrl must be present in data. If either is
                        // missing, the call ends in "604".
                        String codeUrl = data.getString("codeUrl");
                        String qrcodeUrl = data.getString("qrcodeUrl");
                        mainHandler.post(() -> {
                            callback.onPayQrcode(codeUrl, qrcodeUrl);
                        });
                    } else {
                        String desc = json.getString("desc");
                        mainHandler.post(() -> callback.onFail(code, desc));
                    }
                } catch (Exception e) {
                    Logger.error(getLogTag(), "getPayQrcodeUrl -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    /**
     * Signs with accesser plus the token argument and sends every order field in the query, with
     * actionType as decimal text. The POST body is empty, and headers carry the stored tokens.
     */
    public static void changeOrderDetail(String accesser, String token, String orderCode, int actionType, String payAccountType, String refundReason, JetsenxChangeOrderCallback callback) {
        if (checkInitialized(callback)) return;
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", authToken);
        headers.put("X-Auth-Token", userToken);
        long reqtime = System.currentTimeMillis() / 1000;
        String url = "https://api.media-service.example/bms_api/openapi/changeOrderDetail?" + "accesser=" + accesser + "&reqtime=" + reqtime + "&token=" + TokenSigner.sign(accesser + token + reqtime) + "&orderCode=" + orderCode + "&actionType=" + actionType + "&payAccountType=" + payAccountType + "&refundReason=" + Uri.encode(refundReason);
        HttpClient.post(url, null, headers, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    Logger.debug(getLogTag(), "changeOrderDetail response: " + response);
                    JSONObject json = new JSONObject(response);
                    String code = json.getString("ret");
                    // desc is required even on success, because it is passed to the callback as
                    // the message. If it is missing, the call reports "604".
                    final String msg = json.getString("desc");
                    if ("1".equals(code)) {
                        // Unlike the other order calls, data is optional here. optJSONObject
                        // returns null instead of throwing.
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) {
                            // Without data, the caller's own orderCode and a fee of 0 are
                            // reported.
                            mainHandler.post(() -> callback.onChangeOrderDetail(msg, orderCode, 0));
                            return;
                        }
                        // Each field falls back independently. For example, data containing only
                        // payFee 300 reports an order code of "" and a fee of 300.
                        String orderCodeRet = data.has("orderCode") ? data.getString("orderCode") : "";
                        int payFee = data.has("payFee") ? data.getInt("payFee") : 0;
                        mainHandler.post(() -> {
                            callback.onChangeOrderDetail(msg, orderCodeRet, payFee);
                        });
                    } else {
                        mainHandler.post(() -> callback.onFail(code, msg));
                    }
                } catch (Exception e) {
                    Logger.error(getLogTag(), "changeOrderDetail -- message : " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onFail("604", "返回数据异常!"));
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(errorCode + "", exception.getMessage()));
                }
            }
        });
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Each setter in this group stores its argument in the shared static field and returns it
     * unchanged. For example, setMac("m") returns "m".
     */
    public static String setAppSecret(String appSecret) {
        SdkClient.appSecret = appSecret;
        return appSecret;
    }

    public static String setAccesser(String accesser) {
        SdkClient.accesser = accesser;
        return accesser;
    }

    public static String setMac(String mac) {
        SdkClient.mac = mac;
        return mac;
    }

    public static String setUid(String uid) {
        SdkClient.uid = uid;
        return uid;
    }

    public static String setAgCode(String agCode) {
        SdkClient.agCode = agCode;
        return agCode;
    }

    public static String setPackageName(String packageName) {
        SdkClient.packageName = packageName;
        return packageName;
    }

    public static boolean setMember(boolean member) {
        SdkClient.member = member;
        return member;
    }

    public static String setSource(String source) {
        SdkClient.source = source;
        return source;
    }

    public static String setExtendJson(String extendJson) {
        SdkClient.extendJson = extendJson;
        return extendJson;
    }

    public static String getTenant() {
        return tenant;
    }

    public static String getAccesser() {
        return accesser;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getAgCode() {
        return agCode;
    }

    public static String getMac() {
        return mac;
    }

    public static String getUid() {
        return uid;
    }

    public static boolean isMember() {
        return member;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getSource() {
        return source;
    }

    public static String getExtendJson() {
        return extendJson;
    }

    /**
     * A non-empty member code is one of the four values checkInitialized requires.
     */
    public static String setMemberCode(String memberCode) {
        SdkClient.memberCode = memberCode;
        return memberCode;
    }

    /**
     * Callers in this class pass the complete header value, including the "Bearer " prefix.
     */
    public static String setAuthToken(String authToken) {
        SdkClient.authToken = authToken;
        return authToken;
    }

    /**
     * Read by the next refreshToken call, so it must hold the value from the latest refresh or
     * login.
     */
    public static String setRefreshToken(String refreshToken) {
        SdkClient.refreshToken = refreshToken;
        return refreshToken;
    }

    /**
     * Second stage of init, called once credentials are stored. It loads and caches the format
     * list, then reports onInitSuccess with the stored member code.
     */
    public static void init(JetsenxInitCallback callback) {
        loadMovieSpecifications(callback);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static String getMemberCode() {
        return memberCode;
    }

    /**
     * Replacing this array changes the labels fillVideoFormats gives to later results. Setting
     * null turns labelling off.
     */
    public static MovieFormatInfo[] setMovieFormats(MovieFormatInfo[] movieFormats) {
        SdkClient.movieFormats = movieFormats;
        return movieFormats;
    }

    /**
     * Returns the same array, filled in place from movieFormats.
     */
    public static VideoInfo[] applyVideoFormats(VideoInfo[] videoInfos) {
        return fillVideoFormats(videoInfos);
    }

    /**
     * Replaces the X-Auth-Token value used by later order, price and payment calls.
     */
    public static String setUserToken(String userToken) {
        SdkClient.userToken = userToken;
        return userToken;
    }
}
