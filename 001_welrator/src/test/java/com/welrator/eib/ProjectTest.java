/*
 * Exercises Project on the sample file. The tests cover load and save round trips, a bus write
 * reaching a sub-group, logic blocks and an accumulator wired with VLinks, and storage that
 * persists across loads. They also cover ETS import, time and colour helpers, and Modbus and MQTT
 * services against local servers. Every test that loads a project stops it, and the shared
 * EibTimer is shut down after each test.
 */
package com.welrator.eib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrator.calc.CalcEnv;
import com.welrator.eib.ctrl.Accumulator;
import com.welrator.eib.ctrl.Comparator;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.Xor;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;
import com.welrator.eibbus.spi.usb.EibConnectionImpl;
import com.welrator.modbus.Slave;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.TestParser;

import io.moquette.broker.Server;
import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;

/** The sample project through the project's own load, save and registry; each load is stopped
 * with its licence task well within the 60 s. */
class ProjectTest {

    static final String SAMPLE = "001_welrator/samples/sample.prj.xml";

    /**
     * JUnit gives each test a fresh directory, so storage files under the ps prefix do not carry
     * over between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Runs after every test, pass or fail, so a timer started by a project does not outlive it.
     */
    @AfterEach
    void stopTimer() {
        EibTimer.shutdownTimer();
    }

    @Test
    void loadSaveLoadKeepsTheProject() throws Exception {
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        String saved = tmp.resolve("saved.prj.xml").toString();
        prj.saveProject(saved);
        Project again = Project.loadProject(saved, tmp.resolve("ps").toString());
        // Equal toString forms stand for an unchanged project after save and reload; object 557240
        // and the 1/1/1 name are spot checks.
        assertEquals(prj.toString(), again.toString());
        assertNotNull(again.get(new ObjId(557240)));
        assertEquals("Light on/off", ((SubGroup)again.get(EibAddr.parseEibAddr("1/1/1"))).getName());
        prj.stop();
        again.stop();
    }

    @Test
    void startedProjectGetsAGroupWriteFromTheBus() throws Exception {
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        try {
            assertTrue(prj.start(true));
            SubGroup light = (SubGroup) prj.get(EibAddr.parseEibAddr("1/1/1"));
            EibDataRaw on = new EibDataRaw(0, new byte[] { 1 });
            // The frame is re-sent every 50 ms, up to 100 times (about 5 s), until light holds
            // data, so a frame that is not taken up is sent again.
            for (int i = 0; i < 100 && light.getLastData() == null; i++) {
                // A group write from physical address 1.1.9 to group 1/1/1 carrying the single
                // byte 1.
                EibConnectionImpl.putFrame(new LPDU(EibAddr.parseEibAddr("1.1.9"), EibAddr.parseEibAddr("1/1/1"),
                        new NPDU(NPDU.APCI_WRITE, on)));
                Thread.sleep(50);
            }
            // equalsIgnoreType lets the type 0 given here differ from the type of the received
            // data.
            assertTrue(on.equalsIgnoreType(light.getLastData()), String.valueOf(light.getLastData()));
        } finally {
            prj.stop();
        }
    }

