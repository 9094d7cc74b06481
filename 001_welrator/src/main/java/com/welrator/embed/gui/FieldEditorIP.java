package com.welrator.embed.gui;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.net.UnknownHostException;

/**
 * A text editor for a dotted-quad IPv4 address, each part 0..255.
 */
public class FieldEditorIP extends FieldEditorText {

    /**
     * One part 0..255 without leading zeros: "10" matches, "010" and "256" do not.
     */
    private static final String OCTET = "(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    public FieldEditorIP() {

        super();
        setValidator(OCTET + "(?:\\." + OCTET + "){3}");
    }

    /**
     * Null for empty or invalid text. The validated text is a literal, so no name lookup is done.
     */
    public Inet4Address getIPValue() {

        if(isValueEmpty() || !isValueValid())
            return null;
        try {
            // A valid dotted-quad literal parses to an Inet4Address, so the cast holds.
            return (Inet4Address)InetAddress.getByName(getText());
        } catch(UnknownHostException ex) {
            return null;
        }
    }
}
