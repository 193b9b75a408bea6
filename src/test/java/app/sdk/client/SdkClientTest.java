/*
 * Tests SdkClient under Robolectric against a fresh MediaServiceStub per test. Setup points
 * media.service.url at that stub, clears seriesInfos and signs in, so each test starts from tokens
 * issued by its own stub despite SdkClient's static state. Result implements every callback
 * interface and records the single callback it gets as a name plus arguments. Its await idles the
 * main looper until something is recorded or 10 s pass, then checks the name. replyWith swaps in a
 * server with one fixed reply to exercise unreadable replies and HTTP errors, and stopServers
 * stops whichever servers ran.
 */
package app.sdk.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.sdk.stub.MediaServiceStub;
import com.google.gson.JsonObject;
import com.jetsenxsdk.bean.MovieFormatInfo;
import com.jetsenxsdk.bean.SeriesInfo;
import com.jetsenxsdk.bean.VideoInfo;
import com.jetsenxsdk.callback.*;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkClientTest {

    private MediaServiceStub stub;
    /**
     * JUnit creates a new instance for each test, so this is null in any test that never calls
     * replyWith.
     */
    private HttpServer fixedReply;

    @Before
    public void initAgainstStub() throws IOException {
        stub = new MediaServiceStub();
        // Set before init so the sign-in reaches this stub; it also undoes a property left
        // pointing at an earlier test's fixed-reply server.
        System.setProperty("media.service.url", stub.url());
        // SdkClient keeps static state between tests, and clearing this stops a list set by one
        // test from routing another test's getVideoUrls calls to the free path.
        SdkClient.seriesInfos = null;
        // Index 1 is the member code. The stub answers "member-" plus the uid, which is passed as
        // "u1".
        assertEquals("member-u1", init(MediaServiceStub.APP_SECRET).await("init")[1]);
    }

    @After
    public void stopServers() {
        stub.stop();
        if (fixedReply != null) {
            fixedReply.stop(0);
        }
    }

    @Test
    public void initStoresSessionAndCachesFormats() {
        // The stub's app tokens start with app-, so this shows the token was stored with a Bearer
        // prefix.
        assertTrue(SdkClient.authToken.startsWith("Bearer app-"));
        // Two entries match the stub's two formats, so sign-in has also fetched and cached the
        // specifications.
        assertEquals(2, SdkClient.movieFormats.length);
    }

    @Test
    public void initReportsRejectionAndUnreadableReply() throws IOException {
        // The stub rejects the wrong secret's signature with ret 0, which arrives as onFail code
        // "0".
        assertEquals("0", init("wrong-secret").await("fail")[1]);
        // A 200 reply whose body is not JSON exercises the parse-failure path, which is reported
        // as 604.
        replyWith(200, "not json");
        assertEquals("604", init(MediaServiceStub.APP_SECRET).await("fail")[1]);
        // This server is stopped before being replaced, because replyWith overwrites fixedReply
        // and stopServers stops only the last one.
        fixedReply.stop(0);
        replyWith(503, "busy");
        // A non-2xx status reaches onFail as its number in text.
        assertEquals("503", init(MediaServiceStub.APP_SECRET).await("fail")[1]);
    }

    @Test
    public void callsBeforeInitFailWith605() {
        // An empty member code counts as not signed in, and the call then fails with 605.
        SdkClient.setMemberCode("");
        Result result = new Result();
        SdkClient.getFreeSeries(result);
        assertEquals("605", result.await("fail")[1]);
    }

    @Test
    public void getMovieSpecificationsListsFormats() {
        Result result = new Result();
        SdkClient.getMovieSpecifications(result);
        // Index 1 holds the array given to the callback. Its first entry is the stub's first
        // format.
        MovieFormatInfo[] formats = (MovieFormatInfo[]) result.await("specs")[1];
        assertEquals("movie_hd", formats[0].getCode());
        assertEquals("HD", formats[0].getName());
    }

    @Test
    public void refreshRenewsUserTokenElseLogsInAgain() {
        String userToken = SdkClient.userToken;
        String authToken = SdkClient.authToken;
        Result refreshed = new Result();
        // The first refresh uses the refresh token from sign-in. The stub accepts it and issues a
        // new user token.
        SdkClient.refreshToken(refreshed);
        refreshed.await("refreshed");
        assertNotEquals(userToken, SdkClient.userToken);
        assertEquals("a refresh keeps the app token", authToken, SdkClient.authToken);

        // The stub answers code 1001 for a refresh token it never issued. The SDK then signs in
        // again, which is why the app token changes.
        SdkClient.setRefreshToken("stale");
        Result relogged = new Result();
        SdkClient.refreshToken(relogged);
        relogged.await("refreshed");
        assertNotEquals(authToken, SdkClient.authToken);

        // With both the refresh token and the secret wrong, the fallback sign-in is rejected too,
        // so the result is onRefreshFail.
        SdkClient.setRefreshToken("stale");
        SdkClient.setAppSecret("wrong-secret");
        Result failed = new Result();
        SdkClient.refreshToken(failed);
        failed.await("refreshFailed");
    }

    @Test
    public void orderAuthFailsUnpaidAndPlaysLabelledUrlsWhenPaid() {
        Result unpaid = new Result();
        SdkClient.orderAuth("vip-month", "prog-7", unpaid);
        // A fresh stub has no paid products, so order auth answers ret 0.
        assertEquals("0", unpaid.await("fail")[1]);

        // Once the product is marked paid, auth passes and the SDK goes on to fetch URLs for
        // prog-7, which reach this callback.
        stub.paidProducts.add("vip-month");
        Result paid = new Result();
        SdkClient.orderAuth("vip-month", "prog-7", paid);
        VideoInfo[] urls = (VideoInfo[]) paid.await("urls")[1];
        assertEquals("https://cdn.media-service.example/prog-7/hd.m3u8", urls[0].getUrl());
        // The URL's spec code hd is matched to the cached format code movie_hd, whose name HD
        // becomes the label.
        assertEquals("HD", urls[0].getFormat());
    }

    @Test
    public void orderAuthByExternalIdPlaysTheProgramTheIdNames() {
        stub.paidProducts.add("vip-month");
        Result result = new Result();
        SdkClient.orderAuthByExternalId("vip-month", "ext-42", result);
        VideoInfo[] urls = (VideoInfo[]) result.await("urls")[1];
        // The stub maps ext-42 to prog-42, so the URL is for the program named in the reply, not
        // for the requested id.
        assertEquals("https://cdn.media-service.example/prog-42/hd.m3u8", urls[0].getUrl());
    }

    @Test
    public void getVideoUrlsLabelsBySubstringAndRoutesFreeSeries() {
        Result result = new Result();
        // Two programs with two formats each give four URLs, in program order and then format
        // order. Index 3 is p2's SD entry, labelled with that format's name and desc.
        SdkClient.getVideoUrlsAsync("p1,p2", SdkClient.authToken, result);
        VideoInfo[] urls = (VideoInfo[]) result.await("urls")[1];
        assertEquals(4, urls.length);
        assertEquals("sd", urls[3].getSpecCode());
        assertEquals("SD", urls[3].getFormat());
        assertEquals("480p", urls[3].getDesc());

        SeriesInfo series = new SeriesInfo();
        series.setProgram("free-1");
        SdkClient.seriesInfos = new SeriesInfo[]{series};
        Result paidPath = new Result();
        // p1 is not in seriesInfos, so it takes the paid path, and the wrong app token gets 401.
        SdkClient.getVideoUrls("p1", "Bearer wrong", paidPath);
        assertEquals("401", paidPath.await("fail")[1]);
        Result freePath = new Result();
        // free-1 is listed, so it is routed to the free-URL call and succeeds although the token
        // passed in is wrong.
        SdkClient.getVideoUrls("free-1", "Bearer wrong", freePath);
        assertEquals(2, ((VideoInfo[]) freePath.await("urls")[1]).length);
    }

    @Test
    public void getFreeVideoUrlsServesFreeProgramsOnly() {
        Result free = new Result();
        // free-2 is in the stub's free list. p1 is not, so the stub answers it with 403.
        SdkClient.getFreeVideoUrls("free-2", free);
        assertEquals("https://cdn.media-service.example/free-2/hd.m3u8", ((VideoInfo[]) free.await("urls")[1])[0].getUrl());
        Result notFree = new Result();
        SdkClient.getFreeVideoUrls("p1", notFree);
        assertEquals("403", notFree.await("fail")[1]);
    }

    @Test
    public void getFreeSeriesListsCodes() {
        Result result = new Result();
        SdkClient.getFreeSeries(result);
        // The codes arrive in the stub's order.
        assertArrayEquals(new String[]{"free-1", "free-2"}, (String[]) result.await("series")[1]);
    }

    @Test
    public void reportEventSendsMergedJson() {
        HashMap<String, String> event = new HashMap<>();
        event.put("event", "play");
        event.put("uid", "u2");
        // reportEvent takes no callback, so the test polls the stub's report list instead of using
        // Result.
        SdkClient.reportEvent(event);
        waitFor(() -> !stub.reports.isEmpty());
        JsonObject report = stub.reports.get(0);
        assertEquals("play", report.get("event").getAsString());
        assertEquals("u2", report.get("uid").getAsString());
        // accesser was not in the event map, so the SDK added it to the reported JSON alongside
        // the event's own keys.
        assertEquals(MediaServiceStub.ACCESSER, report.get("accesser").getAsString());
    }

    @Test
    public void getAllAssetPricesListsEachPrice() {
        Result result = new Result();
        SdkClient.getAllAssetPrices(MediaServiceStub.ACCESSER, MediaServiceStub.APP_SECRET, result);
        // The stub prices two products, so the list passed to the callback has two entries.
        assertEquals(2, ((List<?>) result.await("prices")[1]).size());
    }

    @Test
    public void createPreOrderAnswersOrderCode() {
        // The stub's order codes start with order-.
        assertTrue(createOrder().startsWith("order-"));
    }

    @Test
    public void getPayQrcodeForKnownOrderOnly() {
        String orderCode = createOrder();
        Result known = new Result();
        // Uses the user token from sign-in. The stub knows the order just created, so the code URL
        // ends with that order's code.
        SdkClient.getPayQrcode("ag", MediaServiceStub.ACCESSER, SdkClient.userToken, orderCode, 1, "tv", known);
        assertEquals("pay://media-service.example/" + orderCode, known.await("qrcode")[1]);
        Result unknown = new Result();
        // An order the stub never created gets ret 0.
        SdkClient.getPayQrcode("ag", MediaServiceStub.ACCESSER, SdkClient.userToken, "order-none", 1, "tv", unknown);
        assertEquals("0", unknown.await("fail")[1]);
    }

    @Test
    public void changeOrderDetailReportsOrderAndFeeWithOrWithoutData() throws IOException {
        String orderCode = createOrder();
        Result changed = new Result();
        // The refund reason contains & and =. Reading it back intact from the stub shows it was
        // URL-encoded into the query.
        SdkClient.changeOrderDetail(MediaServiceStub.ACCESSER, SdkClient.userToken, orderCode, 2, "alipay", "late & costly=yes", changed);
        // The fee 0 comes from the stub's order record.
        assertArrayEquals(new Object[]{"changed", "order changed", orderCode, 0}, changed.await("changed"));
        assertEquals("late & costly=yes", stub.orders.get(orderCode).get("refundReason").getAsString());

        // This success reply has no data, yet the callback still gets the requested order code and
        // fee 0, as asserted below.
        replyWith(200, "{\"ret\":\"1\",\"desc\":\"done\"}");
        Result noData = new Result();
        SdkClient.changeOrderDetail(MediaServiceStub.ACCESSER, SdkClient.userToken, "order-9", 1, "alipay", "none", noData);
        assertArrayEquals(new Object[]{"changed", "done", "order-9", 0}, noData.await("changed"));
    }

    private Result init(String appSecret) {
        Result result = new Result();
        SdkClient.init("tenant", MediaServiceStub.ACCESSER, appSecret, "ag", "mac", "u1", true, "app.demo", "tv", "{}", result);
        return result;
    }

    private String createOrder() {
        Result result = new Result();
        SdkClient.createPreOrder(MediaServiceStub.ACCESSER, MediaServiceStub.APP_SECRET, "vip-month", "policy", "series", result);
        // Index 1 is the new order's code.
        return (String) result.await("preOrder")[1];
    }

    /** Points the SDK at a server that answers every request with status and body. */
    private void replyWith(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the property.
        fixedReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixedReply.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixedReply.start();
        // Every later SDK request, whatever its path, gets this fixed reply until setup points the
        // property at a new stub.
        System.setProperty("media.service.url", "http://127.0.0.1:" + fixedReply.getAddress().getPort());
    }

    /** Idles the main looper, where the SDK posts its results, until done or 10 s have passed. */
    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        // Each round runs the tasks posted to the main looper on this thread, then parks 5 ms so
        // that worker threads can progress.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        // The condition is checked once more after the loop, so a result that arrived right at the
        // deadline still passes.
        assertTrue("no result in time", done.getAsBoolean());
    }

    /** Records the one callback a call makes, as its name and arguments. */
    static class Result implements JetsenxInitCallback, JetsenxSpecificationsCallback, JetsenxUrlCallback, JetsenxFreeSeriesCallback,
            JetsenxPricesCallback, JetsenxPreOrderCallback, JetsenxPayQrcodeCallback, JetsenxChangeOrderCallback, JetsenxRefreshCallback {
        /**
         * It is volatile because the callback may run on another thread than the one polling in
         * await.
         */
        private volatile Object[] value;

        /**
         * Returns the whole record, with the callback name at index 0 and its arguments after it.
         * A different callback fails the assertion, whose message prints the record.
         */
        Object[] await(String kind) {
            waitFor(() -> value != null);
            assertEquals(Arrays.toString(value), kind, value[0]);
            return value;
        }

        private void set(Object... value) {
            // A second callback would overwrite the first, so await sees whichever one is stored
            // when it looks.
            this.value = value;
        }

        public void onFail(String code, String msg) { set("fail", code, msg); }
        public void onInitSuccess(String memberCode) { set("init", memberCode); }
        public void onMovieSpecifications(MovieFormatInfo[] formats) { set("specs", formats); }
        public void onVideoUrls(VideoInfo[] videoInfos) { set("urls", videoInfos); }
        public void onSuccess(String[] codes) { set("series", codes); }
        public void onAllAssetPrices(List prices) { set("prices", prices); }
        public void onCreatePreOrder(String orderCode, int preTime) { set("preOrder", orderCode, preTime); }
        public void onPayQrcode(String codeUrl, String qrcodeUrl) { set("qrcode", codeUrl, qrcodeUrl); }
        public void onChangeOrderDetail(String msg, String orderCode, int payFee) { set("changed", msg, orderCode, payFee); }
        public void onRefreshSuccess() { set("refreshed"); }
        public void onRefreshFail() { set("refreshFailed"); }
    }
}
