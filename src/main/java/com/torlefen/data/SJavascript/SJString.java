/*
 * String value type: it holds text in _value, keeps a shared length holder in step with it, and
 * serves 30 string methods from a class-wide map of SJStringFunction entries numbered 1–30. getAt
 * handles "length" itself and passes other names to the base lookup. The static parse reads quoted
 * literals with backslash escapes.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.HashMap;

public class SJString extends SJObject
{	
	/**
	 * Shared by every SJString and filled once by setFunction, which each constructor calls.
	 */
	protected static HashMap<String, SJVariable> _PropertyAndMethod;

	public SJString()
	{
		_value = "";
		setFunction();
	}

	public SJString(String value)
	{
		_value = value;
		try {
			// The field initializer for _lenVariant has already run here; any failure is printed
			// and construction goes on.
			_lenVariant.getValue().setValue(value.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setFunction();
	}

	/**
	 * 方法和属性,子类必须实现该函数
	 */
	protected HashMap<String, SJVariable> getPropertyAndMethod()
	{
		// If this ran before any constructor, it would leave an empty map that setFunction would
		// then never fill.
		if (SJString._PropertyAndMethod == null)
			SJString._PropertyAndMethod = new HashMap<String, SJVariable>();

		return SJString._PropertyAndMethod;
	}

	public void setFunction()
	{
		if (SJString._PropertyAndMethod == null)
		{
			SJString._PropertyAndMethod = new HashMap<String, SJVariable>();
			SJString._PropertyAndMethod.put("anchor", new SJVariable(new SJStringFunction(1)));
			SJString._PropertyAndMethod.put("big", new SJVariable(new SJStringFunction(2)));
			SJString._PropertyAndMethod.put("blink", new SJVariable(new SJStringFunction(3)));
			SJString._PropertyAndMethod.put("bold", new SJVariable(new SJStringFunction(4)));
			SJString._PropertyAndMethod.put("charAt", new SJVariable(new SJStringFunction(5)));
			SJString._PropertyAndMethod.put("charCodeAt", new SJVariable(new SJStringFunction(6)));
			SJString._PropertyAndMethod.put("concat", new SJVariable(new SJStringFunction(7)));
			SJString._PropertyAndMethod.put("fixed", new SJVariable(new SJStringFunction(8)));
			SJString._PropertyAndMethod.put("fontcolor", new SJVariable(new SJStringFunction(9)));
			SJString._PropertyAndMethod.put("fontsize", new SJVariable(new SJStringFunction(10)));
			SJString._PropertyAndMethod.put("fromCharCode", new SJVariable(new SJStringFunction(11)));
			SJString._PropertyAndMethod.put("indexOf", new SJVariable(new SJStringFunction(12)));
			SJString._PropertyAndMethod.put("italics", new SJVariable(new SJStringFunction(13)));
			SJString._PropertyAndMethod.put("lastIndexOf", new SJVariable(new SJStringFunction(14)));
			SJString._PropertyAndMethod.put("link", new SJVariable(new SJStringFunction(15)));
			SJString._PropertyAndMethod.put("match", new SJVariable(new SJStringFunction(16)));
			SJString._PropertyAndMethod.put("replace", new SJVariable(new SJStringFunction(17)));
			SJString._PropertyAndMethod.put("search", new SJVariable(new SJStringFunction(18)));
			SJString._PropertyAndMethod.put("slice", new SJVariable(new SJStringFunction(19)));
			SJString._PropertyAndMethod.put("small", new SJVariable(new SJStringFunction(20)));
			SJString._PropertyAndMethod.put("split", new SJVariable(new SJStringFunction(21)));
			SJString._PropertyAndMethod.put("strike", new SJVariable(new SJStringFunction(22)));
			SJString._PropertyAndMethod.put("sub", new SJVariable(new SJStringFunction(23)));
			SJString._PropertyAndMethod.put("substr", new SJVariable(new SJStringFunction(24)));
			SJString._PropertyAndMethod.put("substring", new SJVariable(new SJStringFunction(25)));
			SJString._PropertyAndMethod.put("sup", new SJVariable(new SJStringFunction(26)));
			SJString._PropertyAndMethod.put("toLowerCase", new SJVariable(new SJStringFunction(27)));
			SJString._PropertyAndMethod.put("toUpperCase", new SJVariable(new SJStringFunction(28)));
			SJString._PropertyAndMethod.put("toString", new SJVariable(new SJStringFunction(29)));
			SJString._PropertyAndMethod.put("valueOf", new SJVariable(new SJStringFunction(30)));
		}
	}




	/**	
	 * @J2C getter 访问器
	 */
	public SJVariable getAt(String name) throws Exception
	{
		if (name.equals("length"))
		{
			// The length is computed again from the current text on each call, and the same holder
			// object is returned every time.
			_lenVariant.getValue().setValue(_value.toString().length());
			return _lenVariant;
		}
		else
			return super.getAt(name);
	}
	SJVariable _lenVariant = new SJVariable(new SJNumber(0.0));

	public String getType()
	{
		return "string";
	}


	/**	
	 * @J2C 创建 对象实体
	 */
	public SJObject createInstance(SJVarInstances vars, SJObject thisPoint, SJVariable[] param)
	{		
		if (param.length >= 1)
		{
			SJObject obj = vars.getVariable(param[0]);
			// Any first argument is converted to text; with no argument, or a null variable, the
			// result is an empty string.
			if (obj != null)
				return new SJString(DataTypeConv.ToString(obj.getValue()));
		}
		return new SJString();		
	}

	public SJObject clone()
	{
		// Only the text is copied; expando properties are not copied.
		return new SJString((String)_value);
	}


	public void setValue(Object v) throws Exception
	{
		if (v == null)
		{
			// Null text is stored as null, and the length becomes 0.
			_value = null;
			_lenVariant.getValue().setValue(0);
		}
		else
		{
			_value = v.toString();
			_lenVariant.getValue().setValue(v.toString().length());
		}
	}

	public static boolean isString(String string)
	{
		if (string.length() == 0)
			return false;
		// Needs the same quote character at both ends, so mixed quotes such as "abc' are rejected.
		if ((string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') || (string.charAt(0) == '\''&&string.charAt(string.length() - 1) == '\''))
			return true;
		else
			return false;
	}

	public static SJString parse(String string)
	{
		if (!SJString.isString(string))
			return null;
		char c = string.charAt(0);

		///\转义符,去掉转义的字符
		char[] str = new char[string.length()-2];
		int keyIndex = 0;
		boolean isShip = false;
		for (int index = 1; index < string.length() - 1; index++)
		{
			char t = string.charAt(index);
			if (isShip)
			{
				// Only \n and \r are translated; any other escaped character is kept as written,
				// so \" gives " and \t gives t.
				if (t == 'n')
					str[keyIndex++] = '\n';
				else if (t == 'r')
					str[keyIndex++] = '\r';
				else
					str[keyIndex++] = t;
				isShip = false;
			}
			else if (t == '\\')
				isShip = true;
			else if (t != c)///未转义的引号不能出现在字符串中间
				str[keyIndex++] = t;
			else
				return null;
		}
		return new SJString(new String(str, 0, keyIndex));
	}
	/**	
	 * @J2C 解析
	 */
	public int parse(SJWord[] code, int offset)
	{
		if (code == null || code.length == 0 || offset < 0 || offset >= code.length)
			return -1;

		String str = code[offset].getWord();
		// Takes the word verbatim, without removing quotes or updating the length holder (getAt
		// recomputes the length), and returns the next offset.
		_value = str;
		return offset + 1;
	}
}
