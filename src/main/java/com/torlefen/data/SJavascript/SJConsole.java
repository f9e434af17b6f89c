/*
 * Provides the script console object with a single log method. The method table is static, so all
 * consoles share one log function. The first construction creates it, and later constructions
 * point it at the newest writer.
 */
package com.torlefen.data.SJavascript;

import java.io.OutputStreamWriter;
import java.util.HashMap;

public class SJConsole extends SJObject {

    //<editor-fold desc="静态区">
    protected static HashMap<String, SJVariable> _PropertyAndMethod;

    @Override
    protected HashMap<String, SJVariable> getPropertyAndMethod() {
        if (_PropertyAndMethod == null) {
            _PropertyAndMethod = new HashMap<String, SJVariable>();
        }
        return _PropertyAndMethod;
    }
    //</editor-fold>

    //<editor-fold desc="构造函数">

    public SJConsole(OutputStreamWriter out) {
        _value = null;
        setFunction(out);
    }


    public void setFunction(OutputStreamWriter out) {
        if (_PropertyAndMethod == null) {
            _PropertyAndMethod = new HashMap<String, SJVariable>();
            _PropertyAndMethod.put("log", new SJVariable(new SJConsoleFunction(1, out)));

        } else {
            // This redirects output for every console already created, not only the new one.
            SJConsoleFunction func = (SJConsoleFunction) _PropertyAndMethod.get("log").getValue();
            func.setOutput(out);
        }

    }

    //</editor-fold>

    //<editor-fold desc="重写方法">

    @Override
    public SJObject createInstance(SJVarInstances instances, SJObject objThis, SJVariable[] arguments) {
        // Returns null instead of a new object for any arguments.
        return null;
    }

    //</editor-fold>

}
