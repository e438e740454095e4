// Stand-in for ExoPlayer, which no registry here serves: what a player can prepare.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
