/*
 * Opens one screen class, chosen by the screen system property, through ScreenHost. It prints the
 * screen's title, list rows, player state and menu check marks as a text summary and asserts
 * nothing.
 */
package com.callevio.khotablharamayinaqwa;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's screen named by -Dscreen (default Audio93560) in Robolectric and prints what it shows:
 * mvn -B -q test -Dtest=Start -Dscreen=Audio93560
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio93560");
        ScreenHost host = new ScreenHost();
        // The class is looked up in this test's own package. Class.forName throws when no such
        // class exists, and asSubclass throws ClassCastException when the class is not an
        // AndromoActivity.
        AndromoActivity screen = host.open(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(AndromoActivity.class));
        SeekBar seekBar = host.view(R.id.seekbar);
        StringBuilder out = new StringBuilder(name + " — " + screen.getSupportActionBar().getTitle() + "\n");
        for (String row : host.rows()) {
            out.append("  ").append(row).append("\n");
        }
        // Gives a line such as "[title] current / total seek bar disabled, play button shown".
        // When the play button is not visible, the line reports pause.
        out.append("  [").append(host.text(R.id.track_title)).append("] ")
                .append(host.text(R.id.time_current)).append(" / ").append(host.text(R.id.time_total))
                .append(seekBar.isEnabled() ? " seek bar enabled" : " seek bar disabled")
                .append(host.view(R.id.play).getVisibility() == View.VISIBLE ? ", play" : ", pause")
                .append(" button shown");
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Repeat single is checked first, so if both repeat items were checked the summary would
        // say current track.
        out.append(", shuffle ").append(menu.findItem(R.id.shuffle_mode_on).isChecked() ? "on" : "off")
                .append(", repeat ").append(menu.findItem(R.id.repeat_mode_single).isChecked() ? "current track"
                        : menu.findItem(R.id.repeat_mode_all).isChecked() ? "all tracks" : "off").append("\n");
        System.out.println(out);
    }
}