    /** Comparator In=4, Ref=1.25 and an XOr whose second input alone got a value, linked to variables. */
    @Test
    void logicBlocksInAStartedProject() throws Exception {
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        Namespace ns = prj.getNamespace("home");
        String[] names = { "in", "ref", "gt", "ls", "x1", "x2", "xor" };
        Variable[] v = new Variable[names.length];
        for (int i = 0; i < names.length; i++)
            ns.addVariable(v[i] = new Variable(names[i], null, VarDef.ANY));
        VDevice comp = new VDevice(new Comparator());
        VDevice xor = new VDevice(new Xor());
        prj.addVDevice(comp);
        prj.addVDevice(xor);
        // Variables in, ref, x1 and x2 feed the In, Ref, In1 and In2 inputs, and the OutGt, OutLs
        // and Out outputs feed gt, ls and xor. The variable end of each link has null as its port.
        prj.addVLink(new VLink(v[0].getId(), null, comp.getId(), "In"));
        prj.addVLink(new VLink(v[1].getId(), null, comp.getId(), "Ref"));
        prj.addVLink(new VLink(v[4].getId(), null, xor.getId(), "In1"));
        prj.addVLink(new VLink(v[5].getId(), null, xor.getId(), "In2"));
        prj.addVLink(new VLink(comp.getId(), "OutGt", v[2].getId(), null));
        prj.addVLink(new VLink(comp.getId(), "OutLs", v[3].getId(), null));
        prj.addVLink(new VLink(xor.getId(), "Out", v[6].getId(), null));
        try {
            assertTrue(prj.start(true));
            // No wait follows setData, so outputs are expected at once. 4 > 1.25 gives gt true and
            // ls false; xor stays null with only In2 set; false xor true then gives true.
            v[0].setData(4);
            v[1].setData(1.25);
            v[5].setData(true);
            assertEquals(Boolean.TRUE, v[2].get());
            assertEquals(Boolean.FALSE, v[3].get());
            assertNull(v[6].get());
            v[4].setData(false);
            assertEquals(Boolean.TRUE, v[6].get());
        } finally {
            prj.stop();
        }
    }

    /** One stored hour at full input on the default 0.2 kW load. */
    @Test
    void accumulatorPublishesEnergyInKWh() throws Exception {
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        Variable energy = new Variable("energy", null, VarDef.ANY);
        prj.getNamespace("home").addVariable(energy);
        VDevice acc = new VDevice(new Accumulator());
        prj.addVDevice(acc);
        prj.addVLink(new VLink(acc.getId(), "Energy", energy.getId(), null));
        // The stored value is set before start. 3600 s at 0.2 kW is 0.2 kWh, the value expected on
        // energy.
        prj.storageSet(acc.getId(), "accum", 3600.0);
        try {
            assertTrue(prj.start(true));
            waitFor(() -> energy.get() != null);
            assertEquals(0.2, ((Number)energy.get()).doubleValue(), 1e-9);
        } finally {
            prj.stop();
        }
    }

    @Test
    void serialTransmitterCompilesItsNewPacketExpression() throws Exception {
        SerialCommTransmitter t = new SerialCommTransmitter("out", null);
        t.setPacketExpression("=1");
        // The second compile must give 2, so compileExpr follows the expression set last rather
        // than an earlier one.
        assertEquals(1, t.compileExpr().eval(new CalcEnv()));
        t.setPacketExpression("=2");
        assertEquals(2, t.compileExpr().eval(new CalcEnv()));
    }

    @Test
    void registryKeepsAnEibAddrAcrossLoads() throws Exception {
        String prefix = tmp.resolve("ps").toString();
        Project prj = Project.loadProject(SAMPLE, prefix);
        prj.storageSet("eib.local.address", EibAddr.parseEibAddr("1.1.250"));
        // Flushed before stop; a new load with the same prefix must then read the address back as
        // an equal EibAddr.
        prj.storageFlush();
        prj.stop();
        Project again = Project.loadProject(SAMPLE, prefix);
        assertEquals(EibAddr.parseEibAddr("1.1.250"), again.storageGet("eib.local.address"));
        again.stop();
    }

