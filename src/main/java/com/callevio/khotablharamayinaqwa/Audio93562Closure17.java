package com.callevio.khotablharamayinaqwa;

final class Audio93562Closure17 implements TrackInfoCallback {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562Closure17(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio93562.access$5100(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio93562.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio93562.access$5300(outer);
        outer.showDialog(2);
    }
}
