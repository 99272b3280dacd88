/* Stand-in for the lyrics web service that can't be had here: a small HTTP server on a localhost
   port that answers every endpoint the app calls, in the XML the app parses, computed from its data
   folder (stubs/service-data) and from what it is sent. Signed endpoints refuse a bad signature.
   The ad server and the social-network relay are plain stand-ins: a text ad, and requests recorded
   (every request is).
   Start: java service.LyricsService <port> <data folder> */
package service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LyricsService {
    /** The catalog (catalog.txt); a test may change a value such as version.latest */
    public final Properties catalog = new Properties();
    /** Every request, as path?query (a POST: then a space and its body) */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> songs = new ArrayList<>();
    private final File data;
    private final Map<String, List<Long>> requests = new HashMap<>();
    private final Map<String, List<String[]>> shouts = new HashMap<>();
    private final Map<String, String> handles = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;
    private int port;

    public LyricsService(File data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(new File(data, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#"))
                catalog.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        File[] files = new File(data, "songs").listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            Map<String, String> song = new LinkedHashMap<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    song.merge(line.substring(0, eq), line.substring(eq + 1), (a, b) -> a + "\n" + b);
            }
            songs.add(song);
        }
    }

    public static void main(String[] args) throws IOException {
        new LyricsService(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("lyrics service stand-in on port " + args[0]);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> q = parse(raw);
        byte[] body;
        int code = 200;
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
            form.write(buffer, 0, n);
        recorded.add(path + "?" + raw + (form.size() == 0 ? "" : " " + form.toString("UTF-8")));
        try {
            if (path.equals("albumart.png") || path.startsWith("video/")) {
                body = Files.readAllBytes(new File(data, "albumart.png").toPath());
            } else if (path.equals("ad_click") || path.equals("tracking") || path.equals("social_status")) {
                body = bytes("OK");
            } else if (path.equals("download") || path.equals("facebook_auth") || path.equals("ad_landing")) {
                body = bytes("<html><body>" + path + "</body></html>");
            } else if (!signed(raw)) {
                code = 403;
                body = bytes("bad signature");
            } else {
                body = bytes(answer(path, q));
            }
        } catch (RuntimeException e) {
            code = 404;
            body = bytes(String.valueOf(e.getMessage()));
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query ends in "&sig=", a hash of the API key's secret and everything before it */
    private boolean signed(String raw) {
        int at = raw == null ? -1 : raw.lastIndexOf("&sig=");
        if (at == -1)
            return false;
        String signedPart = raw.substring(0, at);
        String secret = catalog.getProperty("api." + parse(signedPart).get("api_key"));
        return secret != null && Integer.toHexString((secret + signedPart).hashCode()).equals(raw.substring(at + 5));
    }

    private synchronized String answer(String path, Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        switch (path) {
        case "register_tmp":
            return "tmp-" + nextId++;
        case "register_user":
            if (handles.containsKey(q.get("handle").toLowerCase()))
                return "<response success=\"false\">The user name " + esc(q.get("handle")) + " is taken.</response>";
            String id = "user-" + nextId++;
            handles.put(q.get("handle").toLowerCase(), id);
            handles.put(id, q.get("handle"));
            return "<response success=\"true\" uuid=\"" + id + "\"/>";
        case "version_check":
            String latest = catalog.getProperty("version.latest");
            boolean outdated = compareVersions(q.get("ver"), latest) < 0;
            return "<result><status>" + (outdated ? "outdated" : "current") + "</status><latest>" + latest
                    + "</latest><mandatory>" + catalog.getProperty("version.mandatory") + "</mandatory><upgrade_url>"
                    + esc(catalog.getProperty("version.upgrade_url")) + "</upgrade_url></result>";
        case "get_lyrics":
            return lyrics(q);
        case "get_albumart":
            Map<String, String> art = find(q.get("artist"), q.get("title"));
            if (art != null)
                x.append("<mediumImageUrl>").append(esc("http://127.0.0.1:" + port + "/albumart.png?artist="
                        + enc(art.get("artist")) + "&#38;title=" + enc(art.get("title")))).append("</mediumImageUrl>");
            return "<albumart>" + x + "</albumart>";
        case "get_youtube_videos":
            for (String key : keys("video.")) {
                String[] v = catalog.getProperty(key).split("\\|");
                if (v[1].equalsIgnoreCase(q.get("title")) && (q.get("artist") == null || v[0].equalsIgnoreCase(q.get("artist")))) {
                    String url = "http://127.0.0.1:" + port + "/video/" + key.substring(6);
                    x.append("<video><title>").append(esc(v[2])).append("</title><description>").append(esc(v[3]))
                            .append("</description><seconds>").append(v[4]).append("</seconds><thumbnail>").append(url)
                            .append("/thumb</thumbnail><url_high>").append(url).append("/high</url_high><url_low>")
                            .append(url).append("/low</url_low></video>");
                }
            }
            return "<videos>" + x + "</videos>";
        case "music_charts":
            return charts(q);
        case "search_songs_albums":
            List<String> albums = new ArrayList<>();
            for (Map<String, String> s : songs) {
                if (!matches(s, "artist", q) || !matches(s, "album", q) || !matches(s, "title", q))
                    continue;
                if ("album".equals(q.get("type"))) {
                    if (!albums.contains(s.get("album"))) {
                        albums.add(s.get("album"));
                        x.append("<result><artist>").append(esc(s.get("artist"))).append("</artist><album>")
                                .append(esc(s.get("album"))).append("</album></result>");
                    }
                } else
                    x.append("<result><artist>").append(esc(s.get("artist"))).append("</artist><album>")
                            .append(esc(s.get("album"))).append("</album><title>").append(esc(s.get("title")))
                            .append("</title></result>");
            }
            return "<results>" + x + "</results>";
        case "search_lyrics":
            String phrase = q.get("q").toLowerCase();
            for (Map<String, String> s : songs) {
                for (String[] line : lines(s, q.get("lang"))) {
                    if (s.get("blocked") == null && line[1].toLowerCase().contains(phrase)) {
                        x.append("<result><artist>").append(esc(s.get("artist"))).append("</artist><title>")
                                .append(esc(s.get("title"))).append("</title><full_line>").append(esc(line[1]))
                                .append("</full_line></result>");
                        break;
                    }
                }
            }
            return "<results>" + x + "</results>";
        case "shoutwall_list":
            for (String[] shout : shouts.getOrDefault(songKey(q.get("artist"), q.get("song")), new ArrayList<String[]>())) {
                x.append("<message><message_text>").append(esc(shout[1])).append("</message_text>");
                if (shout[0] != null)
                    x.append("<handle>").append(esc(shout[0])).append("</handle>");
                x.append("</message>");
            }
            return "<messages>" + x + "</messages>";
        case "shoutwall_post":
            String message = q.get("message");
            if (message == null || message.trim().isEmpty())
                return "<result><error>empty message</error></result>";
            shouts.computeIfAbsent(songKey(q.get("artist"), q.get("song")), k -> new ArrayList<String[]>())
                    .add(new String[] { handles.get(q.get("user")), message });
            return "<result><messageId>" + nextId++ + "</messageId></result>";
        case "languages":
            for (String key : keys("language."))
                x.append("<language code=\"").append(key.substring(9)).append("\">").append(esc(catalog.getProperty(key))).append("</language>");
            return "<languages>" + x + "</languages>";
        case "country_list":
        case "region_list":
            String prefix = path.equals("country_list") ? "country." : "state.";
            String tag = path.equals("country_list") ? "country" : "region";
            for (String key : keys(prefix))
                x.append("<").append(tag).append("><code>").append(key.substring(prefix.length())).append("</code><name>")
                        .append(esc(catalog.getProperty(key))).append("</name></").append(tag).append(">");
            return "<list>" + x + "</list>";
        case "get_ad":
            String ad = "ad-" + nextId++;
            return "<ad id=\"" + ad + "\"><text>" + esc("Concert tickets for " + (q.get("artist") == null ? "your favourite band" : q.get("artist")))
                    + "</text><url>http://127.0.0.1:" + port + "/ad_landing</url><tracking>http://127.0.0.1:" + port
                    + "/tracking?ad=" + ad + "</tracking></ad>";
        default:
            throw new RuntimeException("no such endpoint " + path);
        }
    }

    private String lyrics(Map<String, String> q) {
        Map<String, String> s = find(q.get("artist"), q.get("title"));
        StringBuilder x = new StringBuilder("<lyrics>");
        if (s != null) {
            requests.computeIfAbsent(songKey(s.get("artist"), s.get("title")), k -> new ArrayList<Long>()).add(System.currentTimeMillis());
            x.append("<version>").append(s.getOrDefault("version", "0")).append("</version><lyricsLocked>")
                    .append(s.getOrDefault("locked", "0")).append("</lyricsLocked><lyricsBlocked>")
                    .append(s.getOrDefault("blocked", "0")).append("</lyricsBlocked><groupId>")
                    .append(s.getOrDefault("groupId", "-1")).append("</groupId><language>")
                    .append(q.get("lang") == null ? "en" : q.get("lang")).append("</language>");
            List<String[]> original = lines(s, null);
            List<String[]> lines = lines(s, q.get("lang"));
            for (int i = 0; i < lines.size(); i++) {
                String[] line = lines.get(i);
                x.append("<line");
                if (line[0].length() > 0)
                    x.append(" timing=\"").append(encodeTiming(Long.parseLong(line[0]))).append("\"");
                if (q.get("lang") != null && i < original.size())
                    x.append(" origText=\"").append(esc(original.get(i)[1])).append("\"");
                x.append(">").append(esc(line[1])).append("</line>");
            }
        }
        return x.append("</lyrics>").toString();
    }

    private String charts(Map<String, String> q) {
        long since = System.currentTimeMillis() - Long.parseLong(q.getOrDefault("days", "30")) * 86400000L;
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> topSong = new HashMap<>();
        boolean songChart = "songs".equals(q.get("type"));
        List<Map<String, String>> ranked = new ArrayList<>(songs);
        ranked.sort((a, b) -> count(b, since) - count(a, since));
        for (Map<String, String> s : ranked) {
            String[] home = catalog.getProperty("home." + s.get("artist"), ",").split(",", -1);
            if (q.get("country") != null && !q.get("country").equals(home[0]) || q.get("state") != null && !q.get("state").equals(home[1]))
                continue;
            String key = songChart ? songKey(s.get("artist"), s.get("title")) : s.get("artist");
            counts.merge(key, count(s, since), Integer::sum);
            topSong.putIfAbsent(key, s.get("title"));
        }
        List<String> order = new ArrayList<>(counts.keySet());
        order.sort((a, b) -> counts.get(b) - counts.get(a));
        StringBuilder x = new StringBuilder("<charts>");
        for (int i = 0; i < order.size(); i++) {
            String key = order.get(i), artist = songChart ? key.substring(0, key.indexOf('\n')) : key;
            String tag = songChart ? "song" : "artist";
            x.append("<").append(tag).append("><rank>").append(i + 1).append("</rank><title>").append(esc(topSong.get(key)))
                    .append("</title><artist>").append(esc(artist)).append("</artist></").append(tag).append(">");
        }
        return x.append("</charts>").toString();
    }

    private int count(Map<String, String> s, long since) {
        int n = 0;
        for (long t : requests.getOrDefault(songKey(s.get("artist"), s.get("title")), new ArrayList<Long>()))
            if (t >= since)
                n++;
        return n;
    }

    /** A song's lines in a language ({time or "", text}); null for the default language */
    private static List<String[]> lines(Map<String, String> s, String lang) {
        List<String[]> lines = new ArrayList<>();
        String all = s.get(lang == null ? "line" : "line." + lang);
        if (all != null)
            for (String line : all.split("\n"))
                lines.add(line.split("\t", 2));
        return lines;
    }

    /**
     * The timing encoding the app decodes: the time times n as digits (n from 1 to 9), whose first n
     * digits are followed by n filler digits and then the rest reversed; n is appended and the whole
     * string reversed.
     */
    static String encodeTiming(long ms) {
        int n = (int) (ms % 9) + 1;
        StringBuilder digits = new StringBuilder(String.valueOf(ms * n));
        while (digits.length() < n)
            digits.insert(0, '0');
        String head = digits.substring(0, n), rest = digits.substring(n);
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < n; i++)
            filler.append((char) ('0' + (ms + i) % 10));
        return new StringBuilder(head + filler + new StringBuilder(rest).reverse() + n).reverse().toString();
    }

    private Map<String, String> find(String artist, String title) {
        for (Map<String, String> s : songs)
            if (s.get("artist").equalsIgnoreCase(artist) && s.get("title").equalsIgnoreCase(title))
                return s;
        return null;
    }

    private static boolean matches(Map<String, String> s, String field, Map<String, String> q) {
        return q.get(field) == null || s.get(field).toLowerCase().contains(q.get(field).toLowerCase());
    }

    private List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String key : catalog.stringPropertyNames())
            if (key.startsWith(prefix))
                keys.add(key);
        Collections.sort(keys);
        return keys;
    }

    private static String songKey(String artist, String title) {
        return artist + "\n" + title;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), dec(pair.substring(eq + 1)));
            }
        for (String key : new ArrayList<>(q.keySet()))
            if (q.get(key).isEmpty())
                q.remove(key);
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
