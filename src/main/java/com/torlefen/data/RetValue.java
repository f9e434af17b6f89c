/*
 * Wraps a numeric return code with a JSON payload and converts it to and from the text form
 * {"retcode":n,"message":json}; parseFrom reads that form back, and message() gives the payload as
 * JSON text.
 */
package com.torlefen.data;

import com.torlefen.data.SJavascript.SJException;

public class RetValue
{
	public int retcode; 
	public String message() { return value.toJsonString(); }
	public SNewJson  value; 
	/**
	 * If the message does not parse, the error is printed and the text is kept as a string.
	 */
	public RetValue(int retcode, String message)
	{
		this.retcode = retcode;
		try {
			value = SNewJson.parse(message);
		} catch (SJException e) {
			e.printStackTrace();
			value = new SJsonStringValue(message);
		}
	}
	public RetValue(int retcode, SNewJson json)
	{
		this.retcode = retcode;
		this.value = json;
	}
	@Override
	public String toString()
	{
		SJsonDictionary dic = new SJsonDictionary();
		dic.setValue("retcode", retcode);
		dic.setAt("message", value);
		return dic.toString();
	}
	
	public static RetValue parseFrom(String nodes)
	{
		if (nodes == null) return null;
		SJsonDictionary dic = null;
		try {
			dic = SJsonDictionary.cast(SNewJson.parse(nodes));
		} catch (SJException e) {
			e.printStackTrace();
		}
		// Text that is not a JSON object gets code 0 if it contains 成功, else -1; the String
		// constructor then re-parses it, keeping an array as an array and unparsable text as a
		// string value.
		if (dic == null) return new RetValue((nodes.indexOf("成功") >=0 ? 0 : -1), nodes);
		int retcode = dic.getValue("retcode", -1);
		SNewJson jv = dic.getAt("message");
		return new RetValue(retcode, jv);
	}
}
