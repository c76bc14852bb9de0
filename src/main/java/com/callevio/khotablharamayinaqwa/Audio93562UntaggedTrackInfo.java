/*
 * Runnable that shows dialog 2 for an item with no tag data: it closes dialog 3, clears the
 * pending task and item, takes title and description from the item and blanks the tag fields.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93562UntaggedTrackInfo implements Runnable {
    final Audio93562 outer;

    final AudioItem item;

    Audio93562UntaggedTrackInfo(Audio93562 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top for the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
