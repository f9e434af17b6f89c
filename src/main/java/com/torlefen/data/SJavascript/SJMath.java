/*
 * Builds the script Math object. A class-wide map, filled once by the first constructor call,
 * binds each function name to an SJMathFunction with its own index, and each constant name to an
 * SJNumber. Every SJMath instance reads that same map through getPropertyAndMethod, so no
 * per-instance state exists.
 */
package com.torlefen.data.SJavascript;

import java.util.HashMap;

public class SJMath extends SJObject {
	protected static HashMap<String,SJVariable> _PropertyAndMethod;
	@Override
	protected HashMap<String,SJVariable> getPropertyAndMethod(){
		if(_PropertyAndMethod==null)
			_PropertyAndMethod=new HashMap<String,SJVariable>();
		return _PropertyAndMethod;
	}

	public SJMath(){
		
		_value=null;
		setFunction();
	}
	public void setFunction(){
		if(_PropertyAndMethod==null){
			_PropertyAndMethod=new HashMap<String,SJVariable>();
			// The hex index given here must match the case label in SJMathFunction.execute; e.g.
			// pow is 0xd and must stay the pow case there.
			_PropertyAndMethod.put("abs",new SJVariable( new SJMathFunction(0x1)));
			_PropertyAndMethod.put("acos",new SJVariable( new SJMathFunction(0x2)));
			_PropertyAndMethod.put("asin",new SJVariable( new SJMathFunction(0x3)));
			_PropertyAndMethod.put("atan",new SJVariable( new SJMathFunction(0x4)));
			_PropertyAndMethod.put("atan2",new SJVariable( new SJMathFunction(0x5)));
			_PropertyAndMethod.put("ceil",new SJVariable( new SJMathFunction(0x6)));
			_PropertyAndMethod.put("cos",new SJVariable( new SJMathFunction(0x7)));
			_PropertyAndMethod.put("exp",new SJVariable( new SJMathFunction(0x8)));
			_PropertyAndMethod.put("floor",new SJVariable( new SJMathFunction(0x9)));
			_PropertyAndMethod.put("log",new SJVariable( new SJMathFunction(0xa)));
			_PropertyAndMethod.put("max",new SJVariable( new SJMathFunction(0xb)));
			_PropertyAndMethod.put("min",new SJVariable( new SJMathFunction(0xc)));
			_PropertyAndMethod.put("pow",new SJVariable( new SJMathFunction(0xd)));
			_PropertyAndMethod.put("random",new SJVariable( new SJMathFunction(0xe)));
			_PropertyAndMethod.put("round",new SJVariable( new SJMathFunction(0xf)));
			_PropertyAndMethod.put("sin",new SJVariable( new SJMathFunction(0x10)));
			_PropertyAndMethod.put("sqrt",new SJVariable( new SJMathFunction(0x11)));
			_PropertyAndMethod.put("tan",new SJVariable( new SJMathFunction(0x12)));
			
			// E and PI take the full Math values, while the other constants are stored to three
			// decimals, e.g. SQRT2 reads 1.414 and LN2 reads 0.693.
			_PropertyAndMethod.put("E",new SJVariable( new SJNumber(Math.E)));  
			_PropertyAndMethod.put("LN2",new SJVariable( new SJNumber(0.693)));  
			_PropertyAndMethod.put("LN10",new SJVariable( new SJNumber(2.302)));  
			_PropertyAndMethod.put("LOG2E",new SJVariable( new SJNumber(1.442)));  
			_PropertyAndMethod.put("LOG10E",new SJVariable( new SJNumber(0.434)));  
			_PropertyAndMethod.put("PI",new SJVariable( new SJNumber(Math.PI)));  
			_PropertyAndMethod.put("SQRT1_2",new SJVariable( new SJNumber(0.707)));  
			_PropertyAndMethod.put("SQRT2",new SJVariable( new SJNumber(1.414)));  
		}
	}

	@Override
	public SJObject createInstance(SJVarInstances varslist,
			SJObject propertyAndMethod, SJVariable[] args) {

		// Math cannot be constructed; createInstance yields null.
		return null;
	}
}
