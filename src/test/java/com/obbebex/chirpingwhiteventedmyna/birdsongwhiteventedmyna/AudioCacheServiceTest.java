/*
 * Exercises AudioCacheService under Robolectric through the surfaces its users have: start
 * intents, the bound CacheStore, broadcasts and files. A service's startService calls are only
 * recorded. Each test therefore takes the recorded intent with nextStarted, runs the worker itself
 * with runWorker, then waits for the resulting broadcasts with await. A loopback HttpServer, made
 * on first use by serve, provides the audio answers. The receiver registered before each test
 * collects broadcasts, and await hands each one out once.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import static com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.CacheItem.Status;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Drives AudioCacheService as its host and its users do: intents in, broadcasts and files out. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the service and its workers use.
     */
    private static final String EXTRA = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.";
    /**
     * The .invalid domain never resolves; A and B are only used as map keys, never fetched.
     */
    private static final String A = "http://example.invalid/a.mp3";
    private static final String B = "http://example.invalid/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver; await removes what it returns, so each broadcast
     * is taken once.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Made lazily by serve and stopped after each test.
     */
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The service's own actions, plus the saver's SAVED, which one test awaits directly after
        // the service has been destroyed.
        for (String action : new String[]{BROADCAST_ACTION_DELETED, BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_DOWNLOADING,
                BROADCAST_ACTION_ERROR, BROADCAST_ACTION_IN_CACHE, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_SAVED,
                BROADCAST_ACTION_STATUS_CHANGE, INTENT_ACTION_SAVER_BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // Every broadcast here carries the DEFAULT category, and a filter must list each category
        // an intent has for the intent to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static ServiceController<AudioCacheService> start() {
        // Creates the service, then calls onStartCommand with START; each test gets a new
        // instance.
        return Robolectric.buildService(AudioCacheService.class, new Intent(INTENT_ACTION_START)).create().startCommand(0, 1);
    }

    private static void send(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly, skipping Android's delivery, with a single string extra.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + extra, value), 0, 1);
    }

    private Intent nextStarted() {
        // Takes the oldest startService intent recorded on the application; null once none is
        // left.
        return shadowOf(app).getNextStartedService();
    }

    /** Android's part of a startService call that a service made: builds and starts that worker. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> runWorker(Intent started) throws ClassNotFoundException {
        // Looks up the worker class from the intent's component and starts it with that intent.
        // Its results come as broadcasts, which the caller awaits.
        return Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
                .create().startCommand(0, 1);
    }

    /** Idles the main looper until the oldest broadcast of this action not yet taken arrives. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about 10 seconds in all. Each round idles the main looper
        // so pending broadcasts reach the receiver.
        for (int tries = 0; tries < 1000; tries++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans in arrival order, so two awaits for one action get its first and then its
            // second broadcast.
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (action.equals(intent.getAction())) {
                    it.remove();
                    return intent;
                }
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back below for the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static HttpHandler answer(int code, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length goes out as Content-Length, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    /**
     * Marks an entry as a finished download; size 4 matches the 4-byte files the delete test
     * writes.
     */
    private static void putDownloaded(CacheStore store, String uri, String path) {
        store.setPath(uri, path);
        store.setSizeAndStatus(uri, 4, Status.DOWNLOADED);
        store.setPlayable(uri, true);
    }

    private static void assertSameItem(CacheStore expected, CacheStore actual, String uri) {
        // Compares fields, not identity; an absent URI reads as the empty item on both sides.
        CacheItem want = expected.getItem(uri);
        CacheItem got = actual.getItem(uri);
        assertEquals(want.getPath(), got.getPath());
        assertEquals(want.getSize(), got.getSize());
        assertEquals(want.getStatus(), got.getStatus());
        assertEquals(want.isPlayable(), got.isPlayable());
    }

    @Test
    public void boundClientSetsStatusesThatAreBroadcastAndHeardUntilDestroy() throws Exception {
        ServiceController<AudioCacheService> controller = start();
        // The binder a bound client gets, cast to reach the store it hands out.
        @SuppressWarnings("unchecked")
        CacheStore store = ((LocalBinder<CacheStore>) controller.get().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        store.setListener((uri, status) -> heard.add(uri + " " + status));
        store.setStatus(A, Status.QUEUED);
        store.setStatus(B, Status.READY);
        // Each status change produces one broadcast, with the URI under FILE and the status name
        // under STATUS.
        Intent first = await(BROADCAST_ACTION_STATUS_CHANGE);
        Intent second = await(BROADCAST_ACTION_STATUS_CHANGE);
        assertEquals(A, first.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", first.getStringExtra(EXTRA + "STATUS"));
        assertEquals(B, second.getStringExtra(EXTRA + "FILE"));
        assertEquals("READY", second.getStringExtra(EXTRA + "STATUS"));
        // The listener hears the same two changes, in call order.
        assertEquals(List.of(A + " QUEUED", B + " READY"), heard);
        controller.destroy();
        // After destroy, the store no longer reports A's QUEUED status.
        assertEquals(Status.NONE, store.getStatus(A));
    }

    @Test
    public void mapKeepsItsDirectoryAndEntriesThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        putDownloaded(map, A, map.createPath(A));
        map.setStatus(B, Status.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
        assertSameItem(map, copy, A);
        assertSameItem(map, copy, B);
    }

    @Test
    public void downloadFetchesEachFileThenAnswersFromCache() throws Exception {
        AudioCacheService service = start().get();
        // Each body's first byte names its path: /1.mp3 and /5.mp3.
        byte[][] bodies = {{1, 2, 3, 4}, {5, 6, 7}};
        for (byte[] body : bodies) {
            String uri = serve("/" + body[0] + ".mp3", answer(200, "audio/mpeg", body));
            // The AUTOPLAY set here must come back on DOWNLOADED.
            service.onStartCommand(new Intent(INTENT_ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true), 0, 1);
            runWorker(nextStarted());
            assertEquals(uri, await(BROADCAST_ACTION_DOWNLOADING).getStringExtra(EXTRA + "FROM_URI"));
            Intent downloaded = await(BROADCAST_ACTION_DOWNLOADED);
            // These three were queued before DOWNLOADED was taken. await searches the whole list,
            // so reading them now still gets them in order.
            for (String status : new String[]{"QUEUED", "DOWNLOADING", "DOWNLOADED"}) {
                assertEquals(status, await(BROADCAST_ACTION_STATUS_CHANGE).getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(service.getPath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            assertTrue(service.isCached(uri));
            assertArrayEquals(body, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
            // A repeat request for a cached URI returns true and is answered from the cache:
            // IN_CACHE, status READY, and no worker started.
            assertTrue(service.download(uri, false, false));
            assertEquals(uri, await(BROADCAST_ACTION_IN_CACHE).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals("READY", await(BROADCAST_ACTION_STATUS_CHANGE).getStringExtra(EXTRA + "STATUS"));
            assertNull(nextStarted());
        }
        // An empty URI is refused outright.
        assertFalse(service.download("", false, false));
    }

    @Test
    public void htmlOrMissingAnswerEndsInErrorWithNoFile() throws Exception {
        AudioCacheService service = start().get();
        // A 200 HTML answer with a charset parameter. The error it gets shows that the media type
        // is matched with the parameter cut off.
        String page = serve("/page", answer(200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        String missing = serve("/missing.mp3", answer(404, "audio/mpeg", "gone".getBytes()));
        for (String uri : new String[]{page, missing}) {
            send(service, INTENT_ACTION_DOWNLOAD, "FROM_URI", uri);
            runWorker(nextStarted());
            Intent error = await(BROADCAST_ACTION_ERROR);
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // == works here because uri is the very String object stored in the array.
            assertTrue(message, message.contains(uri == page ? "text/html" : "404"));
            // The service's ERROR broadcast names the URI under FILE, not FROM_URI.
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertEquals(Status.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void downloaderDestroyedMidTransferCancelsAndLeavesNoFile() throws Exception {
        CountDownLatch destroyed = new CountDownLatch(1);
        // Declares 8 bytes but sends 4 and holds the rest until the latch opens, so the transfer
        // is mid-way when the downloader is destroyed.
        String uri = serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write(new byte[4]);
            exchange.getResponseBody().flush();
            try {
                destroyed.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the server thread.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        AudioCacheService service = start().get();
        send(service, INTENT_ACTION_DOWNLOAD, "FROM_URI", uri);
        ServiceController<? extends Service> downloader = runWorker(nextStarted());
        await(BROADCAST_ACTION_DOWNLOADING);
        // Destroy comes before countDown, so the remaining bytes arrive only after the flag is set
        // and copy returns false.
        downloader.destroy();
        destroyed.countDown();
        for (String status : new String[]{"QUEUED", "DOWNLOADING", "CANCELLED"}) {
            assertEquals(status, await(BROADCAST_ACTION_STATUS_CHANGE).getStringExtra(EXTRA + "STATUS"));
        }
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void savedMapLoadsIntoAFreshService() throws Exception {
        AudioCacheService first = start().get();
        putDownloaded(first, A, first.createPath(A));
        first.setStatus(B, Status.ERROR);
        send(first, INTENT_ACTION_SAVE_CACHE, "FILENAME", "saved.dat");
        // A second save for the same name while the first is pending starts no second worker, as
        // the assertNull below shows.
        send(first, INTENT_ACTION_SAVE_CACHE, "FILENAME", "saved.dat");
        runWorker(nextStarted());
        assertNull(nextStarted());
        assertEquals("saved.dat", await(BROADCAST_ACTION_SAVED).getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService second = start().get();
        send(second, INTENT_ACTION_LOAD_CACHE, "FILENAME", "saved.dat");
        runWorker(nextStarted());
        assertEquals("saved.dat", await(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertSameItem(first, second, A);
        assertSameItem(first, second, B);
        // Drops earlier status broadcasts so the next await can only match the change made on the
        // loaded map.
        received.clear();
        second.setStatus(A, Status.READY);
        assertEquals(A, await(BROADCAST_ACTION_STATUS_CHANGE).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void destroyAfterALoadSavesUnderTheLoadedName() throws Exception {
        ServiceController<AudioCacheService> controller = start();
        // With no FILENAME the load uses CACHE_FILENAME. No such file exists yet, so it answers
        // LOADED with an empty map.
        controller.get().onStartCommand(new Intent(INTENT_ACTION_LOAD_CACHE), 0, 1);
        runWorker(nextStarted());
        assertEquals(CACHE_FILENAME, await(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(controller.get().contains(A));
        putDownloaded(controller.get(), A, "/somewhere/a.mp3");
        // Destroying the service starts a save under the name last loaded. The saver's own
        // broadcast is awaited because the service is gone.
        controller.destroy();
        runWorker(nextStarted());
        assertEquals(CACHE_FILENAME, await(INTENT_ACTION_SAVER_BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService later = start().get();
        later.onStartCommand(new Intent(INTENT_ACTION_LOAD_CACHE), 0, 1);
        runWorker(nextStarted());
        await(BROADCAST_ACTION_LOADED);
        assertEquals("/somewhere/a.mp3", later.getPath(A));
        assertTrue(later.isCached(A));
    }

    @Test
    public void loadAskedForDuringASaveStartsWhenTheSaveEnds() throws Exception {
        AudioCacheService service = start().get();
        putDownloaded(service, A, service.createPath(A));
        // The load is queued behind the save: only the saver is started, and the loader only after
        // SAVED.
        send(service, INTENT_ACTION_SAVE_CACHE, "FILENAME", "x.dat");
        send(service, INTENT_ACTION_LOAD_CACHE, "FILENAME", "x.dat");
        Intent save = nextStarted();
        assertNull(nextStarted());
        runWorker(save);
        await(BROADCAST_ACTION_SAVED);
        Intent load = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        runWorker(load);
        await(BROADCAST_ACTION_LOADED);
        assertTrue(service.isCached(A));
    }

    @Test
    public void unreadableFileEndsInErrorAndKeepsTheMap() throws Exception {
        // Bytes that are not in writeTo's format.
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        AudioCacheService service = start().get();
        // Set before the load, to check that a failed load leaves the in-memory map as it was.
        service.setStatus(A, Status.READY);
        send(service, INTENT_ACTION_LOAD_CACHE, "FILENAME", "bad.dat");
        runWorker(nextStarted());
        await(BROADCAST_ACTION_ERROR);
        assertEquals(Status.READY, service.getStatus(A));
    }

    @Test
    public void deleteRemovesOneFileAndKeepsItsEntryUnplayable() throws Exception {
        AudioCacheService service = start().get();
        // The map only names its directory, so the test creates it before writing files there.
        new File(service.getCacheDirectory()).mkdirs();
        for (String uri : new String[]{A, B}) {
            String path = service.createPath(uri);
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(new byte[]{1, 2, 3, 4});
            }
            putDownloaded(service, uri, path);
        }
        String path = service.getPath(A);
        send(service, INTENT_ACTION_DELETE, "FROM_URI", A);
        Intent deleted = await(BROADCAST_ACTION_DELETED);
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting the file sets the status to READY and clears playable, but the entry stays. A
        // second deleteItem returns false.
        assertEquals(Status.READY, service.getStatus(A));
        assertFalse(service.isCached(A));
        assertFalse(service.deleteItem(A));
        // B's file and entry are untouched.
        assertTrue(new File(service.getPath(B)).exists());
        assertEquals(Status.DOWNLOADED, service.getStatus(B));
        assertTrue(service.isCached(B));
    }

    @Test
    public void failedDeleteBroadcastsTheMessageAndKeepsTheEntry() throws Exception {
        AudioCacheService service = start().get();
        File folder = new File(service.getCacheDirectory(), "folder");
        // A non-empty folder at the entry's path, which File.delete cannot remove.
        new File(folder, "inside").mkdirs();
        putDownloaded(service, A, folder.getPath());
        send(service, INTENT_ACTION_DELETE, "FROM_URI", A);
        Intent error = await(BROADCAST_ACTION_ERROR);
        // The message is the unable_to_delete_file string filled in with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(A, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isCached(A));
        assertEquals(Status.DOWNLOADED, service.getStatus(A));
    }
}
