/*
 * Stores the before- and after-edit values that MDObject leaves to subclasses, tagged with a
 * DataType chosen by the constructor overload. The setters normalize incoming objects, including
 * strings from the parse methods, to the Java type matching MDDataType, leaving null for anything
 * they cannot accept. Single-value constructors put the same value on both sides, so a freshly
 * built instance reports no change until setNewValue replaces the new value. Equality and hashing
 * cover only the type and the two values.
 */
package com.torlefen.data.modifydata;

import android.graphics.Color;

import com.torlefen.data.DataTypeConv;

import java.util.Calendar;
import java.util.Objects;

/** 
 值更新类！
*/
public class MDValue extends MDObject {
	/**
	 * Raw before-edit value; its Java type follows MDDataType, e.g. Integer for INT, Calendar for
	 * DATETIME, MDDataTable for TABLE.
	 */
	private Object _oldValue;
	private Object _newValue;
	/**
	 * Old and new share one value, so IsChanged starts out false.
	 */
	public MDValue(byte value)
	{
		MDDataType = DataType.TINYINT;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(byte oldValue, byte newValue)
	{
		MDDataType = DataType.TINYINT;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	public MDValue(double value)
	{
		MDDataType = DataType.FLOAT;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(double oldValue, double newValue)
	{
		MDDataType = DataType.FLOAT;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	public MDValue(int value)
	{
		MDDataType = DataType.INT;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(int oldValue, int newValue)
	{
		MDDataType = DataType.INT;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	public MDValue(Color value)
	{
		MDDataType = DataType.COLOR;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(Color oldValue, Color newValue)
	{
		MDDataType = DataType.COLOR;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	/**
	 * Leaves both values null; the setters called afterwards convert their input according to
	 * mdType.
	 */
	public MDValue(DataType mdType)
	{
		MDDataType = mdType;
	}
	/**
	 * Copies type, spans, CssClass and Style; ControlID is not copied and keeps its default empty
	 * string.
	 */
	public MDValue(MDValue mdValue)
	{
		MDDataType = mdValue.MDDataType;
		this.ColSpan = mdValue.ColSpan;
		this.RowSpan = mdValue.RowSpan;
		this.CssClass = mdValue.CssClass;
		this.Style = mdValue.Style;
		switch (MDDataType)
		{
			// TABLE values are cloned through MDDataTable.Clone; other types share references, so
			// a Calendar or Color ends up as one object seen by both instances.
			case TABLE:
				if (mdValue._oldValue != null)
				{
					_oldValue = ((MDDataTable)mdValue._oldValue).Clone();
				}
				if (mdValue._newValue != null)
				{
					_newValue = ((MDDataTable)mdValue._newValue).Clone();
				}
				break;
			default:
				this._oldValue = mdValue._oldValue;
				this._newValue = mdValue._newValue;
				break;
		}
	}
	public MDValue(String value)
	{
		MDDataType = DataType.STRING;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(String oldValue, String newValue)
	{
		MDDataType = DataType.STRING;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	public MDValue(Calendar value)
	{
		MDDataType = DataType.DATETIME;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(Calendar oldValue, Calendar newValue)
	{
		MDDataType = DataType.DATETIME;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	public MDValue(boolean value)
	{
		MDDataType = DataType.BIT;
		_oldValue = value;
		_newValue = value;
	}
	public MDValue(boolean oldValue, boolean newValue)
	{
		MDDataType = DataType.BIT;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	@Override
	public Object getOldValue()
	{
		return _oldValue;
	}
	@Override
	public void setOldValue(Object value)
	{
		// A null argument clears only the old value and returns before the mirroring step below,
		// leaving the new value as it was.
		if (value == null)
		{
			_oldValue = null;
			return;
		}
		// Input of the wrong type, or an empty string, is stored as null rather than rejected.
		switch (MDDataType)
		{
			// STRING accepts only a String here, whereas setNewValue converts other objects to
			// text.
			case STRING:
				_oldValue = (value instanceof String) ? value : null;
				break;
			case TABLE:
				_oldValue = (value instanceof MDDataTable) ? value : null;
				break;
			// Each numeric case keeps an already matching boxed type and parses a non-empty String
			// via DataTypeConv; e.g. for INT a Long 5L is neither Integer nor String and becomes
			// null.
			case FLOAT:
				if (value instanceof Double)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToDouble(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case INT:
				if (value instanceof Integer)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToInt(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case TINYINT:
				if (value instanceof Byte)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToByte(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case SMALLINT:
				if (value instanceof Short)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToInt16(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case BIGINT:
				if (value instanceof Long)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToInt64(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case DATETIME:
				if (value instanceof Calendar)
				{
					_oldValue = (Calendar)value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToDateTime(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case BIT:
				if (value instanceof Boolean)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToBoolean(value, false);
				}
				else
				{
					_oldValue = null;
				}
				break;
			case COLOR:
				if (value instanceof Color)
				{
					_oldValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_oldValue = DataTypeConv.ToColor(value);
				}
				else
				{
					_oldValue = null;
				}
				break;
			// Any DataType without its own case stores null.
			default:
				_oldValue = null;
	            break;
		}
		// Fills an empty new value from the old one, e.g. new MDValue(DataType.INT) then
		// setOldValue("5") leaves both sides holding the same converted value, so IsChanged is
		// false; the parse methods call setNewValue afterwards to overwrite it.
		if (_newValue == null)
		{
			_newValue = _oldValue;
		}
	}
	@Override
	public Object getNewValue()
	{
		return _newValue;
	}
	@Override
	public void setNewValue(Object value) 
	{
		// Null clears only the new value; unlike setOldValue nothing is mirrored to the other
		// side.
		if (value == null)
		{
			_newValue = null;
			return;
		}
		switch (MDDataType)
		{
			case STRING:
				// STRING is the one case that converts instead of discarding: a non-String such as
				// Integer 7 is stored as its DataTypeConv.ToString text with format "def".
				_newValue = (value instanceof String) ? value : DataTypeConv.ToString(value, "def", false);
				break;
			case TABLE:
				_newValue = (value instanceof MDDataTable) ? value : null;
				break;
			case FLOAT:
				if (value instanceof Double)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToDouble(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case INT:
				if (value instanceof Integer)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToInt(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case TINYINT:
				if (value instanceof Byte)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToByte(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case SMALLINT:
				if (value instanceof Short)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToInt16(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case BIGINT:
				if (value instanceof Long)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToInt64(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case DATETIME:
				if (value instanceof Calendar)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToDateTime(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			case BIT:
				if (value instanceof Boolean)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToBoolean(value, false);
				}
				else
				{
					_newValue = null;
				}
				break;
			case COLOR:
				if (value instanceof Color)
				{
					_newValue = value;
				}
				else if (value instanceof String && !value.equals(""))
				{
					_newValue = DataTypeConv.ToColor(value);
				}
				else
				{
					_newValue = null;
				}
				break;
			default:
				_newValue = null;
	            break;
		}
	}
	/**
	 * Ignores ControlID, CssClass, Style and spans, so two instances with the same type and values
	 * are equal whatever their layout.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof MDValue))
		{
			return false;
		}
		MDValue mdValue = (MDValue)obj;
		return (MDDataType == mdValue.MDDataType && Objects.equals(_oldValue, mdValue._oldValue) && Objects.equals(_newValue, mdValue._newValue));
	}
	@Override
	public int hashCode() 
	{
		// Uses the same three fields as equals; because XOR cancels equal terms, an unchanged
		// value whose old and new are equal hashes to just MDDataType.hashCode().
		return (MDDataType.hashCode() ^ (_newValue == null ? 0 : _newValue.hashCode()) ^ (_oldValue == null ? 0 : _oldValue.hashCode()));
	}
}
