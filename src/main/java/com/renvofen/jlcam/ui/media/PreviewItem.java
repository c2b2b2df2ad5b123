package com.renvofen.jlcam.ui.media;

import android.net.Uri;

/**
 * An item the media preview pages show. Java getters, so Kotlin callers read them as properties.
 */
public interface PreviewItem {

    /** The picture shown for a video's page (a local path or a URL). */
    String getPreviewCoverUrl();

    /** The local file's path ("" when there is none). */
    String getPath();

    /** The photo or video to show: a local path or a URL. */
    String getPreviewUrl();

    boolean isPreviewVideo();

    /** The file's media-store Uri, or null. */
    Uri getFileUri();
}
