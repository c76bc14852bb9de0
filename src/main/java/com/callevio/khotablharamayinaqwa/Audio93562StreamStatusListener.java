/*
 * Hands the outcome of a MetadataLookupTask for one AudioItem back to an Audio93562. Fetched
 * metadata goes to showTrackInfo. A bad-URL or unparsable error stores the stream's URL in the
 * outer lastBadStatusUrl.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93562StreamStatusListener implements MetadataLookupTask.StatusListener {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562StreamStatusListener(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onFetchError(String url, int code) {
        switch (code) {
            // Any other error code returns at once, so the last bad URL stays as it was.
            default:
                return;

            case MetadataLookupTask.ERROR_UNPARSABLE:
            case MetadataLookupTask.ERROR_BAD_URL:
                outer.lastBadStatusUrl = url;
                break;
        }
    }
}
