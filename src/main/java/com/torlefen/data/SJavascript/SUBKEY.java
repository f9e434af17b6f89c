/*
 * Trie node for operator matching: a character and its next-character nodes.
 */
package com.torlefen.data.SJavascript;

import java.util.ArrayList;

class SUBKEY {
    public SUBKEY() {
        subkey = new ArrayList<SUBKEY>();
    }

    public char key;

    public ArrayList<SUBKEY> subkey;
}
