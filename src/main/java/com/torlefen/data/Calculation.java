/*
 * Static helpers for time and rounding. They turn a Calendar or a raw epoch-millisecond count into
 * whole days, hours, minutes or seconds, and read the hour or minute from a timestamp. They also
 * replace the time of day in a timestamp and round a double to a chosen number of decimals. All
 * the arithmetic works on UTC epoch milliseconds with no zone offset, so day boundaries fall at
 * UTC midnight.
 */
package com.torlefen.data;

import java.util.Calendar;

public class Calculation {
	
	public static int daysBetween(Calendar start,Calendar end)
	{
		 long stime=start.getTimeInMillis();
		 long etime=end.getTimeInMillis();
		 // Integer division truncates toward zero, so a 36-hour span gives 1 and a span of minus
		 // 36 hours gives -1.
		 long fendLiveTime = (etime - stime)/(1000*3600*24);
		 // Going through a String means a day count outside the int range throws
		 // NumberFormatException instead of wrapping.
		 return Integer.parseInt(String.valueOf(fendLiveTime));
	}
	public static long allDay(Calendar d)
	{
		return d.getTime().getTime()/(1000*60*60*24);
	}
	public static long allSecond(Calendar d)
	{
		return d.getTime().getTime()/1000;
	}
	public static long allMinute(Calendar d)
	{
		return d.getTime().getTime()/(1000*60);
	}
	public static long allHour(Calendar d)
	{
		return d.getTime().getTime()/(1000*60*60);
	}
	public static int getHour(long time)
	{
		return (int)(time/(1000*60*60)%24);
	}
	public static int getMinute(long time)
	{
		return (int)(time/(1000*60)%60);
	}
	
	public static long setTime(long d,int h,int m,int s)
	{
		// Truncates d to its UTC day start, then adds the given time. For example, d=93,600,000
		// with h=8, m=30, s=0 gives 86,400,000 + 28,800,000 + 1,800,000 = 117,000,000.
		return d/(1000*60*60*24)*(1000*60*60*24)+h*1000*60*60+m*1000*60+s*1000;
	}
	public static long setTime(long d,int h,int m)
	{
		return d/(1000*60*60*24)*(1000*60*60*24)+h*1000*60*60+m*1000*60;
	}
	
	public static double retain(double val,int x,int t)  
	{  
		double tem=Math.pow(10, x);
	    // Any t other than 0, 1 or 2 returns val unchanged.
	    if(t==0)//四舍五入  
	    {  
	    	val*=tem;
	        long l;
	        // Rounds half away from zero with a small margin. For example, 2.345 with x=2 becomes
	        // 234.5 + 0.501, which truncates to 235 and gives 2.35.
	        if(val>0)  l=(long)(val+0.501);
	        else l=(long)(val-0.501);
	         
	        val = (double)l;
	        val/=tem;
	        
	    }else if(t==2)//舍  
	    {  
	    	val*=tem;
	        // The 0.001 margin keeps a scaled value such as 234.9996 from being floored down to
	        // 234.
	        val = Math.floor(val + 0.001);  
	        val/=tem;
	    }else if(t==1)//进  
	    {  
	    	val*=tem;
	    	long l = (long)val;  
	        // Rounds up unless the fractional part is under 0.001, so 1.2 with x=0 gives 2, but
	        // 1.0004 gives 1.
	        if(val-l<0.001)val=l;  
	        else val=l+1;  
	        val/=tem; 
	    }  
	    return val;  
	} 
}
