package com.torlefen.data.SJavascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * SJVariables 表示一组变量
 *
 */
public class SJVariables {

    /**
     * _GlobalNameIndex 表示存放 全局变量列表成员
     */
    private HashMap<String, Integer> _GlobalNameIndex = null;

    /**
     * _LocalNameIndex 表示存放 局部变量列表成员
     */
    private HashMap<String, Integer> _LocalNameIndex = null;

    /**
     * _TempStack 表示存放 临时变量堆栈
     */
    private Stack<Integer> _TempStack = new Stack<Integer>();
    /**
     * _TempPosition 表示 临时变量堆栈位置
     */
    private int _TempPosition = -1;

    /**
     * _TempCount 表示 临时变量堆栈位置个数
     */
    private int _TempCount = 0;


    /**
     * SJVariables() 初始化实例
     *
     * @param GlobalNameIndex 全局变量列表
     */
    public SJVariables(HashMap<String, Integer> GlobalNameIndex) {
        // Local slot 0 is reserved for "this". newInstance() writes the this object into slot 0,
        // so that index must not be given to another name.
        _GlobalNameIndex = GlobalNameIndex;
        _LocalNameIndex = new HashMap<String, Integer>();
        _LocalNameIndex.put("this", 0);
    }

    /**
     * SJVariables(GlobalNameIndex, LocalNameIndex) 初始化实例
     *
     * @param GlobalNameIndex 全局变量列表
     * @param localNameIndex  局部变量列表
     */
    public SJVariables(HashMap<String, Integer> GlobalNameIndex, HashMap<String, Integer> localNameIndex) {
        _GlobalNameIndex = GlobalNameIndex;
        // Both maps are kept by reference, so names created later through this object also appear
        // in the caller's maps.
        _LocalNameIndex = localNameIndex;
    }

    /**
     * GlobalNameIndex() 返回全局变量列表
     *
     * @return 返回全局变量列表
     */
    public HashMap<String, Integer> getGlobalNameIndex() {
        return _GlobalNameIndex;
    }

    /**
     * getLocalNameIndex() 返回局部变量列表
     *
     * @return 返回局部变量列表
     */
    public HashMap<String, Integer> getLocalNameIndex() {
        return _LocalNameIndex;
    }


    /**
     * getAt(name) 返回指点名字的局部 SJVariable ，名字不存在返回null
     *
     * @param name 指点路径名
     * @return 返回指点名字的 SJVariable
     */
    public SJVariable getAt(String name) {
        // Only local names are searched here. A global of the same name gives null.
        if (_LocalNameIndex.containsKey(name)) {
            return new SJVariable(this, _LocalNameIndex.get(name), false, true);
        }
        return null;
    }

    /**
     * findByName(name) 返回指点名字的 SJVariable
     *
     * @return 返回查找到的 SJVariable，或者null
     * @param name 指点名字
     */
    public SJVariable findByName(String name, boolean LocalAttr) {
        // A local name shadows a global one of the same name. With LocalAttr false, only globals
        // are searched.
        if (LocalAttr && _LocalNameIndex.containsKey(name)) {
            return new SJVariable(this, _LocalNameIndex.get(name), false, true);
        }
        if (_GlobalNameIndex.containsKey(name)) {
            return new SJVariable(this, _GlobalNameIndex.get(name), false, false);
        }
        return null;
    }

    /**
     * findByName(name) 返回指点名字的 SJVariable
     *
     * @param name      SJVariable 的名字
     * @return 返回查找到的 SJVariable，或者null
     */
    public SJVariable findByName(String name) {
        return this.findByName(name, true);
    }

    /**
     * findNameByIndex(v) 依据 SJVariable 返回变量名字
     *
     * @param v      SJVariable 变量
     * @return 返回查找到的变量名字
     */
    public String findNameByIndex(SJVariable v) {
        if (null == v) {
            return null;
        }
        // Constants have no slot, so their value text stands in for a name. Temps print as their
        // slot, e.g. index 3 gives "[*3]".
        if (v.isConstant()) {
            return v.getValue().toString();
        }
        int i = v.getIndex();
        if (v.isTemp()) {
            return String.format("[*%d]", i);
        }
        // This is a linear scan for the first name mapped to this slot. Slots are unique only
        // while every name is numbered through size().
        HashMap<String, Integer> nameIndex = v.isGlobal() ? _GlobalNameIndex : _LocalNameIndex;
        for (Map.Entry<String, Integer> item : nameIndex.entrySet()) {
            if (item.getValue() == i) {
                return item.getKey();
            }
        }
        return null;
    }


