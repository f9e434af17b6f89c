/*
 * Turns JavaScript-like source text into an executable program and runs it. parseWord splits the
 * text into positioned words, using a character trie over KEYWORDS to match the longest operator,
 * and compile hands those words to an SJProgram. Both constructors fill one global name-to-index
 * map in a fixed order: operator functions, then defClass, then defFunction, then any custom
 * functions. run() builds a list with one slot per index and fills those slots. compile must come
 * before run; valueWith reads the instances from the last run, and excuteFunction returns null
 * until run has been called.
 */
package com.torlefen.data.SJavascript;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SJavaScript 类 实现 javascript 解析器
 */
public class SJavaScript {
    /**
     * RESERVEDWORD 表示保留字
     */
    public static String[] RESERVEDWORD = new String[]{
            "if", "switch", "for", "while", "do"
    };
    /**
     * KEYWORDS 表示符号
     */
    public static String[] KEYWORDS = new String[]{
            ";", "=", "+=", "-=", "*=", "/=", "%=", "<<=", ">>=", ">>>=", "&=", "^=", "|=",
            "?", ":", "||", "&&", "|", "^", "&",
            "!=",  "!",
            "===",  "<", "<=", ">", ">=", "==",
            "<<", ">>", ">>>",
            "+", "-", "%", "*", "/",
            "~", "++", "--",
            "{", "}", "[", "]", "(", ")", ","
    };

    /**
     * defClass 支持的全局对象
     */
    static String[] defClass = new String[]{
            "Array", "Boolean", "Date", "Math", "Number", "Object", "String", "RegExp",
            "console","JSON"
    };

    /**
     * defFunction 支持的全局函数
     */
    static String[] defFunction = new String[]{
            "escape", "eval", "isFinite", "isNaN", "parseFloat", "parseInt","unescape"
    };

    /**
     * The custom functions given to the constructor; run() installs them.
     */
    Map<String, SJFunction> _globalFunction = null;

    /**
     * _words 表示 程序文本的单词列表
     */
    SJWord[] _words = null;
    /**
     * _program 表示 程序
     */
    SJProgram _program = null;

    /**
     * _globalNameIndex 表示 单词表对应的全局变量列表
     */
    HashMap<String, Integer> _globalNameIndex = null;
    /**
     * _globalInstance 表示全局变量列表的实例化
     */
    ArrayList<SJObject> _globalInstance = null;
    /**
     * _lastInstances 表示上一次程序执行的实例化
     */
    SJVarInstances _lastInstances = null;

    /**
     * Fresh dictionary made by each run() and passed as the this object; excuteFunction reuses it
     * so functions see the state the last run left.
     */
    private SJDictionary _thisInstance = null;



