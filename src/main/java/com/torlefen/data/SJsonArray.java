/*
 * An ordered JSON array node backed by an ArrayList, with helpers that wrap Java strings and
 * numbers in SJsonStringValue or SJsonNumberValue before storing them. Index-based methods ignore
 * out-of-range positions instead of throwing: getAt and removeAt return null, setAt does nothing
 * and insert returns false. toJsonString joins the elements' own JSON text with commas and writes
 * null for null slots.
 */
package com.torlefen.data;

import java.util.ArrayList;

public class SJsonArray extends SNewJson {
	public static SJsonArray cast(SNewJson v)
	{
		// Returns null rather than throwing when v is not an array, so callers can test the
		// result.
		if (v == null || !(v instanceof SJsonArray)) return null;
		return (SJsonArray)v;
	}
	/**
	 * Elements may be null, and objectValue hands out this same list, so changes made through it
	 * show up in the array.
	 */
	ArrayList<SNewJson> _value = new ArrayList<SNewJson>();
	@Override
	public Object objectValue() {
		return _value;
	}
	
	public SNewJson getAt(int idx) {
		if (idx >= 0 && idx < _value.size()) return _value.get(idx);
		return null;
	}
	
	/**
	 * Only replaces an existing slot and never grows the array; add or insert is needed for that.
	 */
	public void setAt(int idx, SNewJson v) {
		if (idx >= 0 && idx < _value.size()) _value.set(idx, v);
	}
	
	public void add(SNewJson v) {
		_value.add(v);
	}
	
	public void add(String v) {
		_value.add(new SJsonStringValue(v));
	}
	
	public void Add(int v) {
		_value.add(new SJsonNumberValue(v));
	}
	
	public void Add(short v) {
		_value.add(new SJsonNumberValue(v));
	}
	
	public void Add(long v) {
		_value.add(new SJsonNumberValue(v));
	}
	
	public void add(double v) {
		_value.add(new SJsonNumberValue(v));
	}
	
	public void add(float v) {
		_value.add(new SJsonNumberValue(v));
	}
	
	public SJsonArray()
	{
		
	}
	public SJsonArray(int[] vv)
	{
		for (int i : vv)
			_value.add(new SJsonNumberValue(i));
	}
	public SJsonArray(String[] vv)
	{
		for (String i : vv)
			_value.add(new SJsonStringValue(i));
	}

	/**
	 * idx may equal count() to append: for a list of 3, insert(3, v) appends and insert(4, v)
	 * returns false.
	 */
	public boolean insert(int idx, SNewJson v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, v);
			return true;
		}
		return false;
	}

	public boolean insert(int idx, String v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonStringValue(v));
			return true;
		}
		return false;
	}

	public boolean insert(int idx, int v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonNumberValue(v));
			return true;
		}
		return false;
	}
	
	public boolean insert(int idx, short v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonNumberValue(v));
			return true;
		}
		return false;
	}
	
	public boolean insert(int idx, long v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonNumberValue(v));
			return true;
		}
		return false;
	}
	
	public boolean insert(int idx, double v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonNumberValue(v));
			return true;
		}
		return false;
	}
	
	public boolean insert(int idx, float v) {
		if (idx >= 0 && idx <= _value.size())
		{
			_value.add(idx, new SJsonNumberValue(v));
			return true;
		}
		return false;
	}

	public SNewJson removeAt(int idx) {
		if (idx >= 0 && idx < _value.size())
		{
			return _value.remove(idx);
		}
		return null;
	}
	
	public int count()
	{
		return _value.size();
	}

	@Override
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i=0; i<_value.size(); i++) {
			if (i>0) sb.append(",");
			SNewJson jv = _value.get(i);
			sb.append(jv == null ? "null" : jv.toJsonString());
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toJsonString();
	}
}
