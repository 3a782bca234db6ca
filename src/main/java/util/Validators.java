package util;

import android.util.Patterns;

/**
 * Checks for the server credentials as they are entered and stored. The protocol carries the login
 * in 5 bytes and the password in 16 bytes (PacketCodec, PacketProcessor).
 */
public final class Validators {

    private Validators() {}

    /** A dotted IPv4 address such as 192.168.0.10. */
    public static boolean isValidIp(String ip) {
        return ip != null && Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /** A decimal port from 1 to 65535; "0" (a cleared server) is not valid. */
    public static boolean isValidPort(String port) {
        if (port == null || !port.matches("\\d{1,5}")) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    /** A login of 1 to 5 characters, the size of the login field of the LOGIN packet. */
    public static boolean isValidLogin(String login) {
        return login != null && !login.isEmpty() && login.getBytes().length <= 5;
    }

    /** A password of 1 to 16 characters, the size the password digest is built from. */
    public static boolean isValidPassword(String password) {
        return password != null && !password.isEmpty() && password.length() <= 16;
    }
}
