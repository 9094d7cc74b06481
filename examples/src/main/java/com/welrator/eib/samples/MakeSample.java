/*
 * Builds one Project in memory with the project's own API and saves it as XML to the path in the
 * first argument, or to the default path. Objects are created in this order: topology and group
 * addresses, variables, a scheduled load, a logic block and a UI button. After those come the
 * external devices and the remotes, serial links, VanDef, Modbus, MQTT and BACnet settings that
 * hang off them. Links join objects by id and port name. The two loops over prj.getExtDevices()
 * only find devices added before them.
 */
package com.welrator.eib.samples;

import com.welrator.eib.Area;
import com.welrator.eib.Device;
import com.welrator.eib.DeviceObject;
import com.welrator.eib.DeviceObject2SubGroup;
import com.welrator.eib.ExtDevice;
import com.welrator.eib.ExtDeviceGlobalCache;
import com.welrator.eib.IrCommand;
import com.welrator.eib.IrRemote;
import com.welrator.eib.ExtDeviceSer2Net;
import com.welrator.eib.ExtService;
import com.welrator.eib.ExtServiceTCPClient;
import com.welrator.eib.ExtServiceModbus;
import com.welrator.eib.ExtServiceMqtt;
import com.welrator.eib.ModbusDev;
import com.welrator.eib.MqttCli;
import com.welrator.eib.MqttCliPub;
import com.welrator.eib.MqttCliSub;
import com.welrator.eib.Line;
import com.welrator.eib.LoadDef;
import com.welrator.eib.LoadDefIface;
import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Namespace;
import com.welrator.eib.Project;
import com.welrator.eib.Schedule;
import com.welrator.eib.SerialComm;
import com.welrator.eib.SerialCommReceiver;
import com.welrator.eib.SerialCommTransmitter;
import com.welrator.eib.SubGroup;
import com.welrator.eib.TimeAbs;
import com.welrator.eib.VDevice;
import com.welrator.eib.VLink;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;
import com.welrator.eib.ctrl.Inverter;
import com.welrator.eib.ui.ButOnOff;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eibbus.data.EibType;
import com.welrator.vantage.VanDef;
import com.welrator.vantage.VanXmlParser;
import com.welrator.modbus.def.ModbusXmlParser;

import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Makes the sample project 001_welrator/samples/sample.prj.xml with the project's own API: the
 * plainest project that has each kind of object that Project.main and the controller use.
 * Usage: MakeSample [file]
 */
public class MakeSample
{
    // KNX datapoint types: main type in bits 8-15 (see EibTypeDef)
    static EibType type(int main, int sub) {
        // Both values carry the main type shifted into bits 8-15; the first ends in 0xFF, the
        // second in the sub type. For example, type(9, 1) gives 0x09FF (2559) and 0x0901 (2305),
        // and a main type above 255 runs past bit 15.
        return EibType.Helper.makeEibType((main << 8) | 0xFF, (main << 8) | sub);
    }

