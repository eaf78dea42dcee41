/*
 * Emulates the system side of service lifecycles and media probing. All state lives in static maps
 * that install() clears whenever the test application changes, so each test starts fresh. The
 * start, stop, bind and unbind entry points resolve the intent at once but post the lifecycle work
 * to the main looper. The running map holds one record per component, connections maps each client
 * back to its record, and destroyIfUnused drops a record once it is neither started nor bound.
 * Media info is produced through two Robolectric hooks: describeFd probes fds as they are
 * registered, and mediaInfo later looks sources up by their data-source string.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host: the part of the Android system that Robolectric leaves out, and nothing of the app.
 * <ul>
 * <li>Services: {@link HostContextShadow} hands startService/bindService/unbindService/stopService here.
 * A service is created on first start or bind (Robolectric.buildService), gets onStartCommand for each
 * start, onBind once per distinct intent (the binder goes back to the caller's ServiceConnection), and
 * is destroyed when it is neither started nor bound. An IntentService's own worker thread runs
 * onHandleIntent; {@link #idle()} waits for it and applies the service's stopSelf.</li>
 * <li>Media: Robolectric's MediaPlayer shadow needs the media info of each data source. {@link #install()}
 * gives it the duration read from the source itself (WAV header) for asset fds, files, content and
 * localhost URLs; a source that is not a WAV file plays as a stream (no end); an unreadable source
 * reports a playback error.</li>
 * </ul>
 * All service callbacks run on the main looper, as on a device; tests idle it (or call {@link #idle()}).
 */
public final class Host {
    /**
     * Caps idle() rounds, so a service that keeps posting work cannot hang a test; after 100
     * rounds idle returns even if work remains.
     */
    private static final int MAX_ROUNDS = 100;

    /**
     * The application install() last set up; comparing against it detects a new test.
     */
    private static Application app;
    private static Handler main;
    /**
     * Insertion-ordered, so service() and runningServices() see services in creation order.
     */
    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so two connections that are equal by equals() are still tracked
     * separately.
     */
    private static final Map<ServiceConnection, Running> connections = new IdentityHashMap<>();
    /**
     * Null until an asset source is first queried; then filled once by scanning all assets.
     */
    private static Map<DataSource, ShadowMediaPlayer.MediaInfo> assetMedia;
    /**
     * Filled by describeFd while the fd is still open, under the same key it returns; mediaInfo
     * later finds the entry by that key.
     */
    private static final Map<String, ShadowMediaPlayer.MediaInfo> fdMedia = new HashMap<>();

    private Host() {
    }

    /** One running service, as the system keeps it. */
    private static final class Running {
        final ComponentName component;
        final Service service;
        /**
         * One binder per distinct intent; Intent.FilterComparison ignores extras, so intents that
         * differ only in extras share a binder.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        final Set<ServiceConnection> clients = new LinkedHashSet<>();
        boolean started;
        /**
         * Incremented on each start; applySelfStop compares the stopSelf id with it.
         */
        int lastStartId;

        Running(ComponentName component, Service service) {
            this.component = component;
            this.service = service;
        }
    }

    /** Makes the host ready for the current application; called by every entry point. */
    public static synchronized void install() {
        Application current = RuntimeEnvironment.getApplication();
        // The same application means the hooks and maps are already set up, so every entry point
        // can call install cheaply.
        if (current == app) {
            return;
        }
        app = current;
        main = new Handler(Looper.getMainLooper());
        running.clear();
        connections.clear();
        assetMedia = null;
        fdMedia.clear();
        // Registered after the maps are cleared, so neither hook reads entries from an earlier
        // application.
        DataSource.setFileDescriptorTransform(Host::describeFd);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    }

    // ---- services ----

    static ComponentName start(Intent intent) {
        install();
        // Resolved now, so the caller gets the component back at once, while creation and
        // onStartCommand wait for the main looper.
        final ComponentName component = resolve(intent);
        if (component == null) {
            return null;
        }
        final Intent copy = new Intent(intent);
        main.post(new Runnable() {
            @Override
            public void run() {
                // create returns an existing record, so a second start delivers only another
                // onStartCommand, with start id 2, then 3, and so on.
                Running r = create(component, copy);
                r.started = true;
                r.lastStartId++;
                r.service.onStartCommand(copy, 0, r.lastStartId);
                // Catches a stopSelf made directly inside onStartCommand.
                applySelfStop(r);
            }
        });
        return component;
    }

