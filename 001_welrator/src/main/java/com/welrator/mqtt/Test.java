/*
 * Interactive console check of the MQTT integration: builds a project with an external broker
 * device and a client with one subscriber and one publisher, saves it and starts it. Keys read
 * from standard input then drive a channel taken from the device's service by hand: c connects, d
 * releases, s subscribes, t publishes raw bytes, p sets the publisher's variable, and q or x
 * quits. The channel is obtained on the first c and released on d or at exit, before the project
 * stops.
 */
package com.welrator.mqtt;

import com.welrator.eib.ExtDeviceMqtt;
import com.welrator.eib.ExtServiceMqtt;
import com.welrator.eib.MqttCli;
import com.welrator.eib.MqttCliPub;
import com.welrator.eib.MqttCliSub;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;
import com.welrator.eib.ctrl.ConsumerHelper;

import java.io.IOException;

public class Test {

    public void test(String host, int port, String login, String password) {
        Project prj = new Project("mqttTest");
        ExtServiceMqtt mqttSvc = null;
        Variable varSub = null, varPub = null;
        try {
            // Any setup failure, including an AssertionError when assertions are enabled, ends the
            // test before anything is saved or started.
            ExtDeviceMqtt mqttDev = (ExtDeviceMqtt) ExtDeviceMqtt.newInstance("External MQTT Broker",
                    host, "some description");
            assert mqttDev != null;

            mqttDev.setAddressAsText(host);
            mqttDev.setPort(port);
            mqttDev.setLogin(login);
            mqttDev.setPassword(password);
            mqttDev.setPrefix("user/");
            prj.addExtDevice(mqttDev);

            // The first service the device offers is used both by the client and for the manual
            // channel below.
            mqttSvc = (ExtServiceMqtt)mqttDev.getServices().next();
            assert mqttSvc != null;

            MqttCli mqttCli = new MqttCli("test_cli", "some description");
            mqttCli.setPrefix("esp8266/");
            prj.addMqttCli(mqttCli);
            mqttCli.setService(mqttSvc);

            MqttCliSub sub = new MqttCliSub("sub", "some description");
            sub.setTopic("ambient");
            sub.setPacketMatcher(".*");
            sub.setResultExpression("return (double)argv[0];");
            mqttCli.addSubscriber(sub);
            varSub = sub.getVariable();
            assert varSub != null;

            MqttCliPub pub = new MqttCliPub("pub", "some description");
            pub.setTopic("tralala");
            mqttCli.addPublisher(pub);
            varPub = pub.getVariable();
            assert varPub != null;
        } catch (Throwable t) {
            System.err.println("Unable to setup test project! " + t.getMessage());
            t.printStackTrace();
            return;
        }

        // A failed save is only printed, and the test still starts the project.
        try {
            prj.saveProject("mqtt-test-prj.xml");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Prints every value delivered to the subscriber's variable, declaring VarDef.ANY as its
        // input definition.
        varSub.addConsumer(new ConsumerHelper(null) {
            @Override
            public VarDef getInDef() {
                return VarDef.ANY;
            }

            @Override
            protected void onData(long hint, Object data) {
                System.out.println("varSub.onData( data=" + data + " )");
            }
        });

        if (!prj.start(true))
        {
            System.out.println("Unable to start project!");
            return;
        }

        try {
            MqttChannel ch = null;

            int b;
            while (true) {

                try {
                    // Reads one byte at a time, so the newline after each key is also read and
                    // falls through the switch unmatched.
                    b = System.in.read();
                }
                catch (IOException ioe) {
                    break;
                }

                if (b == 'q' || b == 'x' || b == 'Q' || b == 'X')
                    break;
                switch (b) {
                    case 'c':
                        // The channel is fetched once and reused for later connects until d
                        // releases it.
                        if (ch == null)
                            ch = (MqttChannel)mqttSvc.getChannel(false);
                        ch.connect();
                        break;
                    case 'd':
                        if (ch != null) {
                            mqttSvc.releaseChannel(ch);
                            ch = null;
                        }
                        break;
                    case 's':
                        // s and t need a channel from an earlier c; without one they do nothing.
                        if (ch != null) {
                            ch.subscribe("tralala", new MqttChannel.SubscriptionHandler()
                            {
                                @Override
                                public void onReceive(String topic, byte[] message) {
                                    System.out.println("received: " + new String(message));
                                }
                            });
                        }

                        break;
                    case 't':
                        if (ch != null) ch.publish("tralala", "test data".getBytes(), false, 0);
                        break;

                    case 'p':
                        // p publishes through the project's publisher variable rather than through
                        // the raw channel.
                        varPub.setData("some data");
                        break;
                }
            }

            // Releasing here, as d does, leaves no channel held when the project stops.
            if (ch != null) {
                mqttSvc.releaseChannel(ch);
                ch = null;
            }

            prj.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
            prj.stop();
        }
    }

    /**
     * Missing arguments fall back to defaults, and a non-numeric port makes parseInt throw before
     * the test starts; the test itself runs on a separate thread.
     */
    public static void main(String[] args) {
        if (args.length == 0)
            System.err.println("Usage: Test [host [port [login [password]]]] (default broker.example 1883 user <password>)");
        String host = args.length > 0 ? args[0] : "broker.example";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        String login = args.length > 2 ? args[2] : "user";
        String password = args.length > 3 ? args[3] : "<password>";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Test test = new Test();
                test.test(host, port, login, password);
            }
        }).start();
    }
}
