/*
 * Success callback carrying the play URLs as an array of video records.
 */
package com.jetsenxsdk.callback;

import com.jetsenxsdk.bean.VideoInfo;

public interface JetsenxUrlCallback extends JetsenxBaseCallback {
    void onVideoUrls(VideoInfo[] videoInfos);
}