    /**
     * SJavaScript() 初始化实例
     */
    public SJavaScript() {
        // Each name takes the current map size as its index, so with distinct names the indices
        // are 0, 1, 2, … in insertion order, matching the slot order run() fills.
        _globalNameIndex = new HashMap<String, Integer>();
        for (String s : SJOperatorFunction.opFunction) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }
        for (String s : defClass) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }
        for (String s : defFunction) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }
        // With no custom functions, run() skips the custom install loop.
        _globalFunction = null;

        // The program is given this same map object, so its variables resolve global names against
        // the indices registered here.
        _program = new SJProgram(_globalNameIndex);
    }


    /**
     * SJavaScript() 初始化实例
     */
    public SJavaScript(Map<String, SJFunction> globalfunction) {
        _globalNameIndex = new HashMap<String, Integer>();
        for (String s : SJOperatorFunction.opFunction) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }
        for (String s : defClass) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }
        for (String s : defFunction) {
            _globalNameIndex.put(s, _globalNameIndex.size());
        }

        // Custom function names are appended after the built-ins; only their indices are fixed
        // here, and run() puts the function objects into those slots.
        _globalFunction = globalfunction;

        if (null != _globalFunction) {
            for (String s : globalfunction.keySet()) {
                _globalNameIndex.put(s, _globalNameIndex.size());
            }
        }
        _program = new SJProgram(_globalNameIndex);
    }


    /**
     * existVaraint(name) 测试变量是否存在
     * @param name 变量名
     * @return 成功返回true,否则返回false
     */
    public boolean existVaraint(String name){
        return _globalNameIndex.containsKey(name);
    }

    /**
     * addOuterVariant(name, obj) 添加外部变量
     * @param name 变量名
     * @return 成功返回true,否则返回false
     */
    public boolean addOuterVariant(String name, SJObject obj){
        // Names already present are rejected, including the operator, class and function names
        // registered by the constructors.
        if (_globalNameIndex.containsKey(name)) {
            return false;
        }
        int index_n = _globalNameIndex.size();
        _globalNameIndex.put(name, index_n);

        // The value is not stored now: an "=" command is added that assigns a constant SJVariable
        // wrapping obj to the new global, so it takes effect when the program runs.
        SJVariables _var = _program.getVariables();
        SJVariable _left = _var.createByName(name, false);
        SJVariable v = new SJVariable(obj);
        SJVariable[] _variable = new SJVariable[]{_left, v};
        _program.addCommand("=", _variable);
        return true;
    }


    /**
     * 获得字符值单词前缀的树
     *
     * @param words 字符数组
     * @return 字符值单词前缀的树
     */
    static ArrayList<SUBKEY> getSubKey(String[] words) {
        //对每个关键字建立树形索引
        ArrayList<SUBKEY> _SUBKEY = new ArrayList<SUBKEY>();
        // Builds a trie in which each level is a list of sibling nodes, one per distinct next
        // character. For example "<", "<=" and "<<=" share one '<' node, whose children are '='
        // and '<'. The end of a word is not marked; a node with an empty subkey list is where
        // matching must stop.
        int i, j, k;
        SUBKEY sk = null;
        ArrayList<SUBKEY> sklist = null;
        for (i = 0; i < words.length; i++) {
            String word = words[i];
            sklist = _SUBKEY;
            for (j = 0; j < word.length(); j++) {
                char ch = word.charAt(j);
                // Linear search among siblings; k equal to the list size afterwards means no node
                // for ch exists yet.
                for (k = 0; k < sklist.size(); k++) {
                    sk = sklist.get(k);
                    if (sk.key == ch) {
                        break;
                    }
                }

                if (k == sklist.size()) {
                    sk = new SUBKEY();
                    sk.key = ch;
                    sklist.add(sk);
                }
                sklist = sk.subkey;
            }
        }
        return _SUBKEY;
    }

    /**
     * 按 . 符号拆分切词后的单词
     *
     * @param words   已切词单词链表
     * @param text  当前切词
     * @param line  当前切词行
     * @param start 当前切词列
     * @param dotCnt 当前词有多少 . 符号
     */
    static void addWordByDot(ArrayList<SJWord> words, String text, int line, int start, int dotCnt) {
        // A word with no dots, or with one dot that SJNumber accepts as a number (such as "3.14"),
        // is kept whole.
        if (0 == dotCnt || (1 ==dotCnt && SJNumber.isNumber(text))) {
            words.add(new SJWord(text, line, start));
            return ;
        }

        int last, j;
        // Otherwise the word is split around each dot, keeping the dots as words. For "a.b.c"
        // starting at column 4 this gives "a"@4, "."@5, "b"@6, "."@7, "c"@8.
        for (last = 0, j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '.') {
                if (j > last) {
                    words.add(new SJWord(text.substring(last, j), line, last + start));
                }
                words.add(new SJWord(".", line, j + start));
                last = ++j;
            }
        }
        if (text.length() > last) {
            words.add(new SJWord(text.substring(last, text.length()), line, last + start));
        }
    }

    /**
     * parseWord(source) 解析 程序文本的单词列表
     *
     * @param source 程序文本
     * @return 单词列表
     */
    public static SJWord[] parseWord(String source) {
        //对每个关键字建立树形索引
        ArrayList<SUBKEY> _SUBKEY = getSubKey(KEYWORDS);
        // keywords is the current trie level while an operator is being matched, and it is back at
        // the root otherwise. strbegin holds the open quote character and comment holds '/' or '*'
        // while inside a string or comment; each is ' ' otherwise.
        ArrayList<SUBKEY> keywords = _SUBKEY;
        char[] chars = source.toCharArray();
        char strbegin = ' ';
        char comment = ' ';
        int startpos = 0;// 单词开始位置

        ArrayList<SJWord> words = new ArrayList<SJWord>();
        int textline = 0; // 保存单词行
        int textstart = 0; //保存单词列
        int i,j;
        char c;
        int dotCnt = 0;  // 计算单词出有多少个 . 符号
        int cbegin =0;  // 当前行
        int cpos = 0;   // 当前列
        for( i = 0; i < chars.length;i++) {
            c = chars[i];
            // The line counter is advanced before any branch, so a newline inside a string or
            // comment still counts.
            if (c == '\n') {
                cbegin++;
                cpos = 0;
            }
            if (strbegin != ' '){
                // The closing quote ends the word, and the length i - startpos + 1 keeps both
                // quotes in the word text.
                if (c ==  strbegin) {   //字符串结束
                    // 处理单词
                    addWordByDot(words, new String(chars, startpos, i - startpos + 1),textline,textstart,dotCnt);
                    dotCnt = 0;
                    strbegin = ' ';
                    startpos = i+1;
                    textline = cbegin;
                    textstart = cpos +1;
                    keywords = _SUBKEY;
                } else if (c =='\\')   //直接跳过
                    i++;

            } else if (comment != ' '){   //  注释逻辑处理
                // A single-line comment ends at the newline. A block comment ends at "*", where
                // comment holds '*', followed by '/'. Either way, the next word starts after the
                // comment.
                if (comment == '/'){    // 单行注释
                    if (c == '\n') {
                        startpos = i+1;
                        textline = cbegin;
                        textstart = cpos +1;
                        comment = ' ';
                    }
                } else {           //  多行注释
                    if (c == comment) {   //查看下一个字符是否 /
                        if (i + 1 < chars.length) {
                            if (chars[i + 1] == '/'){
                                i++;
                                startpos = i+1;
                                textline = cbegin;
                                textstart = cpos +1;
                                comment = ' ';
                            }
                        }
                    }
                }
            } else if (c =='\''){  // 单引号
                //处理单词
                if (i > startpos) {
                    addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                    dotCnt = 0;
                }


                strbegin = c;
                startpos = i;
                keywords = _SUBKEY;
            } else if (c =='\"'){  // 双引号

                //处理单词
                if (i > startpos) {
                    addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                    dotCnt = 0;
                }

                strbegin = c;
                startpos = i;
                keywords = _SUBKEY;
            } else if (c ==' ' ||  c =='\r' || c =='\n' || c =='\t') {
                //处理单词
                if (i > startpos) {
                    // Whitespace ends any pending word and resets operator matching to the trie
                    // root.
                    addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                    dotCnt = 0;
                }

                startpos = i+1;
                textline = cbegin;
                textstart = cpos+1;
                keywords = _SUBKEY;
            } else {
                boolean handled = false;
                // A dot is not in KEYWORDS, so it stays inside the current word; the count lets
                // addWordByDot decide whether to split it.
                if (c == '.') {
                    dotCnt++;
                } else if (c == '/' && i + 1 < chars.length) {
                    char next = chars[i + 1];
                    if (next == '/' || next == '*') {   // 注释开始
                        if (i > startpos) {
                            //处理单词
                            addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                            dotCnt = 0;
                        }
                        // Both comment characters are consumed here; the extra cpos++ accounts for
                        // the second one, which skips the normal end-of-loop step.
                        cpos++;
                        keywords = _SUBKEY;
                        comment = next;
                        i++;
                        handled = true;
                    } else if (i == startpos) {
                        // 判断是否正则表达式：同一行内找到结束的 / ，其后只能是标志 i、g、m 或运算符
                        boolean isRegExp = false;
                        for (j = i + 1; j < chars.length; j++) {
                            char ch = chars[j];
                            if (isRegExp) {
                                if (ch != ' ' && ch != '\r' && ch != '\n' && ch != '\t') {
                                    if (ch == '=' || ch == '+' || ch == '-' || ch == '*' || ch == '/'
                                            || ch == '%' || ch == '?' || ch == '!' || ch == ';' || ch == ')'
                                            || ch == '.') {
                                        i = j;
                                        break;
                                    }
                                    if (ch != 'i' && ch != 'g' && ch != 'm') {
                                        isRegExp = false;
                                        break;
                                    }
                                }
                            } else {
                                if (ch == '\r' || ch == '\n' || ch == '\t') {
                                    break; //换行了
                                }
                                if (ch == '/') {
                                    isRegExp = true;
                                }
                            }
                        }
                        if (isRegExp) {
                            // If only flags or whitespace follow to the end of the text, the whole
                            // tail becomes the word.
                            if (j == chars.length) {   // 正则表达式一直到程序文本末尾
                                i = j;
                            }
                            // Dots inside the literal are not added to dotCnt, so addWordByDot
                            // does not split it. The i-- and cpos-- undo the loop increments so
                            // the terminator is read again as its own token.
                            addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                            cpos--;
                            startpos = i;
                            dotCnt = 0;
                            i--;
                            handled = true;
                        }
                    }
                }

                if (!handled) {
                    SUBKEY key = null;
                    // Operator matching walks the trie one character at a time. A character that
                    // matches at the root flushes any pending identifier text and starts an
                    // operator there. A character with no match inside an operator flushes the
                    // operator and is read again from the root. Trace of "a<=b": 'a' joins a word;
                    // '<' flushes "a"; '=' descends; 'b' fails, so "<=" is emitted and 'b' starts
                    // a new word. A character with no match at the root simply joins the current
                    // word.
                    for( j = 0;j < keywords.size();j++) {
                        key = keywords.get(j);
                        if (key.key == c) {
                            break;
                        }
                    }
                    if (j < keywords.size()) {
                        if( keywords == _SUBKEY && i > startpos) {  //顶层处理
                            //处理单词
                            addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                            dotCnt = 0;
                            startpos = i;
                        }
                        keywords = key.subkey;
                    } else if( keywords != _SUBKEY ){  //末端处理
                        if (i > startpos) {
                            //处理单词
                            addWordByDot(words, new String(chars, startpos, i - startpos),textline,textstart,dotCnt);
                            dotCnt = 0;
                        }
                        cpos--;
                        keywords = _SUBKEY;
                        startpos = i;
                        i--;
                    }
                }
            }
            cpos++;
        }

        // Flushes the word still pending at the end of the text.
        if (chars.length > startpos) {
            addWordByDot(words, new String(chars, startpos, chars.length - startpos),textline,textstart,dotCnt);
        }
        return words.toArray(new SJWord[0]);
    }

    /**
     * compile (source) 编译表达式
     *
     * @param source 待编译的表达式
     * @return 成功 - true, 失败 - false
     */
    public boolean compile(String source) throws SJException {
        _words = parseWord(source);
        if (null == _words)
            return false;
        // The read position is reset to the first word before the whole word array is parsed.
        _program.setPosition(0);
        _program.parse(_words, null, false,false);
        return true;
    }

    /**
     * valueWith(name)返回变量的实例
     *
     * @param name 变量名
     * @return 返回查找到的 SJObject
     */
    public SJObject valueWith(String name) {
        SJVariables vars = _program.getVariables();
        // Only global names are searched. Constants return their value directly; other variables
        // need a previous run, and their values are read from that run's instances.
        SJVariable val = vars.findByName(name, false);
        if (null == val)
            return null;
        if (val.isConstant())
            return val._value;
        if (null == _lastInstances)
            return null;
        return _lastInstances.getVariable(val);
    }

    /**
     * getValue(name)返回变量元数据
     *
     * @param name 变量名
     * @return 返回查找到的 SJVariable
     */
    public SJVariable getValue(String name) {
        // Unlike valueWith, this searches local names first and then global names, and it returns
        // the variable descriptor rather than a value.
        SJVariables vars = _program.getVariables();
        return vars.findByName(name);
    }

    /**
     * toSouce() 返回编译后源码
     *
     * @return 编译后源码
     */
    public String toSouce() {
        return _program.toSouce();
    }


    /**
     * run() 按照编译好的指令运行，返回运行结果
     *
     * @param initVariables 程序初始化参数
     * @return 返回运行结果
     * @throws Exception 运行出错时抛异常
     */
    public SJVarInstances run(SJProgramInitVariables initVariables, OutputStreamWriter writer) throws Exception {
        // One null slot is added per registered name so set() by index works, because capacity
        // alone does not allow set(). Names the program registered while compiling are included
        // and stay null here.
        _globalInstance = new ArrayList<SJObject>(_globalNameIndex.size());
        int i;
        for (i = 0; i < _globalNameIndex.size(); i++) {
            _globalInstance.add(null);
        }

        for (String s : SJOperatorFunction.opFunction) {
            SJFunction o = new SJOperatorFunction(s);
            _globalInstance.set(_globalNameIndex.get(s), o);
        }

        // Built-in objects are placed by name lookup, so the order of the defClass array does not
        // matter here.
        _globalInstance.set(_globalNameIndex.get("Array"), new SJArray());
        _globalInstance.set(_globalNameIndex.get("Boolean"), new SJBoolean());
        _globalInstance.set(_globalNameIndex.get("Date"), new SJDate());
        _globalInstance.set(_globalNameIndex.get("Math"), new SJMath());
        _globalInstance.set(_globalNameIndex.get("Number"), new SJNumber());
        _globalInstance.set(_globalNameIndex.get("Object"), new SJDictionary());
        _globalInstance.set(_globalNameIndex.get("String"), new SJString());
        _globalInstance.set(_globalNameIndex.get("RegExp"), new SJRegExp("", 0));
        _globalInstance.set(_globalNameIndex.get("console"), new SJConsole(writer));
        _globalInstance.set(_globalNameIndex.get("JSON"), new SJJSON());

        for (i = 0; i < defFunction.length; i++) {
            // Global function ids are 1-based positions in defFunction: "escape" is 1 and
            // "unescape" is 7. Reordering that array changes which id each name gets.
            SJFunction o = new SJGlobalFunction(i + 1);
            _globalInstance.set(_globalNameIndex.get(defFunction[i]), o);
        }

        if (null != _globalFunction) {
            for (String s : _globalFunction.keySet()) {
                // Custom functions fill the indices their names received in the constructor.
                int index = _globalNameIndex.get(s);
                SJFunction func = _globalFunction.get(s);
                _globalInstance.set(index, func);
            }
        }

        _thisInstance = new SJDictionary();
        // The result is kept so valueWith and excuteFunction can read from this run.
        _lastInstances = _program.run(_globalInstance, _thisInstance, initVariables);
        return _lastInstances;
    }


    /**
     * excuteFunction(funcname) 运行指定的函数，必须先执行过一次 run() 才可以
     *
     * @param funcname 函数名字
     * @return 运行结果
     * @throws Exception 运行出错时抛异常
     */
    public SJObject excuteFunction(String funcname) throws Exception {
        if (null == _globalInstance)
            return null;

        return _program.excuteFunction(_thisInstance, funcname);
    }
}
