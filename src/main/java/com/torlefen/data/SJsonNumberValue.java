/*
 * A JSON number node that holds a java.lang.Number whose boxed type follows the constructor used.
 * Every text form is Number.toString, so an Integer 5 prints 5 and a Double 5.0 prints 5.0.
 */
package com.torlefen.data;

import com.torlefen.data.SJavascript.SJNumber;

public class SJsonNumberValue extends SNewJson {
	Number _value;
	public SJsonNumberValue(String info)
	{
		// Text that SJNumber classes as an integer becomes an Integer, other numeric text becomes
		// a Double, and anything else becomes the Integer 0.
		if (SJNumber.isInteger(info))
			_value = new Integer(DataTypeConv.ToInt(info));
		else if (SJNumber.isNumber(info))
			_value = new Double(DataTypeConv.ToDouble(info));
		else _value = new Integer(0);
	}

	public SJsonNumberValue(Number value)
	{
		_value = value;
	}

	public SJsonNumberValue(int value)
	{
		_value = new Integer(value);
	}

	public SJsonNumberValue(double value)
	{
		_value = new Double(value);
	}

	public SJsonNumberValue(float value)
	{
		_value = new Float(value);
	}

	public SJsonNumberValue(Short value)
	{
		_value = new Short(value.shortValue());
	}

	public SJsonNumberValue(Long value)
	{
		_value = new Long(value.longValue());
	}

	@Override
	public Object objectValue() {
		return _value;
	}
	
	public Number getValue() {return _value;}

	public void setValue(Number value) {_value = value;}

	@Override
	public String toJsonString() {

		return _value.toString();
	}

	@Override
	public String toString() {

		return _value.toString();
	}

	@Override
	public String stringValue() {
		return _value.toString();
	}

	@Override
	public int intValue() {
		return _value.intValue();
	}
	
	@Override
	public double dblValue() {
		return _value.doubleValue();
	}
}
