/*
 * Reads a ZIP project export from ETS and turns one of its installations into a Project. The
 * constructor parses each entry named P-<id>/0.xml, with external entities and DTD loading turned
 * off, and keeps every Installation element it finds. The ZIP is closed before the constructor
 * returns; the kept DOM elements stay in memory. loadInstallation walks one kept element twice:
 * first Area, Line and DeviceInstance build the topology, then each GroupAddress is filed under
 * main and middle groups. Those groups are created the first time their address bits come up.
 */
package com.welrator.eib.ets4;

import com.welrator.eib.Area;
import com.welrator.eib.Device;
import com.welrator.eib.EibException;
import com.welrator.eib.Line;
import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;
import com.welrator.eibbus.data.EibType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports an ETS4/ETS5 project export (.knxproj, a ZIP of XML files). The installations are read
 * from the project's 0.xml; loadInstallation builds a Project with the topology (areas, lines,
 * devices) and the group addresses of one of them.
 */
public class Ets4Import
{
    /**
     * Group 1 is the main DPT number and group 2 the optional subtype, so both DPT-1 and DPST-9-1
     * match.
     */
    private static final Pattern DPT = Pattern.compile("DPS?T-(\\d+)(?:-(\\d+))?");

    private final String name;
    private final List<Element> installations = new ArrayList<Element>();

    public Ets4Import(File file) throws IOException
    {
        // Only a trailing .knxproj is removed, so Home.knxproj gives Home.
        name = file.getName().replaceFirst("\\.knxproj$", "");
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Only the 0.xml of a top-level P- folder is read; every other entry is skipped.
                if (!entry.getName().matches("P-[^/]+/0\\.xml")) continue;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // These settings stop the parser from fetching external entities or DTDs that the
                // document names.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                Document doc = dbf.newDocumentBuilder()
                        .parse(zip.getInputStream(entry));
                for (Node n : elements(doc.getDocumentElement(), "Installation")) {
                    installations.add((Element)n);
                }
            }
        } catch (IOException ioe) {
            // I/O errors pass through unchanged; parser and configuration failures are wrapped as
            // IOException with the file named.
            throw ioe;
        } catch (Exception e) {
            throw new IOException("Unable to read ETS project " + file + ": " + e.getMessage(), e);
        }
        // An archive without any installation is refused here, so a built object always has index
        // 0.
        if (installations.isEmpty()) {
            throw new IOException("No installation in ETS project " + file);
        }
    }

    /**
     * Builds a project from the installation with the given index.
     */
    public Project loadInstallation(int index) throws IOException
    {
        // An index out of range throws IndexOutOfBoundsException rather than IOException.
        Element inst = installations.get(index);
        String instName = inst.getAttribute("Name");
        // For example, Home.knxproj with installation Main gives "Home - Main", and an empty Name
        // gives just "Home".
        Project prj = new Project(instName.isEmpty() ? name : name + " - " + instName);
        try {
            for (Node a : elements(inst, "Area")) {
                Area area = new Area(attr(a, "Name"), attr(a, "Description"), num(a, "Address"));
                prj.addArea(area);
                for (Node l : elements(a, "Line")) {
                    Line line = new Line(attr(l, "Name"), attr(l, "Description"), num(l, "Address"));
                    area.addLine(line);
                    for (Node d : elements(l, "DeviceInstance")) {
                        // devices not yet given an address in ETS have none
                        if (attr(d, "Address").isEmpty()) continue;
                        line.addDevice(new Device(attr(d, "Name"), attr(d, "Description"), num(d, "Address")));
                    }
                }
            }
            Map<Integer, MainGroup> mains = new HashMap<Integer, MainGroup>();
            Map<Integer, MidGroup> mids = new HashMap<Integer, MidGroup>();
            for (Node g : elements(inst, "GroupAddress")) {
                int ga = num(g, "Address");
                Node range = g.getParentNode();
                Node top = range.getParentNode();
                // With two GroupRange levels, the outer range names the main group and the inner
                // one the middle group. With one level, that range names the main group and the
                // middle group gets an empty name and description.
                boolean nested = "GroupRange".equals(top.getNodeName());
                // ga is main/mid/sub in 5/3/8 bits. For 2/3/10, ga = 2<<11 | 3<<8 | 10 = 4874, so
                // the main key is 4874>>11 = 2. The middle key is 4874>>8 = 19, which still holds
                // the main bits, so middle groups of different mains never share a key. The middle
                // number is 19&7 = 3 and the sub number is 4874&0xFF = 10.
                MainGroup main = mains.get(ga >> 11);
                if (main == null) {
                    Node mainRange = nested ? top : range;
                    main = new MainGroup(attr(mainRange, "Name"), attr(mainRange, "Description"), ga >> 11);
                    prj.addGroup(main);
                    mains.put(ga >> 11, main);
                }
                MidGroup mid = mids.get(ga >> 8);
                if (mid == null) {
                    mid = nested ? new MidGroup(attr(range, "Name"), attr(range, "Description"), (ga >> 8) & 7)
                            : new MidGroup("", "", (ga >> 8) & 7);
                    main.addMidGroup(mid);
                    mids.put(ga >> 8, mid);
                }
                mid.addSubGroup(new SubGroup(attr(g, "Name"), attr(g, "Description"), ga & 0xFF,
                        eibType(attr(g, "DatapointType"))));
            }
        } catch (EibException ee) {
            throw new IOException("Unable to import installation " + index + ": " + ee.getMessage(), ee);
        }
        return prj;
    }

    /**
     * "DPST-9-1" or "DPT-1" (the first of a space separated list) as an EibType, or null.
     */
    private static EibType eibType(String dpt)
    {
        Matcher m = DPT.matcher(dpt);
        // lookingAt anchors only at the start, so any text after the first DPT is ignored. An
        // empty or non-matching attribute gives null.
        if (!m.lookingAt()) return null;
        int main = Integer.parseInt(m.group(1));
        // For DPST-9-1, sub is (9<<8)|1 = 2305 and the general type is (9<<8)|0xFF = 2559. For
        // DPT-1, sub is -1 and the type is 511.
        int sub = m.group(2) != null ? (main << 8) | Integer.parseInt(m.group(2)) : -1;
        return EibType.Helper.makeEibType((main << 8) | 0xFF, sub);
    }

    private static List<Node> elements(Node parent, final String tag)
    {
        List<Node> res = new ArrayList<Node>();
        // matchNode selects nodes by an exact match on the node name.
        NodeIterator it = new NodeIterator(parent) {
            public boolean matchNode(Node node) {
                return tag.equals(node.getNodeName());
            }
        };
        while (it.hasNext()) res.add(it.next());
        return res;
    }

    private static String attr(Node node, String name)
    {
        return ((Element)node).getAttribute(name);
    }

    private static int num(Node node, String name)
    {
        // An absent attribute reads as "" under the DOM rules, and parsing it throws
        // NumberFormatException, which loadInstallation does not catch.
        return Integer.parseInt(attr(node, name));
    }
}