    static boolean stop(Intent intent) {
        install();
        final ComponentName component = resolve(intent);
        if (component == null) {
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                // Looked up when the task runs rather than when it is posted, so a stop posted
                // after a start sees the service that start created.
                Running r = running.get(component);
                if (r != null) {
                    r.started = false;
                    // A stopped service that still has bound clients stays alive.
                    destroyIfUnused(r);
                }
            }
        });
        return true;
    }

    static boolean bind(Intent intent, final ServiceConnection conn, final int flags) {
        install();
        final ComponentName component = resolve(intent);
        if (component == null) {
            return false;
        }
        final Intent copy = new Intent(intent);
        main.post(new Runnable() {
            @Override
            public void run() {
                Running r = running.get(component);
                if (r == null) {
                    // Without BIND_AUTO_CREATE and no running service, nothing happens: the
                    // connection gets no callback and is not recorded, so a later unbind falls
                    // back to Robolectric.
                    if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                        return;
                    }
                    r = create(component, copy);
                }
                Intent.FilterComparison key = new Intent.FilterComparison(copy);
                IBinder binder;
                // Repeated binds with an equal intent reuse the cached binder; onBind runs only
                // for the first of them.
                if (r.binders.containsKey(key)) {
                    binder = r.binders.get(key);
                } else {
                    binder = r.service.onBind(copy);
                    r.binders.put(key, binder);
                }
                r.clients.add(conn);
                // The connection is recorded only when this task runs, so an unbind before the
                // main looper idles finds nothing and returns false.
                connections.put(conn, r);
                if (binder != null) {
                    conn.onServiceConnected(component, binder);
                } else {
                    conn.onNullBinding(component);
                }
            }
        });
        return true;
    }

    /** Returns false when the connection was never bound here (Robolectric then handles it). */
    static boolean unbind(final ServiceConnection conn) {
        install();
        // Removed at once, so unbinding the same connection a second time returns false.
        final Running r = connections.remove(conn);
        if (r == null) {
            return false;
        }
        r.clients.remove(conn);
        // Only the departure of the last client schedules onUnbind and a possible destroy.
        if (r.clients.isEmpty()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the task runs: a bind made in the meantime, or a service
                    // destroyed and recreated, cancels this unbind.
                    if (!r.clients.isEmpty() || running.get(r.component) != r) {
                        return;
                    }
                    // onUnbind is called once per distinct bound intent; clearing the binders
                    // makes the next bind call onBind again.
                    for (Intent.FilterComparison key : r.binders.keySet()) {
                        r.service.onUnbind(key.getIntent());
                    }
                    r.binders.clear();
                    destroyIfUnused(r);
                }
            });
        }
        return true;
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        install();
        for (Running r : running.values()) {
            // isInstance also matches subclasses; the first match in creation order wins.
            if (cls.isInstance(r.service)) {
                return cls.cast(r.service);
            }
        }
        return null;
    }

    /** Short class names of the services running now. */
    public static List<String> runningServices() {
        install();
        List<String> names = new ArrayList<>();
        for (Running r : running.values()) {
            // For example, a service that is both bound and started is listed as its short name
            // followed by " (bound) (started)".
            names.add(r.component.getShortClassName() + (r.clients.isEmpty() ? "" : " (bound)") + (r.started ? " (started)" : ""));
        }
        return names;
    }

    /**
     * Runs the main looper and the IntentService workers until nothing is left to do, applying each
     * service's stopSelf on the way. Delayed main-looper tasks (timers, playback) are left for the test.
     */
    public static void idle() {
        install();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Each round drains the main looper, then every IntentService worker, because work on one
        // side can post to the other.
        for (int round = 0; round < MAX_ROUNDS; round++) {
            mainLooper.idle();
            boolean busy = false;
            for (Running r : new ArrayList<>(running.values())) {
                if (r.service instanceof IntentService) {
                    // IntentService's private worker looper, read by reflection.
                    Looper worker = ReflectionHelpers.getField(r.service, "mServiceLooper");
                    if (worker != null && !shadowOf(worker).isIdle()) {
                        shadowOf(worker).idle();
                        busy = true;
                    }
                }
                // Applied to every service each round, not only IntentServices, since any service
                // may call stopSelf from posted work.
                applySelfStop(r);
            }
            // The main looper is checked again because a worker that was just idled may have
            // posted back to it.
            if (!busy && mainLooper.isIdle()) {
                return;
            }
        }
    }

    /** The declared service an intent names, or null (an undeclared service cannot be started). */
    private static ComponentName resolve(Intent intent) {
        // Returns null for an undeclared service, so start returns null and the shadow falls back
        // to Robolectric's recorded result.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Running create(ComponentName component, Intent intent) {
        // The existing record wins, so a service is constructed and gets onCreate at most once
        // while it runs.
        Running r = running.get(component);
        if (r != null) {
            return r;
        }
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to start service " + component + ": no such class", e);
        }
        Service service = Robolectric.buildService(cls, intent).get();
        r = new Running(component, service);
        // Stored before onCreate, so service() and applySelfStop already find the service during
        // onCreate.
        running.put(component, r);
        service.onCreate();
        return r;
    }

    /** stopSelf() and stopSelf(id) with the latest start id stop the service, as on a device. */
    private static void applySelfStop(Running r) {
        ShadowService shadow = Shadow.extract(r.service);
        if (running.get(r.component) != r || !shadow.isStoppedBySelf()) {
            return;
        }
        // An id of 0 stops the service unconditionally; any other id must equal the latest start
        // id. For example, after starts 1 and 2, stopSelf(1) is ignored and stopSelf(2) stops the
        // service.
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        if (id == 0 || id == r.lastStartId) {
            // Clears the shadow's flag, so the same stopSelf is not applied again in a later round
            // or after a restart.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            r.started = false;
            destroyIfUnused(r);
        }
    }

    private static void destroyIfUnused(Running r) {
        // Also guards against a second destroy: once a record is removed from running, it is
        // ignored.
        if (r.started || !r.clients.isEmpty() || running.get(r.component) != r) {
            return;
        }
        running.remove(r.component);
        r.service.onDestroy();
    }

    // ---- media ----

    /**
     * Keys an fd source as Robolectric does (the fd object and offset) and reads its media info while
     * the fd is open, without moving or closing it.
     */
    private static String describeFd(FileDescriptor fd, long offset) {
        String key = fd + "@" + offset;
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer head = ByteBuffer.allocate(4096);
            // A positional read leaves the channel position untouched; afterwards head.position()
            // is the number of bytes actually read, at most 4096.
            channel.read(head, offset);
            fdMedia.put(key, fromBytes(head.array(), head.position()));
        } catch (IOException | RuntimeException e) {
            // A failed read still registers the key, so playback of this source fails with an
            // error instead of finding no media info.
            fdMedia.put(key, unreadable());
        }
        return key;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // Robolectric's string for the source: an "AssetFileDescriptor" prefix for asset fds, a
        // describeFd key, a path or a URI.
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            // Checked in this order: asset fds through the scan, fd keys recorded earlier, then
            // paths and file URIs, local HTTP, and finally the content resolver.
            if (name.startsWith("AssetFileDescriptor")) {
                ShadowMediaPlayer.MediaInfo info = assetMedia().get(source);
                return info != null ? info : unreadable();
            }
            if (fdMedia.containsKey(name)) {
                return fdMedia.get(name);
            }
            Uri uri = Uri.parse(name);
            String scheme = uri.getScheme();
            // A string without a scheme is read as a plain file path, such as "/sdcard/a.wav".
            if (scheme == null || "file".equals(scheme)) {
                File file = new File(scheme == null ? name : uri.getPath());
                try (InputStream in = new FileInputStream(file)) {
                    return fromStream(in);
                }
            }
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // Only local servers are reached; anything else cannot be played here.
                String host = uri.getHost();
                // Accepts localhost, IPv6 loopback with or without brackets, and any 127.x
                // address, such as the test server at 127.0.0.1.
                if (!"localhost".equals(host) && !"::1".equals(host) && !"[::1]".equals(host)
                        && (host == null || !host.startsWith("127."))) {
                    return unreadable();
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                // A connect timeout throws and ends up unreadable; a read timeout after some bytes
                // is handled in fromStream.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try (InputStream in = connection.getInputStream()) {
                    return fromStream(in);
                } finally {
                    connection.disconnect();
                }
            }
            // Any other scheme goes through the content resolver; a null stream counts as
            // unreadable.
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                return in == null ? unreadable() : fromStream(in);
            }
        } catch (IOException | RuntimeException e) {
            return unreadable();
        }
    }

    /** Media info of every asset, keyed as the MediaPlayer shadow keys an AssetFileDescriptor. */
    private static synchronized Map<DataSource, ShadowMediaPlayer.MediaInfo> assetMedia() {
        // Scanned at most once per application; install resets the map to null.
        if (assetMedia == null) {
            assetMedia = new HashMap<>();
            scanAssets(app.getAssets(), "");
        }
        return assetMedia;
    }

    private static void scanAssets(AssetManager assets, String dir) {
        String[] names;
        try {
            names = assets.list(dir);
        } catch (IOException e) {
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            // A path that openFd or open rejects, such as a directory, is scanned again as a
            // directory.
            try (AssetFileDescriptor afd = assets.openFd(path); InputStream in = assets.open(path)) {
                // Keyed with DataSource.toDataSource(afd), so the lookup in mediaInfo for the same
                // asset matches.
                assetMedia.put(DataSource.toDataSource(afd), fromStream(in));
            } catch (IOException | RuntimeException e) {
                scanAssets(assets, path);
            }
        }
    }

    /** A WAV stream plays for the length its header gives; any other stream has no end (a live stream). */
    private static ShadowMediaPlayer.MediaInfo fromStream(InputStream in) throws IOException {
        byte[] head = new byte[4096];
        int n = 0;
        try {
            // Gathers up to 4096 bytes across short reads and stops at end of stream.
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
        } catch (java.net.SocketTimeoutException e) {
            // A stream that stops sending after its first bytes: judge by what came.
        }
        return fromBytes(head, n);
    }

    private static ShadowMediaPlayer.MediaInfo fromBytes(byte[] head, int n) {
        int duration = wavDuration(head, n);
        // Any other header, or a WAV without a usable byte rate, plays as endless with duration
        // -1.
        if (duration >= 0) {
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        }
        return endless(-1);
    }

    /** A live stream: nothing ends it, the only event lies beyond any playback position. */
    private static ShadowMediaPlayer.MediaInfo endless(int duration) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
        // Clears the events the MediaInfo constructor scheduled, so only the event added below
        // remains.
        info.events.clear();
        info.scheduleEventAtOffset(Integer.MAX_VALUE, new ShadowMediaPlayer.MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
            }
        });
        return info;
    }

    /** A source that cannot be read: playback fails with an I/O error as soon as it starts. */
    private static ShadowMediaPlayer.MediaInfo unreadable() {
        ShadowMediaPlayer.MediaInfo info = endless(0);
        // The error fires 1 ms into playback with what MEDIA_ERROR_UNKNOWN and extra
        // MEDIA_ERROR_IO.
        info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        return info;
    }

    /** Milliseconds of a RIFF/WAVE header, or -1 when the bytes are not one. */
    private static int wavDuration(byte[] b, int n) {
        // The first 12 bytes hold "RIFF", a 4-byte size and "WAVE"; shorter input cannot be a WAV
        // header.
        if (n < 12 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) {
            return -1;
        }
        long byteRate = 0;
        // Walks the chunks from offset 12; each has a 4-byte id and a 4-byte little-endian size,
        // and an odd size is padded by one byte. For example, a 16-byte fmt chunk at 12 puts the
        // byte rate at 28 and the next chunk at 36.
        for (int pos = 12; pos + 8 <= n; ) {
            long size = le32(b, pos + 4);
            // The byte rate starts 16 bytes after the chunk start; pos + 20 <= n ensures all four
            // of its bytes were read.
            if (ascii(b, pos, "fmt ") && pos + 20 <= n) {
                byteRate = le32(b, pos + 16);
            } else if (ascii(b, pos, "data")) {
                // A data chunk seen before any fmt leaves the byte rate at 0 and counts as not
                // WAV. Otherwise the declared size gives the length: 176400 bytes at 176400
                // bytes/s is 1000 ms.
                return byteRate <= 0 ? -1 : (int) (size * 1000 / byteRate);
            }
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    private static boolean ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (b[at + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long le32(byte[] b, int at) {
        // Each byte is masked to 0–255 before shifting, so sign extension cannot spoil the higher
        // bits; bytes 10 00 00 00 give 16.
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }
}
