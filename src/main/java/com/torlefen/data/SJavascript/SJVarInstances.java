/*
 * Stores runtime values for script variables in three places: a global list, a local list and a
 * temp array. An SJVariable's type chooses the store, and its index chooses the slot. Constant
 * variables keep their value inside the SJVariable itself. reSetSize pads the lists so that every
 * name indexed in SJVariables has a slot, and getAt resolves a name through SJVariables before
 * reading its value.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;

public class SJVarInstances {

	ArrayList<SJObject> _GlobalInstances;
	ArrayList<SJObject> _LocalInstances;
	/**
	 * A fixed-length array, unlike the two lists, so reSetSize never grows it.
	 */
	SJObject[] _TempInstances;
	SJVariables _Variables ;
	
	public ArrayList<SJObject> getGlobalInstances() {
		return _GlobalInstances;
	}

	public SJVarInstances(ArrayList<SJObject> globalInstances,
			ArrayList<SJObject> localInstances, SJObject[] tempInstances, SJVariables vars) {
		super();
		_GlobalInstances = globalInstances;
		_LocalInstances = localInstances;
		_TempInstances = tempInstances;
		_Variables = vars;
	}
	
	/**
	 * Only grows the lists, filling with null, and never shrinks them. For example, three global
	 * names and a list of size 1 adds two nulls.
	 */
	public void reSetSize() {
		int global = _Variables.getGlobalNameIndex().size();
		int local = _Variables.getLocalNameIndex().size();
		for(int i=_GlobalInstances.size();i<global;i++) _GlobalInstances.add(null);
		for(int i=_LocalInstances.size();i<local;i++) _LocalInstances.add(null);
	}
	
	public boolean setVariable(SJVariable var, SJObject value) {
		if(var == null) return false;
		// A constant has no slot, so the value is written into the SJVariable itself.
		if(var.isConstant()) var.setValue(value);
		else
		{
			int index = var.getIndex();
			if(var.isGlobal())
			{
				// A missing store or an index outside the list returns false, and nothing is
				// written.
				if(_GlobalInstances == null || index < 0 || index >= _GlobalInstances.size()) return false;
				else _GlobalInstances.set(index, value);
			}
			else if(var.isLocal())
			{
				if(_LocalInstances == null || index >= _LocalInstances.size() || index <= 0) return false;
				else _LocalInstances.set(index, value);
			}
			else
			{
				if(_TempInstances == null || index >= _TempInstances.length || index < 0) return false;
				else _TempInstances[index] = value;
			}
		}
		return true;
	}
	public SJObject getVariable(SJVariable var) {
		if(var == null) return null;
		if(var.isConstant()) return var.getValue();
		else
		{
			int index = var.getIndex();
			if(var.isGlobal())
			{
				if(_GlobalInstances == null || index >= _GlobalInstances.size() || index<0) return null;
				else return _GlobalInstances.get(index);
			}
			else if(var.isLocal())
			{
				if(_LocalInstances == null || index >= _LocalInstances.size() || index<0) return null;
				else return _LocalInstances.get(index);
			}
			else
			{
				if(_TempInstances == null || index >= _TempInstances.length || index<0) return null;
				else return _TempInstances[index];
			}
		}
	}
	public SJVariables getVariables() {
		return _Variables;
	}
	/**
	 * An unknown name gives null, the same as an unset slot.
	 */
	public SJObject getAt(String varName) {
		SJVariable var = _Variables.getAt(varName);
		if(var == null) return null;
		return getVariable(var);
	}
	
}
