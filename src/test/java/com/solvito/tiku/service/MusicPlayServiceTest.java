/*
 * Drives MusicPlayService under Robolectric through its broadcast actions and checks both the
 * shadowed MediaPlayer it holds and the broadcasts it sends back. Three sources are registered
 * with ShadowMediaPlayer: a local file of 60 seconds with no preparation delay, and two streamed
 * URLs of 100 seconds that take 500 ms to prepare, so streamed playback only starts once the main
 * looper's clock is advanced. The service's player and progress thread are read by reflection;
 * setUp waits until that thread is parked, and tearDown requires it to end within three seconds of
 * destroy.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    /**
     * Every action the service receives or broadcasts is this prefix plus a name such as PLAY or
     * PLAY_STATE.
     */
    private static final String ACTION = "com.solvito.WNKzhengquan.tiku.action.";
    private static final String LOCAL = "/sdcard/lesson.mp3";
    private static final String STREAM = "http://localhost/lesson.mp3";
    private static final String SECURE = "https://localhost/lesson.mp3";

    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;
    private Thread workThread;

    @Before
    public void setUp() throws InterruptedException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
        // The 500 ms preparation delay is why no PLAY_STATE is expected for a stream until
        // idleFor(500) has run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(100000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(100000, 500));
        controller = Robolectric.buildService(MusicPlayService.class).create();
        // Read by private field name, so renaming player or workThread in the service breaks this
        // test.
        player = ReflectionHelpers.getField(controller.get(), "player");
        // the progress thread waits for the first PLAY
        workThread = ReflectionHelpers.getField(controller.get(), "workThread");
        // Polls in 10 ms steps until the thread is parked, so a test's first PLAY cannot arrive
        // before the thread waits.
        while (workThread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.destroy();
        // destroy must let the progress thread finish; join waits up to three seconds and the
        // assertion fails if it is still alive.
        workThread.join(3000);
        assertFalse(workThread.isAlive());
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the service's receiver before send returns.
        shadowOf(getMainLooper()).idle();
    }

    private void play(String path) {
        send(action("PLAY").putExtra("newmediapath", path));
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock, running delayed messages and moving the shadow
        // player's position forward by the same time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last broadcast of this action, or null. */
    private Intent last(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Overwritten on every match, so the newest broadcast of the action wins.
            last = (ACTION + name).equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private void bufferTo(int percent) {
        // Takes the listener the service set on the player from MediaPlayer's private field and
        // calls it directly with the given percent.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
    }

    @Test
    public void playsLocalMediaAndReportsProgress() throws InterruptedException {
        play(LOCAL);
        // Right after PLAY of the local file, playState is expected to be 1 with the 60000 ms
        // duration from its MediaInfo.
        assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
        idleFor(3000);
        Intent progress;
        // Progress comes from the service's own thread, so this polls real time, up to 100 times
        // 50 ms, until a PLAY_UPDATE_PROGRESS of at least 3000 ms arrives.
        for (int i = 0; (progress = last("PLAY_UPDATE_PROGRESS")) == null || progress.getIntExtra("currentProgress", 0) < 3000; i++) {
            assertTrue("no progress at 3000", i < 100);
            Thread.sleep(50);
        }
    }

    @Test
    public void playsStreamedMediaAlsoFromAnalysis() {
        play(STREAM);
        assertNull(last("PLAY_STATE"));
        idleFor(500);
        assertEquals(100000, last("PLAY_STATE").getIntExtra("playduration", 0));
        bufferTo(40);
        // The buffering percent is expected back as secondaryProgress under CURRENT_MUSIC_CHANGED.
        assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

        send(action("PLAY").putExtra("newmediapath", SECURE).putExtra("fromanaly", true)
                .putExtra("playduration", 30000).putExtra("playstartmills", 10000));
        // The first PLAY_STATE for a PLAY from analysis carries a duration, while the one sent
        // after the 500 ms preparation has none.
        assertTrue(last("PLAY_STATE").hasExtra("playduration"));
        idleFor(500);
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
        // Playback must begin at the playstartmills of 10000 ms given in the request.
        assertEquals(10000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void pausesResumesAndStops() {
        play(LOCAL);
        idleFor(2000);
        send(action("PAUSE"));
        assertFalse(player.isPlaying());
        // newmedia false resumes the current source at the 2000 ms reached before the pause
        // instead of loading a new one.
        send(action("PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        send(action("STOP"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seeksOnlyInsideTheBufferedPart() {
        play(STREAM);
        idleFor(500);
        bufferTo(40);
        // With 40 percent of 100000 ms buffered the limit is 40000 ms, so a seek to 50000 is
        // ignored and the position stays 0.
        send(action("SEEKTO").putExtra("currentProgress", 50000));
        assertEquals(0, player.getCurrentPosition());
        send(action("PAUSE"));
        // 30000 lies inside the buffered 40000 ms, so this seek applies and also resumes the
        // paused player.
        send(action("SEEKTO").putExtra("currentProgress", 30000));
        assertEquals(30000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void reportsTheEndOfMediaAndPlaysNothingForAnEmptyPath() {
        play(LOCAL);
        // 61000 ms passes the 60000 ms duration, so completion must be reported as playState 4.
        idleFor(61000);
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
        // An empty path must start nothing: the state stays 4 and the player stays IDLE.
        play("");
        idleFor(1000);
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void stopsTheServiceOnRequest() {
        send(action("PLAY_STOP_SERVICE"));
        // isStoppedBySelf is true only if the service called stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
