/*
 * Caches GET responses as files in one folder and serves them until they expire, once installed as
 * the process-wide ResponseCache. put accepts a response only when its Cache-Control has a max-age
 * and no no-store, buffers the body in memory and writes the file when the body stream is closed
 * without an abort. get reads that file back. Each file holds, in order, the expiry time in
 * milliseconds, the header count, each header name with its joined value, the body length and the
 * body bytes.
 */
package com.zenmevia.android.tablet.net.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A response cache in a folder, for when the platform's cannot be installed: it keeps GET responses
 * that say how long they stay fresh (Cache-Control max-age) and serves them for that long.
 */
public class SimpleHttpResponseCache extends ResponseCache {

    /**
     * Captures the number of seconds, e.g. 3600 from "public, max-age=3600".
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private final File dir;

    private SimpleHttpResponseCache(File dir) {
        this.dir = dir;
    }

    public static void install(File dir) {
        // setDefault makes this the system-wide cache that URL connections consult, so the folder
        // must exist before the first request.
        dir.mkdirs();
        ResponseCache.setDefault(new SimpleHttpResponseCache(dir));
    }

    @Override
    public CacheResponse get(URI uri, String method, Map<String, List<String>> requestHeaders) throws IOException {
        File file = file(uri);
        // Only GET is answered from the cache; returning null sends the request to the network.
        if (!"GET".equals(method) || !file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The first long in the file is the expiry time; an expired file is deleted and the
            // request goes to the network.
            if (in.readLong() < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                List<String> values = new ArrayList<String>();
                values.add(in.readUTF());
                // An empty name stands for the null key, under which HttpURLConnection reports the
                // status line. Each header comes back as one value holding all of its original
                // values joined with commas.
                headers.put(key.isEmpty() ? null : key, values);
            }
            // The body length comes just before the body; on a truncated file readFully throws an
            // EOFException.
            final byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return new CacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    return headers;
                }

                @Override
                public InputStream getBody() {
                    return new java.io.ByteArrayInputStream(body);
                }
            };
        }
    }

    @Override
    public CacheRequest put(URI uri, URLConnection connection) {
        String cacheControl = connection.getHeaderField("Cache-Control");
        Matcher maxAge = cacheControl == null ? null : MAX_AGE.matcher(cacheControl);
        // With no max-age, or with no-store, nothing is cached; a null CacheRequest makes the
        // connection skip caching.
        if (maxAge == null || !maxAge.find() || cacheControl.contains("no-store")) {
            return null;
        }
        // Example: max-age=600 seen at time t gives an expiry of t plus 600000 ms.
        final long expires = System.currentTimeMillis() + Long.parseLong(maxAge.group(1)) * 1000;
        final Map<String, List<String>> headers = connection.getHeaderFields();
        final File file = file(uri);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new CacheRequest() {
            private boolean aborted = false;

            @Override
            public OutputStream getBody() {
                return new OutputStream() {
                    @Override
                    public void write(int b) {
                        body.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        body.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        // The file is written only on close, after the whole body has passed
                        // through this stream, and never after abort.
                        if (!aborted) {
                            store(file, expires, headers, body.toByteArray());
                        }
                    }
                };
            }

            @Override
            public void abort() {
                aborted = true;
            }
        };
    }

    private File file(URI uri) {
        // The name is the hex form of the URI string's hash code, so the same URI always maps to
        // the same file.
        return new File(dir, Integer.toHexString(uri.toString().hashCode()));
    }

    private static void store(File file, long expires, Map<String, List<String>> headers, byte[] body)
            throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(expires);
            out.writeInt(headers.size());
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                out.writeUTF(header.getKey() == null ? "" : header.getKey());
                // A header's values are joined into one string, matching the single value get
                // reads back.
                out.writeUTF(String.join(", ", header.getValue()));
            }
            out.writeInt(body.length);
            out.write(body);
        }
    }
}
