// Stand-in for libchannels, the maker's own native library (the HLS and HDHomeRun stream providers that mpv opens):
// channels_standin.c binds the natives the app calls and hands each here. An opened URI is read
// over HTTP into a cache file: hls:// and hls+nocache:// wrap the URL (an HLS playlist's segments are read in order),
// hdhrv2:// and hdhrv2+legacy:// name a tuner's /auto/v<channel>, hdhrv2+dvr:// the DVR's
// /devices/<id>/channels/<n>/stream.mpg. mpv reads that file through the callbacks set on its mpv_stream_cb_info;
// errors, and a log (hls.log, hls-detailed.log and the registered log sink), are kept for the app to ask.
package com.lanrivik.stubs.channels;

import com.lanrivik.android.channels.ChannelsLib;
import io.mpv.MPVLib;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

final class ChannelsNativeStandIn {
    /** One opened URI: its bytes go to [file] as they come, and mpv reads them from [pos]. */
    private static final class Stream {
        final long id = ids.incrementAndGet(), openedAt = System.currentTimeMillis();
        final String uri;
        final boolean hdhr;
        File file;
        RandomAccessFile in;
        long length = -1, written, pos, max = Long.MAX_VALUE;
        boolean done, full, cellular;
        volatile boolean cancelled;
        volatile String error;
        volatile HttpURLConnection connection;
        Thread thread;
        Stream(String uri, boolean hdhr) { this.uri = uri; this.hdhr = hdhr; }
    }

    /** A stream handle or cookie as the app holds it: a Pointer whose address is the stream's id. */
    private static final class Handle extends Pointer { Handle(long id) { address = id; } }

    /** The callbacks mpv calls, made once (they need jnilibmpv). */
    private static final class Mpv {
        static final MPVLib.mpv_stream_cb_read_fn READ = new MPVLib.mpv_stream_cb_read_fn() {
            @Override public long call(Pointer cookie, BytePointer buf, long n) { return read(of(cookie), buf, n); }
        };
        static final MPVLib.mpv_stream_cb_seek_fn SEEK = new MPVLib.mpv_stream_cb_seek_fn() {
            @Override public long call(Pointer cookie, long offset) { return seek(of(cookie), offset); }
        };
        static final MPVLib.mpv_stream_cb_size_fn SIZE = new MPVLib.mpv_stream_cb_size_fn() {
            @Override public long call(Pointer cookie) { long n = of(cookie).length; return n >= 0 ? n : MPVLib.MPV_ERROR_UNSUPPORTED; }
        };
        static final MPVLib.mpv_stream_cb_cancel_fn CANCEL = new MPVLib.mpv_stream_cb_cancel_fn() {
            @Override public void call(Pointer cookie) { cancel(of(cookie)); }
        };
        static final MPVLib.mpv_stream_cb_close_fn CLOSE = new MPVLib.mpv_stream_cb_close_fn() {
            @Override public void call(Pointer cookie) { ChannelsNativeStandIn.close(of(cookie)); }
        };
    }

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    private static volatile File hlsRoot, hdhrRoot, logDir;
    private static volatile String userAgent;
    private static volatile ChannelsLib.hdhrBufferFull bufferFull;
    private static volatile ChannelsLib.logSink logSink;

    static void hls_set_cache_root_parent(String dir) { hlsRoot = new File(dir, "hls"); }
    static void hdhr_set_cache_root(String dir) { hdhrRoot = new File(dir); }
    static void hls_log_to_directory(String dir) { logDir = new File(dir); }
    static void hls_set_user_agent(String agent) { userAgent = agent; }
    static void hdhr_register_buffer_full_handler(Object callback) { bufferFull = (ChannelsLib.hdhrBufferFull) callback; }
    static void libchannels_register_log_sink(Object callback) { logSink = (ChannelsLib.logSink) callback; }

    static long hls_open(String uri) { return open(new Stream(uri, false), hlsRoot); }
    static long hdhr_open(String uri) { return open(new Stream(uri, true), hdhrRoot); }
    static Object hls_stream_for_url(String url) { return find(uri -> uri.equals("hls://" + url) || uri.equals("hls+nocache://" + url)); }
    static Object hdhr_stream_for_url(String url) { return find(url::equals); }

    /** hls_init, hdhr_init: the info already holds the cookie; the stream's callbacks go beside it. */
    static void init(Object info) {
        new MPVLib.mpv_stream_cb_info((Pointer) info).read_fn(Mpv.READ).seek_fn(Mpv.SEEK).size_fn(Mpv.SIZE)
                .cancel_fn(Mpv.CANCEL).close_fn(Mpv.CLOSE);
    }

