/*
 * Builds fixed-size binary input packets (pointer moves, button presses, raw mouse records and
 * keyboard records) and sends each one as a single UDP datagram over one socket opened in the
 * constructor. setAddress must run before any send, because it is the only place the two reusable
 * packets get a destination and port. Calls in the older format fill a 32-byte buffer whose first
 * four bytes hold a CRC32 of the other 28. Calls in the newer format fill a 36-byte buffer that
 * ends in a four-byte XOR check. Each failure is logged and rethrown as
 * UDPRemoteCommandSenderException with an error code.
 */
package com.torletro.remotecontrol;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

public class UDPRemoteCommandSender {

    public static final int INPUT_MOUSE = 0x00;
    public static final int INPUT_KEYBOARD = 0x01;
    public static final int INPUT_HARDWARE = 0x02;
    // Flags
    public static final int MOUSEEVENTF_MOVE = 0x01;
    /**
     * The three mouse helpers each pass exactly one of these flags, and packageMouseRemoteCommand
     * writes it into bytes 24..27 of the 32-byte buffer.
     */
    public static final int MOUSEEVENTF_LEFTDOWN = 0x02;
    public static final int MOUSEEVENTF_LEFTUP = 0x04;
    private static final String TAG = UDPRemoteCommandSender.class.getSimpleName();
    /**
     * Native byte order is read once when the class loads. Only packageMouseRemoteCommand consults
     * it; the other builders always write the least-significant byte first.
     */
    protected static boolean mIsLittleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    protected DatagramSocket mClientSocket;
    /**
     * mPacket wraps mCmd32 and mPacket36 wraps mCmd36, so refilling a buffer changes what the next
     * send transmits without rebuilding the packet.
     */
    protected DatagramPacket mPacket;

    protected DatagramPacket mPacket36;
    protected InetAddress mIPAddr;
    /**
     * Every send clears and refills one of these shared buffers in place, so calls on one instance
     * must not overlap across threads. mCmdOriginal receives bytes 4..31 of mCmd32 as the CRC
     * input.
     */
    byte[] mCmd32 = new byte[32];
    byte[] mCmd36 = new byte[36];
    byte[] mCmdOriginal = new byte[28];

