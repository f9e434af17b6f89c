/*
 * Script dictionary backed by a HashMap from string keys to SJVariable slots, which getAt, setAt
 * and remove read and change by key. setAt keeps an existing slot and replaces its value, so a
 * variable obtained earlier from getAt sees the update.
 */
package com.torlefen.data.SJavascript;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 字典集合类型</p>
 *
 * <p>Description: 字典集合类型的类库定义和实现</p>
 */

public class SJDictionary extends SJObject {
	public SJDictionary() {
		_value = new HashMap<String,SJVariable>();
	}
	
	public SJDictionary(HashMap<String,SJVariable> value) {
		_value = value;
	}
	
	@Override
	public SJObject createInstance(SJVarInstances stack, SJObject object, SJVariable[] args) {
		if(args.length >= 1)
		{
			SJObject tar = stack.getVariable(args[0]);
			if(tar instanceof SJDictionary)
			{
				// The new dictionary wraps the same map, so changes made through either are seen
				// by both; any other first argument gives an empty dictionary.
				return new SJDictionary((HashMap<String,SJVariable>)tar.getValue());
			}
		}
		return new SJDictionary();
	}
	@Override
	public SJObject clone(){
		// The clone gets its own map holding the same members.
		return new SJDictionary(new HashMap<String,SJVariable>((HashMap<String,SJVariable>)_value));
	}
	

	@Override
	public SJVariable getAt(String key) {
		HashMap<String,SJVariable> map = (HashMap<String,SJVariable>)_value;
		if(map.containsKey(key))
		{
			return map.get(key);
		}
		// A missing key gives null rather than an exception.
		return null;
	}

	@Override
	public boolean setAt(String key,SJObject value) {
		HashMap<String,SJVariable> map = (HashMap<String,SJVariable>)_value;
		if(map.containsKey(key))
		{
			map.get(key).setValue(value);
		}
		else
		{
			map.put(key,new SJVariable(value));
		}
		// Reports success whether the key was added or updated.
		return true;
	}

	@Override
	public boolean remove(String key) {
		HashMap<String,SJVariable> map = (HashMap<String,SJVariable>)_value;
		if(map.containsKey(key))
		{
			map.remove(key);
			return true;
		}
		
		// false only when the key was absent.
		return false;
	}

	@Override
	public void setValue(Object object) throws Exception {
		if(object == null)
			_value = null;
		else if (object instanceof HashMap<?,?>) {
			_value = object;
		} else {
			throw new Exception("错误的格式");
		}
	}
	
	@Override
	public String toString() {
		HashMap<String,SJVariable> map = (HashMap<String,SJVariable>)_value;
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		int i = 0;
		for(Map.Entry<String, SJVariable> entry : map.entrySet())
		{
			if(i++ > 0)
			{
				sb.append(", ");
			}
			// Prints each entry's variable name, not its value, in the map's iteration order.
			sb.append(String.format("%s : %s", entry.getKey(),entry.getValue().getName()));
		}
		sb.append('}');
		
		return sb.toString();
	}

	@Override
	public int parse(SJWord[] words, int start) {
		// Consumes exactly one word.
		return start + 1;
	}
}
