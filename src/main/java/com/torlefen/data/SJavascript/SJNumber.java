package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.text.DecimalFormat;
import java.util.HashMap;

public class SJNumber extends SJObject {

	protected static HashMap<String,SJVariable> _PropertyAndMethod;
	@Override
	protected HashMap<String,SJVariable> getPropertyAndMethod(){
		if(_PropertyAndMethod==null)
			_PropertyAndMethod=new HashMap<String,SJVariable>();
		return _PropertyAndMethod;
	}

	public SJNumber(){
		
		// The no-argument form holds NaN, the result createInstance and the global parse functions
		// give for unusable input.
		_value=Double.NaN;
		setFunction();
	}
	public SJNumber(double d){
		
		_value=d;
		setFunction();
	}
	public void setFunction(){
		if(_PropertyAndMethod==null){
			_PropertyAndMethod=new HashMap<String,SJVariable>();
			_PropertyAndMethod.put("toFixed",new SJVariable( new SJNumberFunction(1)));
			_PropertyAndMethod.put("toString",new SJVariable( new SJNumberFunction(2)));
			
		}
	}
	@Override
	public String getType(){
		return "number";//数字
	}

	@Override
	public SJObject createInstance(SJVarInstances varslist,
			SJObject propertyAndMethod, SJVariable[] args) {
		// No argument gives NaN; otherwise the first argument's value is converted, e.g. the
		// string "4.5" gives 4.5.
		if(args.length>=1){
			SJObject o= varslist.getVariable( args[0]);
			if(o!=null)
				return new SJNumber(DataTypeConv.ToDouble(o.getValue()));
		}
		return new SJNumber();
	}
	@Override
	public SJObject clone(){
		return new SJNumber((Double)_value);
	}

	@Override
	public void setValue(Object value) throws Exception{
		// Only Integer, Float, Double and Byte are accepted; a Long, Short or String throws.
		if((value instanceof Integer) || (value instanceof Float) || (value instanceof Double)  || (value instanceof  Byte))
			_value=DataTypeConv.ToDouble(value);
		else
			throw new Exception("错误的类型!");
	}
	@Override
	public String toString(){
		// Prints up to six decimals with trailing zeros dropped, e.g. 2.0 prints 2 and 3.14159265
		// prints 3.141593.
		DecimalFormat df = new DecimalFormat("#.######");
		return  df.format((Double)_value);
	}
	
	public static boolean isInteger(String s){
		if(s==null || s.length()==0)
			return false;
		int p=0;
		if(s.charAt(0)=='-' || s.charAt(0)=='+')
			p++;
		// A lone sign is rejected, so "+" gives false while "-12" gives true.
		if(p==s.length())
			return false;
		while(p<s.length()){
			char b=s.charAt(p++);
			if(b<'0' || b>'9')
				return false;
		}
		return true;
	}
	public static boolean isNumber(String s){
		if(s==null || s.length()==0)
			return false;
		int p=0;
		if(s.charAt(0)=='-' || s.charAt(0)=='+')
			p++;
		int d=0;
		while(p<s.length()){
			char b=s.charAt(p++);
			// At most one point is allowed, in any position, so ".5" and "5." pass while "1.2.3"
			// fails; exponents and spaces fail too.
			if(b=='.'){
				d++;
				if(d>1)
					return false;
				continue;
			}
			if(b<'0' || b>'9')
				return false;
		}
		// A sign or a point alone is no number: at least one digit is needed.
		return s.length() - d > (s.charAt(0)=='-' || s.charAt(0)=='+' ? 1 : 0);
	}
	public static SJNumber parse(String s){
		if(!isNumber(s))
			return null;
		return new SJNumber(DataTypeConv.ToDouble(s));
	}
	@Override
	public int parse(SJWord[] words,int start){
		if(words==null || words.length==0 || start<0 ||start>=words.length)
			return -1;
		// Only the token at start is read; the result is the next index, or -1 when that token is
		// no number.
		String n=words[start].getWord();
		if(! SJNumber.isNumber(n) )
			return -1;
		_value=DataTypeConv.ToDouble(n);
		return start+1;
	}
}
