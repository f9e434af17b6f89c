package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.Random;

class SJMathFunction extends SJFunction {
	int _funcIndex;
	
	public SJMathFunction(int index ){
		super(null);
		_funcIndex=index;
	}
	@Override
	public SJObject execute(SJVarInstances varslist, SJObject propertyAndMethod,SJVariable[] values) {
		switch(_funcIndex){
		case 0x01://abs
		{
			// abs accepts only a number or a numeric string; e.g. "-2.5" gives 2.5, while any
			// other value gives NaN.
			SJObject s = varslist.getVariable(values[0]);
			if(s instanceof SJNumber){
				double d = Math.abs( (Double) s.getValue());
				return new SJNumber(d);
			}
			if(s instanceof SJString){
				if(SJNumber.isNumber((String) s.getValue())){
					double d = Math.abs( DataTypeConv.ToDouble(s.getValue()));
					return new SJNumber(d);
				}
			}
			return new SJNumber();
		}
		case 0x02://acos
		{
			double s=0;
			// A null argument slot counts as 0, so acos of it gives Math.acos(0), about 1.5708;
			// the same rule holds in the cases below.
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.acos( s));
		}
		case 0x03://asin
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.asin( s));
		}
		case 0x04://atan
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.atan( s));
		}
		case 0x05://atan2
		{
			// The first argument is y and the second x, in Math.atan2 order; e.g. atan2(1, 1)
			// gives about 0.7854.
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			double e=0;
			if(values[1]!=null){
				SJObject arg=varslist.getVariable(values[1]);
				e=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.atan2( s,e));
		}
		case 0x06://ceil
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.ceil( s));
		}
		case 0x07://cos
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.cos( s));
		}
		case 0x08://exp
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.exp( s));
		}
		case 0x09://floor
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.floor( s));
		}
		case 0x0a://log
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			// Math.log is the natural logarithm; 0 gives negative infinity and a negative value
			// gives NaN.
			return new SJNumber(Math.log( s));
		}
		case 0x0b://max
		{
			// Only the first two arguments are compared, each null slot counting as 0, so max(-3,
			// -5) gives -3 and min works the same way.
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			double e=0;
			if(values[1]!=null){
				SJObject arg=varslist.getVariable(values[1]);
				e=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.max( s,e));
		}
		case 0x0c://min
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			double e=0;
			if(values[1]!=null){
				SJObject arg=varslist.getVariable(values[1]);
				e=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.min( s,e));
		}
		case 0x0d://pow
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			double e=0;
			if(values[1]!=null){
				SJObject arg=varslist.getVariable(values[1]);
				e=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.pow( s,e));
		}
		case 0x0e://random
		{
			// A new Random is made on each call; the result lies in [0, 1).
			Random rand = new Random();
	        return new SJNumber(rand.nextDouble());
		}
		case 0x0f://round
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			// Math.round returns a long, widened back to double; halves round up, so 2.5 gives 3
			// and -2.5 gives -2.
			return new SJNumber(Math.round( s));
		}
		case 0x10://sin
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.sin( s));
		}
		case 0x11://sqrt
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			// sqrt of a negative value gives NaN.
			return new SJNumber(Math.sqrt( s));
		}
		case 0x12://tan
		{
			double s=0;
			if(values[0]!=null){
				SJObject arg=varslist.getVariable(values[0]);
				s=DataTypeConv.ToDouble(arg.getValue());
			}
			return new SJNumber(Math.tan( s));
		}
		}
		return null;
	}

}
