/*
 * A handle to one script variable: either a constant that carries its own value, or a typed index
 * into the global, local or temp stores that SJVarInstances holds. getName falls back to the
 * value's text for constants.
 */
package com.torlefen.data.SJavascript;

public class SJVariable {

	SJVariables _variables;
	int _index;
	SJObject _value;
	int _type;
	
	public SJVariable(SJObject value)
	{
		_variables = null;
		_index = -1;
		_value = value;
		_type = 0;
	}
	
	public SJVariable(SJVariables variables, int index, boolean isTemp, boolean isLocal) {
		_variables = null;
		_index = -1;
		_value = null;
		_variables = variables;
		_index = index;
		// Type codes: 0 for a constant, 1 for global, 2 for local and 3 for temp. When isLocal is
		// false the variable is global, whatever isTemp says.
		_type = isLocal?(isTemp?3:2):1;
	}
	
	public void setValue(SJObject value) {
		_value = value;
	}
	
	public SJObject getValue() {
		return _value;
	}
	
	public int getIndex() {
		return _index;
	}
	
	public boolean isTemp() {
		return _type == 3;
	}
	
	public boolean isLocal() {
		return _type == 2;
	}
	
	public boolean isGlobal() {
		return _type == 1;
	}
	
	public boolean isConstant() {
		return _type == 0;
	}
	
	public String getName() {
		if(isConstant()) return _value==null?"undefined":(_value.toString());
		return _variables.findNameByIndex(this);
	}

}
