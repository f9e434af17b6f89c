package com.torlefen.data.SJavascript;

/**
 * SJWord 表示单词类
 */
public class SJWord {
    /**
     * _word 表示单词
     */
    String _word;
    /**
     * _line 表示单词出现的行
     */
    int _line;
    /**
     * _charPos 表示单词出现的列
     */
    int _charPos;

    /**
     * SJWord(word,line,charPos) 初始化实例
     *
     * @param word 待处理单词
     * @param line 单词出现的行
     * @param charPos 词出现的列
     */
    public SJWord(String word, int line, int charPos) {
        // parseWord() counts lines from 0 and increments the count at each '\n'. The position is
        // where the token text starts.
        _word = word;
        _line = line;
        _charPos = charPos;
    }

    public String getWord() {
        return _word;
    }

    public int getLine() {
        return _line;
    }

    public int getCharPos() {
        return _charPos;
    }
}
