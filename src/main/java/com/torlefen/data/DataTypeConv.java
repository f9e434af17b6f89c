/*
 * Converts loosely typed values such as boxed numbers, strings, Date, Calendar, colors and
 * MDDataTable into specific types or display text. Each numeric and boolean converter returns a
 * caller-supplied default when given null or when its conversion throws. ToString picks its output
 * by runtime type; for an MDDataTable it writes an HTML table and calls itself on every cell,
 * using that column's format. The class also writes Chinese uppercase amounts and numerals, takes
 * date differences, decodes Base64 bitmaps and builds random strings. Its JavaScript quoting and
 * unquoting helpers undo each other when the quote is ' or ".
 */
package com.torlefen.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import com.torlefen.data.modifydata.MDDataRow;
import com.torlefen.data.modifydata.MDDataTable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTypeConv {
	/**
	 * show0=true makes zero Integer, Short, Long and Double values render as an empty string, and
	 * also adds the table wrapper and header row for MDDataTable. show0=false prints zeros and
	 * emits only the body rows.
	 */
	public  static String ToString(Object obj,String format,boolean show0)
	{
		if(obj==null)return "";
		if(obj instanceof Double)
		{
			String dformat=format;
            // The literal "def" picks a pattern with up to six decimals, so 1.50 gives "1.5" and
            // 3.0 gives "3".
            if(format =="def")dformat="0.######";
            double dd=(Double)obj;
            if(!show0||dd!=0)return new DecimalFormat(dformat).format(obj);
            else return "";
		}
		else if(obj instanceof Date)
		{
			String dformat=format;
            if(format =="def")dformat="yyyy年MM月dd日";
            SimpleDateFormat sdf = null;
        	// An empty format falls back to the full date-and-time pattern. Any other text is used
        	// as a SimpleDateFormat pattern.
        	if(dformat.isEmpty())sdf= new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        	else sdf= new SimpleDateFormat(dformat);
        	return sdf.format((Date)obj);
		}
		else if(obj instanceof GregorianCalendar)
		{
			String dformat=format;
            if(format =="def")dformat="yyyy年MM月dd日";
            SimpleDateFormat sdf = null;
        	if(dformat.isEmpty())sdf= new SimpleDateFormat(dformat!=null&&!dformat.isEmpty()?dformat:"yyyy年MM月dd日 HH:mm:ss");
        	else sdf= new SimpleDateFormat(dformat);
        	return sdf.format(((GregorianCalendar)obj).getTime());
		}
		else if(obj instanceof Calendar)
		{
			String dformat=format;
            if(format =="def")dformat="yyyy年MM月dd日";
            SimpleDateFormat sdf = null;
        	if(dformat.isEmpty())sdf= new SimpleDateFormat(dformat!=null&&!dformat.isEmpty()?dformat:"yyyy年MM月dd日 HH:mm:ss");
        	else sdf= new SimpleDateFormat(dformat);
        	return sdf.format(((Calendar)obj).getTime());
		}
		else if(obj instanceof Integer)
		{
			int dd=(Integer)obj;
            if(!show0||dd!=0)return String.valueOf(obj);
            else return "";
		}
		else if(obj instanceof Short)
		{
			int dd=(Short)obj;
            if(!show0||dd!=0)return String.valueOf(obj);
            else return "";
		}
		else if(obj instanceof Long)
		{
			long dd=(Long)obj;
            if(!show0||dd!=0)return String.valueOf(obj);
            else return "";
		}
		else if(obj instanceof MDDataTable)
		{
			StringBuilder sb=new StringBuilder();
            MDDataTable dtb=(MDDataTable)obj;
            // With "def" the table gets a bordered full-width style. Any other format string is
            // inserted as raw attributes of the <table> tag.
            if(show0)sb.append("<table "+(format=="def"?" style=\"white-space:nowrap;border-collapse:collapse;border:solid 1px #afafaf;width:100%\"":format)+"><tr style=\"font-weight:bold;text-align:center;font-family:微软雅黑;background:#eeeeee\">");
            // One body-cell style is computed per column, indexed like the columns, so the row
            // loop can reuse it.
            String[] styles=new String[dtb.getColumns().Count()];
             for(int i=0;i<dtb.getColumns().Count();i++)
             {
            	 String style="";
            	 if(dtb.getColumns().get(i).Width!=0)
                 {
                           // This width style reaches only the header cell, because the switch
                           // below replaces style before it is stored for body cells.
                           if (dtb.getColumns().get(i).Width!=0) style = " style=\"width:" + dtb.getColumns().get(i).Width + "\"";
                 }
                 if(show0)sb.append("<td" +style + ">" + dtb.getColumns().get(i).Caption + "</td>");
                 switch (dtb.getColumns().get(i).dataType)
                 {
                     case BIGINT:
                     case FLOAT:
                     case INT:
                     case SMALLINT:
                         style = " style=\"text-align:right\"";
                         break;
                     case DATETIME:
                     case TINYINT:
                         // mso-number-format '@' tells Excel, when it opens the HTML, to keep the
                         // cell as text instead of converting it.
                         style = " style=\"text-align:center;mso-number-format:'\\@';\"";
                         break;
                     default:
                         style = " style=\"mso-number-format:'\\@'\"";
                         break;
                 }
                 styles[i] = style;
             }
             for(int i=0;i<dtb.getRows().Count();i++)
             {
                 MDDataRow dr = dtb.getRows().get(i);
                 sb.append("<tr" + (dr.CssClass==null||dr.CssClass.isEmpty() ? "" : " class='" + dr.CssClass + "'") + ">");
                 for (int k = 0; k < dtb.getColumns().Count(); k++)
                 {
                     short rowspan = (short)dr.getAt(k).RowSpan, colspan = (short)dr.getAt(k).ColSpan;
                     // A span of 0 emits no <td> at all, and a span of 1 emits no span attribute.
                     if (rowspan == 0 || colspan == 0) continue;
                     String prowspan = rowspan == 1 ? "" : " rowspan='" + rowspan + "'";
                     String pcolspan = colspan == 1 ? "" : " colspan='" + colspan + "'";
                     String csscls = dtb.getColumns().get(k).CssClass;
                     if(csscls==null)csscls="";
                     if(csscls!=null && csscls!="")csscls=" class=\"" + csscls + "\"";
                     String sformat = dtb.getColumns().get(k).Format;
                     // Columns without a Format use "def", so their cell values get the default
                     // number and date patterns.
                     if(sformat == null)sformat = "def";
                     String style = styles[k];
                     if(style=="")style="";
                     if(dr.getAt(k).Style!=null && dr.getAt(k).Style!="")
                     {
                         // The cell's own Style is placed in front of the column style inside the
                         // same attribute. For example, "color:red;" with right alignment gives
                         // style="color:red;text-align:right". The cell style therefore needs its
                         // own trailing semicolon.
                         if(style!="")style=style.replace(" style=\"", " style=\"" + dr.getAt(k).Style);
                         else style=" style=\""+dr.getAt(k).Style+"\"";
                     }
                     // The two-argument ToString passes show0=true, so zero numeric cells appear
                     // empty.
                     sb.append("<td" + csscls + style + prowspan + pcolspan + ">" + ToString(dr.getAt(k).getValue(), sformat) + "</td>");
                 }
                 sb.append("</tr>");
             }
             if (show0)sb.append("</table>");
             return sb.toString();
		}
		else if (obj instanceof Color)return ColorToHtml((Color)obj);
		else if (obj instanceof Boolean)return (Boolean)obj?"是":"否";
		else return obj==null?"":obj.toString();
	}
	public static String ToString(Object obj,String format)
	{
		return ToString(obj,format,true);
	}
	public static String ToString(Object obj)
	{
		return ToString(obj,"def",true);
	}
	public static float ToFloat(Object obj)
	{
		return ToFloat(obj,0.0f);
	}
	public static float ToFloat(Object obj,float dval)
	{
		if(obj==null)return dval;
        try
        {
        	// Boxed numbers are widened or narrowed directly. Anything else goes through its
        	// toString text, and any failure there returns dval.
        	if(obj instanceof Float)return (Float)obj;
        	else if(obj instanceof Long)return (float)(long)(obj);
        	else if(obj instanceof Double)return (float)(double)obj;
        	else if(obj instanceof Short)return (short)obj;
        	else if(obj instanceof Integer)return (int)obj;
        	else return Float.parseFloat(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	public static double ToDouble(Object obj)
	{
		return ToDouble(obj,0);
	}
	public static double ToDouble(Object obj,double dval)
	{
		if(obj==null)return dval;
        try
        {
        	// Checks run from the most specific to the most general. A String such as "2.5" is
        	// parsed, and an unparseable one returns dval.
        	if(obj instanceof Double)return (Double)obj;
        	else if(obj instanceof Long)return (double)(long)obj;
        	else if(obj instanceof Float)return (float)obj;
        	else if(obj instanceof Short)return (short)obj;
        	else if(obj instanceof Integer)return (int)obj;
        	else return Double.parseDouble(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	public static long ToUInt64(Object obj)
	{
		return ToUInt64(obj,0);
	}
	public static long ToUInt64(Object obj,long dval)
	{
		// Delegates unchanged, so negative values come back negative.
		return ToInt64(obj,dval);
	}
	public static long ToInt64(Object obj)
	{
		return ToInt64(obj,0);
	}
	public static long ToInt64(Object obj,long dval)
	{
		if(obj==null)return dval;
        try
        {
        	// Floating values truncate toward zero, so 2.9 gives 2. A string such as "12.5" fails
        	// Long.parseLong and returns dval.
        	if(obj instanceof Long)return (long)obj;
        	else if(obj instanceof Double)return (long)(double)obj;
        	else if(obj instanceof Float)return (long)(float)obj;
        	else if(obj instanceof Short)return (long)(short)obj;
        	else if(obj instanceof Integer)return (int)obj;
        	else return Long.parseLong(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	public static int ToInt(Object obj)
	{
		return ToInt(obj,0);
	}
	public static int ToInt(Object obj,int dval)
	{
		if(obj==null)return dval;
        try
        {
        	// A Long is narrowed by keeping its low 32 bits, so 4294967297L gives 1 rather than
        	// dval.
        	if(obj instanceof Integer)return (int)obj;
        	else if(obj instanceof Double)return (int)(double)obj;
        	else if(obj instanceof Float)return (int)(float)obj;
        	else if(obj instanceof Short)return (int)(short)obj;
        	else if(obj instanceof Long)return (int)(long)obj;
        	else return Integer.parseInt(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	//Int16
	public static short ToInt16(Object obj)
	{
		return ToInt16(obj,(short)0);
	}
	public static short ToInt16(Object obj,short dval)
	{
		if(obj==null)return dval;
        try
        {
        	// Numeric narrowing keeps the low 16 bits, so 65537 gives 1. Only strings that fail
        	// Short.parseShort return dval.
        	if(obj instanceof Short)return (short)obj;
        	else if(obj instanceof Double)return (short)(double)obj;
        	else if(obj instanceof Float)return (short)(float)obj;
        	else if(obj instanceof Integer)return (short)(int)obj;
        	else if(obj instanceof Long)return (short)(long)obj;
        	else return Short.parseShort(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	public static byte ToByte(Object obj)
	{
		return ToByte(obj,(byte)0);
	}
	public static byte ToByte(Object obj,byte dval)
	{
		if(obj==null)return dval;
        try
        {
        	// Every input is parsed from its text, so a Double 1.0 becomes "1.0", fails to parse
        	// and returns dval.
        	return Byte.parseByte(obj.toString());
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	public static Boolean ToBoolean(Object obj)
	{
		return ToBoolean(obj,false);
	}
	public static Boolean ToBoolean(Object obj,Boolean dval)
	{
		if(obj==null)return dval;
        try
        {
        	if(obj instanceof Boolean)return (Boolean)obj;
        	else
        	{
        		// Beyond 是/1/true and 否/0/false, any other text goes to Boolean.parseBoolean,
        		// which gives false. dval is therefore returned only for null input or a thrown
        		// exception.
        		String str = obj.toString().toLowerCase();
                if (str.equals("是") || str.equals("1") || str.equals("true")) return true;
                else if (str.equals("否") || str.equals("0") || str.equals("false")) return false;
                else return Boolean.parseBoolean(obj.toString());
        	}
        }
        catch(Exception ex)
        {
        	return dval;
        }
	}
	
    public static Calendar ToDateTime(Object obj){
        // The default is a fresh Calendar holding the current time.
        return ToDateTime(obj,Calendar.getInstance());
    }

	public static Calendar ToDateTime(Object obj,Calendar defaultValue){
       if(obj==null)return defaultValue;
       try {
           if(obj instanceof Date){
               Date dt=(Date)obj;
               GregorianCalendar rst=new GregorianCalendar(Locale.getDefault());
               // Copies the Date's local-time fields into a new calendar, with milliseconds 0, so
               // equal times give equal calendars.
               rst.set(dt.getYear()+1900,dt.getMonth(),dt.getDate(),dt.getHours(),dt.getMinutes(),dt.getSeconds());
               rst.set(Calendar.MILLISECOND, 0);
               return rst;
            }
            else if(obj instanceof Calendar){
                // The same Calendar instance is returned, so changing the result also changes the
                // argument.
                return (Calendar)obj;
            }
           String ddText=obj.toString();
           // The year takes 2 to 4 digits and the separators are -, / or 年 and 月. The third part
           // takes 1 to 4 digits with an optional 日. A time may follow after one whitespace, using
           // : or 时, with optional seconds. matches() needs the whole text to fit, so trailing
           // milliseconds or a zone make it return defaultValue.
           final Pattern _tttime = Pattern.compile("^(\\d{2,4})[-/年](\\d{1,2})[-/月](\\d{1,4})日?(?:\\s(\\d{1,2})[:时](\\d{1,2})(?:[:分](\\d{1,2}))?)?");
           Matcher dgrp = _tttime.matcher(ddText);
           if (true == (dgrp.matches())) {
               int y1=0, m1=0, d1=0, h1=0, i1=0, s1=0;
               // This pattern has six groups, so each check passes. An optional time group that
               // did not take part yields null and leaves that field at 0.
               if (dgrp.groupCount() > 1) {
                   String tmstr = dgrp.group(1);
                   if (tmstr != null) y1 = Integer.parseInt(tmstr);
               }
               if (dgrp.groupCount() > 2) {
                   String tmstr = dgrp.group(2);
                   if (tmstr != null) m1 = Integer.parseInt(tmstr);
               }
               if (dgrp.groupCount() > 3) {
                   String tmstr = dgrp.group(3);
                   if (tmstr != null) d1 = Integer.parseInt(tmstr);
               }
               if (dgrp.groupCount() > 4) {
                   String tmstr = dgrp.group(4);
                   if (tmstr != null) h1 = Integer.parseInt(tmstr);
               }
               if (dgrp.groupCount() > 5) {
                   String tmstr = dgrp.group(5);
                   if (tmstr != null) i1 = Integer.parseInt(tmstr);
               }
               if (dgrp.groupCount() > 5) {
                   String tmstr = dgrp.group(6);
                   if (tmstr != null) s1 = ToInt(tmstr);
               }

               GregorianCalendar rst =new GregorianCalendar(Locale.getDefault());
               rst.set(Calendar.MILLISECOND, 0); // the text carries no milliseconds
               //第三段大于31时按“月/日/年”解析
               if(d1>31)rst.set(d1,y1-1,m1,h1,i1,s1);
               else rst.set(y1,m1-1,d1,h1,i1,s1);
               return rst;
           }
           return defaultValue;
        }
        catch (Exception ex){
            // Log.d is given the exception message as its text.
            Log.d("ToDataTime",ex.getMessage());
            return defaultValue;
        }
    }

    public static int ToColor(Object value){
        return ToColor(value,0);
    }
    public static int ToColor(Object value,int defaultValue){
        try {
            // A null value throws here and returns defaultValue, as does any text Color.parseColor
            // rejects.
            return Color.parseColor(value.toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    protected static String ToBigWrite(double x)//金额转大写
	{
		String tta= String.valueOf(x);
	    int fh1= tta.indexOf("-");
	    String fh="";
	    if(fh1!=-1){fh="负";x=-x;}
	    
	    // The sign is read from the "-" in the text form, then the amount is rounded to whole fen.
	    // Each loop pass handles one decimal digit from the lowest up, with i indexing unit.
	    long money=Math.round(x*100);
	    String s=""; 
        //每个数字后面所要添加的数位，数位的内容对应于每个数字的下标 
        String[] unit = {"分", "角", "元", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟" };
        //每个数字所对应的汉字 
        String[] num = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
        boolean isWhole=true;//没有角、分时结尾加“整”
        int i=0;//i用来记录每个数字所对应的数位组下标 
        boolean lastZero=true;
        if(money==0)return "零元整";
        while (money>0) 
        { 
            int digit= (int)(money%10);
            // The 元, 万 and 亿 markers are written even when their digit is 0, so group boundaries
            // always show.
            if(i==2)s=unit[2]+s;
            else if(i==6)s=unit[6]+s;
            else if(i==10)s=unit[10]+s;
            if (digit != 0) 
            { 
            	switch(i)
            	{
            	case 0:
            	case 1:
            		s=unit[i] + s;
            		isWhole=false;
            		break;
            	case 3:
            	case 4:
            	case 5:
            	case 7:
            	case 8:
            	case 9:
            	case 11:
            	case 12:
            	case 13:
            		s=unit[i] + s;
            		break;
            	}
            	// Worked trace for 1005.30, which becomes 100530: the digits give 叁角, then 伍元,
            	// then a single 零 for the two zeros, then 壹仟. The result is 壹仟零伍元叁角, with no 整
            	// because a 角 digit was written.
            	s=num[digit] + s;
                lastZero=false;
            } 
            else if(!lastZero&&i!=0&&i!=2&&i!=6&&i!=10){//连续的零只写一个，分、元、万、亿位上不写零
            	// lastZero starts true, so zeros below the first nonzero digit write nothing. For
            	// example, 100 gives 壹佰元整.
            	s=num[0] + s;
                lastZero=true;
            }
            money /= 10; 
            i++;
        }
        return fh+s+(isWhole?"整":"");
	}
    /**
     * Uses lowercase numerals and writes 十, 百 and 千 in each four-digit group. isWhole is reused to
     * mean that the last written item was a 零.
     */
    protected static String ToBigWrite(int x)//整数转中文数字
    {
        String tta= String.valueOf(x);
        int fh1= tta.indexOf("-");
        String fh="";
        if(fh1!=-1){fh="负";x=-x;}

        long money=x;
        String s="";
        //每个数字后面所要添加的数位，数位的内容对应于每个数字的下标
        String[] unit = {"", "十", "百", "千", "万", "拾", "佰","仟", "亿", "拾","佰","仟","万", "拾", "佰","仟" };
        //每个数字后面的数字所对应的汉字的内容
        String[] num = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
        boolean isWhole=true;
        int i=0;	//i用来记录每个数字所对应的数位组下标
        if(money==0)return "零";
        while (money>0)
        {
            int digit= (int)(money%10);
            if(i==4)s=unit[4]+s;
            else if(i==8)s=unit[8]+s;
            if (digit != 0)
            {
                switch(i) {
                    case 1:
                    case 5:
                    case 9:
                        // A tens digit always keeps its numeral, so 12 gives 一十二, and 1020 traces
                        // to 一千零二十.
                        s=num[digit] + unit[1]+ s;
                        break;
                    case 2:
                    case 6:
                    case 10:
                        s=num[digit] + unit[2]+ s;
                        break;
                    case 3:
                    case 7:
                    case 11:
                        s=num[digit] + unit[3]+ s;break;

                    default:
                        s=num[digit]+ s;
                        break;

                }
                isWhole=false;
            }
            else if(!isWhole&&i!=0&&i!=4&&i!=8){//连续的零只写一个，个位、万位、亿位上不写零
                s=num[digit] + s;
                isWhole=true;
            }

            money /= 10;
            i++;
        }
        return fh+s;
    }
    public static String ColorToHtml(Color c)
	{
		// Each channel becomes two lowercase hex digits in R, G, B order, so red 10, green 255 and
		// blue 0 give #0aff00.
		String R = Integer.toHexString(Color.red(c.toArgb()));
		R = R.length() < 2 ? ('0' + R) : R;
		String B = Integer.toHexString(Color.blue(c.toArgb()));
		B = B.length() < 2 ? ('0' + B) : B;
		String G = Integer.toHexString(Color.green(c.toArgb()));
		G = G.length() < 2 ? ('0' + G) : G;
		return '#' + R + G + B;
	}
	public static int HtmlToColor(String Clr)
	{
		return Color.parseColor(Clr);
	}
	
	static public enum DatePart{ Year,
    	 	Month,
     	 	Day,
     	 	Hour,
     	 	Minute,
     	 	Second,
	 
	}
	
	static public long DateDiff(DatePart tp,Calendar t1,Calendar t2)
	{
		// Adding each zone's raw offset puts both times on local standard-time wall clocks.
		// Daylight saving is not included because the raw offset leaves it out.
		long timediff=t2.getTimeInMillis()+t2.getTimeZone().getRawOffset()-t1.getTimeInMillis()-t1.getTimeZone().getRawOffset();
		switch(tp)
		{
		case Year:
			// Year and Month compare calendar fields only, so 31 December to 1 January of the next
			// year counts as 1 year and 1 month.
			return t2.get(Calendar.YEAR)-t1.get(Calendar.YEAR);
		case Month:
			return (t2.get(Calendar.YEAR)-t1.get(Calendar.YEAR))*12+(t2.get(Calendar.MONTH)-t1.get(Calendar.MONTH));
		case Day:
			// Subtracts the day numbers, so 23:00 to 01:00 the next day counts as 1 day even
			// though only 2 hours pass.
			return (t2.getTimeInMillis()+t2.getTimeZone().getRawOffset())/86400000L-(t1.getTimeInMillis()+t1.getTimeZone().getRawOffset())/86400000L;
		case Hour:
			// Hour, Minute and Second truncate toward zero, so a 90-minute span gives 1 hour.
			return timediff/(3600000L);
		case Minute:
			return timediff/(60000L);
		case Second:
			return timediff/(1000L);
		default:
			return -1;
		}
	}
	
	public static Bitmap base64ToBitmap(String base64Data) {
	    // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
	    // returns null when the bytes are not a decodable image.
	    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static boolean IsNumeric(String str){
		   // Matches zero or more ASCII digits only, so signs, decimal points and spaces make it
		   // false.
		   Pattern pattern = Pattern.compile("[0-9]*");
		   return pattern.matcher(str).matches();
		  }
	
	public static String randomString(int len)//返回长度为len的随机ASCII字符串
	{
	        if (len <= 0)return "";
	        char[] chs = new char[len];
	        Random r = new Random(UUID.randomUUID().hashCode());
	        for (int i = 0; i < len; i++) {
	            // nextInt(0x5E) gives 0 to 93, so each character lies in 0x21 to 0x7E, which is
	            // printable ASCII without the space.
	            chs[i] = (char) (0x21+r.nextInt(0x7F-0x21));
	        }
	        return new String(chs);
	}
	/**
	 * 生成JavaScript字符串字面量（转义换行符\n、\r、\t，反斜杠以及边界引号），参数quoteChar是字符串边界（"或者'）
	 */
	public static String toJsGrammarString(String s,char quoteChar)
	{
        StringBuilder sb = new StringBuilder();
        sb.append(quoteChar);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these four characters and quoteChar are escaped, so the other quote kind passes
            // through. For example, a'b with ' gives 'a\'b'.
            if (c == '\n')sb.append("\\n");
            else if (c == '\r')sb.append("\\r");
            else if (c == '\t')sb.append("\\t");
            else if (c == '\\')sb.append("\\\\");
            else if (c ==  quoteChar)sb.append('\\').append(quoteChar);
            else sb.append(c);
        }
        sb.append(quoteChar);
        return sb.toString();
	}
	/**
	 *返回javascript的字符串（删除两边的单、双引号），失败返回null，不是字符串返回原值
	 */
	public static String fromJsGrammarString(String jsCode)
	{
 	   if(jsCode==null||jsCode.length()<1)return null;
 	   char fc=jsCode.charAt(0);
 	   if(fc=='\''||fc=='\"'){
 		    // A string that starts with a quote but does not end with the same quote returns null.
 		    if(jsCode.charAt(jsCode.length()-1)!=fc)return null;
 		    StringBuilder sb=new StringBuilder();
 		    for(int i=1;i<jsCode.length()-1;i++)
 		    {
 		    	char tmpc=jsCode.charAt(i);
 		    	if(tmpc=='\\'){
 		    		// Any character after a backslash other than n, r or t is kept as itself, so
 		    		// \\ gives \ and \' gives '.
 		    		char tct=jsCode.charAt(++i);
 		    		if(tct=='n')sb.append("\n");
 		    		else if(tct=='r')sb.append("\r");
 		    		else if(tct=='t')sb.append("\t");
 		    		else sb.append(tct);
 		    	}else sb.append(tmpc);
 		    }
 		    return sb.toString();
 	   }else return jsCode;
	}
}
