/*
 * Parses a line-oriented properties stream into pilot and scripter descriptors and into a map from
 * file extension to content type. A line ending in a colon opens a section: "pilot", "scripter",
 * or any other word, which becomes the content type for the file_extensions lines that follow.
 * Key=value lines fill local fields. A key line that does not end in a backslash completes the
 * entry, which is then emitted and its fields cleared. Pilot and scripter descriptors build up in
 * the two vectors across calls, while extension mappings go into the caller's table.
 */
package ice.storm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class StormPropertiesLoader {

    /**
     * PILOT and SCRIPTER are both greater than UNKNOWN, so the "type > UNKNOWN" tests accept the
     * shared keys in either section.
     */
    private static final int UNKNOWN = 0;
    private static final int PILOT = 1;
    private static final int SCRIPTER = 2;

    /**
     * Entries are appended for each completed pilot or scripter entry and are never cleared here,
     * so repeated loadProperties calls add to them.
     */
    Vector pilotInfos = new Vector();
    Vector scripterInfos = new Vector();

    /**
     * Reads to the end of the stream and then closes the reader. A non-null base resolves relative
     * urls values.
     */
    void loadProperties(InputStream is, URL base, Hashtable contentFileExtensions) throws IOException {
        String name = null;
        String version = null;
        String author = null;
        String description = null;
        String content_types = null;
        String fileExtensions = null;
        String classname = null;
        String urls = null;
        String aliases = null;

        Hashtable fileExtToContentType = new Hashtable();
        String line;
        int type = UNKNOWN;
        BufferedReader in;

        try {
            in = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
        } catch (UnsupportedEncodingException ex) {
            in = new BufferedReader(new InputStreamReader(is));
        }
        line = in.readLine();
        while (line != null) {
            // A '#' line is skipped entirely, so it neither stores a value nor completes an entry.
            if (!line.startsWith("#")) {
                // a trailing backslash continues the current entry on the next line
                boolean doEndProcessing = false;
                if (!line.endsWith("\\")) {
                    doEndProcessing = true;
                } else {
                    // On a continued line, everything from the first ';' onward is dropped;
                    // without a ';' only the backslash goes. For example, "urls=a.jar,\" becomes
                    // "urls=a.jar,".
                    int i = line.indexOf(";");
                    if (i < 0) {
                        line = line.substring(0, line.length() - 1);
                    } else {
                        line = line.substring(0, i);
                    }
                }
                line = line.trim();
                // Header lines never complete an entry. "pilot:" clears content_types, "scripter:"
                // leaves it, and a header such as "text/html:" stores its word as the content
                // type.
                if (line.endsWith(":")) {
                    String typeStr = line.substring(0, line.length() - 1);
                    if (typeStr.equals("pilot")) {
                        type = PILOT;
                        content_types = null;
                    } else if (typeStr.equals("scripter")) {
                        type = SCRIPTER;
                    } else {
                        type = UNKNOWN;
                        content_types = typeStr;
                    }
                } else {
                    // Lines without '=' are ignored. Keys are matched by startsWith on the whole
                    // line, so the first matching test in this chain decides where the value goes,
                    // and description is accepted in any section.
                    int pos = line.indexOf('=');
                    if (pos >= 0) {
                        String value = line.substring(pos + 1).trim();
                        if (line.startsWith("file_extensions") && type == UNKNOWN) {
                            // Commas become spaces so that tokenize can split on whitespace;
                            // "html, htm" gives the tokens "html" and "htm".
                            fileExtensions = value.replace(',', ' ');
                        } else if (line.startsWith("description")) {
                            description = value;
                        } else if (line.startsWith("name") && type > UNKNOWN) {
                            name = value;
                        } else if (line.startsWith("version") && type > UNKNOWN) {
                            version = value;
                        } else if (line.startsWith("author") && type > UNKNOWN) {
                            author = value;
                        } else if (line.startsWith("classname") && type > UNKNOWN) {
                            classname = value;
                        } else if (line.startsWith("urls") && type > UNKNOWN) {
                            urls = value.replace(',', ' ');
                        } else if (line.startsWith("content_types") && type == PILOT) {
                            content_types = value.replace(',', ' ');
                        } else if (line.startsWith("aliases") && type == SCRIPTER) {
                            aliases = value.replace(',', ' ');
                        }
                        if (doEndProcessing) {
                            // Each extension maps to the section's content type, and a later
                            // mapping for the same extension replaces an earlier one.
                            if (type == UNKNOWN && content_types != null && fileExtensions != null) {
                                String[] ftoks = tokenize(fileExtensions);
                                for (int i = 0; i < ftoks.length; i++) {
                                    contentFileExtensions.put(ftoks[i], content_types);
                                }
                            } else if (type == PILOT && name != null && classname != null &&
                                    content_types != null) {
                                // Optional fields get defaults: version "0", and empty author and
                                // description.
                                if (version == null) version = "0";
                                if (author == null) author = "";
                                if (description == null) description = "";

                                PilotInfo pi = new PilotInfo();
                                pi.name = name;
                                pi.version = version;
                                pi.author = author;
                                pi.description = description;
                                pi.className = classname;
                                pi.supportedContentTypes = tokenize(content_types);
                                // A null urls becomes an empty array. Entries that fail to form a
                                // URL are skipped silently, so codeBaseURLs may be empty.
                                String[] utoks = tokenize(urls);
                                Vector urlVector = new Vector();
                                for (int i = 0; i < utoks.length; i++) {
                                    try {
                                        URL url;
                                        if (base != null) {
                                            url = new URL(base, utoks[i]);
                                        } else {
                                            url = new URL(utoks[i]);
                                        }
                                        urlVector.addElement(url);
                                    } catch (Exception ex) {
                                    }
                                }
                                pi.codeBaseURLs = new URL[urlVector.size()];
                                urlVector.copyInto(pi.codeBaseURLs);
                                pilotInfos.addElement(pi);
                            } else if (type == SCRIPTER && name != null && classname != null &&
                                    aliases != null) {
                                if (version == null) version = "0";
                                if (author == null) author = "";
                                if (description == null) description = "";

                                ScripterInfo si = new ScripterInfo();
                                si.name = name;
                                si.version = version;
                                si.author = author;
                                si.description = description;
                                si.className = classname;
                                si.aliases = tokenize(aliases);
                                String[] utoks = tokenize(urls);
                                Vector urlVector = new Vector();
                                for (int i = 0; i < utoks.length; i++) {
                                    try {
                                        URL url;
                                        if (base != null) {
                                            url = new URL(base, utoks[i]);
                                        } else {
                                            url = new URL(utoks[i]);
                                        }
                                        urlVector.addElement(url);
                                    } catch (Exception ex) {
                                    }
                                }
                                si.codeBaseURLs = new URL[urlVector.size()];
                                urlVector.copyInto(si.codeBaseURLs);
                                scripterInfos.addElement(si);
                            }
                            // Fields are cleared after every completed key line, whether or not an
                            // entry was emitted. All keys of one entry must therefore be chained
                            // by trailing backslashes.
                            name = null;
                            version = null;
                            author = null;
                            description = null;
                            // content_types survives in extension sections, so several
                            // file_extensions lines under one header all map to it.
                            if (type != UNKNOWN) content_types = null;
                            fileExtensions = null;
                            classname = null;
                            urls = null;
                            aliases = null;
                        }
                    }
                }
            }
            line = in.readLine();
        }
        in.close();
    }

    /**
     * Splits on the default whitespace delimiters of StringTokenizer; "a b  c" gives three tokens,
     * and null gives an empty array.
     */
    private String[] tokenize(String str) {
        if (str == null) return new String[0];
        StringTokenizer st = new StringTokenizer(str);
        String[] ret = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            ret[i++] = st.nextToken();
        }
        return ret;
    }

}