    @Test
    void testMainFindsDevicesByPhysicalAddress() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // stdout is captured and restored in finally. The "Obj = " lines are three lookups:
            // Dev2 at 1.1.2, none, and Dev2 at 1.2.2.
            com.welrator.eib.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().split("\n");
        assertTrue(buf.toString().contains("Dev2 addr=1.1.2"));
        int i = 0;
        String[] found = new String[3];
        for (String l : lines) if (l.startsWith("Obj = ")) found[i++] = l;
        assertTrue(found[0].contains("'Dev2'") && found[0].contains("addr=1.1.2"), found[0]);
        assertEquals("Obj = null", found[1]);
        assertTrue(found[2].contains("'Dev2'") && found[2].contains("addr=1.2.2"), found[2]);
    }

    @Test
    void etsImportSavedAndLoadedKeepsTopologyAndGroups() throws Exception {
        Path knxproj = tmp.resolve("home.knxproj");
        // A one-entry .knxproj zip whose P-0001/0.xml holds two devices, one of them without an
        // address, and two group ranges.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(knxproj))) {
            zip.putNextEntry(new ZipEntry("P-0001/0.xml"));
            zip.write(("<KNX xmlns=\"http://knx.org/xml/project/12\"><Project Id=\"P-0001\"><Installations>"
                    + "<Installation Name=\"Flat\"><Topology><Area Name=\"House\" Address=\"1\">"
                    + "<Line Name=\"Ground\" Address=\"2\"><DeviceInstance Name=\"Switch\" Address=\"3\"/>"
                    + "<DeviceInstance Name=\"New\"/></Line></Area></Topology>"
                    + "<GroupAddresses><GroupRanges><GroupRange Name=\"Lights\"><GroupRange Name=\"Kitchen\">"
                    + "<GroupAddress Name=\"Ceiling\" Address=\"2305\" DatapointType=\"DPST-1-1\"/></GroupRange></GroupRange>"
                    + "<GroupRange Name=\"Blinds\"><GroupAddress Name=\"Height\" Address=\"4106\" DatapointType=\"DPT-5\"/>"
                    + "</GroupRange></GroupRanges></GroupAddresses></Installation></Installations></Project></KNX>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String saved = tmp.resolve("home.prj.xml").toString();
        // The ets4 tool turns the zip into a project file, which is loaded below with its own
        // storage prefix.
        com.welrator.eib.ets4.Test.main(new String[] { knxproj.toString(), saved });
        Project prj = Project.loadProject(saved, tmp.resolve("ps").toString());
        try {
            // The expected name joins the file's base name, home, with the installation name,
            // Flat.
            assertEquals("home - Flat", prj.getName());
            Device sw = (Device) prj.get(EibAddr.parseEibAddr("1.2.3"));
            assertEquals("Switch", sw.getName());
            assertEquals("Ground", sw.getLine().getName());
            assertEquals("House", sw.getArea().getName());
            // The group addresses are stored as single numbers. In the three-level form, 2305 =
            // 1*2048 + 1*256 + 1 gives 1/1/1, and 4106 = 2*2048 + 10 gives 2/0/10.
            SubGroup ceiling = (SubGroup) prj.get(EibAddr.parseEibAddr("1/1/1"));
            assertEquals("Ceiling", ceiling.getName());
            assertEquals("Kitchen", ceiling.getMidGroup().getName());
            assertEquals("Lights", ceiling.getMainGroup().getName());
            assertEquals(0x101, ceiling.getEibType().getEibSubType());
            SubGroup height = (SubGroup) prj.get(EibAddr.parseEibAddr("2/0/10"));
            assertEquals("Height", height.getName());
            assertEquals("Blinds", height.getMainGroup().getName());
            assertEquals(0x5FF, height.getEibType().getEibType());
        } finally {
            prj.stop();
        }
    }

    @Test
    void timeArithmeticAndSunriseSunset() {
        TimeAbs ta = new TimeAbs(2012, 2, 18, 12, 0, 0);
        // Adding 12 h 15 s to noon crosses midnight into the next day, and taking 30 s off crosses
        // it back.
        ta.addSeconds(3600 * 12 + 15);
        assertEquals("2012/02/19T00:00:15", ta.toString());
        ta.addSeconds(-30);
        assertEquals("2012/02/18T23:59:45", ta.toString());
        // Sunrise and sunset for latitude 42 and longitude 23, in that zone's local time, to the
        // minute.
        TimeAbs.SunsetSunrise ss = new TimeAbs.CalcSunsetSunrise(42.0, 23.0, TimeZone.getTimeZone("Europe/Sofia"))
                .calc(2012, 2, 15);
        assertEquals("2012/02/15T07:26:00", ss.sunrise.toString());
        assertEquals("2012/02/15T17:58:00", ss.sunset.toString());
    }

    @Test
    void rgbwColourWithAFullRedReadsBackAsWritten() throws Exception {
        // The top byte is 0xFF, so the int is negative; the round trip must keep it and print
        // eight hex digits after #.
        int colour = 0xFF8000C0;
        String text = LoadDefIface.Helper.toString(colour, LoadDefIface.T_ColorRGBW);
        assertEquals("#FF8000C0", text);
        assertEquals(colour, LoadDefIface.Helper.parseValue(text, LoadDefIface.T_ColorRGBW));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 50 ms, up to 200 times (about 10 s), then asserts once more so a timeout fails
     * the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void modbusDeviceWithoutInitIsPolledAndWritten() throws Exception {
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        int port = freePort();
        ModbusTCPListener slave = Slave.start(port);
        try {
            ((ExtServiceModbus) prj.getModbusDev("Meter").getService()).setPort(port);
            assertTrue(prj.start(true));
            Namespace ns = prj.getNamespace("Meter");
            Variable power = ns.getVariable("meter_power");
            waitFor(() -> power.getData() != null);
            assertEquals(45, power.getData());
            // the shell's "var Meter.meter_setpoint,set,900": clamped to the definition's max 500
            ns.getVariable("meter_setpoint").setData("900");
            // Register 0 of the coupler's process image must become 500, the clamped setpoint.
            waitFor(() -> ModbusCoupler.getReference().getProcessImage().getRegister(0).getValue() == 500);
        } finally {
            prj.stop();
            slave.stop();
        }
    }

    @Test
    void mqttSubscriberAndPublisherThroughTheBroker() throws Exception {
        int port = freePort();
        // An anonymous Moquette broker on a free loopback port, without persistence or telemetry.
        Properties conf = new Properties();
        conf.setProperty("host", "127.0.0.1");
        conf.setProperty("port", String.valueOf(port));
        conf.setProperty("allow_anonymous", "true");
        conf.setProperty("persistence_enabled", "false");
        conf.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(conf);
        Project prj = Project.loadProject(SAMPLE, tmp.resolve("ps").toString());
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", new MemoryPersistence());
        try {
            ((ExtDeviceMqtt) prj.getMqttCli("Sensors").getService().getExtDevice()).setPort(port);
            assertTrue(prj.start(true));
            peer.connect();
            BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
            peer.subscribe("sample/command", (topic, msg) -> got.add(new String(msg.getPayload(), StandardCharsets.UTF_8)));
            Variable temperature = prj.getNamespace("Sensors").getVariable("temperature");
            // published until the project's client has subscribed
            for (int i = 0; i < 100 && temperature.getData() == null; i++) {
                peer.publish("sample/temperature", "t=21.5".getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(100);
            }
            // The payload t=21.5 must arrive as the number 21.5.
            assertEquals(21.5, temperature.getData());
            // Setting command should reach sample/command, where the peer's subscription queues
            // it; poll waits up to 10 s.
            prj.getNamespace("Sensors").getVariable("command").setData("hello");
            assertEquals("hello", got.poll(10, TimeUnit.SECONDS));
        } finally {
            // The project stops before the broker does, and the peer disconnects only while it is
            // still connected, before being closed.
            prj.stop();
            if (peer.isConnected()) peer.disconnect();
            peer.close();
            broker.stopServer();
        }
    }

    @Test
    void sampleModbusDefinitionParsesAndLinks() throws Exception {
        String roundTrip = tmp.resolve("meter-xs.xml").toString();
        // TestParser.main reads the sample definition and writes a round-trip copy, which loadXS
        // then reads back.
        TestParser.main(new String[] { "001_welrator/samples/meter.modbus.xml", roundTrip });
        ModbusDef def = (ModbusDef) TestParser.loadXS(roundTrip);
        // The copy must show no link errors, the three I/Os as receivers, and a max of 500 on
        // var_setpoint, the limit the Modbus test sees as a clamp.
        assertEquals(List.of(), new ArrayList<>(def.getLinkErrors()));
        for (String io : new String[] { "var_relay", "var_setpoint", "var_power" })
            assertTrue(((ModbusIO) def.getNode(io)).isReceiver(), io);
        assertEquals(500, ((ModbusIO) def.getNode("var_setpoint")).getMax().intValue());
    }
}
