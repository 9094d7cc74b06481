/*
 * Serializes a map of mixed values with JSON.toJSON, then feeds the text to a JSONParser one
 * character at a time, printing each value it completes; the same parser is then reset and fed a
 * second input with unquoted names, single-quoted text and '='.
 */
package com.welrator.json;

import java.text.ParseException;
import java.util.HashMap;

/**
 * JSON Parser Test
 */
public class Test
{

	public static void main(String[] args) throws ParseException
	{
		HashMap data = new HashMap();
		data.put("key1", "value1");
		data.put("key2", "value2");
		data.put("key3", new Object[]{"value3.1","value3.2","value3.3", new HashMap()});
		data.put("key4", true);
		data.put("key5", null);
		data.put("key6", new Object[0]);
		data.put("key7", new HashMap());
		data.put("key8", new int[10]);
		
		String json = JSON.toJSON(data, true);
		System.out.println("json=" + json);
		
		JSONParser parser = new JSONParser();
		for(int i=0; i<json.length(); i++)
		{
			parser.parseChar(json.charAt(i));
			// Drain every value finished by this character before feeding the next one.
			while(parser.hasData())
			{
				System.out.println("Done=" + JSON.toJSON(parser.nextData()));
			}
		}
		
		json = "{trans:'TransId',cmd='help',subcmd:java}";
		// Clears leftover parser state from the first input.
		parser.reset();
		for(int i=0; i<json.length(); i++)
		{
			parser.parseChar(json.charAt(i));
			while(parser.hasData())
			{
				System.out.println("Test=" + JSON.toJSON(parser.nextData()));
			}
		}
		
	}
}
