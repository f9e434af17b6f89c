/*
 * Holds one string key and its SNewJson value, set by the constructor and read through getters.
 */
package com.torlefen.data;

class KeyPair
{
    SNewJson _value;
    String _key;

    public KeyPair(String key, SNewJson value)
    {
        _value = value;
        _key = key;
    }

    public SNewJson getValue()
    {
        return _value;
    }

    public String getKey()
    {
        return _key;
    }
}
