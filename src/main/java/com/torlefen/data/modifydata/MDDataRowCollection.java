/*
 * Keeps an ordered list of MDDataRow objects and finds, indexes or removes them either by row
 * equality or by the value in each row's default column. Every lookup scans from the start and
 * acts on the first match only.
 */
package com.torlefen.data.modifydata;

import java.util.ArrayList;

public class MDDataRowCollection
{
    public int Count()
    {
        return _items.size();
    }
    /**
     * Creates a row with no table and no values, appends it and returns it for the caller to fill.
     */
    public MDDataRow Add()
    {
        MDDataRow item = new MDDataRow();
        _items.add(item);
        return item;
    }

    public void Add(MDDataRow item)
    {
        _items.add(item);
    }

    /**
     * An index equal to Count appends; a larger or negative one throws.
     */
    public void Insert(int index,MDDataRow item)
    {
        _items.add(index, item);
    }

    public void Clear()
    {
        _items.clear();
    }

    // Looks a row up by the value of its table's default column.
    public MDDataRow Find(Object defaultvalue)
    {
        // Matching calls equals on the stored value, so the argument must be of the same type; for
        // example, an Integer 5 does not equal a Long 5.
        for (int i = 0; i < _items.size(); i++)
        {
            MDDataRow dataRow = _items.get(i);
            if(dataRow.getAt(dataRow.DataTable.DefaultColumn).getValue().equals( defaultvalue))
            {
                return dataRow;
            }
        }
        return null;
    }

    /**
     * Uses MDDataRow.equals, which compares values, so a different row object with the same values
     * also matches.
     */
    public int IndexOf(MDDataRow item)
    {
        for (int i = 0; i < _items.size(); i++)
        {
            if (_items.get(i).equals(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int IndexOf(Object defaultValue)
    {
        for (int i = 0; i < _items.size(); i++)
        {
            MDDataRow dataRow = _items.get(i);
            if (dataRow.getAt(dataRow.DataTable.DefaultColumn).getValue().equals(defaultValue))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first equal row is removed, even when several rows hold the same values.
     */
    public void Remove(MDDataRow item)
    {
        for (int i = 0; i < _items.size(); i++)
        {
            if (_items.get(i).equals(item))
            {
                _items.remove(i);
                break;
            }
        }
    }

    public void Remove(Object key)
    {
        for (int i = 0; i < _items.size(); i++)
        {
            MDDataRow dataRow = _items.get(i);
            if (dataRow.getAt(dataRow.DataTable.DefaultColumn).getValue().equals(key))
            {
                _items.remove(i);
                break;
            }
        }
    }

    public void RemoveAt(int index)
    {
        _items.remove(index);
    }

    public MDDataRow get(int index)
    {
        return _items.get(index);
    }
    private ArrayList< MDDataRow > _items = new ArrayList<  MDDataRow >();
}
