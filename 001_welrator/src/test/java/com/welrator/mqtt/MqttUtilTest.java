/*
 * Checks MqttUtil's topic filter matching and its topic and prefix validity rules. As the cases
 * show, "#" matches any remainder, including zero further levels, but not an empty topic. "+"
 * matches exactly one level, and leading or trailing slashes create empty levels that must match
 * too. prefixMatch compares plain string prefixes.
 */
package com.welrator.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MqttUtilTest {

    @Test
    void topicMatch() {
        assertTrue(MqttUtil.topicMatch("#", "baba"));
        assertTrue(MqttUtil.topicMatch("a/#", "a/b/c"));
        assertFalse(MqttUtil.topicMatch("x/#", "a/b"));
        assertTrue(MqttUtil.topicMatch("+", "baba"));
        assertFalse(MqttUtil.topicMatch("+", "baba/yaga"));
        assertTrue(MqttUtil.topicMatch("/+/yaga", "/baba/yaga"));
        assertTrue(MqttUtil.topicMatch("baba/+", "baba/yaga"));
        // The trailing slash adds an empty third level that "baba/+" does not cover.
        assertFalse(MqttUtil.topicMatch("baba/+", "baba/yaga/"));
        assertFalse(MqttUtil.topicMatch("+/x", "a"));
        assertFalse(MqttUtil.topicMatch("a/b", "a/c"));
        assertFalse(MqttUtil.topicMatch("#", ""));
        assertTrue(MqttUtil.prefixMatch("home/", "home/lamp"));
        assertFalse(MqttUtil.prefixMatch("home/", "hom"));
    }

    @Test
    void filterLongerThanTheTopicDoesNotMatchIt() {
        assertFalse(MqttUtil.topicMatch("home/light/1", "home/light"));
        // "#" also matches zero levels, so the parent topic itself matches.
        assertTrue(MqttUtil.topicMatch("home/light/#", "home/light"));
    }

    @Test
    void topicAndPrefixValidity() {
        assertTrue(MqttUtil.isTopicValid("a/b"));
        assertTrue(MqttUtil.isTopicValid("/a"));
        // Rejected topics are: empty, an empty inner level, a trailing slash, wildcards, leading
        // or trailing spaces, and a non-ASCII character.
        for (String bad : new String[] {"", "a//b", "a/", "a/+", "a/#", " a", "a ", "a/\u00e9"})
            assertFalse(MqttUtil.isTopicValid(bad), bad);
        assertTrue(MqttUtil.isPrefixValid(""));
        assertTrue(MqttUtil.isPrefixValid("a/"));
        // A prefix may be empty or end in a slash, but it may not hold a wildcard.
        assertFalse(MqttUtil.isPrefixValid("a/+"));
    }
}
