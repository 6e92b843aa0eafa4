// Stand-in for the game's team server, which is not rebuilt: a small HTTP server on loopback that
// answers the game's two requests, the team list and one team, from the team files kept in
// stubs/teams/<edition>/team<n>.properties. Start it with: java -cp target/classes teamserver.TeamServer
package teamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

public class TeamServer {
  /** The values from 39 to 114 of a team answer are not read by the game. */
  private static final int PART_TABLE = 115;

  /** Arguments: port (8030), folder of the team files (stubs/teams). */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8030;
    start(port, new File(args.length > 1 ? args[1] : "stubs/teams"));
    System.out.println("Team server on http://127.0.0.1:" + port + "/");
  }

  /** Serves GET /<edition>/index and GET /<edition>/team/<n>; port 0 takes a free one. */
  public static HttpServer start(int port, File folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> answer(exchange, folder));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, File folder) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    byte[] body = null;
    try {
      File edition = new File(folder, path[1]);
      if (path.length == 3 && path[2].equals("index")) {
        int count = 0;
        while (new File(edition, "team" + (count + 1) + ".properties").isFile()) {
          count++;
        }
        body = encode(new int[] {count}, new String[0], new byte[0][]);
      } else if (path.length == 4 && path[2].equals("team")) {
        body = team(new File(edition, "team" + Integer.parseInt(path[3]) + ".properties"), Integer.parseInt(path[3]));
      }
    } catch (IOException | RuntimeException e) {
      body = null;
    }
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) {
        out.write(body);
      }
    }
  }

  /**
   * values: [0] the team, [1..4] the car's stats, [5] its price, [6..14] its part-level ids, [15..38]
   * six frames, then from 115 nine part entries. names: three drivers, then the car. images:
   * portraits, base car front views, logo, three rival car sprites.
   */
  private static byte[] team(File file, int team) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    }
    int[] car = numbers(p.getProperty("stats") + " " + p.getProperty("price") + " " + p.getProperty("partLevelIds") + " "
        + p.getProperty("frames"));
    int[] parts = numbers(p.getProperty("parts"));
    int[] values = new int[PART_TABLE + parts.length];
    values[0] = team;
    System.arraycopy(car, 0, values, 1, car.length);
    System.arraycopy(parts, 0, values, PART_TABLE, parts.length);
    String[] names = (p.getProperty("drivers") + "," + p.getProperty("car")).split(",");
    String[] imageFiles = p.getProperty("images").trim().split("\\s+");
    byte[][] images = new byte[imageFiles.length][];
    for (int i = 0; i < images.length; i++) {
      images[i] = Files.readAllBytes(new File(imageFiles[i]).toPath());
    }
    return encode(values, names, images);
  }

  private static int[] numbers(String text) {
    String[] words = text.trim().split("\\s+");
    int[] numbers = new int[words.length];
    for (int i = 0; i < words.length; i++) {
      numbers[i] = Integer.parseInt(words[i]);
    }
    return numbers;
  }

  /** The body that the game's TeamData reads. */
  private static byte[] encode(int[] values, String[] names, byte[][] images) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(values.length);
    for (int value : values) {
      out.writeInt(value);
    }
    out.writeInt(names.length);
    for (String name : names) {
      out.writeUTF(name.trim());
    }
    out.writeInt(images.length);
    for (byte[] image : images) {
      out.writeInt(image.length);
      out.write(image);
    }
    return bytes.toByteArray();
  }
}
