package com.belrobex.dixim.android.nascontrol.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends the Wake-on-LAN magic packet over UDP: 6 bytes of 0xFF followed by the MAC address 16
 * times. Without an address it goes to the limited broadcast address on the discard port 9.
 */
public class WolSender {
    private static final int MAC_LENGTH = 6;
    private static final int MAC_REPEAT = 16;
    private static final int BROADCAST_PORT = 9;
    private static final byte[] BROADCAST_ADDRESS = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private final InetAddress address;
    private final int port;

    /**
     * A MAC address that is not 6 bytes long cannot be put into a magic packet.
     */
    public static class WolSendException extends Exception {
        public WolSendException(String message) {
            super(message);
        }
    }

    public WolSender(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public WolSender() throws UnknownHostException {
        this(InetAddress.getByAddress(BROADCAST_ADDRESS), BROADCAST_PORT);
    }

    public void send(byte[] macAddress) throws WolSendException, IOException {
        if (macAddress == null || macAddress.length != MAC_LENGTH) {
            throw new WolSendException("invalid mac address");
        }
        byte[] packet = new byte[MAC_LENGTH + MAC_LENGTH * MAC_REPEAT];
        for (int i = 0; i < MAC_LENGTH; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int i = 0; i < MAC_REPEAT; i++) {
            System.arraycopy(macAddress, 0, packet, MAC_LENGTH + i * MAC_LENGTH, MAC_LENGTH);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, address, port));
        }
    }
}
