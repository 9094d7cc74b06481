/*
 * Reads a project definition document with an XML pull parser and builds a VanDef from the object
 * entries under Project/Objects. The public entry points open or wrap the input, position the
 * parser on the root Project element and walk its children. Each level loops on next() until its
 * own closing tag, handing every child start tag to a handler that must consume that child through
 * its matching end tag. skip and getInnerXml keep that contract with a depth counter, so the
 * caller's next() always lands on the following sibling. Each recognised object kind is read into
 * a name plus numeric fields and added to the VanDef.
 */
package com.welrator.vantage;

import com.welrator.tp.comp.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VanXmlParser {


	private static final Logger log = Logger.getLogger(VanXmlParser.class);
	
	
	/**
	 * Closes the stream in the finally block on every path, including parse errors, so callers
	 * hand over ownership of the stream. Namespace processing is off, so element names are matched
	 * as literal prefixed names. A null encoding lets the parser take the encoding from the
	 * document itself. nextTag() moves past any prolog to the root start tag, which the parser
	 * overload then checks.
	 */
	public static VanDef parseVantageDef(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseVantageDef(parser);
		} finally {
			in.close();
		}
	}
	
	/**
	 * If the FileInputStream constructor throws, there is no stream to close; once it is open, the
	 * stream overload closes it.
	 */
	public static VanDef parseVantageDef(File file) throws FileNotFoundException, XmlPullParserException, IOException {
		InputStream in = new FileInputStream(file);
		return parseVantageDef(in);
	}
	
	
	/**
	 * Expects the parser to sit on the root start tag and throws XmlPullParserException from
	 * require() if that tag is not Project. FileVersion is taken as the version, or null when the
	 * attribute is absent. The loop ends on Project's own end tag because each child is fully
	 * consumed by parseObjects or skip.
	 */
	public static VanDef parseVantageDef(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "Project");

		VanDef res = new VanDef();
		res.setVersion(parser.getAttributeValue(null, "FileVersion"));
		
		// Text and other events between sections are passed over; only start tags are dispatched.
		while (parser.next() != XmlPullParser.END_TAG) {
			// /Project
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// /Project/Objects
			if (name.equals("Objects")) {
				parseObjects(parser, res);
			}
			else if (name.equals("UserObjects")) {
				skip(parser);
			}
			else if (name.equals("ProjectInfo")) {
				skip(parser);
			}
			else if (name.equals("BillOfMaterials")) {
				skip(parser);
			} else if (name.equals("UserObjectsBackup")) {
                skip(parser);
            } else {
				// Unrecognised sections are still skipped whole, so an unexpected element does not
				// stop the parse.
				log.warn("Parser: unknown section <" + name + "> in <Project>. Skip!");
				skip(parser);
			} 
		}
		
		res.getIODefsCount();
		
		return res;
	}

	/**
	 * Every Object child goes to parseObject; any other child is logged at warn level and skipped.
	 * Returns on the Objects end tag.
	 */
	private static void parseObjects(XmlPullParser parser, VanDef def) throws XmlPullParserException, IOException {

	    while (parser.next() != XmlPullParser.END_TAG) {
	        // /Project/Objects
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }
	        
	        String name = parser.getName();

	        if (name.equals("Object")) {
	        	parseObject(parser, def);
	        } else {
	    		log.warn("Parser: unknown section <" + name + "> in <Project/Objects>. Skip!");
	    		skip(parser);
	        } 
	    }
	}

	/**
	 * Each child of an Object, apart from Module, must carry integer VID and Master attributes
	 * before its element name is even looked at. A missing attribute makes getAttributeValue
	 * return null, and Integer.parseInt then throws NumberFormatException. That is caught here,
	 * logged, and only that child is skipped. So a child with an unknown name but no VID logs a
	 * warning rather than the debug message at the end.
	 */
	private static void parseObject(XmlPullParser parser, VanDef def) throws XmlPullParserException, IOException {

	    while (parser.next() != XmlPullParser.END_TAG) {
	        // /Project/Objects/Object
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

	        String name = parser.getName();
	        if (name.equals("Module")) {
	        	skip(parser); // Don't care about Module@VID@Master@ObjectType
	        	continue;
	        }
	        
	        
	        int vid = -1;
	        int master = -1;
	        try {
	        	vid = Integer.parseInt(parser.getAttributeValue(null, "VID"));
	        } catch (Throwable t) {
	        	log.warn("Object without VID! name=" + name);
	        	skip(parser); // Don't care about Object@ObjectType
	        	continue;
	        }
            try {
	        	master = Integer.parseInt(parser.getAttributeValue(null, "Master"));
	        } catch (Throwable t) {
	        	log.warn("Object without Master! name=" + name);
	        	skip(parser); // Don't care about Object@ObjectType
	        	continue;
	        }

	        
	        // Dispatch by element name; each handler reads the element body up to its end tag and
	        // adds one entry to def.
	        if (name.equals("Master")) {
	        	parseObjectMaster(parser, def, vid, master);
	        } else if (name.equals("Area")) {
	        	parseObjectArea(parser, def, vid, master);
	        } else if (name.equals("Keypad")) {
	        	parseObjectKeypad(parser, def, vid, master);
	        } else if (name.equals("Category")) {
	        	parseObjectCategory(parser, def, vid, master);
	        } else if (name.equals("Load")) {
	        	parseObjectLoad(parser, def, vid, master);
	        } else if (name.equals("RelayBlind")) {
	        	parseObjectRelayBlind(parser, def, vid, master);
	        } else if (name.equals("Button")) {
	        	parseObjectButton(parser, def, vid, master);
	        } else if (name.equals("Task")) {
	        	parseObjectTask(parser, def, vid, master);
	        } else {
	        	if (log.isDebugEnabled())
	        		log.debug("Parser: unknown section <" + name + "> in <Project/Objects/Object>. Skip!");
	    		skip(parser);
	        }
	    }
	}	
	
	
	/**
	 * Keeps only Name; Model is read but not passed on. A missing Name leaves null, and a repeated
	 * tag keeps the last value. The known tags in the list are skipped without logging, while
	 * others log at debug level.
	 */
	private static void parseObjectMaster(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    String model = null;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Model")) {
	        	model = getInnerXml(parser);
	        } else if (oneOf(tag, new String[] {"Note", "DName", "ObjectType", "Number", "Boot", "Volts", "Amps", "DINEnclosure", "ModuleCount", "PowerSupply", "SerialNumber"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Master>. Skip!");
	    		skip(parser);
	        }
	    }
	    
	    log.debug("Master VID=" + vid + " Name=" + name);
	    def.add(new VanMaster(vid, name));
	}
	
	/**
	 * The nested Area tag gives the number logged as Parent. It stays -1 if the tag is absent or
	 * its text is not an integer.
	 */
	private static void parseObjectArea(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int area = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Area")) {
	        	area = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location", "AreaType", "EnclosureArea"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Area>. Skip!");
	    		skip(parser);
	        }
	    }
	    
	    log.debug("Area VID=" + vid + " Parent=" + area + " Name=" + name);
	    def.add(new VanArea(vid, name, area));
	}
	
	/**
	 * The nested Category tag gives the parent number, with -1 when it is absent or not numeric.
	 */
	private static void parseObjectCategory(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int category = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Category")) {
	        	category = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Category>. Skip!");
	    		skip(parser);
	        }
	    }
	    
	    log.debug("Category VID=" + vid + " Parent=" + category + " Name=" + name);
	    def.add(new VanCat(vid, name, category));
	}
	
	/**
	 * Same layout as an Area entry: Name plus an Area number, defaulting to -1.
	 */
	private static void parseObjectKeypad(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int area = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Area")) {
	        	area = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location", "AreaType", "EnclosureArea"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Keypad>. Skip!");
	    		skip(parser);
	        }
	    }
	    
	    log.debug("Keypad VID=" + vid + " Parent=" + area + " Name=" + name);
	    def.add(new VanKeypad(vid, name, area));
	}

	/**
	 * Besides Name and Area, LoadType is kept as raw inner text, or null if it is absent. Unlike
	 * the Master, Area, Category and Keypad entries, the master number from the attribute is
	 * passed into the added entry.
	 */
	private static void parseObjectLoad(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    String loadType = null;
	    int area = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Area")) {
	        	area = getInnerInt(parser, -1);
	        } else if (tag.equals("LoadType")) {
	        	loadType = getInnerXml(parser);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location", "Parent", "ContractorNumber", "FixtureDefinition", "FixturePower", "FixtureQuantity", "Power", "OverrideLevel", "PowerProfile", "DimmingConfig"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Load>. Skip!");
	    		skip(parser);
	        }

	    }
	    
	    log.debug("Load VID=" + vid + " Area=" + area + " LoadType=" + loadType + " Name=" + name);
	    def.add(new VanLoad(vid, master, name, area, loadType));
	}

	/**
	 * Reads Name and Area, and passes the master attribute value through to the entry.
	 */
	private static void parseObjectRelayBlind(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int area = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Area")) {
	        	area = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location", "Parent"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/RelayBlind>. Skip!");
	    		skip(parser);
	        }

	    }
	    
	    log.debug("RelayBlind VID=" + vid + " Area=" + area + " Name=" + name);
	    def.add(new VanRelayBlind(vid, master, name, area));
	}


	/**
	 * The keypad number comes from the Parent tag, for example <Parent>42</Parent> gives 42. A
	 * non-numeric Parent gives -1.
	 */
	private static void parseObjectButton(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int keypad = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Parent")) {
	        	keypad = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Location", "Parent"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Button>. Skip!");
	    		skip(parser);
	        }

	    }
	    
	    log.debug("Button VID=" + vid + " Keypad=" + keypad + " Name=" + name);
	    def.add(new VanButton(vid, master, name, keypad));
	}


	/**
	 * Keeps Name and the Category number; the listed behaviour tags such as Procedure and
	 * ParamTable are skipped with their whole subtrees.
	 */
	private static void parseObjectTask(XmlPullParser parser, VanDef def, int vid, int master) throws XmlPullParserException, IOException {

	    String name = null;
	    int category = -1;
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
	        }

        	String tag = parser.getName();
	        if (tag.equals("Name")) {
	        	name = getInnerXml(parser);
	        } else if (tag.equals("Category")) {
	        	category = getInnerInt(parser, -1);
	        } else if (oneOf(tag, new String[] {"Model", "Note", "DName", "ObjectType", "Procedure", "Query", "Adjust", "Level", "ParamTable", "DependTable"})) {
	    		skip(parser);
	        } else {
		        if (log.isDebugEnabled())
		    		log.debug("Parser: unknown section <" + tag + "> in <Project/Objects/Object/Task>. Skip!");
	    		skip(parser);
	        }
	    }
	    
	    log.debug("Task VID=" + vid + " Category=" + category + " Name=" + name);
	    def.add(new VanTask(vid, master, name, category));
	}
	
	/**
	 * Linear scan with exact, case-sensitive matching.
	 */
	private static boolean oneOf(String tag, String[] tags) {
		for (String t: tags) {
			if (t.equals(tag))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Must be called on a start tag, otherwise IllegalStateException. It returns everything
	 * between that tag and its matching end tag, leaving the parser on the end tag. For example,
	 * <Name>Kitchen</Name> gives "Kitchen" and an empty element gives "".
	 */
	private static String getInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // Depth starts at 1 for the enclosing tag, so reaching 0 means its own end tag has been
	    // read.
	    int depth = 1;
	    
	    StringBuilder sb = new StringBuilder();
	    
	    while (depth != 0) 
	    {
	        switch (parser.next()) 
	        {
	        case XmlPullParser.END_TAG:
	            depth--;
	            // The closing tag of the outer element is not written into the result, only the
	            // closing tags of nested elements.
	            if (depth > 0) {
	            	sb.append("</").append(parser.getName()).append(">");
	            }
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            StringBuilder attrs = new StringBuilder();
	            for (int i = 0; i < parser.getAttributeCount(); i++) {
	               attrs.append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)).append("\" ");
	            }
	            // Nested start tags are rebuilt with a space after the name and after each
	            // attribute. For example, <b x="1"> becomes <b x="1" >, so the result is not
	            // byte-identical to the source markup.
	            sb.append("<").append(parser.getName()).append(" ").append(attrs.toString()).append(">");
	            break;
	        default:
	        	// Text and any other non-tag events are added through getText().
	        	sb.append(parser.getText());
	        	break;
	        }
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Parses the element's whole inner text as a decimal int. Surrounding whitespace, nested
	 * markup or an empty body makes parseInt fail, and defValue is returned after a warning. For
	 * example, "7" gives 7 and " 7" gives the default.
	 */
	private static int getInnerInt(XmlPullParser parser, int defValue) throws XmlPullParserException, IOException 
	{
		String s = getInnerXml(parser);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			log.warn("Expected INT!");
			return defValue;
		}
	}
	

	/**
	 * Consumes the current element and its whole subtree, leaving the parser on the matching end
	 * tag so the caller's loop continues with the next sibling. Text and other events are ignored.
	 * Calling it when the parser is not on a start tag throws IllegalStateException.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    
	    while (depth != 0) 
	    {
	        switch (parser.next()) 
	        {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	
}
