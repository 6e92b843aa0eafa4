package obvilia;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the team server. Over HTTP it asks serverUrl + edition + "/index" for the list of
 * teams, and serverUrl + edition + "/team/" + n for team n. An answer is a DataInputStream body:
 * an int count and that many ints (the values), an int count and that many UTF strings (the names),
 * an int count and that many images, each an int length and that many bytes.
 */
class TeamData {
  /**
   * The server's address, ending in '/'. The MIDlet sets it from the JAD.
   */
  static String serverUrl;
  private final String edition;
  private int[] values;
  private String[] names;
  private byte[][] images;

  TeamData(String edition) {
    this.edition = edition;
  }

  int fetchIndex() {
    return fetch("/index");
  }

  int fetchTeam(int team) {
    return fetch("/team/" + team);
  }

  int[] getValues() {
    return values;
  }

  String[] getNames() {
    return names;
  }

  byte[][] getImages() {
    return images;
  }

  /**
   * 0 once the answer is read whole, -1 on any failure.
   */
  private int fetch(String path) {
    HttpConnection connection = null;
    DataInputStream in = null;
    try {
      connection = (HttpConnection) Connector.open(serverUrl + edition + path);
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        return -1;
      }
      in = connection.openDataInputStream();
      int[] readValues = new int[in.readInt()];
      for (int i = 0; i < readValues.length; i++) {
        readValues[i] = in.readInt();
      }
      String[] readNames = new String[in.readInt()];
      for (int i = 0; i < readNames.length; i++) {
        readNames[i] = in.readUTF();
      }
      byte[][] readImages = new byte[in.readInt()][];
      for (int i = 0; i < readImages.length; i++) {
        readImages[i] = new byte[in.readInt()];
        in.readFully(readImages[i]);
      }
      values = readValues;
      names = readNames;
      images = readImages;
      return 0;
    } catch (Exception e) {
      return -1;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {
      }
    }
  }
}
