/*
 * A JSON object node that maps string keys to SNewJson values in a HashMap. The setters wrap Java
 * values in string or number nodes and overwrite any earlier value for the same key. The typed
 * getValue overloads return the caller's default when the key is missing or maps to null, and
 * otherwise convert the stored node through its stringValue, intValue or dblValue. toJsonString
 * writes each key in double-quoted form through DataTypeConv.toJsGrammarString.
 */
package com.torlefen.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SJsonDictionary extends SNewJson {
	public static SJsonDictionary cast(SNewJson v)
	{
		if (v == null || !(v instanceof SJsonDictionary)) return null;
		return (SJsonDictionary)v;
	}
	HashMap<String, SNewJson> _value = new HashMap<String, SNewJson>();

	@Override
	public Object objectValue() {
		return _value;
	}
	
	public SNewJson getAt(String key)
	{
		try {
			return _value.get(key);
		} catch(Exception ex) {}
		return null;
	}
	
	public void setAt(String key, SNewJson value)
	{
		_value.put(key, value); 
	}

	public SNewJson setValue(String key, String value)
	{
		SJsonStringValue jv = new SJsonStringValue(value);
		_value.put(key, jv); 
		return jv;
	}

	public SNewJson setValue(String key, int value)
	{
		SJsonNumberValue jv = new SJsonNumberValue(value);
		_value.put(key, jv); 
		return jv;
	}
	
	public SNewJson setValue(String key, float value)
	{
		SJsonNumberValue jv = new SJsonNumberValue(value);
		_value.put(key, jv);
		return jv;
	}
	
	public SNewJson setValue(String key, double value)
	{
		SJsonNumberValue jv = new SJsonNumberValue(value);
		_value.put(key, jv);
		return jv;
	}

	public String getValue(String key, String defaultvalue)
	{
		SNewJson jv = null;
		if (_value.containsKey(key))
			jv = _value.get(key);
		if (jv == null) return defaultvalue;
		// A number node yields its text here, so 5 gives "5". A nested array or object falls back
		// to the base stringValue and gives null, not the default.
		return jv.stringValue();
	}

	public int getValue(String key, int defaultvalue)
	{
		SNewJson jv = null;
		if (_value.containsKey(key))
			jv = _value.get(key);
		if (jv == null) return defaultvalue;
		// The conversion depends on the stored node. A number 2.9 gives 2 through Number.intValue,
		// a string goes through DataTypeConv.ToInt, and an array or object gives the base value 0.
		return jv.intValue();
	}
	
	public float getValue(String key, float defaultvalue)
	{
		SNewJson jv = null;
		if (_value.containsKey(key))
			jv = _value.get(key);
		if (jv == null) return defaultvalue;
		return (float)jv.dblValue();
	}
	
	public double getValue(String key, double defaultvalue)
	{
		SNewJson jv = null;
		if (_value.containsKey(key))
			jv = _value.get(key);
		if (jv == null) return defaultvalue;
		return jv.dblValue();
	}
	
	public boolean getValue(String key, boolean defaultvalue)
	{
		SNewJson jv = null;
		if (_value.containsKey(key))
			jv = _value.get(key);
		if (jv == null) return defaultvalue;
		return DataTypeConv.ToBoolean(jv.stringValue());
	}

	@Override
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Entries come out in HashMap iteration order rather than insertion order, so the key
		// order of the output is not fixed.
		Iterator<Map.Entry<String, SNewJson>> iter = _value.entrySet().iterator();
		boolean isFirst = true;
		while (iter.hasNext())
		{
			if (!isFirst) sb.append(",");
			else isFirst=false;
			Map.Entry<String,SNewJson> kv = iter.next();
			sb.append(DataTypeConv.toJsGrammarString(kv.getKey(), '"'));
			sb.append(':');
			SNewJson jv = kv.getValue();
			sb.append(jv == null ? "null" : jv.toJsonString());
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toJsonString();
	}

	public int count() {
		return _value.size();
	}
	
	public String[] getKeys() {
		return _value.keySet().toArray(new String[0]);
	}
}
