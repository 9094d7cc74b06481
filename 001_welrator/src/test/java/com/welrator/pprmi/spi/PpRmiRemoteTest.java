/*
 * Tests PpRmi with a server registry on a free loopback port and a client registry connected to
 * it, created before each test and shut down after. The tests cover binding and lookup from either
 * side, remote calls with callbacks and thrown exceptions, calls left pending when the client
 * shuts down, an argument of a class outside the filter, removal of an export through DGC clean,
 * and a raw peer sending a malformed frame. PpRmiServer and PpRmiClient are cast to for their
 * socket, worker and export tables.
 */
package com.welrator.pprmi.spi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welrator.pprmi.PpRmiFactory;
import com.welrator.rmi.NoSuchObjectException;
import com.welrator.rmi.NotBoundException;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.ServerError;
import com.welrator.rmi.registry.Registry;
import com.welrator.rmi.server.ObjID;

/** PpRmi over 127.0.0.1 on a free port: a server registry and a client connected to it. */
class PpRmiRemoteTest {

    /**
     * A remote interface whose calls throw, block, or store their argument, so each outcome can be
     * checked across the link.
     */
    public interface Faults extends Remote {
        void fail(String msg) throws RemoteException, IllegalStateException;
        void error() throws RemoteException;
        void block() throws RemoteException, InterruptedException;
        void take(Object value) throws RemoteException;
    }

    static class FaultsImpl implements Faults {
        /**
         * entered shows that block() has begun on the server side; release lets it return.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        public void fail(String msg) { throw new IllegalStateException(msg); }
        public void error() { throw new AssertionError("broken"); }
        public void block() throws InterruptedException { entered.countDown(); release.await(); }
        /**
         * Server threads add to this list while the test reads it.
         */
        final java.util.List<Object> taken = new java.util.concurrent.CopyOnWriteArrayList<>();
        public void take(Object value) { taken.add(value); }
    }

    PpRmiServer server;
    Registry client;