    public static void main(String[] args) throws Exception {
        // The output file's folder is also where vantage.dc and meter.modbus.xml are read from, so
        // both must sit beside it.
        String file = args.length > 0 ? args[0] : "001_welrator/samples/sample.prj.xml";
        Project prj = new Project("Sample");

        // topology: one area, one line, a switch actuator, a room controller and two valves
        Area area = new Area("Building", "Sample area", 1);
        prj.addArea(area);
        Line line = new Line("Ground floor", "Sample line", 1);
        area.addLine(line);
        Device actuator = new Device("Switch actuator", "2 channels", 1);
        Device room = new Device("Room controller", "Bathroom", 2);
        Device valve1 = new Device("Valve 1", "Bathroom heating", 3);
        Device valve2 = new Device("Valve 2", "Bathroom cooling", 4);
        line.addDevice(actuator);
        line.addDevice(room);
        line.addDevice(valve1);
        line.addDevice(valve2);
        // Each object's type matches the sub group it is linked to further down. For example,
        // light and sgLight are both type(1, 1), and heater and cooler share type(5, 1) with the
        // two valve groups.
        DeviceObject light = new DeviceObject(557240, "Light", 0, type(1, 1), true, true);
        DeviceObject dimmer = new DeviceObject("Dimming", 1, type(3, 7), false, true);
        DeviceObject temperature = new DeviceObject(69324, "Room temperature", 0, type(9, 1), true, false);
        DeviceObject upDown = new DeviceObject(71340, "Set point up/down", 1, type(1, 8), false, true);
        DeviceObject heater = new DeviceObject(557242, "Valve position", 0, type(5, 1), true, true);
        DeviceObject cooler = new DeviceObject(557278, "Valve position", 0, type(5, 1), true, true);
        actuator.addObject(light);
        actuator.addObject(dimmer);
        room.addObject(temperature);
        room.addObject(upDown);
        valve1.addObject(heater);
        valve2.addObject(cooler);

        // groups: 1/1/1 switch, 1/1/2 dimming, 1/2/1 and 1/2/2 percentage, 1/2/3 temperature, 1/2/4 up/down
        MainGroup main = new MainGroup("Bathroom", "Sample main group", 1);
        prj.addGroup(main);
        MidGroup lights = new MidGroup("Lights", null, 1);
        MidGroup climate = new MidGroup("Climate", null, 2);
        main.addMidGroup(lights);
        main.addMidGroup(climate);
        // Sub group numbers restart in each mid group: Heating valve and Light on/off are both 1,
        // giving 1/2/1 and 1/1/1.
        SubGroup sgLight = new SubGroup("Light on/off", null, 1, type(1, 1));
        SubGroup sgDim = new SubGroup("Light dimming", null, 2, type(3, 7));
        SubGroup sgHeat = new SubGroup("Heating valve", null, 1, type(5, 1));
        SubGroup sgCool = new SubGroup("Cooling valve", null, 2, type(5, 1));
        SubGroup sgTemp = new SubGroup("Temperature", null, 3, type(9, 1));
        SubGroup sgUpDown = new SubGroup("Set point up/down", null, 4, type(1, 8));
        lights.addSubGroup(sgLight);
        lights.addSubGroup(sgDim);
        climate.addSubGroup(sgHeat);
        climate.addSubGroup(sgCool);
        climate.addSubGroup(sgTemp);
        climate.addSubGroup(sgUpDown);
        light.addSubGroupLink(new DeviceObject2SubGroup(light, sgLight, true, true));
        dimmer.addSubGroupLink(new DeviceObject2SubGroup(dimmer, sgDim, true, true));
        heater.addSubGroupLink(new DeviceObject2SubGroup(heater, sgHeat, true, true));
        cooler.addSubGroupLink(new DeviceObject2SubGroup(cooler, sgCool, true, true));
        temperature.addSubGroupLink(new DeviceObject2SubGroup(temperature, sgTemp, true, true));
        upDown.addSubGroupLink(new DeviceObject2SubGroup(upDown, sgUpDown, true, true));

        // a namespace with variables
        Namespace ns = new Namespace("home", "Sample variables");
        prj.addNamespace(ns);
        Variable setPoint = new Variable("setpoint", "Wanted room temperature", VarDef.FLOAT);
        setPoint.setInitValue(Double.valueOf(21.5));
        ns.addVariable(setPoint);
        ns.addVariable(new Variable("away", "Nobody at home", VarDef.BOOL));

        // a load with a daily schedule: the light on at 18:30
        LoadDef load = new LoadDef("Evening light", sgLight, LoadDefIface.T_OnOff);
        prj.addLoadDef(load);
        // The schedule names its load by id and is then set on that load, so the two refer to each
        // other.
        Schedule schedule = new Schedule(load.getId(), Schedule.TYPE_DAYLY, 0);
        // Calendar.getInstance starts from the current date and time, so setting hour, minute and
        // second gives today at 18:30:00.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 18);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        schedule.setTimeAbs(new TimeAbs(at));
        schedule.setValue(Integer.valueOf(1));
        schedule.setEnabled(true);
        load.setSchedule(schedule);

        // a logic block: the variable home.negated gets the temperature negated
        Variable negated = new Variable("negated", "Temperature negated by the block", VarDef.FLOAT);
        ns.addVariable(negated);
        // The inverter gets its name before it is wrapped; the links use the VDevice's id, not the
        // inverter.
        Inverter inverter = new Inverter();
        inverter.setDevName("invert");
        VDevice vdInverter = new VDevice(inverter);
        prj.addVDevice(vdInverter);
        // A link runs from a source id and port to a target id and port. Sub groups and variables
        // pass null for the port, while the block names In and Out.
        prj.addVLink(new VLink(sgTemp.getId(), null, vdInverter.getId(), "In"));
        prj.addVLink(new VLink(vdInverter.getId(), "Out", negated.getId(), null));

        // a UI component: an on/off button for the light
        UIComponent button = prj.newUIComponent(ButOnOff.class);
        // These are two links in opposite directions: the group's value reaches the button's in
        // port, and the button's out port writes back to the same group.
        prj.addVLink(new VLink(sgLight.getId(), null, button.getVirtualPeerId(), "in"));
        prj.addVLink(new VLink(button.getVirtualPeerId(), "out", sgLight.getId(), null));

        // external devices, all on this machine
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // The first three entries of each row go to ExtDevice.newInstance as they stand, and the
        // first also forms the description, e.g. MQTT on this machine.
        String[][] ext = {
            { "MQTT", "External MQTT Broker", "Broker" },
            { "ModBus", "Remote ModBus Ports", "Meter" },
            { "RS232 Port", "Remote RS232 Ports", "Serial" },
            { "IP Socket", "TCP Client", "Socket" },
        };
        for (String[] e : ext) {
            ExtDevice dev = ExtDevice.newInstance(e[0], e[1], e[2], e[0] + " on this machine");
            // The call goes through reflection because dev's static type is ExtDevice. getMethod
            // finds a public setAddress(InetAddress) on the runtime class, or throws
            // NoSuchMethodException.
            dev.getClass().getMethod("setAddress", InetAddress.class).invoke(dev, local);
            prj.addExtDevice(dev);
        }

        // a GlobalCache GC-100-12 (the GC100Device stand-in, commands on 4998): an IR remote on
        // 4:1 with a GC-IRE and a Pronto code (variables TV.power, TV.mute), and a serial link on
        // RS232 1:1 to the Sherwood receiver emulator behind it: Amp.cmd sends a command number,
        // Amp.display gets the text of the status it answers
        ExtDeviceGlobalCache gc = (ExtDeviceGlobalCache) ExtDevice.newInstance("Global-Cache", "GC-100-12", "GC100",
                "GC-100 on this machine");
        // The cast to ExtDeviceGlobalCache allows a direct setAddress call here. The cast throws
        // ClassCastException if newInstance returns some other class for these arguments.
        gc.setAddress(local);
        prj.addExtDevice(gc);
        IrRemote tv = new IrRemote("TV", "IR remote on GC-100 4:1");
        prj.addIrRemote(tv);
        // Services are found by name, so these strings must equal the names the device gives its
        // IR and RS232 services.
        tv.setService(gc.getServiceByName("IR on 4:1"));
        IrCommand power = new IrCommand("power", "GC-IRE code");
        power.setTextCommand("GC-IRE,38000,22,42A,54,42AAA,22,73,54,73AB,23,1760");
        tv.addCommand(power);
        IrCommand mute = new IrCommand("mute", "Pronto code");
        mute.setTextCommand("0000 006D 0000 0004 0157 00AC 0015 0016 0015 0041 0015 0689");
        tv.addCommand(mute);
        SerialComm amp = new SerialComm("Amp", "Sherwood receiver on GC-100 RS232 1:1");
        prj.addSerialComm(amp);
        amp.setService(gc.getServiceByName("RS232 on 1:1"));
        SerialCommTransmitter ampCmd = new SerialCommTransmitter("cmd", "Command number: 1 power on, 2 standby");
        ampCmd.setType(VarDef.INT);
        // The packet is two fixed bytes, then the argument, then the low byte of the sum of those
        // three. For arg 1 the last byte is 0x83 + 0x45 + 1 = 0xC9.
        ampCmd.setPacketExpression("{ byte p[] = { (byte)0x83, (byte)0x45, (byte)arg, (byte)(0x83 + 0x45 + arg) }; return p; }");
        amp.addTransmitter(ampCmd);
        SerialCommReceiver ampDisplay = new SerialCommReceiver("display", "Display text of the status");
        // A match is 28 bytes: three fixed, 13 captured and 12 more. The result expression trims
        // argv[1], the captured text.
        ampDisplay.setPacketMatcher("\\x83\\x45\\x18([\\x00-\\xff]{13})[\\x00-\\xff]{12}");
        ampDisplay.setResultExpression("=argv[1].trim()");
        amp.addReceiver(ampDisplay);

        // ser2net, TCP client and Vantage (issue 33), on the stand-ins ser2net.Ser2NetDaemon (control
        // port 3999, data ports 4000-4003 echo) and vantage.VantageController (3001): ser2net's COM1
        // and the TCP client (to data port 4001) each send their "send" variable and set "received"
        // from the echo; the Vantage design comes from samples/vantage.dc, its load 5 linked to
        // home.light_set and home.light_level
        for (Iterator<?> it = prj.getExtDevices(); it.hasNext(); ) {
            ExtDevice dev = (ExtDevice) it.next();
            // An ExtDeviceSer2Net gets the control port 3999 and a text link on COM1. Any other
            // device with a service named TCP Client gets port 4001 and a link on that service.
            // The instanceof test comes first, so a ser2net device never takes the second branch.
            if (dev instanceof ExtDeviceSer2Net) {
                ((ExtDeviceSer2Net) dev).setPort(3999);
                echoLink(prj, "ser2net", dev.getServiceByName("COM1"));
            } else if (dev.getServiceByName("TCP Client") != null) {
                ((ExtServiceTCPClient) dev.getServiceByName("TCP Client")).setPort(4001);
                echoLink(prj, "tcp", dev.getServiceByName("TCP Client"));
            }
        }
        // For a bare output file name, getParentFile is null and the vantage.dc path resolves
        // against the working directory.
        VanDef vantage = VanXmlParser.parseVantageDef(new File(new File(file).getParentFile(), "vantage.dc"));
        vantage.setName("Vantage");
        vantage.setHost("127.0.0.1");
        vantage.setPort(3001);
        prj.addVantage(vantage);
        Variable lightSet = new Variable("light_set", "Vantage ceiling light: level to set", VarDef.FLOAT);
        Variable lightLevel = new Variable("light_level", "Vantage ceiling light: level reported", VarDef.FLOAT);
        ns.addVariable(lightSet);
        ns.addVariable(lightLevel);
        // The VanDef end names its ports Load5.set and Load5.status, while the variables pass null
        // as in the other links.
        prj.addVLink(new VLink(lightSet.getId(), null, vantage.getId(), "Load5.set"));
        prj.addVLink(new VLink(vantage.getId(), "Load5.status", lightLevel.getId(), null));
        // A Modbus meter (definition beside the sample) on the Modbus device's port MB1 (1502),
        // an MQTT client on the broker device (1883) and BACnet with the evening light as object 1
        ExtServiceModbus mb1 = null;
        ExtServiceMqtt broker = null;
        // Scans every service of every added device. mb1 becomes the Modbus service on port 1502,
        // and broker the last MQTT service seen. If none matches, the variable stays null and
        // setService receives that null.
        for (Iterator<?> it = prj.getExtDevices(); it.hasNext(); ) {
            for (Iterator<?> svcs = ((ExtDevice) it.next()).getServices(); svcs.hasNext(); ) {
                Object svc = svcs.next();
                if (svc instanceof ExtServiceModbus && ((ExtServiceModbus) svc).getPort() == 1502) mb1 = (ExtServiceModbus) svc;
                if (svc instanceof ExtServiceMqtt) broker = (ExtServiceMqtt) svc;
            }
        }
        File def = new File(new File(file).getParentFile(), "meter.modbus.xml");
        // The meter definition is parsed from meter.modbus.xml beside the output file, and the
        // meter is addressed as unit 1.
        ModbusDev meter = new ModbusDev("Meter", ModbusXmlParser.parseModbusDef(def));
        meter.setUnitId(1);
        prj.addModbusDev(meter);
        meter.setService(mb1);
        MqttCli sensors = new MqttCli("Sensors", "Sample MQTT client");
        // As the descriptions read, the prefix and a topic give the full topic, e.g. sample/ and
        // temperature give sample/temperature.
        sensors.setPrefix("sample/");
        prj.addMqttCli(sensors);
        sensors.setService(broker);
        MqttCliSub temp = new MqttCliSub("temperature", "Outdoor temperature from sample/temperature");
        temp.setTopic("temperature");
        // The matcher has no group, so the result casts argv[0], the whole match of an optional
        // minus followed by digits or dots, to double.
        temp.setPacketMatcher("-?[0-9.]+");
        temp.setResultExpression("return (double)argv[0];");
        sensors.addSubscriber(temp);
        MqttCliPub cmd = new MqttCliPub("command", "Published to sample/command");
        cmd.setTopic("command");
        sensors.addPublisher(cmd);
        // BACnet is switched on through project storage with device id 12345, and the evening
        // light's load becomes object 1.
        prj.storageSet("eib.bacnet.server", Boolean.TRUE);
        prj.storageSet("eib.bacnet.device.id", Integer.valueOf(12345));
        load.setBacNetObjectNumber(1);
        load.setBacNetObjectType(192); // a BACnet value object: read and written over BACnet

        prj.saveProject(file);
        System.out.println("Saved " + file);
    }

    /** A serial link on the service: text set to NAME.send goes out with CR; a line back sets NAME.received. */
    static void echoLink(Project prj, String name, ExtService service) throws Exception {
        // The name becomes the prefix of the link's variables, e.g. tcp.send and tcp.received.
        SerialComm link = new SerialComm(name, "Text link over " + service.getName());
        link.setService(service);
        prj.addSerialComm(link);
        SerialCommTransmitter send = new SerialCommTransmitter("send", "Text to send");
        send.setType(VarDef.STRING);
        // Sending hi puts hi followed by CR on the wire.
        send.setPacketExpression("=arg + \"\\r\"");
        link.addTransmitter(send);
        SerialCommReceiver received = new SerialCommReceiver("received", "Last line received");
        // A line is one or more characters other than CR and LF, ending in CR. An echo of hi
        // followed by CR sets received to hi, the captured group.
        received.setPacketMatcher("([^\\r\\n]+)\\r");
        received.setResultExpression("=argv[1]");
        link.addReceiver(received);
    }
}