    /**
     * createByName(name) 创建一个 SJVariable，名字已存在时返回对应的变量
     *
     * @param name      创建新的名字
     * @param localAttr 是否局部属性
     * @return 返回查找到的 SJVariable
     */
    public SJVariable createByName(String name, boolean localAttr) {
        int i;

        if (localAttr) {
            if (_LocalNameIndex.containsKey(name)) {
                i = _LocalNameIndex.get(name);
            } else {
                // A new index equals the map size, which keeps indexes dense from 0. With {this:0,
                // a:1}, the name b gets 2.
                i = _LocalNameIndex.size();
                _LocalNameIndex.put(name, i);
            }
            return new SJVariable(this, i, false, true);
        }
        // Even for a non-local request, an existing local of that name wins over the global.
        if (_LocalNameIndex.containsKey(name)) {
            i = _LocalNameIndex.get(name);
            return new SJVariable(this, i, false, true);
        }

        if (_GlobalNameIndex.containsKey(name)) {
            i = _GlobalNameIndex.get(name);
        } else {
            i = _GlobalNameIndex.size();
            _GlobalNameIndex.put(name, i);
        }
        return new SJVariable(this, i, false, false);
    }

    /**
     * createFunctionByName(name) 创建一个函数名字的 SJVariable
     *
     * @param name      创建新的名字
     * @return 返回查找到的 SJVariable
     */
    public SJVariable createFunctionByName(String name) {
        int i;
        // Functions are always global; local names are not consulted.
        if (_GlobalNameIndex.containsKey(name)) {
            i = _GlobalNameIndex.get(name);
        } else {
            i = _GlobalNameIndex.size();
            _GlobalNameIndex.put(name, i);
        }
        return new SJVariable(this, i, false, false);
    }

    /**
     * newInstance() 创建一组新的实例
     *
     * @param globalVars 全局变量实例化
     * @param thisObject  this实例
     * @return 返回新的变量组实例
     */
    public SJVarInstances newInstance(ArrayList<SJObject> globalVars, SJObject thisObject) {
        int i;
        // Slots are sized by the local names known now. Names added after this call have no slot
        // in this instance.
        ArrayList<SJObject> localVars = new ArrayList<SJObject>(_LocalNameIndex.size());
        for (i = 0; i < _LocalNameIndex.size(); i++) {
            localVars.add(null);
        }
        localVars.set(0, thisObject);

        // Temp slots come from the high-water mark _TempCount, not the current position, so every
        // temp ever handed out fits.
        SJObject[] tempVars = new SJObject[_TempCount];
        for (i = 0; i < _TempCount; i++) {
            tempVars[i] = null;
        }
        return new SJVarInstances(globalVars, localVars, tempVars, this);
    }


    /**
     * NewTemplate() 创建 一个临时变量
     *
     * @return 临时变量
     */
    public SJVariable NewTemplate() {
        // Pre-increment: starting from -1, the first temp is slot 0 and _TempCount becomes 1.
        if (++_TempPosition >= _TempCount) {
            _TempCount = _TempPosition + 1;
        }
        return new SJVariable(this, _TempPosition, true, true);
    }

    /**
     * NextTemplatePos() 计算下一个 临时变量位置
     *
     * @param v 当前变量
     */
    public void NextTemplatePos(SJVariable v) {
        if (null == v) {
            _TempPosition++;
        } else if (v.isTemp() && _TempPosition <= v.getIndex()) {
            _TempPosition = v.getIndex() + 1;
        } else {
            _TempPosition++;
        }
    }

    /**
     * SetTemplatePos() 临时变量位置移到指定的临时变量
     *
     * @param v 当前变量
     */
    public void SetTemplatePos(SJVariable v) {
        // This only moves forward onto v's slot. A null, non-temp or earlier v leaves the position
        // unchanged.
        if (null != v && v.isTemp() && _TempPosition <= v.getIndex()) {
            _TempPosition = v.getIndex();
        }
    }

    /**
     * PushTemplate() 压入临时变量
     */
    public void PushTemplate() {
        // Pairs with PopTemplate(). Every pop must follow a push, or Stack throws
        // EmptyStackException.
        _TempStack.push(_TempPosition);
    }

    /**
     * PopTemplate() 退出临时变量
     */
    public void PopTemplate() {
        _TempPosition = _TempStack.pop();
    }
}
