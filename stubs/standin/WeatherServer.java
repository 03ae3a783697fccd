package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the weather provider's server, on a loopback port. It answers the current weather
 * request (data/2.5/weather?lat=..&lon=..&units=metric|imperial) with a temperature computed
 * from the position: 30 degrees Celsius at the equator, half a degree less per degree of
 * latitude, in Fahrenheit for imperial units.
 * Start: java -cp target/classes standin.WeatherServer [port]   (8089 by default)
 */
public final class WeatherServer {

  private final HttpServer mServer;
  private final AtomicInteger mRequests = new AtomicInteger();

  public WeatherServer(int port) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/data/2.5/weather", exchange -> {
      mRequests.incrementAndGet();
      Map<String, String> query = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(parts[0], parts.length > 1 ? parts[1] : "");
      }
      double celsius = 30 - Math.abs(Double.parseDouble(query.get("lat"))) / 2;
      // Every value of units except imperial gives Celsius here, while the real server answers in
      // kelvin when units is absent.
      double temperature = "imperial".equals(query.get("units")) ? celsius * 9 / 5 + 32 : celsius;
      byte[] body = String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"main\":{\"temp\":%.1f}}",
          query.get("lat"), query.get("lon"), temperature).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    mServer.start();
  }

  public int getRequestCount() {
    return mRequests.get();
  }

  public void stop() {
    mServer.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    new WeatherServer(port);
    System.out.println("Weather stand-in on http://localhost:" + port + "/");
  }
}
