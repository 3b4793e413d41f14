// Stand-in for the text-to-speech server behind StreamingTtsAudio's endpoint: a small local HTTP
// server that takes a POSTed JSON body's "text", speaks it with espeak-ng, converts it with sox to
// 24 kHz mono signed 16-bit little-endian PCM, and streams those bytes. A bad request gets an error.
// Run: java stubs/tts/TtsServer.java [port]   (listens on the loopback address only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

public class TtsServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", TtsServer::speak);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Text-to-speech stand-in on http://127.0.0.1:" + port + "/");
  }

  private static void speak(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!exchange.getRequestMethod().equals("POST")) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      String text = stringField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "text");
      if (text == null || text.isBlank()) {
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
          new ProcessBuilder("espeak-ng", "--stdout", "--", text),
          new ProcessBuilder("sox", "-t", "wav", "-", "-r", "24000", "-c", "1", "-b", "16", "-e", "signed-integer",
              "-L", "-t", "raw", "-")));
      InputStream audio = pipeline.get(1).getInputStream();
      byte[] buffer = new byte[4096];
      int read = audio.read(buffer);
      if (read < 0) {
        exchange.sendResponseHeaders(500, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream body = exchange.getResponseBody()) {
        for (; read >= 0; read = audio.read(buffer)) {
          body.write(buffer, 0, read);
          body.flush();
        }
      }
    }
  }

  /** The value of a top-level string field of a JSON object, or null when it has none. */
  static String stringField(String json, String name) {
    int key = json.indexOf("\"" + name + "\"");
    int colon = key < 0 ? -1 : json.indexOf(':', key + name.length() + 2);
    int start = colon < 0 ? -1 : json.indexOf('"', colon);
    if (start < 0 || !json.substring(colon + 1, start).isBlank()) return null;
    StringBuilder value = new StringBuilder();
    for (int index = start + 1; index < json.length(); index++) {
      char c = json.charAt(index);
      if (c == '"') return value.toString();
      if (c != '\\') {
        value.append(c);
        continue;
      }
      char escaped = json.charAt(++index);
      switch (escaped) {
        case 'n' -> value.append('\n');
        case 't' -> value.append('\t');
        case 'r' -> value.append('\r');
        case 'b' -> value.append('\b');
        case 'f' -> value.append('\f');
        case 'u' -> {
          value.append((char) Integer.parseInt(json.substring(index + 1, index + 5), 16));
          index += 4;
        }
        default -> value.append(escaped);
      }
    }
    return null;
  }
}
