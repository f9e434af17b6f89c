/*
 * Compile error keeping the offending word; when present, its line, position and text join the
 * message.
 */
package com.torlefen.data.SJavascript;

public class SJException extends Exception{
	SJWord _word;
	public SJWord getWord(){
		return _word;
	}
	
	public SJException(String msg,SJWord word){
		super((word != null) ?  String.format("编译发生错误：%s，在%d行%d个字符%s处。", msg,word.getLine(),word.getCharPos(),word.getWord()) : msg);
		_word = word;
	}
}
