package com.tutk.IOTC;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the lens of a camera in setup reading the Wi-Fi QR code the phone shows (QR pairing):
 * a test holds the camera of a UID to the text of the QR code on the screen. A camera still in setup
 * (tutk-devices.properties) takes the network from it ({"p": password, "s": ssid, "t": token}), joins
 * it, and answers on the LAN, which here is this machine, with the UDP packet {"uid": …, "t": token}
 * to the port the app listens on. A camera not in setup ignores the code.
 */
public final class StandInQrScan {
    /** The port the app listens on for the camera's answer. */
    public static final int REPLY_PORT = 18523;

    private StandInQrScan() {
    }

    /** The camera of this UID sees the QR code text; true when it joined the network and answered. */
    public static boolean show(String uid, String qrText) throws java.io.IOException {
        StandInDevice.Device d = StandInDevice.find(uid);
        String ssid = field(qrText, "s");
        String token = field(qrText, "t");
        if (d == null || ssid == null || token == null) {
            return false;
        }
        synchronized (d) {
            if (!d.inSetup) {
                return false;
            }
            d.ssid = ssid;
            d.inSetup = false;
        }
        byte[] reply = ("{\"uid\":\"" + uid + "\",\"t\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), REPLY_PORT));
        }
        return true;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
