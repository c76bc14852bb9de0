/*
 * Callback that, once track info arrives, closes dialog 3 and clears the pending task and item on
 * the outer Audio93562. It fills the outer object's track-info fields from the item and the
 * received tags, resets the scroll position and opens dialog 2 to show them.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93562TrackTagsCallback implements TrackInfoCallback {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562TrackTagsCallback(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year fields and the
        // item's title and description.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
