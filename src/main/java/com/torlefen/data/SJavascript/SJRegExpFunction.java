/*
 * Native function behind RegExp compile, exec and test; the index passed at registration selects
 * the branch in execute. Each branch casts thisPoint to SJRegExp and reads its first argument as a
 * string, returning null if it is missing or not a string.
 */
package com.torlefen.data.SJavascript;

class SJRegExpFunction extends SJFunction{
	int _funcIndex;  ///函数索引, 根据此索引具体执行相关程序
	public SJRegExpFunction(int funcIndex)
	{
		super(null);
		_funcIndex=funcIndex;
	}
	/**
	* 函数定义
	* @param vars ---变量实体列表
	* @param thisPoint ---临时变量，函数对象所属指针，例如，arrya.getValue，那么thisPonit为array对象,否则为null
	* @param param ---输入的参数列表
	* @return 执行结果, 根据需要进行处理
	* @throws Exception 
	*/
	public SJObject execute(SJVarInstances vars, SJObject thisPoint, SJVariable[] param) throws Exception
	{
		SJObject result=null;
		switch(_funcIndex)
		{
		case 1://compile
			SJRegExp re=(SJRegExp)thisPoint;
			SJObject patternObj=null;
			SJObject flagObj=null;
			if(param.length>0)
				patternObj=vars.getVariable(param[0]);
			if(patternObj==null || (!(patternObj instanceof SJString))){
				return null;
			}
			if(param.length>1)
				flagObj=vars.getVariable(param[1]);
			String flag=null;
			if(flagObj!=null && (flagObj instanceof SJString))
				flag=flagObj.getValue().toString();
			// compile updates the receiver in place; execution falls through to return null.
			re.set(patternObj.getValue().toString(), flag);
			break;
		case 2://exec
			re=(SJRegExp)thisPoint;
		    patternObj=null;
			if(param.length>0)
				patternObj=vars.getVariable(param[0]);
			
			if(patternObj==null || (!(patternObj instanceof SJString))){
				return null;
			}
			// A null result means no match; otherwise each string is wrapped as an SJString
			// element of a new SJArray.
			String[] strings=re.exec(patternObj.getValue().toString());
			// 没有匹配
			if(strings==null)
				return null;
			SJVariable[] list=new SJVariable[strings.length];
			for(int i=0;i<strings.length;i++){
				list[i]=new SJVariable(new SJString(strings[i]));
			}
			result=new SJArray(list);
			break;
		case 3://test
			re=(SJRegExp)thisPoint;
		    patternObj=null;
			if(param.length>0)
				patternObj=vars.getVariable(param[0]);
			
			if(patternObj==null || (!(patternObj instanceof SJString))){
				return null;
			}
			return new SJBoolean(re.test (patternObj.getValue().toString()));
			
		}
		// An index outside 1–3 also ends here and returns null.
		return result;
	}
}