    /**
     * Opens the socket on any free local port and wraps both buffers, but sets no destination yet.
     * A SocketException maps to ERROR_SOCKET_BIND_FAILED and anything else maps to ERROR_UNKNOWN.
     */
    public UDPRemoteCommandSender() throws UDPRemoteCommandSenderException {
        try {
            mClientSocket = new DatagramSocket();
            mPacket = new DatagramPacket(mCmd32, mCmd32.length);
            mPacket36 = new DatagramPacket(mCmd36, mCmd36.length);

        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_SOCKET_BIND_FAILED, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN, e.getMessage());
        }
    }

    /**
     * Casting to int truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. The type, id,
     * mouseData and time fields stay zero. Any exception during the send is mapped to ERROR_IO.
     */
    public void sendMouseMoveCommand(float dx, float dy) throws UDPRemoteCommandSenderException
    {
        packageMouseRemoteCommand(MOUSEEVENTF_MOVE, (int)dx, (int)dy);
        try {
            mClientSocket.send(mPacket);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    /**
     * Same packet layout as a move, with the left-down flag; dx and dy still fill bytes 12..19.
     */
    public void sendMouseLDownCommand(float dx, float dy) throws UDPRemoteCommandSenderException
    {
        packageMouseRemoteCommand(MOUSEEVENTF_LEFTDOWN, (int)dx, (int)dy);
        try {
            mClientSocket.send(mPacket);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    /**
     * Left-up counterpart; the three mouse helpers differ only in the flag they pass.
     */
    public void sendMouseLUpCommand(float dx, float dy) throws UDPRemoteCommandSenderException
    {
        packageMouseRemoteCommand(MOUSEEVENTF_LEFTUP, (int)dx, (int)dy);
        try {
            mClientSocket.send(mPacket);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    /**
     * Queries the native order afresh on each call and logs it, rather than reading the cached
     * mIsLittleEndian.
     */
    public static boolean isLittleEndian() {

        Log.d(TAG, "ByteOrder: " + ByteOrder.nativeOrder());
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Resolving deviceIP may involve a DNS lookup for a host name. The port string is parsed
     * twice. A non-numeric port throws NumberFormatException and an out-of-range one is rejected
     * by setPort; both are reported as ERROR_UNKNOWN. If parsing fails after resolution succeeds,
     * mIPAddr and mPacket's address are already updated, but no port has changed.
     */
    public void setAddress(final String deviceIP, final String devicePort) throws UDPRemoteCommandSenderException {
        try {
            mIPAddr = InetAddress.getByName(deviceIP);
            mPacket.setAddress(mIPAddr);
            mPacket.setPort(Integer.parseInt(devicePort));

            mPacket36.setAddress(mIPAddr);
            mPacket36.setPort(Integer.parseInt(devicePort));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN_HOST, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN, e.getMessage());
        }
    }

    /**
     * Writes the seven ints least-significant byte first into bytes 4..31, whatever
     * mIsLittleEndian says. It then puts the CRC32 of those 28 bytes in bytes 0..3, also
     * least-significant first. Example: dx = -3 (0xFFFFFFFD) lands in bytes 12..15 as FD FF FF FF.
     */
    public void sendRemoteCommand(int type, int id, int dx, int dy, int mouseData, int dwFlags, int time) throws UDPRemoteCommandSenderException {


        Arrays.fill(mCmd32, (byte)0);
        Arrays.fill(mCmdOriginal, (byte)0);

        //message type
        mCmd32[7] = (byte)(type >>> 24);
        mCmd32[6] = (byte)(type >>> 16);
        mCmd32[5] = (byte)(type >>> 8);
        mCmd32[4] = (byte) type;
        //auth_id
        mCmd32[11] = (byte)(id >>> 24);
        mCmd32[10] = (byte)(id >>> 16);
        mCmd32[9] = (byte)(id >>> 8);
        mCmd32[8] = (byte) id;
        //dx
        mCmd32[15] = (byte)(dx >>> 24);
        mCmd32[14] = (byte)(dx >>> 16);
        mCmd32[13] = (byte)(dx >>> 8);
        mCmd32[12] = (byte) dx;
        //dy
        mCmd32[19] = (byte)(dy >>> 24);
        mCmd32[18] = (byte)(dy >>> 16);
        mCmd32[17] = (byte)(dy >>> 8);
        mCmd32[16] = (byte) dy;
        //mouseData
        mCmd32[23] = (byte)(mouseData >>> 24);
        mCmd32[22] = (byte)(mouseData >>> 16);
        mCmd32[21] = (byte)(mouseData >>> 8);
        mCmd32[20] = (byte) mouseData;
        //dwFlags
        mCmd32[27] = (byte)(dwFlags >>> 24);
        mCmd32[26] = (byte)(dwFlags >>> 16);
        mCmd32[25] = (byte)(dwFlags >>> 8);
        mCmd32[24] = (byte) dwFlags;
        //time
        mCmd32[31] = (byte)(time >>> 24);
        mCmd32[30] = (byte)(time >>> 16);
        mCmd32[29] = (byte)(time >>> 8);
        mCmd32[28] = (byte) time;

        //Copy original content to mCmdOriginal
        System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);

        //Assign checksum
        long checksum = crc32ChecksumGenerator(mCmdOriginal);
        // A CRC32 value lies in 0..4294967295, so four bytes hold all of it. It must be computed
        // after every field is written, because it covers only bytes 4..31 as they stand at the
        // copy.
        mCmd32[3] = (byte)(checksum >>> 24);
        mCmd32[2] = (byte)(checksum >>> 16);
        mCmd32[1] = (byte)(checksum >>> 8);
        mCmd32[0] = (byte) checksum;

        // Only IOException is mapped to ERROR_IO here; the mouse helpers catch any Exception.
        try {
            mClientSocket.send(mPacket);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    /**
     * Layout is a fixed two-byte marker, then the low 16 bits of length in bytes 2..3. Token,
     * type, dx, dy, mouseData, dwFlags and time follow as 32-bit little-endian values in bytes
     * 4..31, and bytes 32..35 hold the XOR check. Example: length 36 gives bytes 2..3 = 24 00,
     * while 70000 (0x11170) keeps only 0x1170, giving 70 11.
     */
    public void sendRemoteCommandV2(int tag, int length, int token, int type, int dx, int dy, int mouseData,
                                    int dwFlags, int time) throws UDPRemoteCommandSenderException {

        Arrays.fill(mCmd36, (byte) 0);
        Arrays.fill(mCmdOriginal, (byte) 0);

        //Header1
        mCmd36[1] = 0x4D;
        mCmd36[0] = 0x4B;
        //Header2
        mCmd36[3] = (byte) (length >>> 8);
        mCmd36[2] = (byte) (length);
        //Token
        mCmd36[7] = (byte) (token >>> 24);
        mCmd36[6] = (byte) (token >>> 16);
        mCmd36[5] = (byte) (token >>> 8);
        mCmd36[4] = (byte) (token);
        //Type
        mCmd36[11] = (byte) (type >>> 24);
        mCmd36[10] = (byte) (type >>> 16);
        mCmd36[9] = (byte) (type >>> 8);
        mCmd36[8] = (byte) (type);
        //DX
        mCmd36[15] = (byte) (dx >>> 24);
        mCmd36[14] = (byte) (dx >>> 16);
        mCmd36[13] = (byte) (dx >>> 8);
        mCmd36[12] = (byte) dx;
        //DY
        mCmd36[19] = (byte) (dy >>> 24);
        mCmd36[18] = (byte) (dy >>> 16);
        mCmd36[17] = (byte) (dy >>> 8);
        mCmd36[16] = (byte) dy;
        //MouseData
        mCmd36[23] = (byte) (mouseData >>> 24);
        mCmd36[22] = (byte) (mouseData >>> 16);
        mCmd36[21] = (byte) (mouseData >>> 8);
        mCmd36[20] = (byte) mouseData;
        //dwFlags
        mCmd36[27] = (byte) (dwFlags >>> 24);
        mCmd36[26] = (byte) (dwFlags >>> 16);
        mCmd36[25] = (byte) (dwFlags >>> 8);
        mCmd36[24] = (byte) dwFlags;
        //time
        mCmd36[31] = (byte) (time >>> 24);
        mCmd36[30] = (byte) (time >>> 16);
        mCmd36[29] = (byte) (time >>> 8);
        mCmd36[28] = (byte) time;
        //XOR
        mCmd36[32] = (byte) (mCmd36[0] ^ mCmd36[4] ^ mCmd36[8] ^ mCmd36[12] ^ mCmd36[16] ^ mCmd36[20] ^ mCmd36[24] ^ mCmd36[28]);
        // Each check byte XORs one byte position across the eight 4-byte words, so together bytes
        // 32..35 equal the XOR of words 0..7 read as little-endian ints. With length, token and
        // every other field zero, bytes 32 and 33 equal the two marker bytes and bytes 34..35 are
        // zero. These lines must run after all fields are filled.
        mCmd36[33] = (byte) (mCmd36[1] ^ mCmd36[5] ^ mCmd36[9] ^ mCmd36[13] ^ mCmd36[17] ^ mCmd36[21] ^ mCmd36[25] ^ mCmd36[29]);
        mCmd36[34] = (byte) (mCmd36[2] ^ mCmd36[6] ^ mCmd36[10] ^ mCmd36[14] ^ mCmd36[18] ^ mCmd36[22] ^ mCmd36[26] ^ mCmd36[30]);
        mCmd36[35] = (byte) (mCmd36[3] ^ mCmd36[7] ^ mCmd36[11] ^ mCmd36[15] ^ mCmd36[19] ^ mCmd36[23] ^ mCmd36[27] ^ mCmd36[31]);

        try {
            mClientSocket.send(mPacket36);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    /**
     * Keeps the same marker, length, token and type as the mouse V2 format. wVK and wScan follow
     * as 16-bit values in bytes 12..15, dwFlags in 16..19 and time in 20..23. Bytes 24..31 stay
     * zero from the clear, so they add nothing to the XOR. Example: wVK 0x1B with wScan 0 gives
     * bytes 12..15 = 1B 00 00 00. Bits above 0xFFFF in either key value are dropped.
     */
    public void sendRemoteKeyboardCommandV2(int tag, int length, int token, int type, int wVK,
                                            int wScan, int dwFlags, int time) throws UDPRemoteCommandSenderException {
        Arrays.fill(mCmd36, (byte) 0);
        Arrays.fill(mCmdOriginal, (byte) 0);

        //Header1
        mCmd36[1] = 0x4D;
        mCmd36[0] = 0x4B;
        //Header2
        mCmd36[3] = (byte) (length >>> 8);
        mCmd36[2] = (byte) (length);
        //Token
        mCmd36[7] = (byte) (token >>> 24);
        mCmd36[6] = (byte) (token >>> 16);
        mCmd36[5] = (byte) (token >>> 8);
        mCmd36[4] = (byte) (token);
        //Type
        mCmd36[11] = (byte) (type >>> 24);
        mCmd36[10] = (byte) (type >>> 16);
        mCmd36[9] = (byte) (type >>> 8);
        mCmd36[8] = (byte) (type);
        //wVk
        mCmd36[13] = (byte) (wVK >>> 8);
        mCmd36[12] = (byte) wVK;
        //wScan
        mCmd36[15] = (byte) (wScan >>> 8);
        mCmd36[14] = (byte) wScan;
        //dwFlags
        mCmd36[19] = (byte) (dwFlags >>> 24);
        mCmd36[18] = (byte) (dwFlags >>> 16);
        mCmd36[17] = (byte) (dwFlags >>> 8);
        mCmd36[16] = (byte) dwFlags;
        //time
        mCmd36[23] = (byte) (time >>> 24);
        mCmd36[22] = (byte) (time >>> 16);
        mCmd36[21] = (byte) (time >>> 8);
        mCmd36[20] = (byte) time;
        //XOR
        mCmd36[32] = (byte) (mCmd36[0] ^ mCmd36[4] ^ mCmd36[8] ^ mCmd36[12] ^ mCmd36[16] ^ mCmd36[20] ^ mCmd36[24] ^ mCmd36[28]);
        mCmd36[33] = (byte) (mCmd36[1] ^ mCmd36[5] ^ mCmd36[9] ^ mCmd36[13] ^ mCmd36[17] ^ mCmd36[21] ^ mCmd36[25] ^ mCmd36[29]);
        mCmd36[34] = (byte) (mCmd36[2] ^ mCmd36[6] ^ mCmd36[10] ^ mCmd36[14] ^ mCmd36[18] ^ mCmd36[22] ^ mCmd36[26] ^ mCmd36[30]);
        mCmd36[35] = (byte) (mCmd36[3] ^ mCmd36[7] ^ mCmd36[11] ^ mCmd36[15] ^ mCmd36[19] ^ mCmd36[23] ^ mCmd36[27] ^ mCmd36[31]);

        try {
            mClientSocket.send(mPacket36);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());

            throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
        }
    }

    // caution: didn't set time
    protected void packageMouseRemoteCommand(int dwFlags, int dx, int dy)
    {

        // Fills only dx (12..15), dy (16..19) and dwFlags (24..27). The clear matters because
        // mCmd32 is shared with sendRemoteCommand, whose type, id, mouseData and time would
        // otherwise carry into this packet and its CRC.
        Arrays.fill(mCmd32, (byte)0);
        Arrays.fill(mCmdOriginal, (byte)0);

        // On a big-endian device every field and the checksum go most-significant byte first;
        // otherwise they go least-significant first. Example: dx = 1 gives bytes 12..15 = 00 00 00
        // 01 on big-endian and 01 00 00 00 on little-endian. In both cases the CRC covers bytes
        // 4..31 as they sit in the buffer.
        if( !mIsLittleEndian ) {
            //dx
            mCmd32[12] = (byte) (dx >>> 24);
            mCmd32[13] = (byte) (dx >>> 16);
            mCmd32[14] = (byte) (dx >>> 8);
            mCmd32[15] = (byte) dx;
            //dy
            mCmd32[16] = (byte) (dy >>> 24);
            mCmd32[17] = (byte) (dy >>> 16);
            mCmd32[18] = (byte) (dy >>> 8);
            mCmd32[19] = (byte) dy;
            //dwFlags
            mCmd32[24] = (byte) (dwFlags >>> 24);
            mCmd32[25] = (byte) (dwFlags >>> 16);
            mCmd32[26] = (byte) (dwFlags >>> 8);
            mCmd32[27] = (byte) dwFlags;

            //Copy original content to mCmdOriginal
            System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);

            //Assign checksum
            long checksum = crc32ChecksumGenerator(mCmdOriginal);
            mCmd32[0] = (byte) (checksum >>> 24);
            mCmd32[1] = (byte) (checksum >>> 16);
            mCmd32[2] = (byte) (checksum >>> 8);
            mCmd32[3] = (byte) checksum;
        }
        else // Little Endian
        {
            //dx
            mCmd32[15] = (byte)(dx >>> 24);
            mCmd32[14] = (byte)(dx >>> 16);
            mCmd32[13] = (byte)(dx >>> 8);
            mCmd32[12] = (byte) dx;
            //dy
            mCmd32[19] = (byte)(dy >>> 24);
            mCmd32[18] = (byte)(dy >>> 16);
            mCmd32[17] = (byte)(dy >>> 8);
            mCmd32[16] = (byte) dy;
            //dwFlags
            mCmd32[27] = (byte)(dwFlags >>> 24);
            mCmd32[26] = (byte)(dwFlags >>> 16);
            mCmd32[25] = (byte)(dwFlags >>> 8);
            mCmd32[24] = (byte) dwFlags;

            //Copy original content to mCmdOriginal
            System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);

            //Assign checksum
            long checksum = crc32ChecksumGenerator(mCmdOriginal);
            mCmd32[3] = (byte)(checksum >>> 24);
            mCmd32[2] = (byte)(checksum >>> 16);
            mCmd32[1] = (byte)(checksum >>> 8);
            mCmd32[0] = (byte) checksum;
        }
    }

    /**
     * Checksums the string's bytes in the platform default charset; a null origin throws
     * NullPointerException.
     */
    public long crc32ChecksumGenerator(String origin) {
        return crc32ChecksumGenerator(origin.getBytes());
    }

    /**
     * Runs a fresh CRC32 over the whole array and returns it as a non-negative long. It logs the
     * length and the value at debug level on every call, so each checksummed packet adds two log
     * lines.
     */
    public static long crc32ChecksumGenerator(byte[] target) {

        CRC32 crc32CS = new CRC32();
        crc32CS.update(target);

        Log.d(TAG, "crc32ChecksumGenerator, length=" + target.length);
        Log.d(TAG, "crc32ChecksumGenerator, crc32=" + crc32CS.getValue());

        return crc32CS.getValue();
    }
}
