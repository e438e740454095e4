// Stand-in for ExoPlayer, which no registry here serves: the stand-in opens no connection, so it keeps nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
