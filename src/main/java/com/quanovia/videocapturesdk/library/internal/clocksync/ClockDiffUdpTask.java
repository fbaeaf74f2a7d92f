/*
 * Estimates in seconds how far the device clock is from CLOCK_HOST by one SNTP exchange per try:
 * it sends a 48-byte client request stamped with the send time, accepts only a synchronised server
 * reply to that very request, and combines the four timestamps. Up to MAX_RETRIES tries run on the
 * background thread, each on a fresh socket closed at its end; the first valid reply wins, and
 * null, meaning every try failed or timed out, becomes a blocked result on the main thread.
 */
package com.quanovia.videocapturesdk.library.internal.clocksync;

import android.os.AsyncTask;

import com.quanovia.videocapturesdk.library.internal.constants.ApiConstants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Measures the clock diff against CLOCK_HOST by SNTP on UDP port 123. The listener is called on
 * the main thread, blocked when no valid reply came in MAX_RETRIES tries.
 */
public class ClockDiffUdpTask extends AsyncTask<Void, Void, Double> {

    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    /**
     * Byte offsets of the 8-byte originate, receive and transmit timestamps within the 48-byte
     * header.
     */
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;
    /**
     * Seconds from 1900, where NTP time starts, to 1970.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private final ClockDiffUdpListener listener;

    public ClockDiffUdpTask(ClockDiffUdpListener listener) {
        this.listener = listener;
    }

    @Override
    protected Double doInBackground(Void... params) {
        for (int i = 0; i < ApiConstants.MAX_RETRIES; i++) {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Each receive waits at most SHORT_DELAY_MS; the timeout exception moves on to the
                // next try.
                socket.setSoTimeout(ApiConstants.SHORT_DELAY_MS);
                byte[] request = new byte[PACKET_SIZE];
                // LI 0, version 3, mode 3 (client)
                request[0] = 0x1B;
                long t1 = System.currentTimeMillis();
                // The server copies this value into the reply's originate field, which the check
                // below compares byte for byte.
                writeTimestamp(request, TRANSMIT_OFFSET, t1);
                socket.send(new DatagramPacket(request, PACKET_SIZE,
                        InetAddress.getByName(ApiConstants.CLOCK_HOST), NTP_PORT));

                byte[] reply = new byte[PACKET_SIZE];
                DatagramPacket packet = new DatagramPacket(reply, PACKET_SIZE);
                socket.receive(packet);
                long t4 = System.currentTimeMillis();

                // A server reply (mode 4) from a synchronised server that answers this request.
                boolean valid = packet.getLength() >= PACKET_SIZE && (reply[0] & 0x7) == 4 && reply[1] != 0
                        && Arrays.equals(Arrays.copyOfRange(reply, ORIGINATE_OFFSET, ORIGINATE_OFFSET + 8),
                        Arrays.copyOfRange(request, TRANSMIT_OFFSET, TRANSMIT_OFFSET + 8));
                if (valid) {
                    double t2 = readTimestamp(reply, RECEIVE_OFFSET);
                    double t3 = readTimestamp(reply, TRANSMIT_OFFSET);
                    // Offset with t1 and t4 local, t2 and t3 from the server: t1 1000, t2 1600, t3
                    // 1610, t4 1210 ms gives ((600) + (400)) / 2 = 500 ms, returned as 0.5.
                    return ((t2 - t1) + (t3 - t4)) / 2 / 1000.0;
                }
            } catch (Exception ignore) {
                // No reply in time, or no route: the next try
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Double clockDiff) {
        // blockStatus is true only when no try gave a diff, and the diff is then 0.
        listener.onResult(clockDiff == null, clockDiff == null ? 0 : clockDiff);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        // The fraction counts 1/2^32 parts of a second: 500 ms gives 0x80000000.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Big-endian, taking the low 32 bits of seconds and fraction; the byte cast keeps the
            // lowest 8 bits of each shift.
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    /**
     * Milliseconds since 1970.
     */
    private static double readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF stops a negative byte from setting the high bits.
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        // Undoes writeTimestamp: a fraction of 0x80000000 reads back as 500 ms.
        return (seconds - NTP_EPOCH_OFFSET) * 1000.0 + fraction * 1000.0 / 0x100000000L;
    }

    public interface ClockDiffUdpListener {
        void onResult(boolean blockStatus, double clockDiffValue);
    }
}
