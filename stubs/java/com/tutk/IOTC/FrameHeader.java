package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's FrameHeader: the 32-byte header of a cloud event file and of
 * each frame in it. Layout (little-endian): size int at 0 (for a file header: the length of the
 * whole file header; for a frame header: header plus payload), header size int at 4, encrypt id
 * int at 8 (above 0 = encrypted payload), the rest reserved.
 */
public class FrameHeader {
    private final int size;
    private final int headersize;
    private final int encryptID;

    public FrameHeader(byte[] data) {
        size = Packet.byteArrayToInt_Little(data, 0);
        headersize = Packet.byteArrayToInt_Little(data, 4);
        encryptID = Packet.byteArrayToInt_Little(data, 8);
    }

    public int getSize() {
        return size;
    }

    public int getHeadersize() {
        return headersize;
    }

    public int getEncryptID() {
        return encryptID;
    }
}
