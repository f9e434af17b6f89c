/*
 * A JSON string node: toJsonString renders the text double-quoted through
 * DataTypeConv.toJsGrammarString, toString and stringValue return it raw, and intValue and
 * dblValue convert it through DataTypeConv.
 */
package com.torlefen.data;

public class SJsonStringValue extends SNewJson {
	String _value;
	public SJsonStringValue(String value)
	{
		_value = value;
	}

	@Override
	public Object objectValue() {
		return _value;
	}
	
	@Override
	public void setObjectValue(Object ovalue)
	{
		_value = ovalue.toString();
	}
	
	public String getValue() {return _value;}

	public void setValue(String value) {_value = value;}

	@Override
	public String toJsonString() {

		return DataTypeConv.toJsGrammarString(_value, '"');
	}

	@Override
	public String toString() {

		return _value;
	}

	@Override
	public String stringValue() {
		return _value;
	}

	@Override
	public int intValue() {
		return DataTypeConv.ToInt(_value);
	}
	
	@Override
	public double dblValue() {
		return DataTypeConv.ToDouble(_value);
	}
}
