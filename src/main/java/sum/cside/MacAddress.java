package sum.cside;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MacAddress {
  // MAC address format separators
  static final String[] separators = {"-", ":"};
  /**
   * Chosen once at class load. Windows gives "00-1A-2B-3C-4D-5E"; other systems give
   * "00:1A:2B:3C:4D:5E".
   */
  static int separatorIndex = isWindows() ? 0 : 1;
  private static final String className = MacAddress.class.getName();

  /**
   * Returns the first interface, in enumeration order, with a non-empty hardware address that is
   * neither virtual nor point-to-point and whose display name lacks "wireless" in any case.
   * Returns "" when none match, and null when the interfaces cannot be read.
   */
  public static String getMacAddress() {
    String macAddress = null;

    try {
      Enumeration<NetworkInterface> inets = NetworkInterface.getNetworkInterfaces();
      List<NetworkInterface> interfaces = Collections.list(inets);
      StringBuilder strBuilder = new StringBuilder();

      for (NetworkInterface iFace : interfaces) {
        byte[] rawMacAddress = iFace.getHardwareAddress();
        if (!((rawMacAddress == null) || (rawMacAddress.length <= 0))) {
          boolean isVirtual = iFace.isVirtual();

          if (isVirtual == false) { // non-virtual, meaning an actual device
            boolean isP2P = iFace.isPointToPoint();

            if (isP2P == false) { // Not P2P interface, may be Wireless
              // keep hunting for the 'real' MAC address of the actual local
              // network but exclude the wireless ones
              String iFaceName = iFace.getDisplayName();
              boolean isWireless = iFaceName.toLowerCase().contains("wireless");

              if (isWireless == false) { // got the wanted address?
                                         // Constructing the MAC address string in
                                         // hex representation, one octet at a time
                int counter = 0;

                for (byte charByte : rawMacAddress) {
                  // %02X prints a negative byte as its unsigned value, so -1 shows as "FF". The
                  // separator follows every octet except the last.
                  String octet = String.format("%02X%s", charByte, (++counter < rawMacAddress.length) ? separators[separatorIndex] : "");
                  strBuilder.append(octet);
                }

                break;
              }
            }
          }
        }
      } // for (NetworkInterface iFace : interfaces)

      macAddress = strBuilder.toString();
    } // try
    catch (SocketException e) {
      RaceLogger.logToCurrentWriter('W', className, null, e.toString());
    }

    return macAddress;
  }

  /**
   * Same filter as getMacAddress, but takes the first interface whose display name does contain
   * "wireless". Returns "" when none match.
   */
  public static String getWirelessMacAddress() {
    String macAddress = null;

    try {
      Enumeration<NetworkInterface> inets = NetworkInterface.getNetworkInterfaces();
      List<NetworkInterface> interfaces = Collections.list(inets);
      StringBuilder strBuilder = new StringBuilder();

      for (NetworkInterface iFace : interfaces) {
        byte[] rawMacAddress = iFace.getHardwareAddress();
        if (!((rawMacAddress == null) || (rawMacAddress.length <= 0))) {
          boolean isVirtual = iFace.isVirtual();

          if (isVirtual == false) { // non-virtual, meaning an actual device
            boolean isP2P = iFace.isPointToPoint();

            if (isP2P == false) { // Not P2P interface, may be Wireless
              // keep hunting for the MAC address of a wireless interface
              String iFaceName = iFace.getDisplayName();
              boolean isWireless = iFaceName.toLowerCase().contains("wireless");

              if (isWireless == true) { // got the wanted address?
                                        // Constructing the MAC address string in
                                        // hex representation, one octet at a time
                int counter = 0;

                for (byte charByte : rawMacAddress) {
                  String octet = String.format("%02X%s", charByte, (++counter < rawMacAddress.length) ? separators[separatorIndex] : "");
                  strBuilder.append(octet);
                }

                break;
              }
            }
          }
        }
      } // for (NetworkInterface iFace : interfaces)

      macAddress = strBuilder.toString();
    } // try
    catch (SocketException e) {
      RaceLogger.logToCurrentWriter('W', className, null, e.toString());
    }

    return macAddress;
  }

  private static boolean isWindows() {
    boolean result = true;
    String os = System.getProperty("os.name");
    result = os.startsWith("Windows");
    return result;
  }
}
