package com.callevio.khotablharamayinaqwa;

final class Audio93562Closure16 implements MetadataLookupTask.PlaylistListener {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562Closure16(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata result) {
        Audio93562.access$3100(outer, item, result);
    }

    @Override
    public final void onFetchError(String s, int i1) {
        switch (i1) {
            default:
                return;

            case -1:
            case -3:
                outer.lastBadHtml = s;
                break;
        }
    }
}
