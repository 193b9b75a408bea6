/*
 * Runs the SDK end to end under Robolectric against MediaServiceStub: sign-in, then play URLs for
 * one program, then a pre-order. Every callback calls print, which sets answered. waitForAnswer
 * idles the main looper until that flag is set and then clears it, so the three calls run one
 * after another. Each later step can therefore read state left by the one before, such as
 * SdkClient.authToken after sign-in.
 */
package app.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.sdk.client.SdkClient;
import app.sdk.stub.MediaServiceStub;
import com.jetsenxsdk.bean.VideoInfo;
import com.jetsenxsdk.callback.JetsenxInitCallback;
import com.jetsenxsdk.callback.JetsenxPreOrderCallback;
import com.jetsenxsdk.callback.JetsenxUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric (Android here): starts the media service stand-in,
 * signs in the demo app, fetches play URLs and creates a pre-order, printing each result.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Set by print when any callback has run and cleared by waitForAnswer. It is volatile so that
     * a write from another thread is seen by the polling loop.
     */
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        MediaServiceStub service = new MediaServiceStub();
        // HttpClient reads this property on every request, so it must be set before the first call
        // to send that request to the stub's port.
        System.setProperty("media.service.url", service.url());

        SdkClient.init("demo", MediaServiceStub.ACCESSER, MediaServiceStub.APP_SECRET, "ag01", "00:11:22:33:44:55", "user-1", false,
                "app.demo", "tv", "{}", new JetsenxInitCallback() {
                    public void onInitSuccess(String memberCode) { print("init: member " + memberCode); }
                    public void onFail(String code, String msg) { print("init failed: " + code + " " + msg); }
                });
        waitForAnswer();

        // SdkClient.authToken is read only here, after the wait, so it already holds the token
        // stored by the sign-in.
        SdkClient.getVideoUrls("movie-1", SdkClient.authToken, new JetsenxUrlCallback() {
            public void onVideoUrls(VideoInfo[] videoInfos) {
                for (VideoInfo video : videoInfos) {
                    System.out.println("getVideoUrls: " + video.getFormat() + " (" + video.getDesc() + ") " + video.getUrl());
                }
                // print runs once, after the loop, so answered is set only when every URL has been
                // printed.
                print("getVideoUrls: " + videoInfos.length + " URLs");
            }
            public void onFail(String code, String msg) { print("getVideoUrls failed: " + code + " " + msg); }
        });
        waitForAnswer();

        SdkClient.createPreOrder(MediaServiceStub.ACCESSER, MediaServiceStub.APP_SECRET, "vip-month", "policy-1", "movie-1", new JetsenxPreOrderCallback() {
            public void onCreatePreOrder(String orderCode, int preTime) { print("createPreOrder: " + orderCode + " at " + preTime); }
            public void onFail(String code, String msg) { print("createPreOrder failed: " + code + " " + msg); }
        });
        waitForAnswer();
        // Stops the stub's HTTP server.
        service.stop();
    }

    private void print(String line) {
        System.out.println(line);
        answered = true;
    }

    /** Results arrive on the main thread: idle its looper until the callback has run. */
    private void waitForAnswer() throws InterruptedException {
        // Allows at most 1000 rounds of idle plus a 10 ms sleep, about 10 s. After that it returns
        // even if no callback came, and the next step runs regardless.
        for (int i = 0; i < 1000 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Clearing the flag makes the next wait block until the next callback, rather than
        // returning at once on the previous answer.
        answered = false;
    }
}
