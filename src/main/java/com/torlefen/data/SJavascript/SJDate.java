/*
 * Wraps a GregorianCalendar as a script Date value and builds the table that maps script method
 * names to SJDateFunction objects, each holding an index that SJDateFunction.execute switches on.
 * Every constructor stores a calendar in _value and then calls setFunction, so the first SJDate
 * created fills one static table that all instances share. createInstance picks a constructor from
 * the script arguments it reads through the stack. setValue and clone keep _value a
 * GregorianCalendar or null.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class SJDate extends SJObject {
	/**
	 * Shared by all instances; each name maps to a function whose index matches a case in
	 * SJDateFunction.execute.
	 */
	protected static HashMap<String, SJVariable> _PropertyAndMethod;
	
	@Override
	protected HashMap<String, SJVariable> getPropertyAndMethod(){
		// Creates an empty table if none exists yet; setFunction fills the table only while this
		// field is still null.
		if(_PropertyAndMethod == null){
			_PropertyAndMethod = new HashMap<String, SJVariable>();
		}
		return _PropertyAndMethod;
	}
	
	public SJDate(){
		// Current moment in the default time zone.
		GregorianCalendar date = new GregorianCalendar(Locale.getDefault());
		_value = date;
		setFunction();
	}
	
	public SJDate(long ticks){
		GregorianCalendar date = new GregorianCalendar(Locale.getDefault());
		// ticks counts milliseconds since the epoch.
		date.setTimeInMillis(ticks);
		_value = date;
		setFunction();
	}
	
	public SJDate(String dateString) {
		GregorianCalendar date = new GregorianCalendar(Locale.getDefault());
		// Date.parse turns the text into epoch milliseconds and throws IllegalArgumentException
		// when it cannot read it.
		long time = Date.parse(dateString);
		date.setTimeInMillis(time);
		_value = date;
		setFunction();
	}

	public SJDate(int year, int month, int date, int hourOfDay, int minute,
			int second){
		// Month is zero-based as in Calendar, and the calendar is lenient, so out-of-range fields
		// roll over into neighbouring ones.
		_value =new GregorianCalendar(year, month, date, hourOfDay, minute, second);
		setFunction();		
	}
	
	@Override
	public SJObject clone(){
		// The copy gets its own calendar at the same instant, so later setters on one do not move
		// the other.
		return new SJDate(((GregorianCalendar)_value).getTimeInMillis());
	}
	
	//创建方法列表
	public void setFunction(){
		// Runs on every construction but fills the table once; later instances reuse it.
		if(_PropertyAndMethod != null)return;
		_PropertyAndMethod = new HashMap<String, SJVariable>();
		_PropertyAndMethod.put("getDate",new SJVariable(new SJDateFunction(1)));
		_PropertyAndMethod.put("getDay",new SJVariable(new SJDateFunction(2)));
		_PropertyAndMethod.put("getFullYear",new SJVariable(new SJDateFunction(3)));
		_PropertyAndMethod.put("getHours",new SJVariable(new SJDateFunction(4)));
		_PropertyAndMethod.put("getMilliseconds",new SJVariable(new SJDateFunction(5)));
		_PropertyAndMethod.put("getMinutes",new SJVariable(new SJDateFunction(6)));
		_PropertyAndMethod.put("getMonth",new SJVariable(new SJDateFunction(7)));
		_PropertyAndMethod.put("getSeconds",new SJVariable(new SJDateFunction(8)));
		_PropertyAndMethod.put("getTime",new SJVariable(new SJDateFunction(9)));
		_PropertyAndMethod.put("getTimezoneOffset",new SJVariable(new SJDateFunction(10)));
		_PropertyAndMethod.put("getUTCDate",new SJVariable(new SJDateFunction(11)));
		_PropertyAndMethod.put("getUTCDay",new SJVariable(new SJDateFunction(12)));
		_PropertyAndMethod.put("getUTCFullYear",new SJVariable(new SJDateFunction(13)));
		_PropertyAndMethod.put("getUTCHours",new SJVariable(new SJDateFunction(14)));
		_PropertyAndMethod.put("getUTCMilliSeconds",new SJVariable(new SJDateFunction(15)));
		_PropertyAndMethod.put("getUTCMinutes",new SJVariable(new SJDateFunction(16)));
		_PropertyAndMethod.put("getUTCMonth",new SJVariable(new SJDateFunction(17)));
		_PropertyAndMethod.put("getUTCSeconds",new SJVariable(new SJDateFunction(18)));
		_PropertyAndMethod.put("getVarDate",new SJVariable(new SJDateFunction(19)));
		_PropertyAndMethod.put("getYear",new SJVariable(new SJDateFunction(20)));
		_PropertyAndMethod.put("setDate",new SJVariable(new SJDateFunction(21)));
		_PropertyAndMethod.put("setFullYear",new SJVariable(new SJDateFunction(22)));
		_PropertyAndMethod.put("setHours",new SJVariable(new SJDateFunction(23)));
		_PropertyAndMethod.put("setMilliSeconds",new SJVariable(new SJDateFunction(24)));
		_PropertyAndMethod.put("setMinutes",new SJVariable(new SJDateFunction(25)));
		_PropertyAndMethod.put("setMonth",new SJVariable(new SJDateFunction(26)));
		_PropertyAndMethod.put("setSeconds",new SJVariable(new SJDateFunction(27)));
		_PropertyAndMethod.put("setTime",new SJVariable(new SJDateFunction(28)));
		_PropertyAndMethod.put("setUTCDate",new SJVariable(new SJDateFunction(29)));
		_PropertyAndMethod.put("setUTCFullYear",new SJVariable(new SJDateFunction(30)));
		_PropertyAndMethod.put("setUTCHours",new SJVariable(new SJDateFunction(31)));
		_PropertyAndMethod.put("setUTCMilliseconds",new SJVariable(new SJDateFunction(32)));
		_PropertyAndMethod.put("setUTCMinutes",new SJVariable(new SJDateFunction(33)));
		_PropertyAndMethod.put("setUTCMonth",new SJVariable(new SJDateFunction(34)));
		_PropertyAndMethod.put("setUTCSeconds",new SJVariable(new SJDateFunction(35)));
		_PropertyAndMethod.put("setYear",new SJVariable(new SJDateFunction(36)));
		_PropertyAndMethod.put("toGMTString",new SJVariable(new SJDateFunction(37)));
		_PropertyAndMethod.put("toLocaleString",new SJVariable(new SJDateFunction(38)));
		_PropertyAndMethod.put("toUTCString",new SJVariable(new SJDateFunction(39)));
		_PropertyAndMethod.put("toString",new SJVariable(new SJDateFunction(40)));
		_PropertyAndMethod.put("valueOf",new SJVariable(new SJDateFunction(41)));
	}
	
	@Override
	public SJObject createInstance(SJVarInstances stack, SJObject object, SJVariable[] args) {
		// No arguments gives the current moment.
		if(args == null || args.length == 0){
			return new SJDate();
		} else if(args.length == 1){
			SJObject o = stack.getVariable(args[0]);
			// A number is taken as epoch milliseconds, a string is parsed, and a date is copied;
			// any other single argument falls through to the current moment at the end.
			if(o instanceof SJNumber)
				return new SJDate(DataTypeConv.ToInt64(o.getValue()));
			else if(o instanceof SJString)
				return new SJDate((String)o.getValue());
			else if(o instanceof SJDate)
				return o.clone();
		} else {
			// Two or more arguments fill year, month, day, hour, minute and second in that order,
			// and absent fields become 0; arguments (y, 1) give day 0 of February, which rolls
			// back to the last day of January.
			int[] datefield = new int[7];
			for(int i = 0;i < 7;i++){
				if(i < args.length){
					datefield[i] = DataTypeConv.ToInt(stack.getVariable(args[i]).getValue());
				} else {
					datefield[i] = 0;
				}
			}
			return new SJDate(datefield[0],datefield[1],datefield[2],datefield[3],datefield[4],datefield[5]);
		}
		return new SJDate();
	}

	@Override
	public void setValue(Object obj) throws Exception{
		if(obj == null)
			_value = null;
		else if(obj instanceof GregorianCalendar){
			// The calendar is stored as given, not copied.
			_value = obj;
		} else if (obj instanceof String) {
			// A string goes through the string constructor and follows the same parse rules.
			_value = new SJDate((String)obj).getValue();
		} else {
			throw new Exception("错误的格式");
		}
	}
	
	@Override
	public String toString(){
		if(_value == null)return "null";
		// Formats through java.util.Date in the default time zone.
		return new Date(((GregorianCalendar)_value).getTimeInMillis()).toString();
	}

}
