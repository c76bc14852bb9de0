/*
 * Pins TimeFormatter's conversion of milliseconds to clock text and TitleBlinker's half-second
 * tick cycle. Time is advanced on Robolectric's paused main looper.
 */
package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterAndBlinkerTest {

    @Test
    public void formatsMinutesThenHoursAndUnknownAsZero() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // Values are cut down to whole seconds, so 999 ms still reads 0:00, and negative input is
        // shown as zero.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36065000 ms is 36065 s, which is 10 h, 1 min and 5 s. Minutes and seconds are padded to
        // two digits once hours appear.
        assertEquals("10:01:05", TimeFormatter.format(36065000));
    }

    @Test
    public void blinkerTicksEveryHalfSecondBetweenStartAndStop() {
        AtomicInteger ticks = new AtomicInteger();
        TitleBlinker blinker = new TitleBlinker(ticks::incrementAndGet);
        blinker.start();
        // The second start must not schedule a second tick chain: 1500 ms at one tick per 500 ms
        // gives 3 ticks, not 6.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
        blinker.stop();
        blinker.stop();
        // After stop, time passes without any tick, and a repeated stop does no harm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
    }
}
