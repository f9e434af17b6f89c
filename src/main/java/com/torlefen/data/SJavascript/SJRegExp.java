/*
 * Regular-expression value backed by java.util.regex. It keeps the pattern text and a g/m/i bit
 * mask, parses /body/flags literals, and exposes compile, exec and test through a shared member
 * map of SJRegExpFunction entries. The constructors store JavaScript-style match state (index,
 * input, lastIndex, lastMatch, contexts, $1–$9) as expando properties, and exec updates them. exec
 * keeps a Matcher between calls so that, with the g flag, later calls continue after the previous
 * match.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @J2C 正则表达式类
 */
public class SJRegExp extends SJObject
{
	/**
	 * Matcher cached by exec; null makes the next exec compile the pattern again.
	 */
	Matcher match=null;
	public String getPattern() {
		return _pattern;
	}

	public void setPattern(String pattern) {
		_pattern = pattern;
	}

	public int getFlag() {
		return _flag;
	}

	public void setFlag(int flag) {
		_flag = flag;
	}
	
	/**
	 * 表达式
	 */
	String _pattern;

	/**
	 * 标志: 1 = global, 2 = multiline, 4 = ignoreCase
	 */
	int _flag;

	/**
	 * Shared by every instance and filled once by setFunction.
	 */
	protected static HashMap<String, SJVariable> _PropertyAndMethod = null;

	public SJRegExp(String pattern, String typestr)
	{
		_pattern=pattern;
		_flag = 0;
		if(typestr!=null){
			for(int i=0;i<typestr.length();i++){
				char ch=typestr.charAt(i);
				if(ch=='g')//Global
					_flag|=0x01;
				else if(ch=='m')//MultiLine
					_flag|=0x02;
				else if(ch=='i')//IgnoreCase
					_flag|=0x04;
			}
			
		}
		// setFunction must run before setArgument: setAt calls getPropertyAndMethod, which would
		// otherwise create an empty map that setFunction then never fills.
		this.setFunction();
		this.setArgument();
	
	}

	public SJRegExp(String pattern, int flag)
	{
		_pattern=pattern;
		_flag=flag;
	
		this.setFunction();
		this.setArgument();
		
	}

	void setArgument(){
		// These names are not class-wide members, so setAt stores each one in this instance's
		// expando dictionary.
		this.setAt("index", new SJNumber(-1.0));
		this.setAt("input", new SJString());
		this.setAt("lastIndex", new SJNumber(-1.0));
		this.setAt("lastMatch", new SJString());
		this.setAt("lastParen", new SJString());
		this.setAt("leftContext", new SJString());
		this.setAt("rightContext", new SJString());
		this.setAt("$1", new SJString());
		this.setAt("$2", new SJString());		
		this.setAt("$3", new SJString());
		this.setAt("$4", new SJString());
		this.setAt("$5", new SJString());
		this.setAt("$6", new SJString());
		this.setAt("$7", new SJString());
		this.setAt("$8", new SJString());
		this.setAt("$9", new SJString());   
	}
	
    /**
     * 设置操作数据
     */
	public void setFunction()
	{
		if (_PropertyAndMethod == null)
		{
			_PropertyAndMethod = new HashMap<String, SJVariable>();
			// The number passed in is the branch that SJRegExpFunction.execute runs.
			_PropertyAndMethod.put("compile", new SJVariable(new SJRegExpFunction(1)));
			_PropertyAndMethod.put("exec", new SJVariable(new SJRegExpFunction(2)));
			_PropertyAndMethod.put("test", new SJVariable(new SJRegExpFunction(3)));			
		}
		
	}

	public String toString()
	{
		String temp="";
		// Letters are written in a fixed order whatever the input order was, e.g. flag 5 gives
		// "/abc/gi".
		if((_flag&1)==1)
			temp+="g";
		if((_flag&2)==2)
			temp+="m";
		if((_flag&4)==4)
			temp+="i";
		
		return String.format("/%s/%s", _pattern, temp);
	}

	/**
	 * 方法和属性,子类必须实现该函数
	 */
	protected HashMap<String,SJVariable> getPropertyAndMethod()
	{
		if (SJRegExp._PropertyAndMethod == null)
		{
			SJRegExp._PropertyAndMethod = new HashMap<String,SJVariable>();
		}
		return SJRegExp._PropertyAndMethod;
	}

	public SJObject createInstance(SJVarInstances vars, SJObject thisPoint, SJVariable[] param)
	{
		String pattern=null;
		String flag=null;
		// A missing or non-string pattern gives null; a non-string second argument is ignored and
		// no flags are set.
		if(param.length>=1){
			SJObject obj=vars.getVariable(param[0]);
			if(obj instanceof SJString){
				pattern=obj.getValue().toString();
			}
			else
				return null;
			
			if(param.length>1){
				obj=vars.getVariable(param[1]);
				if(obj instanceof SJString)
					flag=obj.getValue().toString();
			}
		}
		else
			return null;
	
		return new SJRegExp(pattern, flag);	
	}

	public SJObject clone()
	{
		// Builds a new instance through the constructor, so match state starts over and no expando
		// values are copied.
		return new SJRegExp(_pattern, _flag);
	}

