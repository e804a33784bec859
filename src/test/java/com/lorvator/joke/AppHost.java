package com.lorvator.joke;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.lorvator.joke.activities.MainActivity;
import com.lorvator.joke.model.Joke;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import jokesserver.JokesServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's host part (permissions, the activity, its main looper) and the
 * jokes server stand-in on a free port, with the app's server setting pointed at it.
 */
public final class AppHost {

    private static HttpServer server;
    private static Path data;
    private static PrintStream console;
    private static final ByteArrayOutputStream SERVER_OUTPUT = new ByteArrayOutputStream();

    private AppHost() {
    }

    /**
     * Data rows for jokes first..first+count-1 in the language: odd ids in category 1 "Odd", even
     * ids in 2 "Even", a higher id a day newer, likes id * 37 % 101 and 3 dislikes.
     */
    public static String jokes(int first, int count, String lang) {
        StringBuilder rows = new StringBuilder();
        for (int id = first; id < first + count; id++) {
            rows.append("J\t").append(id).append('\t').append(2 - id % 2).append('\t').append(lang).append('\t')
                    .append(Instant.ofEpochSecond(1700000000L + id * 86400L)).append('\t')
                    .append(id * 37 % 101).append("\t3\tJoke ").append(id).append('\n');
        }
        return rows.toString();
    }

    /** Serves the jokes rows and the two categories; what the server prints is kept too. */
    public static void serve(String jokes) throws IOException {
        data = Files.createTempFile("jokes", ".tsv");
        Files.write(data, ("C\t1\tOdd\nC\t2\tEven\n" + jokes).getBytes(StandardCharsets.UTF_8));
        console = System.out;
        SERVER_OUTPUT.reset();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                SERVER_OUTPUT.write(b);
                console.write(b);
            }
        }, true));
        server = JokesServer.start(0, data);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(IoApi.PREF_KEY_SERVER_URL, "http://localhost:" + server.getAddress().getPort() + "/")
                .commit();
    }

    public static void stopServer() {
        server.stop(0);
    }

    public static void restartServer() throws IOException {
        server = JokesServer.start(server.getAddress().getPort(), data);
    }

    public static String serverOutput() {
        return SERVER_OUTPUT.toString();
    }

    /** Stops the server and waits for the app's calls to it, so that none runs on past the test. */
    public static void shutDown() throws Exception {
        server.stop(0);
        awaitServerCalls();
        System.setOut(console);
    }

    /**
     * Returns once the server calls made so far have ended. One still running when Robolectric
     * tears the test down fails in sendBroadcast there, and Mixpanel's crash handler then ends the JVM.
     */
    public static void awaitServerCalls() throws Exception {
        IoApi.EXECUTOR.submit(() -> { }).get();
    }

    public static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until done holds; fails after 60 s (a cold first test can be slow). */
    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    public static ListView list(MainActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    /** Joke rows, the header row left out. */
    public static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount();
    }

    public static Joke row(ListView list, int index) {
        return (Joke) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }

    public static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
