/*
 * Pairs an object with the object it belongs to; both fixed at construction.
 */
package com.torlefen.data.SJavascript;

public class SJInstance {
	SJObject _object;
	SJObject _belong;
	
	public SJInstance(SJObject belong,SJObject object){
		_object=object;
		_belong=belong;
	}
	
	public SJObject getObject(){
		return _object;
	}
	public SJObject getBelong(){
		return _belong;
	}

}
