/*
 * Carries out the script Date methods: each instance holds the index that SJDate.setFunction gave
 * it, and execute switches on that index. Each case that reads a date first checks that the
 * receiver is an SJDate and returns null otherwise. Getters build a new SJNumber or SJString from
 * the receiver's GregorianCalendar, while setters change that calendar in place and return null.
 * Setters read only the first argument, resolved through the stack and converted with
 * DataTypeConv. UTC getters work on a clone shifted by the date's own zone offset, whereas UTC
 * setters shift the receiver itself by the default zone's current offset and shift it back after
 * setting the field.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class SJDateFunction extends SJFunction {
	/**
	 * Picks the case in execute; set once in the constructor.
	 */
	int _funcIndex;
	
	public SJDateFunction(int funcIndex) {
		// Passes null to the parent constructor; the behaviour lives in the execute override
		// below.
		super(null);
		_funcIndex = funcIndex;
	}

	@Override
	public SJObject execute(SJVarInstances stack, SJObject object, SJVariable[] args)
			throws Exception {
		SJDate date;
		switch (_funcIndex) {
		//通常的getter方法
		//(1)getDate（）
		//返回月中第几天（1-31）
		case 1:
			// instanceof is already false for null, so a missing or non-date receiver yields null
			// rather than an exception.
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.DATE));
		//(2)getDay（）
		//返回周中第几天（0-6）
		case 2:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 gives the
			// script's 0 for Sunday through 6 for Saturday.
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.DAY_OF_WEEK) - 1);
		//(3)getFullYear（）
		//返回4位数字年份（如2001）
		case 3:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.YEAR));
		//(4)getHours（）
		//返回日期中的小时数（0-23）
		case 4:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.HOUR_OF_DAY));
		//(5)getMilliseconds（）
		//返回日期中的毫秒数（0-999）
		case 5:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.MILLISECOND));
		//(6)getMinutes（）
		//返回日期中的分钟数（0-59）
		case 6:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.MINUTE));
		//(7)getMonth（）
		//返回月份（0-11）//月份是从0-11的
		case 7:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			// Calendar.MONTH is already zero-based, so no shift is needed.
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.MONTH));
		//(8)getSeconds（）
		//返回日期中的秒数（0-59）
		case 8:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.SECOND));
		//(9)getTime（）
		//返回日期的毫秒表示
		//(41)valueOf（）
		//返回 Date 对象的原始值，与 getTime 相同
		case 9:
		case 41:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			// The result counts milliseconds from the epoch.
			long ticks = ((GregorianCalendar)date.getValue()).getTimeInMillis();
			ticks = ticks - ticks1970;
			return new SJNumber(ticks);
		//(10)getTimezoneOffset（）
		//返回本地时区和 UTC 之间相差的分钟数
		case 10:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			GregorianCalendar calender = (GregorianCalendar)date.getValue();
			// ZONE_OFFSET plus DST_OFFSET is local time minus UTC, in ms. The script wants UTC minus
			// local in whole minutes: UTC+8 gives -480, and UTC+5:30 gives -330.
			int timeZone = calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET); //时差
			return new SJNumber(-timeZone / (1000 * 60));
		//(11)getUTCDate（）
		//根据世界时从 Date 对象返回月中的一天（1-31）
		case 11:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			// Shifting a clone leaves the stored instant untouched; shifting the original would
			// move the date itself.
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			// The negated offset, added to a copy, turns local fields into UTC fields. At UTC+8,
			// 08:30 local reads as 00:30.
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.DATE));
		//(12)getUTCDay（）
		//根据世界时从 Date 对象返回周中的一天（0-6）
		case 12:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			// Same clone-and-shift as getUTCDate, then the Sunday-based 0 to 6 adjustment.
			return new SJNumber(calender.get(Calendar.DAY_OF_WEEK) - 1);
		//(13)getUTCFullYear（）
		//根据世界时从 Date 对象返回四位数的年份。
		case 13:
			// Cases 13 to 18 repeat the clone-and-shift and differ only in the field they read.
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.YEAR));
		//(14)getUTCHours（）
		//根据世界时返回 Date 对象的小时（0-23）。
		case 14:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.HOUR_OF_DAY));
		//(15)getUTCMilliSeconds（）
		//根据世界时返回 Date 对象的毫秒(0-999)。
		case 15:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.MILLISECOND));
		//(16)getUTCMinutes（）
		//根据世界时返回 Date 对象的分钟(0-59)。
		case 16:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.MINUTE));
		//(17)getUTCMonth（）
		//根据世界时返回 Date 对象的月份(0-11)。
		case 17:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.MONTH));
		//(18)getUTCSeconds（）
		//根据世界时返回 Date 对象的秒钟(0-59)。
		case 18:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)((GregorianCalendar)date.getValue()).clone();
			timeZone = - (calender.get(Calendar.ZONE_OFFSET) + calender.get(Calendar.DST_OFFSET)); //时差
			calender.add(Calendar.MILLISECOND, timeZone); //将时差加在上面
			return new SJNumber(calender.get(Calendar.SECOND));
		//(19)getVarDate（）
		//未实现，返回 null
		case 19:
			return null;
		//(20)getYear（）
		//=============================已过时================
		//返回年份（从1900年减去，即所谓的减去1900年），目前的年份使用getFullYear函数返回。
		case 20:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			// A year field Y gives Y - 1900, so years before 1900 come out negative.
			return new SJNumber(((GregorianCalendar)date.getValue()).get(Calendar.YEAR) - 1900);		
		//=============================================================
		//=============================================================
		//通常的setter方法
		//(21)setDate（）
		//只按月中的某一天设置日期
		case 21:
			if(object == null || !(object instanceof SJDate))return null;
			// Only the first argument is read; any further arguments are ignored.
			SJObject tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// set is lenient: day 0 becomes the last day of the previous month, and 32 in a 31-day
			// month becomes the 1st of the next, once a field is next read.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.DATE, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(22)setFullYear（）
		//设置年份
		case 22:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// Only the year changes; with lenient handling, 29 February moves to 1 March when the
			// new year is not a leap year.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.YEAR, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(23)setHours（）
		//设置小时
		case 23:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// HOUR_OF_DAY is the 24-hour field; 24 rolls to midnight of the next day.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.HOUR_OF_DAY, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(24)setMilliSeconds（）
		//设置毫秒
		case 24:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.MILLISECOND, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(25)setMinutes（）
		//设置分钟
		case 25:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.MINUTE, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(26)setMonth（）
		//设置月份
		case 26:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// The argument is zero-based; 12 rolls into January of the following year.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.MONTH, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(27)setSeconds（）
		//设置秒
		case 27:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.SECOND, DataTypeConv.ToInt(tar.getValue()));
			return null;
		//(28)setTime（）
		//设置时间
		case 28:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// The argument is taken directly as epoch milliseconds and replaces every field at
			// once.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).setTimeInMillis(DataTypeConv.ToInt64(tar.getValue()));
			return null;
		//(29)setUTCDate（）
		//根据世界时设置月中的某一天
		case 29:
			if(object == null || !(object instanceof SJDate))return null;
			// getInstance gives the default zone at the current moment, so the offset is the one
			// in force now, not at the stored instant.
			Calendar now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			date = (SJDate)object;
			// With no argument, ticks stays 0 before the offset is added. A number is the day of the
			// month in UTC, set as setUTCHours sets the hour.
			ticks = 0;
			// A date argument copies its instant and a string is parsed; both then get the zone
			// offset added and replace the receiver's calendar with a new one.
			if(tar != null)
				if(tar instanceof SJDate)
					ticks = ((GregorianCalendar)tar.getValue()).getTimeInMillis();
				else if(tar instanceof SJString)
					ticks = Date.parse(tar.getValue().toString()) + ticks1970;
				else {
					// A number edits the receiver's own calendar: shift to UTC fields, set the
					// day, then shift back, with no new calendar created.
					calender = (GregorianCalendar)date.getValue();
					calender.add(Calendar.MILLISECOND, -timeZone);
					calender.set(Calendar.DATE, DataTypeConv.ToInt(tar.getValue()));
					calender.add(Calendar.MILLISECOND, timeZone);
					return null;
				}
			ticks += timeZone;
			// Example at UTC+8: a date argument at epoch millisecond 0 leaves the receiver at
			// 28,800,000.
			date.setValue(new SJDate(ticks).getValue());
			return null;
		//(30)setUTCFullYear（）
		//根据世界时设置年份
		case 30:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// Works on the receiver's own calendar, not a copy, so every holder of this SJDate
			// sees the change.
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			// Subtracting the offset makes the local fields read as UTC ones, so the set below
			// targets the UTC field, and the add after it restores local time.
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.YEAR, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//(31)setUTCHours（）
		//根据世界时设置小时
		case 31:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			// Example at UTC+8 with 10:00 local: minus 8 hours gives 02:00, setUTCHours(5) sets
			// 05:00, and plus 8 hours gives 13:00 local, which is 05:00 UTC.
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.HOUR_OF_DAY, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//(32)setUTCMilliseconds（）
		//根据世界时设置毫秒
		case 32:
			// Cases 32 to 35 follow the same shift, set, shift-back pattern with a different
			// field.
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.MILLISECOND, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//(33)setUTCMinutes（）
		//根据世界时设置分钟
		case 33:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.MINUTE, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//(34)setUTCMonth（）
		//根据世界时设置月份
		case 34:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.MONTH, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//(35)setUTCSeconds（）
		//根据世界时设置秒钟
		case 35:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			calender = (GregorianCalendar)((SJDate)object).getValue();
			now = GregorianCalendar.getInstance();
			timeZone =  now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET); //时差
			calender.add(Calendar.MILLISECOND, -timeZone);
			calender.set(Calendar.SECOND, DataTypeConv.ToInt(tar.getValue()));
			calender.add(Calendar.MILLISECOND, timeZone);
			return null;
		//==========================已过时============================
		//(36)setYear（）
		//已废弃。请使用 setFullYear() 方法代替。
		case 36:
			if(object == null || !(object instanceof SJDate))return null;
			tar = (args.length > 0 ?stack.getVariable(args[0]) : null);
			// The argument counts years from 1900: n sets year n + 1900.
			date = (SJDate)object;
			((GregorianCalendar)date.getValue()).set(Calendar.YEAR, DataTypeConv.ToInt(tar.getValue()) + 1900);
			return null;
		//(37)toGMTString（）
		//根据格林尼治时间返回 Date 对象的日期
		case 37:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)date.getValue();
			Date d = new Date(calender.getTimeInMillis());
			// Date.toGMTString formats the instant in GMT, whatever the default zone.
			return new SJString(d.toGMTString());
		//(38)toLocaleString（）
		//根据本地时间格式，把 Date对象转换为字符串，并返回结果。
		case 38:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)date.getValue();
			d = new Date(calender.getTimeInMillis());
			// Uses the default locale's format and time zone.
			return new SJString(d.toLocaleString());
		//(39)toUTCString（）
		//根据世界时，把 Date 对象转换为字符串，并返回结果
		case 39:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)date.getValue();
			d = new Date(calender.getTimeInMillis());
			// Same formatting as toGMTString, so both methods return identical text.
			return new SJString(d.toGMTString());
		//(40)toString（）
		//把 Date 对象转换为字符串，并返回结果。
		case 40:
			if(object == null || !(object instanceof SJDate))return null;
			date = (SJDate)object;
			calender = (GregorianCalendar)date.getValue();
			d = new Date(calender.getTimeInMillis());
			// Date.toString uses the default time zone, matching SJDate.toString.
			return new SJString(d.toString());
		}
		
		// An index with no case gives null.
		return null;
	}
	/**
	 * The epoch: getTimeInMillis already counts from it. getTime and valueOf subtract it, and
	 * setUTCDate adds it to parsed strings.
	 */
	static long ticks1970 = 0; 

}