    static Object last_error(Object stream) { String e = of(stream).error; return e == null ? null : new BytePointer(e); }
    static long set_mode(Object stream, boolean cellular) { of(stream).cellular = cellular; return 0; }
    static long hls_set_cache_size(Object stream, long size) { return of(stream).max = size; }
    static long hdhr_available_time(Object stream) { return of(stream).openedAt / 1000; }
    /** The stand-in reads a plain HTTP stream and sees no tuner signal. */
    static Object hdhr_last_signal_stats(Object stream) { return null; }
    static boolean hdhr_recent_signal_errors(Object stream) { return false; }
    static boolean hdhr_recent_network_errors(Object stream) { return of(stream).error != null; }

    static Object hls_stats_json(Object stream) {
        Stream s = of(stream);
        return new BytePointer("{\"url\":" + quote(s.uri) + ",\"received\":" + s.written + ",\"position\":" + s.pos
                + ",\"cache_size\":" + s.max + ",\"network\":\"" + (s.cellular ? "cellular" : "wifi") + "\",\"error\":" + quote(s.error) + "}");
    }

    static Object hls_stack_trace() {
        StringBuilder b = new StringBuilder();
        for (Stream s : streams.values()) {
            if (s.thread == null || !s.thread.isAlive()) continue;
            b.append(s.thread.getName()).append(' ').append(s.uri).append('\n');
            for (StackTraceElement e : s.thread.getStackTrace()) b.append("\tat ").append(e).append('\n');
        }
        return new BytePointer(b.toString());
    }

    static long hls_cache_size() {
        long size = 0;
        for (File f : cached()) size += f.length();
        return size;
    }

    /** Files of open streams stay; a closed stream's file is gone already. */
    static boolean hls_clean_old_cache(long days) {
        boolean deleted = false;
        for (File f : cached()) {
            if (f.lastModified() < System.currentTimeMillis() - days * 86400000L && !inUse(f)) deleted |= f.delete();
        }
        return deleted;
    }

    static void hls_clear_cache() {
        for (File f : cached()) if (!inUse(f)) f.delete();
    }

    private static File[] cached() {
        File[] files = hlsRoot == null ? null : hlsRoot.listFiles();
        return files == null ? new File[0] : files;
    }

    private static boolean inUse(File f) { return streams.values().stream().anyMatch(s -> f.equals(s.file) && !s.cancelled); }

    private static Stream of(Object pointer) { return streams.get(((Pointer) pointer).address()); }

    private static Object find(Predicate<String> uri) {
        return streams.values().stream().filter(s -> uri.test(s.uri)).map(s -> s.id).max(Long::compare).map(Handle::new).orElse(null);
    }

    /** Connects to the URI's HTTP URL and starts reading it into a cache file under [root]; 0 when it can't be opened. */
    private static long open(Stream s, File root) {
        streams.put(s.id, s);
        try {
            URL url = new URL(httpUrl(s.uri));
            String max = query(new URI(s.uri)).get("max_cache_size");
            if (max != null) s.max = Long.parseLong(max);
            root.mkdirs();
            s.file = File.createTempFile("stream", ".ts", root);
            s.in = new RandomAccessFile(s.file, "r");
            log("open " + s.uri + " from " + url, false);
            HttpURLConnection c = connect(s, url);
            if (!playlist(url, c)) s.length = c.getContentLengthLong();
            s.thread = new Thread(() -> fill(s, url, c), "libchannels-" + s.id);
            s.thread.start();
            return s.id;
        } catch (Exception e) {
            fail(s, e);
            close(s);
            return 0;
        }
    }

    /** The HTTP URL an opened URI reads. */
    private static String httpUrl(String uri) throws URISyntaxException, UnsupportedEncodingException {
        for (String scheme : new String[] {"hls://", "hls+nocache://"}) if (uri.startsWith(scheme)) return uri.substring(scheme.length());
        URI u = new URI(uri);
        Map<String, String> q = query(u);
        boolean dvr = u.getScheme().equals("hdhrv2+dvr");
        // the URI leaves out its scheme's default port (HDHRGoStreamer's protocols: hdhrv2 5004, hdhrv2+dvr 8089)
        int port = u.getPort() >= 0 ? u.getPort() : dvr ? 8089 : u.getScheme().equals("hdhrv2") ? 5004 : 80;
        String host = "http://" + u.getHost() + ":" + port;
        String transcode = q.containsKey("transcoder") ? "?transcode=" + q.get("transcoder") : "";
        return dvr
                ? host + "/devices/" + q.get("device") + "/channels/" + q.get("channel") + "/stream.mpg" + transcode
                : host + "/auto/v" + u.getPath().substring(1) + transcode;
    }

