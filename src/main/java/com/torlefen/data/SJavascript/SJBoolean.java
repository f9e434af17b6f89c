/*
 * Holds a script boolean, false by default, and reads it only from the words true and false,
 * matched case-sensitively.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

public class SJBoolean extends SJObject {
    //<editor-fold desc="构造函数">
    public SJBoolean() {
        _value = false;
    }
    //</editor-fold>

    //<editor-fold desc="重写方法">
    public SJBoolean(boolean value) {
        _value = value;
    }


    @Override
    public SJObject clone() {
        return new SJBoolean((boolean) _value);
    }
    //</editor-fold>

    //<editor-fold desc="新增方法">

    public static boolean isBoolean(String word) {
        if (word == null || word.length() == 0) {
            return false;
        }
        if (word.equals("true") || word.equals("false")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for any text isBoolean rejects, including null and "True".
     */
    public static SJBoolean parse(String source) {
        if (!isBoolean(source)) {
            return null;
        }
        return new SJBoolean(source.equals("true"));
    }

    @Override
    public int parse(SJWord[] words, int startWordIndex) {
        // Returns -1 both for a bad word index and for a word other than true or false, leaving
        // the value unchanged; on success it returns the next index.
        if (words == null || words.length == 0 || startWordIndex < 0 || startWordIndex >= words.length) {
            return -1;
        }
        String word = words[startWordIndex].getWord();
        if (!isBoolean(word)) {
            return -1;
        }
        _value = word.equals("true");
        return startWordIndex + 1;
    }
    //</editor-fold>

    //<editor-fold desc="IO相关">
    @Override
    public void setValue(Object value) throws Exception {
        // null becomes false; Boolean values and the exact strings true and false are taken, and
        // every other input throws.
        if (value == null) {
            _value = false;
        } else if (value instanceof Boolean) {
            _value = (boolean) value;
        } else if (value instanceof String) {
            if (value.equals("true")) {
                _value = true;
            } else if (value.equals("false")) {
                _value = false;
            } else {
                throw new Exception("错误的类型!");
            }
        } else {
            throw new Exception("错误的类型!");
        }
    }

    @Override
    public String toString() {
        return ((Boolean) _value ? "true" : "false");
    }


    @Override
    public SJObject createInstance(SJVarInstances instances, SJObject objThis, SJVariable[] arguments) {
        // With no argument, or when the first argument resolves to null, the result is false;
        // otherwise DataTypeConv.ToBoolean decides from the object's value.
        if (arguments.length >= 1) {
            SJObject ojTemp = instances.getVariable(arguments[0]);
            if (ojTemp != null) {
                return new SJBoolean(DataTypeConv.ToBoolean(ojTemp.getValue()));
            }
        }
        return new SJBoolean();
    }

    //</editor-fold>
}