	public static boolean isRegExp(String string)
	{
		if (string.length() == 0)
			return false;
		if (string.charAt(0)=='/')
		{
			///查找最后一个标志符，必须是multiline,global,ignoreCase
			for(int i=string.length()-1;i>=0;i--){
				char c=string.charAt(i);
				if(c=='/') break;
				if(c=='i' || c=='g' || c=='m')
					continue;
				else return false;
			}
			return true;
		}
		return false;
	}

	public static SJRegExp parse(String string)
	{
		if(string.length()==0) 
			return null;
		if (string.charAt(0)=='/')
		{
			int i=string.length()-1;
			int pos=0;
			///查找最后一个标志符，必须是multiline,global,ignoreCase
			for(i=string.length()-1;i>=0;i--){
				char c=string.charAt(i);
				if(c=='/') break;
				if(c=='i' || c=='g' || c=='m')
					continue;
				else return null;
			}
						
			// A pos of 0 means the only slash is the leading one, as in "/g", so there is no body.
			// For "/a+b/gi", pos is 4, the flags are 5 and the body is "a+b".
			pos=i;
			if(pos<=0)
				return null;
			i=0;
			String tempstr="";
			for(i=pos+1;i<string.length();i++){				
				tempstr+=string.charAt(i);
			}
			int flag=0;
			
			for(i=0;i<tempstr.length();i++){
				char c=tempstr.charAt(i);
				if(c=='g')
					flag|=1;
				else if(c=='m')
					flag|=2;
				else if(c=='i')
					flag|=4;
			}
			
			
			tempstr=string.substring(1, pos);
			return new SJRegExp(tempstr,flag);
		}
		return null;
	}

	/**
	 * 设置查找方式
	 * @param pattern
	 * @param typestr
	 * @return 标志中含有未知字符时为false
	 */
	public boolean set(String pattern, String typestr)
	{
		_pattern=pattern;
		_flag = 0;
		// Unlike the constructor, an unknown letter returns false, but only after _pattern has
		// been replaced and _flag holds the bits read so far, e.g. "gx" leaves 1.
		if(typestr!=null){
			for(int i=0;i<typestr.length();i++){
				char ch=typestr.charAt(i);
				if(ch=='g')//Global
					_flag|=0x01;
				else if(ch=='m')//MultiLine
					_flag|=0x02;
				else if(ch=='i')//IgnoreCase
					_flag|=0x04;
			else return false;
			}
		}
		return true;
	}
	
	/**
	 * 执行
	 * @param str
	 * @throws Exception 
	 */
	public String[] exec(String str) throws Exception 
	{
		boolean flag=false;
		
		// A new matcher is built when none is cached or the input differs from the stored "input".
		// The g flag has no Pattern equivalent and only decides whether find continues.
		if(match==null || (!str.equals(this.getAt("input").getValue().getValue()))){
			int param=0;
			if((_flag&2)==2)
				param=8;//Pattern.MULTILINE
			if((_flag&4)==4)
				param|=2;//Pattern.CASE_INSENSITIVE
			
			
			Pattern pattern = Pattern.compile(_pattern, param);
			match=pattern.matcher(str);
			
		if(match==null)
			return null;
		
		// If the first search of a new matcher fails, the method returns before any property is
		// touched; index and input are set only on that first match.
		flag=match.find();
			if(flag==false)
				return null;
			this.getAt("index").getValue().setValue(match.start());
			this.getAt("input").getValue().setValue(str);
		}
		else
			if((_flag&1)==1){
				flag=match.find();
			} else
				flag=match.reset().find(); // without g each exec searches from the start
		// Stores the start of the match, or 0 when nothing was found.
		this.getAt("lastIndex").getValue().setValue((flag)? match.start(): 0);
		String group0=(flag)? match.group(0):"";
		this.getAt("lastMatch").getValue().setValue(group0);
		
		
		if(flag){
		ArrayList<String> result=new ArrayList<String>();
        // For "xaby" and the pattern "ab", leftContext is "x" and rightContext is "y".
        this.getAt("leftContext").getValue().setValue(str.substring(0,match.start()));
        this.getAt("rightContext").getValue().setValue(str.substring(match.start()+group0.length()));
        // Element 0 is the whole match and later elements are the groups; a group that did not
        // take part yields null.
        result.add(group0);
			
			int i=1;
			for(;i<=match.groupCount();i++){
				String temp=match.group(i);
				result.add(temp);				
				// 只有$1到$9
				if(i<=9)
					this.getAt("$"+i).getValue().setValue(temp);
				
			}
			// Clears the $n slots above groupCount so values from an earlier match do not remain.
			for(;i<=9;i++){
				SJObject temp=this.getAt("$"+i).getValue();
				if(temp!=null)
					if(temp instanceof SJString)
					  temp.setValue(null);
			}
			
			return result.toArray(new String[0]);
		}
		else{
		 this.getAt("leftContext").getValue().setValue("");
	     this.getAt("rightContext").getValue().setValue("");
		 // Dropping the matcher makes the next call start a new search from the beginning.
		 match=null;
		  return null;
		}
	}
	
	/**
	 * 测试
	 * @param str
	 */
	public boolean test(String str){
		// Uses its own matcher, so the cached match state and properties are left alone and the g
		// flag has no effect.
		int param=0;
		if((_flag&2)==2)
			param=8;//Pattern.MULTILINE
		if((_flag&4)==4)
			param|=2;//Pattern.CASE_INSENSITIVE
		
		
		Pattern pattern = Pattern.compile(_pattern, param);
		Matcher match=pattern.matcher(str);
		
		return match.find();
	}
}
