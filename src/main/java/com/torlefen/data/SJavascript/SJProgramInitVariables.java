/*
 * Abstract hook for code that fills a variable table before a program runs.
 */
package com.torlefen.data.SJavascript;

/**
 * @J2C 程序设置变量接口
 */
public abstract class SJProgramInitVariables
{
	public abstract void initVariableds(SJVarInstances vars);
}