    @BeforeEach
    void connect() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port, with a backlog of 20, bound only to loopback.
        server = (PpRmiServer)PpRmiFactory.createRegistry(new java.net.ServerSocket(0, 20, lo));
        client = PpRmiFactory.connectRegistry(server.serverSocket.getLocalPort(), lo);
    }

    @AfterEach
    void shutdown() {
        // The client is shut down first, then the server.
        PpRmiFactory.shutdownRegistry(client);
        PpRmiFactory.shutdownRegistry(server);
    }

    @Test
    void registryBindLookupListUnbind() throws Exception {
        server.bind("server", new com.welrator.pprmi.spi.Test("SrvObj"));
        client.bind("client", new com.welrator.pprmi.spi.Test("CliObj"));
        String[] names = client.list();
        Arrays.sort(names);
        // Names bound from either side land in one registry that both sides list.
        assertArrayEquals(new String[] {"client", "server"}, names);
        assertEquals("SrvObj", ((TestIface)client.lookup("server")).getName());
        assertEquals("CliObj", ((TestIface)server.lookup("client")).getName());
        // The client can unbind a name the server bound.
        client.unbind("server");
        assertArrayEquals(new String[] {"client"}, server.list());
        assertThrows(NotBoundException.class, () -> client.lookup("server"));
        assertThrows(NotBoundException.class, () -> client.unbind("server"));
        // Binding a taken name throws AlreadyBoundException, even with a null object.
        assertThrows(com.welrator.rmi.AlreadyBoundException.class, () -> client.bind("client", null));
    }

    @Test
    void remoteCalls() throws Exception {
        server.bind("server", new com.welrator.pprmi.spi.Test("SrvObj"));
        TestIface srv = (TestIface)client.lookup("server");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            srv.ping(new com.welrator.pprmi.spi.Test("CliObj"), "hello"); // a void call calling back the client
        } finally {
            System.setOut(out);
        }
        // The server's ping calls pong on the client's object through a stub, and both lines print
        // in the test JVM.
        assertEquals("SrvObj.ping( hello ) from 'CliObj'\nCliObj.pong( hello ) from 'CliObj'\n", buf.toString());
        // A second lookup returns a stub equal to the first.
        assertEquals(srv, client.lookup("server"));
        assertEquals("PpRmiStub", srv.toString().substring(0, 9));

        server.bind("faults", new FaultsImpl());
        Faults faults = (Faults)client.lookup("faults");
        assertEquals("bad", assertThrows(IllegalStateException.class, () -> faults.fail("bad")).getMessage());
        // The declared IllegalStateException arrives as itself with its message; an Error thrown
        // by the server arrives inside ServerError, whose detail holds it.
        ServerError err = assertThrows(ServerError.class, faults::error);
        assertEquals("broken", err.detail.getMessage());
    }

    @Test
    void callsFailAfterShutdown() throws Exception {
        FaultsImpl impl = new FaultsImpl();
        server.bind("faults", impl);
        Faults faults = (Faults)client.lookup("faults");
        // The call runs on its own thread so the client can be shut down while the call is blocked
        // on the server.
        FutureTask<Object> pending = new FutureTask<>(() -> { faults.block(); return null; });
        new Thread(pending).start();
        assertTrue(impl.entered.await(10, TimeUnit.SECONDS));
        PpRmiFactory.shutdownRegistry(client);
        // get throws the wrapper exception, whose cause is the RemoteException that ended the
        // call.
        Exception ex = assertThrows(Exception.class, () -> pending.get(10, TimeUnit.SECONDS));
        assertInstanceOf(RemoteException.class, ex.getCause());
        assertThrows(RemoteException.class, () -> faults.fail("late"));
        // Releases the server thread that is still blocked.
        impl.release.countDown();
    }

    @Test
    void objectOfAClassOutsideTheFilterIsNotRead() throws Exception {
        FaultsImpl impl = new FaultsImpl();
        server.bind("faults", impl);
        Faults faults = (Faults)client.lookup("faults");
        java.util.Date date = new java.util.Date(1234567890000L);
        faults.take(date);
        Thread caller = new Thread(() -> { // its frame is dropped like any unreadable one; the shutdown ends the call
            try { faults.take(new java.awt.Point(1, 2)); } catch (RemoteException ended) { }
        });
        caller.setDaemon(true);
        // The caller thread is a daemon, so if its call never returns it does not keep the JVM
        // alive.
        caller.start();
        // Gives the frame 500 ms to reach the server before the next call.
        Thread.sleep(500);
        faults.take("after");
        // Only the Date and the later string were stored; the Point never reached take.
        assertEquals(Arrays.asList(date, "after"), impl.taken);
    }

    @Test
    void dgcCleanRemovesExport() throws Exception {
        server.bind("server", new com.welrator.pprmi.spi.Test("SrvObj"));
        TestIface srv = (TestIface)client.lookup("server");
        ObjID id = ((PpRmiStub)srv).getPpRmiInstance().id;
        // The export behind the stub is found by its object id.
        assertNotNull(server.ppRmi.getObjServer(id));
        ((PpRmiClient)client).clean(new ObjID[] {id});
        assertNull(server.ppRmi.getObjServer(id));
        // The old stub's call fails once its export is gone.
        assertThrows(NoSuchObjectException.class, srv::getName);
        assertEquals("SrvObj", ((TestIface)client.lookup("server")).getName()); // exported again
        assertNotNull(server.ppRmi.getObjServer(new ObjID(2)), "the DGC itself stays");
    }

    @Test
    void droppedCallbackIsCleanedOnTheExportingSide() throws Exception {
        server.bind("server", new com.welrator.pprmi.spi.Test("SrvObj"));
        TestIface cli = new com.welrator.pprmi.spi.Test("CliObj");
        PrintStream out = System.out;
        // Discards the ping output.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            ((TestIface)client.lookup("server")).ping(cli, "hello"); // the server gets a stub of cli
        } finally {
            System.setOut(out);
        }
        // Passing cli to the server exported it on the client side.
        PpRmi exporting = ((PpRmiClient)client).ppRmi;
        assertNotNull(exporting.getObjServer(cli));
        // Polls at most 100 times, 200 ms apart, about 20 s, and calls System.gc on each pass so
        // the server's stub of cli can be collected.
        for (int i = 0; i < 100 && exporting.getObjServer(cli) != null; i++) { // the server's cleanup runs by itself
            System.gc();
            Thread.sleep(200);
        }
        assertNull(exporting.getObjServer(cli), "the server dropped its stub; the client's export is gone");
    }

    @Test
    void clientReadsOnAfterAFrameThatHoldsNoObject() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (java.net.ServerSocket peer = new java.net.ServerSocket(0, 1, lo)) {
            PpRmiClient cli = PpRmiClient.createInstance(new java.net.Socket(lo, peer.getLocalPort()));
            // cli.worker is the client's reading thread; the peer socket writes raw bytes to it.
            Thread worker = cli.worker;
            try (java.net.Socket s = peer.accept()) {
                s.getOutputStream().write(new byte[] {'Z', 0, 4, 'j', 'u', 'n', 'k', '['}); // then the closing signature
                // Waits at most 5 s for the reading thread to end.
                worker.join(5000);
                assertFalse(worker.isAlive(), "the closing signature after the bad frame is read");
            } finally {
                // The client is shut down even if the assertion fails.
                cli.shutdown();
            }
        }
    }
}
