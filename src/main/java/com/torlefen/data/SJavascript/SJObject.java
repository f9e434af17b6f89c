/*
 * Base class for script values: it holds a raw value in _value and an optional per-instance
 * dictionary of expando properties in _prototype. getAt looks up "constructor" and "prototype"
 * first, then the class-wide member map from getPropertyAndMethod, then the expando dictionary.
 * setAt refuses those two names and any class-wide member name, and it creates the expando
 * dictionary the first time it is needed. Subclasses must implement createInstance and may
 * override the other hooks.
 */
package com.torlefen.data.SJavascript;

import java.util.HashMap;

public abstract class SJObject {
	///Object的整体值，例如Array中的所有内容, 对于Number以及string具有值,
	///对于其他对象，为null
	protected Object _value;
	///对于不确定的对象的expando属性值
	SJVariable _prototype;

	public static boolean isTrue(SJObject value)
	{
		// Only null, a false SJBoolean and an SJNumber equal to 0 count as false, so an empty
		// SJString is true.
		if (value == null)
			return false;
		else if (value instanceof SJBoolean)
			return (Boolean)value.getValue();
		else if (value instanceof SJNumber)
			return (Double)value.getValue() != 0;
		else
			return true;
	}

	///获得对象的类型
	public String getType()
	{
		return "object";
	}

	public SJObject()
	{
		_value = null;
		_prototype = null;
	}

	public Object getValue()
	{
		return _value;
	}
	public void setValue(Object v) throws Exception
	{
	}
	public String toString()
	{
		return _value.toString();
	}
	/**	
	 * @J2C getter 访问器
	 */
	public SJVariable getAt(String name) throws Exception
	{
		// Each call builds a fresh object: the type name as a string, or a dictionary wrapping the
		// class-wide member map.
		if (name.equals("constructor"))
			return new SJVariable(new SJString(getType()));
		else if (name.equals("prototype"))
			return new SJVariable(new SJDictionary(getPropertyAndMethod()));
		///属性或者方法
		SJVariable data = null;
		// Class-wide members are checked before expando properties, and setAt refuses those names,
		// so a member cannot be shadowed per instance.
		HashMap<String, SJVariable> maps = getPropertyAndMethod();
		if (maps != null)
		{
			if (maps.containsKey(name))
				data = maps.get(name);
		}
		if (data != null)
			return data;
		///其他属性 
		if (_prototype != null)
		{
			// The expando holder is assumed to hold an SJDictionary; the result is null when no
			// name matches anywhere.
			if (_prototype.getValue() != null)
				data = ((SJDictionary)_prototype.getValue()).getAt(name);
		}

		return data;
	}
	/**	
	 * @J2C 设置属性
	 */
	public boolean setAt(String name, SJObject value)
	{
		// Returns false and changes nothing for reserved names and for class-wide member names.
		if (name.equals("constructor") || name.equals("prototype"))
			return false;
		///是方法

		if (getPropertyAndMethod() != null)
			if (getPropertyAndMethod().containsKey(name))
				return false;
		if (_prototype == null)
			_prototype = new SJVariable(new SJDictionary());
		HashMap<String, SJVariable> maps = (HashMap<String, SJVariable>)((SJDictionary)_prototype.getValue()).getValue();
		///是否存在该属性
		if (maps.containsKey(name))
		{
			// An existing holder is reused rather than replaced, so a holder handed out earlier by
			// getAt receives the new value.
			SJVariable var = maps.get(name);
			var.setValue(value);
		}
		else
		{
			SJVariable var = new SJVariable(value);
			maps.put(name, var);
		}

		return true;
	}
	/**	
	 * @J2C 删除属性
	 */
	public boolean remove(String name)
	{
		// Only expando properties can be removed; class-wide members stay, and the result is false
		// when no expando dictionary exists yet.
		if (_prototype != null)
			if (_prototype.getValue() != null)
				return ((SJDictionary)_prototype.getValue()).remove(name);
		return false;
	}

	/**	
	 * @J2C 解析
	 */
	public static Object parseFrom(String string)
	{
		return null;
	}
	/**	
	 * @J2C 解析
	 */
	public int parse(SJWord[] code, int offset) throws SJException
	{
		return -1;
	}

	/**	
	 * @J2C 创建对象的新实体
	 */
	public SJObject clone()
	{
		return null;
	}
	
	/**	
	 * @J2C 创建 对象实体
	 */
	public abstract SJObject createInstance(SJVarInstances vars, SJObject thisPoint, SJVariable[] param);

	/**
	 * 方法和属性,子类必须实现该函数
	 */
	protected HashMap<String, SJVariable> getPropertyAndMethod()
	{
		// Null means the class has no shared members; getAt and setAt both allow for that.
		return null;
	}
	
}
