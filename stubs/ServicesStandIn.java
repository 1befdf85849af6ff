/*
 * STAND-IN for the outside services MyRingToneServer talks to, which can't be had here: the
 * login and licence service, the SMS country list and WAP push sender (no SMS is sent), the
 * samples site, the phone address pages, and the relay hub that client mode connects to.
 *
 * The program reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort point
 * at this server, so each request carries its full URL and is told apart by its path), and the
 * hub through a hosts file mapping hub-service.example to 127.0.0.2. stubs/start runs both.
 *
 * Run: java stubs/ServicesStandIn.java <http port> <samples directory>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ServicesStandIn {
  static final String[] COUNTRIES = {"USA", "UK", "Canada", "Australia", "Ireland"};

  /** What a user's last login said: where its server is, and in which mode. */
  record Login(String address, String port, String mode) {}

  static final Map<String, Login> logins = new ConcurrentHashMap<>();
  /** Client mode connections waiting at the hub, by user id. */
  static final Map<String, Socket> hubClients = new ConcurrentHashMap<>();
  static File samplesDir;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    samplesDir = new File(args[1]);
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 20);
    http.createContext("/", ServicesStandIn::handle);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    ServerSocket hub = new ServerSocket(21099, 20, InetAddress.getByName("127.0.0.2"));
    System.out.println("services stand-in: http on 127.0.0.1:" + port + ", hub on 127.0.0.2:21099");
    while (true) {
      Socket s = hub.accept();
      new Thread(() -> hubLogin(s)).start();
    }
  }

  /** A client connects and sends "<length> <LOGIN>id</LOGIN>"; the hub keeps it for that id. */
  static void hubLogin(Socket s) {
    try {
      InputStream in = s.getInputStream();
      StringBuilder len = new StringBuilder();
      for (int c = in.read(); c != ' '; c = in.read()) {
        if (c < 0) throw new IOException("closed before logging in");
        len.append((char) c);
      }
      String login = new String(in.readNBytes(Integer.parseInt(len.toString().trim())), StandardCharsets.UTF_8);
      String id = login.replace("<LOGIN>", "").replace("</LOGIN>", "");
      Socket old = hubClients.put(id, s);
      if (old != null) old.close();
      System.out.println("hub: client " + id + " connected from " + s.getInetAddress().getHostAddress());
    } catch (IOException | NumberFormatException e) {
      System.out.println("hub: bad login: " + e);
      try { s.close(); } catch (IOException ignored) {}
    }
  }

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String caller = ex.getRemoteAddress().getAddress().getHostAddress();
    System.out.println("http: " + caller + " " + ex.getRequestURI());
    try {
      if (path.equals("/cgi-bin/mrtsLogin.cgi")) login(ex, q, caller);
      else if (path.equals("/cgi-bin/mrtsGetSmsCountries.cgi")) countries(ex);
      else if (path.equals("/cgi-bin/mrtsSendWapPush.cgi")) wapPush(ex, q);
      else if (path.equals("/cgi-bin/mrtsDownloadSamples.cgi")) samplesList(ex);
      else if (path.startsWith("/samples/")) sample(ex, path.substring("/samples/".length()));
      else if (path.startsWith("/users/")) user(ex, path.substring("/users/".length()));
      else if (path.equals("/cgi-bin/mrtsTest.cgi")) test(ex, q.getOrDefault("u", ""));
      else if (path.startsWith("/clients/")) client(ex, ex.getRequestURI().getRawPath().substring("/clients/".length()), caller);
      else page(ex, 404, "Not found", "Nothing at " + path);
    } finally {
      ex.close();
    }
  }

  /** The sign-in and licence stand-in: signs in users without a key, refuses every key. */
  static void login(HttpExchange ex, Map<String, String> q, String caller) throws IOException {
    String u = q.getOrDefault("u", "");
    if (!q.getOrDefault("k", "").isEmpty()) {
      page(ex, 200, "Login", "Login refused for " + u + ": registration key not recognised");
      return;
    }
    logins.put(u, new Login(caller, q.getOrDefault("p", ""), q.getOrDefault("m", "")));
    page(ex, 200, "Login", "Login Success for " + u + "<BR>WAN IP Address: <B>" + caller + "</B>");
  }

  static void countries(HttpExchange ex) throws IOException {
    StringBuilder sb = new StringBuilder("countries<UL>");
    for (String c : COUNTRIES) sb.append("<LI>").append(c).append("</LI>");
    page(ex, 200, "SMS countries", sb.append("</UL>").toString());
  }

  /** The SMS gateway is not rebuilt: the page names what would be sent. */
  static void wapPush(HttpExchange ex, Map<String, String> q) throws IOException {
    String c = q.getOrDefault("c", ""), n = q.getOrDefault("n", "");
    if (c.isEmpty() || n.isEmpty()) {
      page(ex, 400, "Send failed", "A country and a phone number are needed");
      return;
    }
    String kind = "client".equals(q.get("m")) ? "clients" : "users";
    page(ex, 200, "Link sent", "Link http://www.product-site.example/" + kind + "/" + q.getOrDefault("u", "")
        + " sent to phone number " + n + " in " + c);
  }

  static void samplesList(HttpExchange ex) throws IOException {
    StringBuilder sb = new StringBuilder();
    String[] names = samplesDir.list();
    Arrays.sort(names);
    for (String name : names) sb.append("http://www.samples-site.example/samples/").append(name).append('\n');
    send(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void sample(HttpExchange ex, String name) throws IOException {
    File f = new File(samplesDir, name);
    if (name.contains("/") || !f.isFile()) page(ex, 404, "Not found", "No sample " + name);
    else send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
  }

  static void user(HttpExchange ex, String u) throws IOException {
    Login l = logins.get(u);
    if (l == null) {
      page(ex, 404, "Unknown user", "No user " + u + " has logged in");
      return;
    }
    ex.getResponseHeaders().set("Location", "http://" + l.address + ":" + l.port + "/");
    send(ex, 302, "text/html", new byte[0]);
  }

  /** Says whether the user's server answers a GET / at the address its login gave. */
  static void test(HttpExchange ex, String u) throws IOException {
    Login l = logins.get(u);
    String result;
    if (l == null) {
      result = "has not logged in";
    } else {
      String url = "http://" + l.address + ":" + l.port + "/";
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        result = "answered a GET of " + url + " with status " + c.getResponseCode();
        c.disconnect();
      } catch (IOException e) {
        result = "did not answer a GET of " + url + ": " + e;
      }
    }
    page(ex, 200, "Test", "MyRingToneServer of " + u + " " + result);
  }

  /**
   * The relay: hands the phone's request for /clients/<id>/<path> to the client waiting for that
   * id, and its reply back to the phone.
   */
  static void client(HttpExchange ex, String rest, String phone) throws IOException {
    int slash = rest.indexOf('/');
    if (slash < 0) {
      ex.getResponseHeaders().set("Location", "/clients/" + rest + "/");
      send(ex, 302, "text/html", new byte[0]);
      return;
    }
    String id = rest.substring(0, slash);
    Socket s = hubClients.remove(id);
    if (s == null) {
      page(ex, 404, "Not connected", "MyRingToneServer for " + id + " is not connected");
      return;
    }
    try (s) {
      s.setSoTimeout(30000);
      boolean local = s.getInetAddress().getHostAddress().equals(phone);
      OutputStream out = s.getOutputStream();
      out.write(local ? 0x01 : 0x02);
      out.write(("GET " + rest.substring(slash) + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      InputStream in = s.getInputStream();
      int charge = in.read();
      byte[] reply = in.readAllBytes();
      if (charge < 0 || reply.length == 0) {
        page(ex, 502, "No answer", "MyRingToneServer for " + id + " closed without an answer");
        return;
      }
      System.out.println("hub: " + id + " " + rest.substring(slash) + (charge == '1' ? " charged" : " free"));
      relayReply(ex, reply);
    } catch (IOException e) {
      page(ex, 502, "No answer", "MyRingToneServer for " + id + " failed: " + e);
    }
  }

  /** Passes the client's HTTP reply on: its status, its headers but the length, its body. */
  static void relayReply(HttpExchange ex, byte[] reply) throws IOException {
    String text = new String(reply, StandardCharsets.ISO_8859_1);
    int end = text.indexOf("\n\n"), skip = 2;
    if (text.indexOf("\r\n\r\n") >= 0 && (end < 0 || text.indexOf("\r\n\r\n") < end)) {
      end = text.indexOf("\r\n\r\n");
      skip = 4;
    }
    if (end < 0) {
      page(ex, 502, "Bad answer", "MyRingToneServer sent no HTTP headers");
      return;
    }
    String[] lines = text.substring(0, end).split("\r?\n");
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      String name = colon < 0 ? "" : lines[i].substring(0, colon).trim();
      if (colon > 0 && !name.equalsIgnoreCase("Content-Length")) {
        ex.getResponseHeaders().add(name, lines[i].substring(colon + 1).trim());
      }
    }
    ex.sendResponseHeaders(Integer.parseInt(lines[0].split(" ")[1]), reply.length - end - skip);
    ex.getResponseBody().write(reply, end + skip, reply.length - end - skip);
  }

  static void page(HttpExchange ex, int status, String title, String body) throws IOException {
    String html = "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY>" + body + "</BODY></HTML>\n";
    send(ex, status, "text/html", html.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }
}
