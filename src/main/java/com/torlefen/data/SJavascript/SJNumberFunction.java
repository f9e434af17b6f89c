/*
 * Implements the number methods toFixed and toString by index, formatting the SJNumber passed in
 * propertyAndMethod with DecimalFormat and returning the text as an SJString; a failed check gives
 * null.
 */
package com.torlefen.data.SJavascript;

import java.text.DecimalFormat;

class SJNumberFunction extends SJFunction {
	int _funcIndex;
	
	public  SJNumberFunction(int index ){
		super(null);
		_funcIndex=index;
	}
	@Override
	public SJObject execute(SJVarInstances varslist, SJObject propertyAndMethod,SJVariable[] values) {
		switch(_funcIndex){
		case 1://toFixed
		{
			SJObject s = null;
			if(values.length>0)
				s=varslist.getVariable(values[0]);
			if(propertyAndMethod==null || s==null || !(propertyAndMethod instanceof SJNumber)){

				break;
			}
			// 生成 "0.00..." 格式，小数位数由参数决定
			int digits=(int)(double)(Double)s.getValue();
			// 小数位数范围 0~100，与 JavaScript 的 toFixed 一致
			if(digits<0 || digits>100)
				break;
			// The pattern is "0." followed by digits zeros, e.g. 2 gives "0.00" and 3.14159
			// formats as "3.14"; 0 uses "0" alone so no point is printed.
			int n=digits+2;
			char[] format=new char[n];
			format[0]='0';
			format[1]='.';
			for(int i=2;i<n;i++)
				format[i]='0';
			DecimalFormat df = new DecimalFormat(digits == 0 ? "0" : new String(format));
			return new SJString(df.format((Double)propertyAndMethod.getValue()));
		}
		case 2://toString
		{
			// Uses the same pattern as SJNumber.toString, up to six decimals with trailing zeros
			// dropped.
			DecimalFormat df = new DecimalFormat("#.######");
			return new SJString(df.format(propertyAndMethod.getValue()));
		}
		}
		return null;
	}

}
