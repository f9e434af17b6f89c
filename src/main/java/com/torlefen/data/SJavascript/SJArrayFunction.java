/*
 * Implements the built-in array methods as one function class whose instance number picks the
 * method. SJArray.setFunction registers nine instances under the method names, and execute
 * dispatches on that number with the receiver and the argument variables. Each method returns null
 * when the receiver is not an SJArray. Arguments are resolved to objects through
 * SJVarInstances.getVariable before use. concat, slice and join build new results, while reverse,
 * sort, push and pop change the receiver's own list.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SJArrayFunction extends SJFunction {

    public SJArrayFunction(int funcIndex) {
        super(null);
        _funcIndex = funcIndex;
    }

    /**
     * Selects the method in execute; values outside 1 to 9 make execute return null.
     */
    int _funcIndex;

    /// <summary>
    /// Array.Concat
    /// </summary>
    public SJObject concat(SJVarInstances instances, SJVariable[] args, SJObject objThis) {
        SJObject thatObj = null;
        if (args.length > 0) {
            thatObj = instances.getVariable(args[0]);
        }
        // Returns null unless both this and the first argument are arrays. The result starts from
        // clone(), a copy of this array's list, so this array is left as is.
        if ((objThis instanceof SJArray) && (thatObj instanceof SJArray)) {
            SJArray thisArr = (SJArray) objThis;
            SJArray thatArr = (SJArray) thatObj;
            SJArray result = (SJArray) thisArr.clone();
            // Appended slots are the argument's own variables, so the result shares them with it.
            result.Append(thatArr);
            return result;
        }
        return null;
    }

    /// <summary>
    /// Array.join
    /// </summary>
    public SJObject join(SJVarInstances instances, SJVariable[] args, SJObject objThis) {
        SJObject delimo = null;
        if (args.length > 0) {
            delimo = instances.getVariable(args[0]);
        }

        if (!(objThis instanceof SJArray)) return null;

        // The default separator is a single space, and a given separator uses its object's
        // toString. An empty slot prints as undefined, so three items with an empty middle and
        // separator "-" read A-undefined-B, where A and B are the outer items' toString.
        String delim = " ";
        if (delimo != null && delimo.getValue() != null) {
            delim = delimo.toString();
        }

        ArrayList<SJVariable> list = (ArrayList<SJVariable>) objThis.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append(delim);
            }
            // Each slot is resolved to its object before printing, so the text comes from the
            // object rather than the variable name as in SJArray.toString.
            SJObject obj = instances.getVariable(list.get(i));
            if (obj == null || obj.getValue() == null) {
                sb.append("undefined");
            } else {
                sb.append(obj.toString());
            }

        }
        return new SJString(sb.toString());
    }

    /// <summary>
    /// Array.reverse
    /// </summary>
    public SJObject reverse(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {

        if (!(thisObj instanceof SJArray)) {
            return null;
        }

        SJArray sjthis = (SJArray) thisObj;
        // The new array wraps the same list, so the reverse changes this array too and both show
        // the new order.
        SJArray clone = new SJArray((ArrayList<SJVariable>) sjthis.getValue());
        ArrayList<SJVariable> list = (ArrayList<SJVariable>) clone.getValue();
        Collections.reverse(list);
        return clone;
    }

    /// <summary>
    /// Array.slice
    /// </summary>
    public SJObject slice(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {
        SJObject begArg = null;
        SJObject endArg = null;

        if (args.length > 0) {
            begArg = varInstance.getVariable(args[0]);
        }
        if (args.length > 1) {
            endArg = varInstance.getVariable(args[1]);
        }

        if (!(thisObj instanceof SJArray)) {
            return null;
        }

        SJArray sjthis = (SJArray) thisObj;
        ArrayList<SJVariable> list = (ArrayList<SJVariable>) sjthis.getValue();
        // The end is exclusive: slice(1, 3) on [a,b,c,d] copies indexes 1 and 2 and gives
        // [b,c]. The defaults cover the whole list. Bounds are not clamped, so an out-of-range
        // value throws from list.get.
        int beg = 0;
        int end = list.size();
        if (begArg != null && begArg.getValue() != null) {
            beg = DataTypeConv.ToInt(begArg.getValue());
        }
        if (endArg != null && endArg.getValue() != null) {
            end = DataTypeConv.ToInt(endArg.getValue(), list.size());
        }
        SJArray result = new SJArray();
        ArrayList<SJVariable> listRes = (ArrayList<SJVariable>) result.getValue();
        // When beg is not below end the loop runs zero times and the result is empty, as with
        // slice(3, 1); result slots are this array's variables, not copies.
        for (int i = beg; i < end; ++i) {
            listRes.add(list.get(i));
        }

        return result;
    }

    /// <summary>
    /// Array.sort
    /// </summary>
    public SJObject sort(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) throws Exception {
        SJObject compareArg = null;
        if (args.length > 0) {
            compareArg = varInstance.getVariable(args[0]);
        }

        if (!(thisObj instanceof SJArray)) return null;
        List<SJVariable> list = (List<SJVariable>) thisObj.getValue();
        // A first argument that is not a function object makes this cast throw, while no argument
        // leaves comparator null and picks the built-in order.
        SJFunction comparator = (SJFunction) compareArg;

        int nSize = list.size();
        if (comparator == null) {

            // Bubble sort in place, stopping early after a pass with no swap. Two numbers compare
            // by value and anything else by string form, so 10 and "9" order as "10" before "9".
            // Equal items are never swapped, so their order is kept. Empty slots go last.
            for (int i = 0; i < nSize; i++) {
                boolean bSorted = true;
                for (int j = 0; j < nSize - i - 1; j++) {
                    SJVariable v1 = list.get(j);
                    SJVariable v2 = list.get(j + 1);
                    boolean needSwap;
                    SJObject obj1 = varInstance.getVariable(v1);
                    SJObject obj2 = varInstance.getVariable(v2);
                    if((obj1 instanceof SJNumber) && (obj2 instanceof SJNumber)){
                        needSwap = DataTypeConv.ToDouble(obj1.getValue())
                                <= DataTypeConv.ToDouble(obj2.getValue());
                    }
                    else{
                        needSwap = obj2 == null || obj1 != null && obj1.toString().compareTo(obj2.toString()) <= 0;
                    }

                    if (!needSwap) {//如果不是正确次序就交换
                        SJVariable temp = list.get(j);
                        list.set(j, list.get(j + 1));
                        list.set(j + 1, temp);
                        bSorted = false;
                    }
                }
                if (bSorted) {
                    break;
                }
            }
        } else { //如果有函数指定排序规则

            // Uses the same bubble pass as above, but the comparator gets the two slot variables
            // and decides. A number result whose integer value is above zero swaps them, and zero,
            // negative or non-number results keep them. For a compare(a, b) returning a minus b,
            // items 3, 1 give 2 and are swapped.
            for (int i = 0; i < nSize; i++) {
                boolean bSorted = true;
                for (int j = 0; j < nSize - i - 1; j++) {
                    SJVariable[] comArgs = {list.get(j), list.get(j + 1)};
                    SJObject delt = comparator.execute(varInstance, thisObj, comArgs);
                    if (delt instanceof SJNumber && DataTypeConv.ToInt(delt.getValue()) > 0) {//如果不是正确次序就交换
                        SJVariable temp = list.get(j);
                        list.set(j, list.get(j + 1));
                        list.set(j + 1, temp);
                        bSorted = false;
                    }
                }
                if (bSorted) {
                    break;
                }
            }
        }
        // The list is sorted in place and the call returns null, not the array.
        return null;

    }

    /// <summary>
    /// Array.ToString()
    /// </summary>
    public SJObject toString(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {
        // Joins items with a comma and no space and writes null for empty slots, unlike join,
        // which uses a space and undefined; valueOf runs this same method.
        if (!(thisObj instanceof SJArray)) return null;
        List<SJVariable> list = (List<SJVariable>) thisObj.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append(",");
            }
            SJObject obj = varInstance.getVariable(list.get(i));
            if (obj == null || obj.getValue() == null) {
                sb.append("null");
            } else {
                sb.append(obj.toString());
            }
        }
        return new SJString(sb.toString());


    }

    public SJObject push(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {
        if (!(thisObj instanceof SJArray)) return null;
        List<SJVariable> list = (List<SJVariable>) thisObj.getValue();
        SJObject obj = null;
        if (args.length > 0) {
            obj = varInstance.getVariable(args[0]);
        }
        // Only the first argument is appended, wrapped in a new variable; with no argument an
        // empty slot is added, and the call returns null rather than the new length.
        list.add(new SJVariable(obj));
        return null;
    }

    public SJObject pop(SJVarInstances varInstance, SJVariable[] args, SJObject thisObj) {
        if (!(thisObj instanceof SJArray)) return null;
        List<SJVariable> list = (List<SJVariable>) thisObj.getValue();
        // An empty array returns null; otherwise the last slot's object is returned and the slot
        // removed.
        if (list.size() == 0) return null;
        SJVariable last = list.get(list.size() - 1);
        SJObject res = varInstance.getVariable(last);
        list.remove(list.size() - 1);
        return res;
    }

    @Override
    public SJObject execute(SJVarInstances varInstance, SJObject objThis, SJVariable[] arguments) throws Exception {
        // Each case number matches the one registered for that name in SJArray.setFunction.
        switch (_funcIndex) {
            case 1:
                return concat(varInstance, arguments, objThis);
            case 2:
                return join(varInstance, arguments, objThis);
            case 3:
                return reverse(varInstance, arguments, objThis);
            case 4:
                return slice(varInstance, arguments, objThis);
            case 5:
                return sort(varInstance, arguments, objThis);
            case 6:
            case 7:
                return toString(varInstance, arguments, objThis);
            case 8:
                return push(varInstance, arguments, objThis);
            case 9:
                return pop(varInstance, arguments, objThis);
        }
        return null;
    }
}