    private static Map<String, String> query(URI u) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (u.getRawQuery() != null) {
            for (String pair : u.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static HttpURLConnection connect(Stream s, URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        s.connection = c;
        int code;
        try {
            code = c.getResponseCode();
        } catch (IOException e) {
            throw new IOException(e.getMessage() + " from " + url, e);
        }
        log("GET " + url + ": " + code + " " + c.getContentType() + " " + c.getContentLengthLong(), true);
        if (code != 200) {
            String reason = c.getHeaderField("X-HDHomeRun-Error");
            throw new IOException("HTTP " + code + " " + c.getResponseMessage() + (reason == null ? "" : " (" + reason + ")") + " from " + url);
        }
        return c;
    }

    private static boolean playlist(URL url, HttpURLConnection c) {
        return String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT).contains("mpegurl") || url.getPath().endsWith(".m3u8");
    }

    private static void fill(Stream s, URL url, HttpURLConnection c) {
        try (OutputStream out = new FileOutputStream(s.file)) {
            body(s, url, c, out);
            if (!s.cancelled) log("end of " + s.uri + " after " + s.written + " bytes", false);
        } catch (Exception e) {
            if (!s.cancelled) fail(s, e);
        } finally {
            synchronized (s) { s.done = true; s.notifyAll(); }
        }
    }

    /** Copies a reply; a playlist's segments (or a master playlist's first variant) in order, a live one until it ends. */
    private static void body(Stream s, URL url, HttpURLConnection c, OutputStream out) throws IOException, InterruptedException {
        if (!playlist(url, c)) {
            copy(s, c.getInputStream(), out);
            return;
        }
        Set<String> seen = new HashSet<>();
        while (!s.cancelled) {
            String list;
            try (InputStream in = c.getInputStream()) { list = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            for (String line : list.split("\r?\n")) {
                if (line.isEmpty() || line.startsWith("#") || !seen.add(line)) continue;
                URL part = new URL(url, line);
                body(s, part, connect(s, part), out);
                if (list.contains("#EXT-X-STREAM-INF")) return;
            }
            if (list.contains("#EXT-X-ENDLIST")) return;
            Thread.sleep(2000);
            c = connect(s, url);
        }
    }

    private static void copy(Stream s, InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in) {
            byte[] b = new byte[1 << 16];
            for (int n; !s.cancelled && (n = i.read(b)) > 0; ) {
                out.write(b, 0, n);
                synchronized (s) { s.written += n; s.notifyAll(); }
                if (s.written >= s.max && !s.full) {
                    s.full = true;
                    log("cache of " + s.uri + " is full at " + s.written + " bytes", false);
                    if (s.hdhr && bufferFull != null) bufferFull.call(new Handle(s.id));
                }
            }
        }
    }

    /** Waits for bytes at the read position: 0 at the end of the stream, -1 on an error or when cancelled. */
    private static long read(Stream s, BytePointer buf, long n) {
        try {
            synchronized (s) {
                while (s.pos >= s.written && !s.done && !s.cancelled) s.wait();
                if (s.cancelled || s.pos >= s.written) return s.cancelled || s.error != null ? -1 : 0;
                n = Math.min(n, Math.min(s.written - s.pos, 1 << 16));
            }
            byte[] b = new byte[(int) n];
            s.in.seek(s.pos);
            s.in.readFully(b);
            buf.put(b, 0, b.length);
            s.pos += n;
            return n;
        } catch (Exception e) {
            fail(s, e);
            return -1;
        }
    }

    private static long seek(Stream s, long offset) {
        if (offset < 0 || s.done && offset > s.written) return MPVLib.MPV_ERROR_GENERIC;
        return s.pos = offset;
    }

    private static void cancel(Stream s) {
        s.cancelled = true;
        HttpURLConnection c = s.connection;
        if (c != null) c.disconnect();
        if (s.thread != null) s.thread.interrupt();
        synchronized (s) { s.notifyAll(); }
    }

    /** The stream stays known (for its last error); its file goes. */
    private static void close(Stream s) {
        cancel(s);
        try {
            if (s.in != null) s.in.close();
        } catch (IOException e) {
        }
        if (s.file != null) s.file.delete();
        log("close " + s.uri, true);
    }

    private static void fail(Stream s, Exception e) {
        s.error = e.getMessage() != null ? e.getMessage() : e.toString();
        log("error on " + s.uri + ": " + s.error, false);
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A line to hls-detailed.log, and unless [detailed] to hls.log and the log sink too. */
    private static synchronized void log(String line, boolean detailed) {
        if (logDir != null) {
            for (String name : detailed ? new String[] {"hls-detailed.log"} : new String[] {"hls.log", "hls-detailed.log"}) {
                try (Writer w = new FileWriter(new File(logDir, name), true)) {
                    w.write(Instant.now() + " " + line + "\n");
                } catch (IOException e) {
                }
            }
        }
        if (!detailed && logSink != null) logSink.call(new BytePointer(line));
    }
}
