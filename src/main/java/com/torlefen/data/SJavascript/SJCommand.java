/*
 * Holds one pending call for the evaluator: the function variable, its priority, the variable that
 * receives the result and the argument variables in left-to-right order. It also keeps an optional
 * this argument, a function-name word and an earlier command linked to this one.
 * linkCommandAddArgument passes a number to that linked command once.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;

/// <summary>
/// 保存当前的指令,以及数据信息
/// </summary>
public class SJCommand {
    /// <summary>
    /// 次命令的函数
    /// </summary>
    SJVariable _function;

    /// <summary>
    /// 次命令的优先级
    /// </summary>
    short _priority = -1;

    /// <summary>
    /// 执行函数后的返回值
    /// </summary>
    SJVariable _retValue;

    /// <summary>
    /// 参数列表
    /// </summary>
    ArrayList<SJVariable> _arguments = new ArrayList<SJVariable>();

    /// <summary>
    /// 存储连接符前面的命令
    /// </summary>
    SJCommand _linkCommand = null;


    //<editor-fold desc="构造函数">
    public SJCommand(SJVariable function, short priority, SJVariable retValue) {
        _function = function;
        _priority = priority;
        _retValue = retValue;
    }


    public SJCommand(SJVariable function, short priority, SJVariable retValue, SJCommand link) {
        _function = function;
        _priority = priority;
        _retValue = retValue;
        _linkCommand = link;
    }
    //</editor-fold>

    //<editor-fold desc="新增属性">

    public SJWord getFuncName() {
        return _funcName;
    }

    public void setFuncName(SJWord value) {
        _funcName = value;
    }

    SJWord _funcName;

    public SJVariable getThisArgument() {
        return _thisArgument;
    }

    public void setThisArgument(SJVariable value) {
        _thisArgument = value;
    }

    public SJVariable _thisArgument = null;
    //</editor-fold>

    //<editor-fold desc="访问器">
    public SJVariable getFunction() {
        return _function;
    }


    public short getPriority() {
        return _priority;
    }


    /**
     * Returns a new array on each call, so changes to it do not touch the stored list.
     */
    public SJVariable[] getArguments() {
        return _arguments.toArray(new SJVariable[0]);
    }

    /// <summary>
    /// 向当前指令中加入一个参数,按从左往右顺序
    /// </summary>
    public void addArgument(SJVariable arg) {
        _arguments.add(arg);
    }

    public int getArgumentNumber() {
        return _arguments.size();
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public SJVariable argumentBy(int index) {
        if (index < 0 || index >= _arguments.size()) {
            return null;
        }
        return _arguments.get(index);
    }


    public SJVariable getRetValue() {
        return _retValue;
    }

    /**
     * Adds the number as a new argument of the linked command, then drops the link, so a second
     * call does nothing.
     */
    public void linkCommandAddArgument(int number) {
        if (_linkCommand == null) {
            return;
        }
        _linkCommand.addArgument(new SJVariable(new SJNumber(number)));
        _linkCommand = null;
    }
    //</editor-fold>

    //<editor-fold desc="新增方法">
    public void reset(SJVariable function, short priority) {
        // Replaces only the function and priority; the arguments, return variable and link stay as
        // they were.
        _function = function;
        _priority = priority;
    }
    //</editor-fold>
}
