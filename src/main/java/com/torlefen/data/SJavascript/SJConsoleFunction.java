/*
 * Implements console log: it fills the first argument's placeholders with the remaining arguments
 * and writes the line to the current writer, which SJConsole can swap through setOutput.
 */
package com.torlefen.data.SJavascript;

import java.io.IOException;
import java.io.OutputStreamWriter;

class SJConsoleFunction extends SJFunction {
    /// <summary>
    /// 文本输出流
    /// </summary>
    OutputStreamWriter _output;

    public void setOutput(OutputStreamWriter stream) {
        _output = stream;
    }

    /// <summary>
    /// 系统内置函数
    /// 1=log
    /// </summary>
    int _funcIndex;

    /// <summary>
    /// 创建一个系统内置函数
    /// </summary>
    public SJConsoleFunction(int index, OutputStreamWriter output) {
        super(null);
        _funcIndex = index;
        _output = output;
    }

    //<editor-fold desc="方法">
    public SJObject log(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {
        String format;
        // Needs a string first argument; without one nothing is written and null is returned.
        if (args.length < 1) {
            return null;
        }
        SJObject formatObj = varInstance.getVariable(args[0]);
        if (formatObj instanceof SJString) {
            format = (String) formatObj.getValue();
        } else {
            return null;
        }
        int iArgIndex = 1;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < format.length(); ++i) {
            char ch = format.charAt(i);
            if (ch == '%' && i < format.length() - 1) {
                char ch2 = format.charAt(i + 1);
                // Each of %s, %d, %i, %f and %o takes the next argument's raw value text, or
                // undefined when the arguments run out or the value is empty. A % followed by any
                // other character, and a trailing %, stay in the text. For log("%s-%s", "a") the
                // line is a-undefined.
                if (ch2 == 's' || ch2 == 'd' || ch2 == 'i' || ch2 == 'f' || ch2 == 'o') {
                    String valueStr = "undefined";
                    if (iArgIndex < args.length) {
                        SJObject curObj = varInstance.getVariable(args[iArgIndex]);
                        if (curObj != null && curObj.getValue() != null) {
                            valueStr = curObj.getValue().toString();
                        }
                    }
                    iArgIndex++;
                    sb.append(valueStr);
                    ++i;
                    continue;
                }
            }
            sb.append(ch);
        }
        try {
            // Each call writes one line and flushes; a write failure is printed, not passed to the
            // caller.
            _output.write(sb.toString() + "\n");
            _output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="重写方法">

    /// <summary>
    /// 根据输入的参数执行函数
    /// </summary>
    /// <param name="varInstance">变量的实例集</param>
    /// <param name="thisObj">this指针</param>
    /// <param name="args">参数</param>
    /// <returns>返回值</returns>
    @Override
    public SJObject execute(SJVarInstances varInstance, SJObject thisObj, SJVariable[] args) {
        // Nothing runs until a writer is set, and index 1 is the only method.
        if (_output == null) return null;
        switch (_funcIndex) {
            case 1://log
                return log(varInstance, args, thisObj);
        }
        return null;
    }
    //</editor-fold>
}
