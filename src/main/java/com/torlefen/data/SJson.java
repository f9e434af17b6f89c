/*
 * Wraps one node of an SNewJson tree and offers the older access style: parse from text, read
 * members by name or elements by index, set string members, and iterate object members. Each SJson
 * returned by NameAt, get or Iterator wraps a node of the same tree, so set on a child changes
 * what the parent prints. A failed Parse leaves an empty object and an error message instead of
 * throwing.
 */
package com.torlefen.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 旧的JSON接口：一个SJson包装一个SNewJson节点（对象、数组或值），子节点与父节点共享同一棵树。
 */
public class SJson {
	public enum JsonType { Null, Object, Array, String, Number }

	SNewJson _node;
	String _error = "";

	public SJson() { _node = new SJsonDictionary(); }

	SJson(SNewJson node) { _node = node; }

	static SJson wrap(SNewJson node) { return node == null ? null : new SJson(node); }

	/** 不是JSON时返回null */
	public static SJson parseFrom(String s) {
		SJson json = new SJson();
		return json.Parse(s) ? json : null;
	}

	public boolean Parse(String s) {
		try {
			SNewJson node = SNewJson.parse(s);
			// A null parse result is turned into an exception, so it takes the same failure path
			// as malformed text.
			if (node == null) throw new IllegalArgumentException("空的JSON");
			_node = node;
			_error = "";
			return true;
		} catch (Exception ex) {
			// Resetting to an empty object makes later reads return null or "" instead of touching
			// a stale node.
			_node = new SJsonDictionary();
			// Some exceptions have no message; toString then gives at least the exception class.
			_error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			return false;
		}
	}

	public String getErrorMessage() { return _error; }

	public JsonType type() {
		if (_node instanceof SJsonDictionary) return JsonType.Object;
		if (_node instanceof SJsonArray) return JsonType.Array;
		if (_node instanceof SJsonNumberValue) return JsonType.Number;
		if (_node instanceof SJsonStringValue) return JsonType.String;
		return JsonType.Null;
	}

	public SJson NameAt(String key) {
		SJsonDictionary dic = SJsonDictionary.cast(_node);
		// Returns null when this node is not an object or when the key is absent.
		return dic == null ? null : wrap(dic.getAt(key));
	}

	public SJson get(int idx) {
		SJsonArray arr = SJsonArray.cast(_node);
		return arr == null ? null : wrap(arr.getAt(idx));
	}

	/** 数组的元素个数，对象和值为0 */
	public int ArrayLength() {
		SJsonArray arr = SJsonArray.cast(_node);
		return arr == null ? 0 : arr.count();
	}

	/** 成员的文本，缺少时为"" */
	public String getValue(String key) {
		SJson v = NameAt(key);
		return v == null ? "" : v.toString();
	}

	public void set(String key, String value) {
		SJsonDictionary dic = SJsonDictionary.cast(_node);
		// Does nothing on arrays and values.
		if (dic != null) dic.setValue(key, value);
	}

	/** 对象的顶层成员 */
	public Iterator<Map.Entry<String, SJson>> Iterator() {
		// The entries are collected into a list first, so the iterator shows the keys as they were
		// at the time of this call.
		List<Map.Entry<String, SJson>> list = new ArrayList<Map.Entry<String, SJson>>();
		SJsonDictionary dic = SJsonDictionary.cast(_node);
		// Non-objects iterate as empty.
		if (dic == null) return Collections.<Map.Entry<String, SJson>>emptyList().iterator();
		for (String key : dic.getKeys())
			list.add(new AbstractMap.SimpleEntry<String, SJson>(key, wrap(dic.getAt(key))));
		return list.iterator();
	}

	@Override
	public String toString() { return _node == null ? "" : _node.toString(); }

	public static String JsonString(SJson json, String name) {
		return json == null ? "" : json.getValue(name);
	}

	/** 转义为双引号字符串的内容（不含两边的引号） */
	public static String Encode(String s) {
		if (s == null) return "";
		String q = DataTypeConv.toJsGrammarString(s, '"');
		// The first and last characters of the quoted result are the added quotes, so removing
		// them leaves only the escaped content.
		return q.substring(1, q.length() - 1);
	}

	public static String Decode(String s) {
		// Wrapping the text in quotes lets the JavaScript string parser decode it; null decodes as
		// empty.
		return DataTypeConv.fromJsGrammarString("\"" + (s == null ? "" : s) + "\"");
	}
}
