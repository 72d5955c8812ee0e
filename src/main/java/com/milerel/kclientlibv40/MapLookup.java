/*
 * Reads a raw Map and returns the value for a key as a String, giving null when the lookup or the
 * cast throws.
 */
package com.milerel.kclientlibv40;

import java.util.Map;

public class MapLookup
{
	Map values;
	
	public MapLookup(Map values)
	{
		this.values = values;
	}
	
	String lookup(String key)
	{
		try
			{ return (String)values.get(key); }
		catch(Exception ex)
			{ return null; }
	}
}
