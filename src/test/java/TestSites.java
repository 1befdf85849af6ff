import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the maker's web sites in the tests: the JVM's proxy settings point at it, so each request
 * arrives with its full URL. It answers each path with the reply the test set, 404 otherwise.
 */
class TestSites implements Closeable {
  private final HttpServer server;
  private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
  /** The URLs asked for, as sent. */
  final List<String> requests = new CopyOnWriteArrayList<>();

  TestSites() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
    server.createContext("/", ex -> {
      requests.add(ex.getRequestURI().toString());
      Object[] r = replies.getOrDefault(ex.getRequestURI().getPath(), new Object[] {404, new byte[0]});
      byte[] body = (byte[]) r[1];
      ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  void reply(String path, int status, String body) {
    reply(path, status, body.getBytes(StandardCharsets.UTF_8));
  }

  void reply(String path, int status, byte[] body) {
    replies.put(path, new Object[] {status, body});
  }

  /** After this the proxy settings point at a closed port: the sites are unreachable. */
  public void close() {
    server.stop(0);
  }
}
