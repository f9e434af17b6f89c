/*
 * Models a script array as an SJObject whose value is an ArrayList of SJVariable slots. The
 * built-in methods live in one static name map shared by every array. setFunction fills that map
 * with SJArrayFunction objects keyed by number, and lookups by name fall through to it via the
 * superclass. Numeric getAt and setAt grow the list on demand. The length property is served from
 * a per-array variable that is refreshed at each read.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SJArray extends SJObject {
    //<editor-fold desc="静态区">
    protected static HashMap<String, SJVariable> _PropertyAndMethod;

    @Override
    protected HashMap<String, SJVariable> getPropertyAndMethod() {
        // Creates an empty map if none exists yet; setFunction registers methods only while the
        // map is still null, so a map made here first stays empty.
        if (_PropertyAndMethod == null) {
            _PropertyAndMethod = new HashMap<String, SJVariable>();
        }
        return _PropertyAndMethod;
    }
    //</editor-fold>

    //<editor-fold desc="构造函数">
    public SJArray() {
        _value = new ArrayList<SJVariable>();
        setFunction();
    }


    /**
     * Each of the length slots holds a fresh variable with no value; a negative length gives an
     * empty list.
     */
    public SJArray(int length) {
        ArrayList<SJVariable> list = new ArrayList<SJVariable>();
        for (int i = 0; i < length; ++i) {
            list.add(new SJVariable(null));
        }
        _value = list;
        setFunction();
    }


    /**
     * The array uses the passed list itself, so later changes made through either side are seen by
     * both.
     */
    public SJArray(ArrayList<SJVariable> list) {
        _value = list;
    }


    /**
     * Copies the variable references into a new list; the variables themselves stay shared with
     * the caller's array.
     */
    public SJArray(SJVariable[] arrInit) {
        ArrayList<SJVariable> list = new ArrayList<SJVariable>();
        for (SJVariable item : arrInit) {
            list.add(item);
        }
        _value = list;
        setFunction();
    }
    //</editor-fold>

    //<editor-fold desc="重写方法">

    public void setFunction() {
        // The number given to each SJArrayFunction selects its case in SJArrayFunction.execute;
        // toString and valueOf map to the same code.
        if (_PropertyAndMethod == null) {
            _PropertyAndMethod = new HashMap<String, SJVariable>();
            _PropertyAndMethod.put("concat", new SJVariable(new SJArrayFunction(1)));
            _PropertyAndMethod.put("join", new SJVariable(new SJArrayFunction(2)));
            _PropertyAndMethod.put("reverse", new SJVariable(new SJArrayFunction(3)));
            _PropertyAndMethod.put("slice", new SJVariable(new SJArrayFunction(4)));
            _PropertyAndMethod.put("sort", new SJVariable(new SJArrayFunction(5)));
            _PropertyAndMethod.put("toString", new SJVariable(new SJArrayFunction(6)));
            _PropertyAndMethod.put("valueOf", new SJVariable(new SJArrayFunction(7)));
            _PropertyAndMethod.put("push", new SJVariable(new SJArrayFunction(8)));
            _PropertyAndMethod.put("pop", new SJVariable(new SJArrayFunction(9)));
        }
    }

    /**
     * One variable per array, handed out by every length read; its number changes only when
     * getAt("length") runs again.
     */
    SJVariable _lenVariant = new SJVariable(new SJNumber(0.0));

    @Override
    public SJVariable getAt(String propName) throws Exception {
        if (propName.equals("length")) {
            _lenVariant.getValue().setValue(((ArrayList<SJVariable>) _value).size());
            return _lenVariant;
        }
        return super.getAt(propName);
    }


    @Override
    public SJObject createInstance(SJVarInstances instances, SJObject objThis, SJVariable[] arguments) {
        if (arguments.length == 0) {            //如果没有参数，就是空数组
            return new SJArray();
        }
        // For example, new Array(3) gives three empty slots, new Array(2.9) truncates to two, and
        // new Array("a") or new Array(1, 2) uses the arguments as items.
        if (arguments.length == 1) {            //如果是一个整型的数字，就初始化为指定长度的数组
            SJObject o = instances.getVariable(arguments[0]);
            if (o instanceof SJNumber) {
                int len = (int) ((double) o.getValue());
                return new SJArray(len);
            }
        }
        return new SJArray(arguments);            //否则用参数作为初始化值

    }

    @Override
    public SJObject clone() {
        // The result gets its own list holding the same items, so adding to it leaves this array as is.
        return new SJArray(new ArrayList<SJVariable>((ArrayList<SJVariable>) _value));
    }
    //</editor-fold>

    //<editor-fold desc="新增方法">

    /**
     * 在尾部追加一个数组
     */
    public void Append(SJArray array) {
        // Adds the other array's variable objects themselves, not copies, so both arrays then
        // share those slots.
        ArrayList<SJVariable> thisList = (ArrayList<SJVariable>) _value;
        ArrayList<SJVariable> arrList = (ArrayList<SJVariable>) array._value;
        for (int i = 0; i < arrList.size(); ++i) {
            thisList.add(arrList.get(i));
        }
    }


    public int getLength() {
        return ((ArrayList<SJVariable>) _value).size();
    }

    @Override
    public void setValue(Object value) throws Exception {
        // Accepts null or any ArrayList, with item types unchecked; anything else throws.
        if (value == null) {
            _value = value;
        } else if (value instanceof ArrayList) {
            _value = value;
        } else {
            throw new Exception("错误的格式");
        }

    }
    //</editor-fold>

    //<editor-fold desc="Io相关">
    @Override
    public String toString() {
        ArrayList<SJVariable> thisList = (ArrayList<SJVariable>) _value;

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < thisList.size(); ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            // Each slot prints by its variable name and a null slot as undefined, giving for
            // example [a, b].
            String itemStr = thisList.get(i) == null ? "undefined" : thisList.get(i).getName();
            sb.append(itemStr);
        }
        sb.append("]");
        return sb.toString();
    }


    @Override
    public int parse(SJWord[] words, int startWordIndex) {
        // Consumes exactly one word without reading it and returns the index after it.
        return startWordIndex + 1;
    }
    //</editor-fold>

    //<editor-fold desc="其它">
    public SJVariable getAt(int index) {
        List<SJVariable> list = (List<SJVariable>) _value;
        if (index < 0) {
            return null;
        }
        // Reading past the end pads with empty variables up to the index, so getAt(5) on a
        // two-item array leaves it with six items; a negative index returns null and changes
        // nothing.
        if (index >= list.size()) {
            //扩展数组长度
            int oldSize = list.size();
            for (int i = oldSize; i <= index; ++i) {
                list.add(new SJVariable(null));
            }
        }
        return list.get(index);
    }


    public boolean setAt(int index, SJObject obj) {
        ArrayList<SJVariable> list = (ArrayList<SJVariable>) _value;
        if (index < 0) {
            return false;
        }
        // Pads the same way as getAt, so only a negative index returns false.
        if (index >= list.size()) {
            //扩展数组长度
            int oldSize = list.size();
            for (int i = oldSize; i <= index; ++i) {
                list.add(new SJVariable(null));
            }
        }
        // Sets the value inside the existing slot variable, so anything holding that variable sees
        // the new object.
        list.get(index).setValue(obj);
        return true;
    }
    //</editor-fold>

}
