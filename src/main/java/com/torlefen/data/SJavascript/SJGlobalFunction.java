/*
 * Implements the built-in global functions, chosen by the index given at construction. Each case
 * reads its first argument from the caller's variables, checks its type and returns a new script
 * value. Case 2 compiles and runs a string as script in the caller's name scope. A case that
 * breaks out, or an unknown index, returns null.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.base.Convert;
import com.torlefen.data.DataTypeConv;

class SJGlobalFunction extends SJFunction {
	int _funcIndex;
	
	public   SJGlobalFunction(int index ){
		super(null);
		_funcIndex=index;
	}
	@Override
	public SJObject execute(SJVarInstances varslist, SJObject propertyAndMethod,SJVariable[] values) {
		switch(_funcIndex){
		case 1://escape escape(string)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null ||  !(s instanceof SJString))
				break;
			return new SJString( Convert.escape((String) s.getValue()));
		}
		case 2://eval  eval(string)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null ||  !(s instanceof SJString))
				break;
			SJWord[] sjw = SJavaScript.parseWord((String) s.getValue());
			// The new program shares the caller's global and local name indexes, so names in the
			// string resolve to the caller's variables.
			SJProgram cmd=new SJProgram(varslist.getVariables().getGlobalNameIndex(),varslist.getVariables().getLocalNameIndex());
			try {
				SJVariable[] rvalues=cmd.parse(sjw,null,false,false);
				varslist.reSetSize();//因为有可能变量增加，变量故需要调整
				// Text with no commands, such as a lone expression, yields the value of the last
				// parsed item, or null if there is none.
				if(cmd._commands.size()==0){
					if(rvalues==null || rvalues.length==0)
						return null;
					else
						return rvalues[rvalues.length-1].getValue();
				}
				return cmd.run(cmd.getVariables().newInstance(varslist._GlobalInstances,propertyAndMethod),propertyAndMethod);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
		case 3://isFinite isFinite(number)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null )
				return new SJBoolean(false);
			if(s instanceof SJNumber)
				return new SJBoolean(!Double.isInfinite( (Double) s.getValue()));
			// isNumber rejects exponents, so "1e3" gives false here while "12.5" gives true.
			if((s instanceof SJString) && (SJNumber.isNumber((String) s.getValue())))
				return new SJBoolean(true);
			return new SJBoolean(false);
		}
		case 4://isNaN  isNaN(number)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null )
				return new SJBoolean(true);
			if(s instanceof SJNumber)
				return new SJBoolean(Double.isNaN( (Double) s.getValue()));
			if((s instanceof SJString) && (SJNumber.isNumber((String) s.getValue())))
				return new SJBoolean(false);
			return new SJBoolean(true);
		}
		case 5://parseFloat parseFloat(string)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null )
				return new SJNumber();
			// A number is returned as the same object, not a copy.
			if(s instanceof SJNumber)
				return s;
			// The whole string must be numeric, so "3.5px" gives NaN rather than 3.5.
			if((s instanceof SJString) && (SJNumber.isNumber((String) s.getValue())))
				return new SJNumber(DataTypeConv.ToDouble( (String) s.getValue()));
			return new SJNumber();
		}
		case 6://parseInt parseInt(string,进制)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null )
				return new SJNumber();
			if(s instanceof SJNumber)
				return new SJNumber((long)(double) (Double) s.getValue());
			SJObject radix = null;
			if(values.length>1)
				radix=varslist.getVariable(values[1]);
			int r=10;//	默认基地是 10。
			//2 ~ 36
			if(radix!=null && radix instanceof SJNumber)
				r=(int) (double)(Double)radix.getValue();
			try {
				// e.g. "ff" with radix 16 gives 255; "12px" throws and ends in NaN, as does any
				// argument that is neither number nor string.
				if(s instanceof SJString)
					return new SJNumber(Long.parseLong( (String) s.getValue(),r));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new SJNumber();
		}
		case 7://unescape unescape(string)
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(s==null ||  !(s instanceof SJString))
				break;
			return new SJString( Convert.unescape((String) s.getValue()));
		}
		}
		return null;
	}

}
