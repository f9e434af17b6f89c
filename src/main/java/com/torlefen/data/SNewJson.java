/*
 * Abstract base of the JSON node types, together with the parser that builds them. parse splits
 * text into words with SJavaScript.parseWord, and parseFrom folds those words into nested
 * dictionaries and arrays. The base conversions return null, 0 or 0.0, so only subclasses that
 * override them give real values. The first word must be { or [.
 */
package com.torlefen.data;

import com.torlefen.data.SJavascript.SJException;
import com.torlefen.data.SJavascript.SJNumber;
import com.torlefen.data.SJavascript.SJWord;
import com.torlefen.data.SJavascript.SJavaScript;

import java.util.Stack;

public abstract class SNewJson {
	//将词法单元解析为SNewJson对象（JsonDictionary和JsonArray）
	static SNewJson parseFrom(SJWord[] vjs) throws SJException
	{
		// Each entry holds an enclosing container and the key under which the inner container will
		// be stored once it closes. top is the container being filled, key is the pending key and
		// opt is the pending value.
		Stack<KeyPair> stack = new Stack<KeyPair>();
		int idx=0;
		SNewJson top = null;
		String key = null;
		SNewJson opt = null;
		while(idx < vjs.length)
		{
			SJWord vj = vjs[idx++];
			char ch = vj.getWord().charAt(0);
			//进入下一层
			if (ch == '{' || ch == '[')
			{
				if (top != null) //保存当前层的键和容器
				{
					stack.push(new KeyPair(key, top));
				}
				top = (ch == '{' ? new SJsonDictionary() : new SJsonArray());
				key = null;
				opt = null;
				continue;
			}
			//如果到现在还没有{或者[说明字符串不合理
			if (top == null)
			{
				throw new SJException("必须是[或者{", vj);
			}
			//遇到了,，也就是有可能得到新的key:value对，或者新的value
			if (ch == ',')
			{
				if (opt == null) //没有value
				{
					throw new SJException("没有对应的值", vj);
				}
				if (top instanceof SJsonDictionary)
				{
					if (key == null)
						throw new SJException("没有对应的键", vj);
					((SJsonDictionary)top).setAt(key, opt);
					key = null;
				}
				else //top是一个数组，
				{
					if (key != null)
						throw new SJException("数组中不应该有键", vj);
					((SJsonArray)top).add(opt);
				}
				opt = null;
				continue;
			}
			if (ch == '}')
			{
				if (!(top instanceof SJsonDictionary))
					throw new SJException("没有找到配对的{", vj);
				if (key != null && opt == null) //说明key引起的，没有value
				{
					throw new SJException("没有对应的值", vj);
				}
				if (key != null)
					((SJsonDictionary)top).setAt(key, opt);
				if (stack.size() == 0) return top;
				KeyPair kp = stack.pop();
				key = kp.getKey();
				// A closed container becomes the pending value of its parent. In {"a":[1,2]}, the
				// ] pops ("a", dict) and sets opt to [1,2]; the final } then stores it under a and
				// returns the dict, because the stack is empty.
				opt = top;
				top = kp.getValue();
				continue;
			}
			if (ch == ']')
			{
				if (!(top instanceof SJsonArray))
					throw new SJException("没有找到配对的[", vj);
				if (key != null) //不应该有键
				{
					throw new SJException("数组中不应该有键", vj);
				}
				if (opt != null)
					((SJsonArray)top).add(opt);
				if (stack.size() == 0) return top;
				KeyPair kp = stack.pop();
				key = kp.getKey();
				opt = top;
				top = kp.getValue();
				continue;
			}
			if (top instanceof SJsonDictionary && key == null) //这个是个键
			{
					key = DataTypeConv.fromJsGrammarString(vj.getWord());
					//下一个应当是:
					SJWord vjx = vjs[idx++];
					ch = vjx.getWord().charAt(0);
					if (ch != ':') //不应该出这样的情况，
					{
						throw new SJException("必须是:", vjx);
					}
			}
			else //其他只能是数值【先不考虑复数】，和字符串
			{
				// A sign arrives as its own word and is joined to the following number word, so -
				// then 5 becomes the number text -5.
				if (ch == '-' || ch == '+') {
					SJWord vjx = vjs[idx++];
					if (!SJNumber.isNumber(vjx.getWord()))
					{
						throw new SJException("必须是数值", vjx);
					}
					opt = new SJsonNumberValue(vj.getWord() + vjx.getWord());
				}
				else opt = SJNumber.isNumber(vj.getWord()) ? (new SJsonNumberValue(vj.getWord()))
					: (new SJsonStringValue(DataTypeConv.fromJsGrammarString(vj.getWord())));
			}
		}
		return top;
	}
	public static SNewJson parse(String jsstr) throws SJException
	{
		SJWord[] vjs = SJavaScript.parseWord(jsstr);
		if (vjs == null) return null;
		return SNewJson.parseFrom(vjs);
	}
	public Object objectValue() { return null; }
	public void setObjectValue(Object ovalue) { }
	public int intValue() { return 0; }
	public double dblValue() { return 0.; }
	public String stringValue() { return null; }
	public abstract String toJsonString();

}
