/*
 * Implements JSON.parse and JSON.stringify by index. parse screens the text's tokens, then
 * compiles and runs the text against the caller's variable instances, returning the object it
 * builds. stringify returns the toString text of an array or dictionary; any other input gives
 * null.
 */
package com.torlefen.data.SJavascript;

class SJJSONFunction extends SJFunction {
	int _funcIndex;
	
	public  SJJSONFunction(int index ){
		super(null);
		_funcIndex=index;
	}
	@Override
	public SJObject execute(SJVarInstances varslist, SJObject propertyAndMethod,SJVariable[] values) throws Exception{
		switch(_funcIndex){
		case 1://parse
		{
			SJObject s=varslist.getVariable(values[0]);
			if(!(s instanceof SJString))
				break;
			// 将字符串当作 return 语句执行以得到对象
			SJWord[] sjw = SJavaScript.parseWord(String.format("return %s", s.toString()));
			// 只接受数据：字符串、数字、true/false/null、键名和 {}[]:,-，其余（如函数调用、语句）不执行
			for(int i=1;i<sjw.length;i++){
				String w=sjw[i].getWord();
				// Indexing starts at 1 to skip the added return token; a plain word passes only as
				// a key, when the next token is ':', so a bare name such as f before '(' makes the
				// result null.
				if(!(w.matches("[{}\\[\\]:,-]|true|false|null|[\"'].*") || SJNumber.isNumber(w)
						|| (i+1<sjw.length && sjw[i+1].getWord().equals(":"))))
					return null;
			}
			SJProgram cmd=new SJProgram(varslist.getVariables().getGlobalNameIndex(),varslist.getVariables().getLocalNameIndex());
			cmd.parse(sjw,null,false,false);
			varslist.reSetSize();
			// Runs on the caller's own instance set rather than a new one.
			return cmd.run(varslist,propertyAndMethod);
		}
		case 2://stringify
		{
			SJObject s=varslist.getVariable(values[0]);
			if(!(s instanceof SJArray) && !(s instanceof SJDictionary))
				break;
			return new SJString(s.toString());
		}
			
		}
		return null;
	}

}
