/*
 * Success callback carrying the available movie formats as an array.
 */
package com.jetsenxsdk.callback;

import com.jetsenxsdk.bean.MovieFormatInfo;

public interface JetsenxSpecificationsCallback extends JetsenxBaseCallback {
    void onMovieSpecifications(MovieFormatInfo[] formats);
}
