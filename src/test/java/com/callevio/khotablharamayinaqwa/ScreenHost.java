package com.callevio.khotablharamayinaqwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen in Robolectric as on a device: its AudioService is a real one, bound to the screen,
 * and the intents the screen starts reach it; every track plays for a minute.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    // Starts the screen through its lifecycle to resumed and lets it settle.
    AndromoActivity open(Class<? extends AndromoActivity> screenClass) {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    // Hands the AudioService the intents started so far and runs the work they post (and a frame).
    void settle() {
        boolean delivered;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).peekNextStartedService();
            delivered = intent != null && AudioService.class.getName().equals(intent.getComponent().getClassName());
            if (delivered) {
                audioService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            }
        } while (delivered);
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    // Long-presses a row and picks the context-menu entry of the group given; false when the menu has none.
    boolean pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                settle();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) screen.findViewById(id);
    }

    String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    // The rows on show: "title | description", "*" before the current one.
    List<String> rows() {
        RecyclerView recycler = view(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add((row.isActivated() ? "* " : "") + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }
}
