// StubSite: a stand-in for the real news site's JSON API, which can't be had here. For local
// runs and tests, started as `java stubs/StubSite.java PORT`; it listens on 127.0.0.1 only.
// Data comes from stubs/articles.tsv; the update manifest is signed with a throwaway key.
package stubs;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubSite {
  record Article(long id, String slug, String cat, Instant published, int reading,
                 String author, String title, String excerpt, String body) {}

  private static final String JSON = "application/json; charset=utf-8", APK = "/app/tellevel-0.2.4.apk";
  private final Map<String, String> categories = new LinkedHashMap<>();
  private final List<Article> articles = new ArrayList<>();
  private final byte[] apk = "not a real package, version 0.2.4".getBytes(UTF_8);
  private final KeyPair keys;
  private final HttpServer server;

  int port() { return server.getAddress().getPort(); }
  String origin() { return "http://127.0.0.1:" + port(); }

  public static void main(String[] args) throws Exception {
    StubSite site = new StubSite(args.length > 0 ? Integer.parseInt(args[0]) : 8088, Path.of("stubs", "articles.tsv"));
    System.out.println("Stub news site running at " + site.origin());
    Thread.currentThread().join();
  }

  private StubSite(int port, Path data) throws IOException {
    System.setProperty("java.awt.headless", "true");
    Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    for (String line : Files.readAllLines(data, UTF_8)) {
      String[] f = line.split("\t", -1);
      if (f[0].equals("category")) categories.put(f[1], f[2]);
      else if (f[0].equals("article")) articles.add(new Article(Long.parseLong(f[1]), f[2], f[3],
          now.minus(Long.parseLong(f[4]), ChronoUnit.MINUTES), Integer.parseInt(f[5]),
          f[6], f[7], f[8], f[9].replace("\\n", "\n")));
    }
    articles.sort(Comparator.comparing(Article::published).reversed());
    try { KeyPairGenerator g = KeyPairGenerator.getInstance("EC"); g.initialize(new ECGenParameterSpec("secp256r1")); keys = g.generateKeyPair(); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::handle);
    server.start();
  }

  void handle(HttpExchange ex) throws IOException {
    try (ex) {
      if (!ex.getRequestMethod().equals("GET")) { send(ex, 405, JSON, "{\"error\":\"Method not allowed\"}"); return; }
      String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
      if (host == null) host = "127.0.0.1:" + port();
      String origin = "http://" + host;
      try {
        if (path.equals("/api/articles")) send(ex, 200, JSON, list(query(ex), origin));
        else if (path.equals("/api/categories")) send(ex, 200, JSON, categoriesJson());
        else if (path.startsWith("/api/articles/")) {
          String slug = path.substring(14); Article a = find(slug);
          if (a == null) send(ex, 404, JSON, "{\"error\":" + str("No article named " + slug + ".") + "}");
          else send(ex, 200, JSON, json(a, origin, true));
        } else if (path.matches("/covers/[^/]+\\.png") && find(path.substring(8, path.length() - 4)) != null)
          send(ex, 200, "image/png", cover(path.substring(8, path.length() - 4)));
        else if (path.equals("/app/latest.json")) send(ex, 200, JSON, manifest(host));
        else if (path.equals(APK)) send(ex, 200, "application/vnd.android.package-archive", apk);
        else send(ex, 404, JSON, "{\"error\":\"Not found\"}");
      } catch (RuntimeException | GeneralSecurityException e) { send(ex, 500, JSON, "{\"error\":" + str("" + e) + "}"); }
    }
  }

  String list(Map<String, String> q, String origin) {
    int page = Math.max(1, num(q.get("page"), 1)), limit = Math.min(50, Math.max(1, num(q.get("limit"), 10)));
    String cat = q.get("category"), text = q.getOrDefault("q", "").strip().toLowerCase(Locale.ROOT);
    List<Article> hits = articles.stream().filter(a -> cat == null || cat.isBlank() || a.cat.equals(cat))
        .filter(a -> Stream.of(a.title, a.excerpt).anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(text))).toList();
    int from = (int) Math.min((long) (page - 1) * limit, hits.size()), to = Math.min(from + limit, hits.size());
    StringJoiner items = new StringJoiner(",", "[", "]");
    for (Article a : hits.subList(from, to)) items.add(json(a, origin, false));
    return "{\"items\":" + items + ",\"has_more\":" + (to < hits.size()) + "}";
  }

  String categoriesJson() {
    StringJoiner items = new StringJoiner(",", "[", "]");
    categories.forEach((slug, name) -> items.add("{\"slug\":" + str(slug) + ",\"name\":" + str(name) + "}"));
    return "{\"items\":" + items + "}";
  }

  String json(Article a, String origin, boolean body) {
    return "{\"id\":" + a.id + ",\"slug\":" + str(a.slug) + ",\"title\":" + str(a.title)
        + ",\"excerpt\":" + str(a.excerpt) + ",\"category\":" + str(categories.getOrDefault(a.cat, a.cat))
        + ",\"cover_url\":" + str(origin + "/covers/" + a.slug + ".png") + ",\"author\":" + str(a.author)
        + ",\"published_at\":" + str(a.published.toString()) + ",\"reading_minutes\":" + a.reading
        + (body ? ",\"body\":" + str(a.body) : "") + "}";
  }

  String manifest(String host) throws GeneralSecurityException {
    String url = "https://" + host + APK;
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(keys.getPrivate());
    s.update(String.join("\n", "swn-android-update-v1", "6", "0.2.4", url, sha, "" + apk.length).getBytes(UTF_8));
    return "{\"version_code\":6,\"version_name\":\"0.2.4\",\"url\":" + str(url) + ",\"sha256\":\"" + sha
        + "\",\"size\":" + apk.length + ",\"sig\":\"" + Base64.getEncoder().encodeToString(s.sign()) + "\"}";
  }

  static byte[] cover(String slug) throws IOException {
    int w = 320, h = 200, rgb = Color.getHSBColor((slug.hashCode() & 0xffff) / 65536f, 0.55f, 0.45f).getRGB();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  Article find(String slug) { return articles.stream().filter(a -> a.slug.equals(slug)).findFirst().orElse(null); }

  static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.putIfAbsent(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return q;
  }

  static int num(String s, int dflt) {
    try { return s == null ? dflt : Integer.parseInt(s.strip()); } catch (NumberFormatException e) { return dflt; }
  }

  static String str(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
    return b.append('"').toString();
  }

  static void send(HttpExchange ex, int code, String type, Object data) throws IOException {
    byte[] body = data instanceof byte[] b ? b : data.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
  }
}
