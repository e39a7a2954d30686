package com.bravimex.onur.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import station.Start;
import station.StationStub;

// The polling thread of every activity built here and not destroyed goes on fetching, so each test keeps the stand-in up.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** Readings with a sunset whose flat time carries the hour, and what the screen shows for them. */
    private static final String[] LATER = {"18.12.2026", "09:05", "18:52", "-1.2", "88", "5.1", "SW"};
    private static final List<String> LATER_SHOWN =
            Arrays.asList("18.12.2026", "09:05", "18:52", "19:5", "-1.2 \u00b0C", "88 %", "5.1 SW m/s");

    @Before
    public void standIn() throws Exception {
        StationStub.start();
        readings("17.12.2026", "14:30", "18:40", "3.4", "71", "2.6", "NE");
    }

    @Test
    public void screenOpensWithActionBarAndEightViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        for (int id : Start.TEXTS) {
            assertTrue(activity.findViewById(id) instanceof TextView);
        }
        assertTrue(activity.findViewById(R.id.imgSat) instanceof ImageView);
    }

    @Test
    public void startupLoadShowsTheReadingsItFetches() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        readings(LATER);
        // Run on the main thread, with no looper turn in which the refresh could post what it read.
        tasks.get(0).run();
        assertEquals(LATER_SHOWN, texts(activity));
    }

    @Test
    public void refreshShowsChangedReadingsWithFlatTimeBothWays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2000);
        assertEquals(Arrays.asList("17.12.2026", "14:30", "18:40", "18:53", "3.4 \u00b0C", "71 %", "2.6 NE m/s"),
                texts(activity));
        readings(LATER);
        // Fetched while the main thread waits, so they show even though the station then stops answering.
        Thread.sleep(2000);
        System.setProperty("readings", "missing.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LATER_SHOWN, texts(activity));
    }

    @Test
    public void refreshGoesOnAfterAFailedOrShortFetch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.setProperty("readings", "missing.txt");
        run(2000);
        readings("18.12.2026", "09:05");
        run(2000);
        readings(LATER);
        run(2000);
        assertEquals(LATER_SHOWN, texts(activity));
    }

    @Test
    public void refreshStopsWhenTheActivityIsDestroyed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(2000);
        List<String> shown = texts(controller.get());
        controller.pause().stop().destroy();
        Thread.sleep(500); // a fetch already under way ends with the readings it had
        readings(LATER);
        run(2000);
        assertEquals(shown, texts(controller.get()));
    }

    @Test
    public void satelliteImageShowsTheImageServed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        ImageView imgSat = (ImageView) activity.findViewById(R.id.imgSat);
        Bitmap shown = Bitmap.createBitmap(imgSat.getWidth(), imgSat.getHeight(), Bitmap.Config.ARGB_8888);
        imgSat.draw(new Canvas(shown));
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image", "stubs/sat.png")));
        Bitmap served = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(served.getPixel(0, 0), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /** Points the stand-in at a new readings file, written whole before any fetch can read it. */
    private static void readings(String... values) throws Exception {
        Path file = Files.createTempFile("readings", ".txt");
        file.toFile().deleteOnExit();
        Files.write(file, Arrays.asList(values));
        System.setProperty("readings", file.toString());
    }

    /** Lets the app's threads work for the given time, running the main looper as they post to it. */
    private static void run(int millis) throws InterruptedException {
        for (int done = 0; done < millis; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : Start.TEXTS) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
