/*
 * Holds a parsed script function. parse reads the parameter list into _input and the body into the
 * inherited program. execute binds caller arguments to those parameters in a fresh variable
 * instance set, then runs the body. createInstance reuses execute for constructor calls: it passes
 * an SJDictionary as the object the body works on and returns that object instead of the body's
 * result.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;
import java.util.HashMap;

public class SJFunction extends SJProgram {

	/**
	 * Parameter variables in declaration order; parse appends one per name, and execute binds
	 * arguments by this position.
	 */
	ArrayList<SJVariable> _input=new ArrayList<SJVariable>();
	public SJFunction(HashMap<String, Integer> commonvar){
		super( commonvar);
	}

	public int getArgumentNumber(){
		return _input.size();
	}
	public String argumentNameAt(int p){
		if(p<0 || p>=_input.size())
			return null;
		return _input.get(p).getName();
	}
	public SJObject execute(SJVarInstances varslist, SJObject propertyAndMethod,SJVariable[] values) throws Exception{
		SJVarInstances vars= _variables.newInstance(varslist.getGlobalInstances(),propertyAndMethod);
		// With values null no argument is bound; otherwise binding stops at the shorter list, so
		// with two parameters and three arguments only the first two bind, and unmatched
		// parameters stay unbound.
		if(values!=null)
			for(int i=0;i<_input.size() && i<values.length;i++){
				SJObject vi= varslist.getVariable(values[i]);
				SJVariable vn= _input.get(i);
				// Constant arguments are cloned so the bound object is separate from the
				// constant's own object.
				if(values[i].isConstant())
					vi=vi.clone();
				vars.setVariable(vn, vi);
			}
		return run(vars,propertyAndMethod);
	}
	@Override
	public SJObject createInstance(SJVarInstances varslist, SJObject propertyAndMethod, SJVariable[] args) {
		if(propertyAndMethod==null)
			propertyAndMethod=new SJDictionary();
		try {
			// The body's return value is ignored; a thrown exception is printed and the dictionary
			// is still returned.
			execute( varslist,  propertyAndMethod,args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return propertyAndMethod;
	}
	@Override
	public String getType() {
		return "function";
	}

	@Override
	public int parse(SJWord[] words,int start)throws SJException {
		setPosition(start);
		if(words.length<=_pos)
			return -1;
		//获取左括号
		SJWord w=words[_pos++];
		if(!w.getWord().equals("("))
			throw new SJException("必须是()",w);
		SJWord w1=words[_pos++];
		String n=w1.getWord();
		//获取参数找逗号，有逗号应该有参数，有参数找到了这个参数才行
		if(!n.equals(")")) {
			// Each pass reads a name, then ',' or ')'; e.g. ( a , b ) { adds a and b, while ( a b
			// ) throws at b.
			while(_pos < words.length){
				if(!checkArguName(n))
					throw new SJException("必须是参数",w1);
				
				SJVariable sjn= _variables.createByName(n,true);
				_input.add(sjn);
				w=words[_pos++];
				n=w.getWord();
				if(!(n.equals(",") ||n.equals(")")))
					throw new SJException("参数后必须,或者)",w);
				if(n.equals(")"))
					break;
				w1=words[_pos++];
				n=w1.getWord();
			}
		}
		w=words[_pos++];
		if(!w.getWord().equals("{"))
			throw new SJException("功能必须有{})" ,w);
		// Parses the body up to the closing brace, leaving _pos after it.
		parse(words,new  String[] {"}"} ,false,false);
		return _pos;
	}
	
	@Override
	public SJObject clone(){
		// Returns itself, so every copy shares the same parameter list and body.
		return this;
	}

}
