/*
 * Helpers for MQTT topic strings and for wiping retained messages. prefixMatch and topicMatch
 * compare a topic against a plain prefix or against a filter with '+' and '#' wildcards.
 * isTopicValid rejects wildcards, control and non-ASCII characters, and empty inner levels.
 * topicRemoveAll runs a TopicRemover thread that subscribes to a filter and overwrites each
 * retained message with an empty retained one until deletions stop for a timeout.
 */
package com.welrator.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttUtil {

    /**
     * Returns true if topic starts with prefix.
     * An empty or null prefix matches any non-null topic.
     */
    public static boolean prefixMatch(CharSequence prefix,
                                      CharSequence topic)
    {
        int len = prefix != null ? prefix.length() : 0;
        if (len == 0)
            return topic != null;

        if (topic == null)
            return false;

        int tlen = topic.length();
        if (tlen < len)
            return false;

        for (int i = 0; i < len; i++)
        {
            if (prefix.charAt(i) != topic.charAt(i))
                return false;
        }

        return true;
    }

    public static boolean topicMatch(CharSequence pattern, CharSequence topic)
    {
        return topicMatch(pattern, 0, topic, 0);
    }

    public static boolean isTopicValid(CharSequence topic, boolean isPrefix)
    {
        if (topic == null || topic.length() == 0)
            return isPrefix;

        // empty tracks whether the current level has seen a printable non-space character; a space
        // may not open a level.
        boolean empty = true;
        char ch = 0;
        for (int i=0; i < topic.length(); i++)
        {
            ch = topic.charAt(i);
            switch (ch)
            {
                case '#':
                case '+':
                    return false;
                case ' ':
                    if (empty)
                        return false;
                    break;
                case '/':
                    // A slash at index 0 is allowed, but one that closes an empty level is not, so
                    // "a//b" is rejected while "/a" passes.
                    if (i > 0 && empty)
                        return false;
                    empty = true;
                    break;
                default:
                    if (ch >= 0x20 && ch <= 0x7e)
                    {
                        empty = false;
                        break;
                    }

                    return false;
            }
        }

        // A prefix may end with '/' or a space, but a full topic may end with neither; for
        // example, "a/" is a valid prefix but an invalid topic.
        if (isPrefix)
            return true;

        return !empty && ch != ' ';
    }

    public static boolean isTopicValid(CharSequence topic)
    {
        return isTopicValid(topic, false);
    }

    public static boolean isPrefixValid(CharSequence prefix)
    {
        return isTopicValid(prefix, true);
    }

    /**
     * Walks the pattern from fromPat while advancing fromTop through the topic; a null string, or
     * either string already exhausted at its start index, gives false. The match succeeds when a
     * '#' is reached, when a final '+' consumes the last level, or when both strings end together.
     */
    public static boolean topicMatch(CharSequence pattern, int fromPat,
                                     CharSequence topic, int fromTop)
    {
        if (pattern == null || topic == null)
            return false;

        int lpat = pattern.length();
        if (lpat <= fromPat)
            return false;

        int ltop = topic.length();
        if (ltop <= fromTop)
            return false;

        char pch, tch;
        for (int ppos = fromPat; ppos < lpat; ppos++)
        {
            pch = pattern.charAt(ppos);
            switch (pch)
            {
                case '#':
                    // matches any string
                    return true;

                case '+':
                    // matches any string till nearest '/' or EOS

                    for (; fromTop < ltop; fromTop++)
                    {
                        tch = topic.charAt(fromTop);
                        if (tch == '/')
                            break;
                    }

                    // stopped at '/', continue with the rest of the pattern
                    if (fromTop < ltop)
                        break;

                    // A '+' that used up the rest of the topic must be the last pattern character;
                    // for example, "a/+/b" against "a/x" fails here.
                    if (ppos < lpat -1)
                        return false;

                    // got to the end of the pattern, so, we are ok.
                    return true;

                default:
                    // If the topic ran out, only a final "/#" is left to match ("a/#" covers "a").
                    if (fromTop < ltop)
                    {
                        tch = topic.charAt(fromTop++);
                        if (pch != tch)
                            return false;
                    }
                    else if (pch != '/' || ppos != lpat - 2 || pattern.charAt(lpat - 1) != '#')
                        return false;

                    break;
            }
        }

        // The pattern is exhausted, so the match holds only if the topic is too: "baba/+" fails on
        // "baba/yaga/" because the trailing '/' is left over, while "baba/+/" matches it.
        return fromTop >= ltop;
    }

    private static class TopicRemover implements Runnable, IMqttMessageListener
    {
        MqttAsyncClient mqtt;
        String filter;
        /**
         * Holds -1 until messageArrived clears the first retained message; after that it holds the
         * time of the latest deletion.
         */
        long lastDeletedTime = -1;
        long stopOnIdleTimeout;

        TopicRemover(MqttAsyncClient mqtt, String filter, long stopOnIdleTimeout) {
            this.mqtt = mqtt;
            this.filter = filter;
            this.stopOnIdleTimeout = stopOnIdleTimeout;
        }

        @Override
        public void run() {
            try {
                mqtt.subscribe(filter, 1, this);

                long delta;
                // Wakes every stopOnIdleTimeout ms and stops if nothing was ever deleted or the
                // last deletion is at least that old; with 500 ms, a deletion 300 ms earlier keeps
                // it running one more round.
                while (true) {
                    Thread.sleep(stopOnIdleTimeout);
                    if (lastDeletedTime < 0)
                        break;

                    delta = System.currentTimeMillis() - lastDeletedTime;
                    if (delta >= stopOnIdleTimeout)
                        break;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // do nothing
            } finally {
                // Unsubscribing in finally ends the deletions whether the loop stopped on idle, on
                // interruption or on a subscribe error.
                try {
                    mqtt.unsubscribe(filter);
                } catch (MqttException dummyex) {
                    dummyex.printStackTrace();
                }
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Only retained messages that carry a payload are cleared, so the empty clearing
            // message published here causes no further publish if it is delivered back.
            if (!message.isRetained())
                return;

            if (message.getPayload() == null || message.getPayload().length == 0)
                return;

            try {
                // Publishing an empty retained payload is how MQTT removes a retained message from
                // the broker.
                mqtt.publish(topic, new byte[0], 1, true);
                lastDeletedTime = System.currentTimeMillis();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean topicRemoveAll(MqttAsyncClient mqtt, String topic, long stopOnIdleTimeout)
    {
        if (!mqtt.isConnected())
            return false;

        if (topic == null)
            return false;

        topic = topic.trim();
        if (topic.isEmpty())
            return false;

        // A filter without wildcards is widened to its whole subtree: "home/lamp" becomes
        // "home/lamp/#" and "home/" becomes "home/#".
        if (topic.indexOf('#') < 0 && topic.indexOf('+') < 0)
        {
            if (topic.charAt(topic.length()-1) != '/')
                topic += "/#";
            else
                topic += "#";
        }

        if (stopOnIdleTimeout < 500)
            stopOnIdleTimeout = 500;


        Thread t = new Thread(new TopicRemover(mqtt, topic, stopOnIdleTimeout));
        t.start();

        try {
            // Waits at most 10 s and returns true only if the remover finished by then; the
            // interrupt in finally makes a remover that is still running unsubscribe and exit.
            t.join(10000);
            return !t.isAlive();
        } catch (InterruptedException e) {
            // do nothing
        } finally {
            t.interrupt();
        }

        return false;
    }

    private static void test(String pattern, String topic)
    {
        System.out.println("pat='" + pattern + "', top='" + topic + "', match=" + topicMatch(pattern, topic));
    }

    public static void main(String[] argv)
    {
        test("#", "baba");
        test("+", "baba");
        test("+/yaga", "baba/yaga");
        test("/+/yaga", "/baba/yaga");
        test("baba/+", "baba/yaga");
        test("baba/+", "baba/yaga/");
        test("baba/+/", "baba/yaga/");
    }
}
