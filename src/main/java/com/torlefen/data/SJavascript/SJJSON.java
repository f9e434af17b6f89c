/*
 * Provides the JSON object: its parse and stringify members are SJJSONFunction instances with
 * indexes 1 and 2, kept in a map shared by every SJJSON and filled on first construction.
 */
package com.torlefen.data.SJavascript;

import java.util.HashMap;

public class SJJSON extends SJObject {
	protected static HashMap<String,SJVariable> _PropertyAndMethod;
	@Override
	protected HashMap<String,SJVariable> getPropertyAndMethod(){
		if(_PropertyAndMethod==null)
			_PropertyAndMethod=new HashMap<String,SJVariable>();
		return _PropertyAndMethod;
	}

	public SJJSON(){
		
		_value=null;
		setFunction();
	}
	public void setFunction(){
		if(_PropertyAndMethod==null){
			_PropertyAndMethod=new HashMap<String,SJVariable>();
			_PropertyAndMethod.put("parse",new SJVariable( new SJJSONFunction(1)));
			_PropertyAndMethod.put("stringify",new SJVariable( new SJJSONFunction(2)));
		}
	}

	@Override
	public SJObject createInstance(SJVarInstances varslist,
			SJObject propertyAndMethod, SJVariable[] args) {

		// Construction through createInstance yields null.
		return null;
	}
}
