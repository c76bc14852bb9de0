package com.callevio.khotablharamayinaqwa;

final class Audio93562Closure18 implements Runnable {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562Closure18(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio93562.access$5100(outer);
        Audio93562.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio93562.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
