/*
 * Exercises the Ser2Net control client against a local Ser2NetDaemon. It sets and reads serial
 * parameters per control port, and checks the counting of shared connections per address when an
 * old handle is released after a close.
 */
package com.welrator.ser2net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import com.welrator.serial.SerialParams;

/** The ser2net control client against the ser2net 3.x stand-in on 127.0.0.1. */
class Ser2NetTest {

    @Test
    void setportconfigGoesToTheGivenControlPort() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // The daemon answers on control port 3998 for the two ports 4010 and 4011.
        Ser2NetDaemon server = new Ser2NetDaemon(3998, "4010", "4011");
        try {
            Ser2Net s2n = Ser2Net.getConnection(lo, 3998, true);
            SerialParams params = new SerialParams();
            params.setBaud(19200);
            params.setParity(SerialParams.PARITY_EVEN);
            params.setStopbits(SerialParams.STOPBITS_2);
            params.setDatabits(7);
            params.setFlow(SerialParams.FLOW_HARDWARE);
            assertTrue(s2n.setSerialParams(4011, params));
            assertEquals(params.toString(), s2n.getSerialParams(4011).toString());
            // Port 4010 keeps its 9600,8N1 setting, so the set reached only 4011.
            assertEquals("9600,8N1", s2n.getSerialParams(4010).toString());
            assertEquals("3.5", s2n.getVersion());
            Ser2Net.releaseConnection(s2n);
        } finally {
            // The shared connection and the daemon are closed even when an assertion fails.
            Ser2Net.closeConnection(lo);
            server.close();
        }
    }

    @Test
    void releasingAClosedHandleLeavesTheNewConnectionsCount() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        Ser2Net old = Ser2Net.getConnection(lo, false);
        Ser2Net.closeConnection(lo);
        Ser2Net con = Ser2Net.getConnection(lo, false);
        try {
            // old was handed out before the close, so releasing it must not affect con.
            Ser2Net.releaseConnection(old);
            Ser2Net.releaseConnection(con); // throws if the first release counted con down
        } finally {
            Ser2Net.closeConnection(lo);
        }
    }
}
