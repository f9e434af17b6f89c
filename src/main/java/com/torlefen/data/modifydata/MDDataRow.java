/*
 * Holds one row of values for an MDDataTable, kept in a list whose positions line up with the
 * table's columns. Values are reached either by position or by a column name matched against each
 * column's SqlArgument or Caption, and the index of the matched column is used directly as the
 * list index. Copy builds new MDValue and MDDataTable entries from the source row's entries
 * through their copy constructors, so a clone holds its own value objects rather than the
 * source's.
 */
package com.torlefen.data.modifydata;

import java.util.ArrayList;
import java.util.Locale;

public class MDDataRow
{
    /**
     * Supplies the column list for name lookups and for length; the no-argument constructor leaves
     * it null, so it must be set before any name-based call.
     */
    public MDDataTable DataTable = null;
    public MDDataRow()
    {

    }
    public MDDataRow(MDDataRow row)
    {
        this.DataTable = row.DataTable;
        this.Copy(row);
    }
    /**
     * Adds one entry per column in column order: an empty MDDataTable for TABLE columns and an
     * MDValue of the column's type for any other. The table passed in must not be null.
     */
    public MDDataRow(MDDataTable table)
    {
        this.DataTable = table;
        for(int i = 0; i < this.DataTable.getColumns().Count(); i++)
        {
            MDDataColumn column = this.DataTable.getColumns().get(i);
            if (column.dataType == DataType.TABLE)
            {
                this._values.add(new MDDataTable());
            }
            else
            {
                MDValue item = new MDValue(column.dataType);
                this._values.add(item);
            }
        }
    }
    public MDDataRow Clone()
    {
        return new MDDataRow(this);
    }

    public void Clear()
    {
        this.DataTable = null;
        this._values.clear();
    }

    /**
     * Clear runs first, so the row's old values are dropped before copying. Entries that are
     * neither MDValue nor MDDataTable are not carried over.
     */
    public void Copy(MDDataRow row)
    {
        this.Clear();
        this.DataTable = row.DataTable;
        this.CssClass = row.CssClass;
        this.Style = row.Style;
        ArrayList<MDObject> mdObjects = row._values;
        for (int i = 0; i < mdObjects.size(); i++)
        {
            if (mdObjects.get(i) instanceof MDValue)
            {
                MDValue item = new MDValue((MDValue)mdObjects.get(i));
                this._values.add(item);
            }else if (mdObjects.get(i) instanceof MDDataTable)
            {
                MDDataTable item_1 = new MDDataTable((MDDataTable)mdObjects.get(i));
                this._values.add(item_1);
            }
        }
    }

    /**
     * Compares values position by position over this row's own count; DataTable, CssClass and
     * Style play no part in the result.
     */
    @Override
    public boolean equals(Object obj)
    {
        MDDataRow row = obj instanceof MDDataRow ? (MDDataRow) obj : null;
        if (row == null)
        {
            return false;
        }
        for (int i = 0; i < this._values.size(); i++)
        {
            if (!this._values.get(i).equals(row._values.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public boolean IsChanged()
    {
        for (int i = 0; i < this._values.size(); i++)
        {
            if (this._values.get(i).IsChanged())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The first value's hash seeds the result and is XORed again inside the loop, so it cancels
     * out: hashes 3, 5 and 6 give 3^3^5^6 = 3.
     */
    @Override
    public int hashCode()
    {
        int length = this._values.size();
        if (length == 0)
        {
            return 0;
        }
        int hashCode = this._values.get(0).hashCode();
        for (int i = 0; i < this._values.size(); i++)
        {
            hashCode ^= this._values.get(i).hashCode();
        }
        return hashCode;
    }

    // A column matches by its SQL argument ("@" + name) or by its caption, case-insensitively.
    public MDObject getAt(String column)
    {
        // Both sides are lowercased, so the match ignores case. The first matching column wins,
        // and null is returned when none matches.
        column = column.toLowerCase(Locale.CHINA);
        String arg = "@" + column;
        for (int i = 0; i < this.DataTable.getColumns().Count(); i++)
        {
            MDDataColumn column2 = this.DataTable.getColumns().get(i);
            if (column2.SqlArgument.toLowerCase(Locale.CHINA).equals(arg) || column2.Caption.toLowerCase(Locale.CHINA).equals(column))
            {
                return this._values.get(i);
            }
        }
        return null;
    }

    /**
     * Replaces the entry of the first matching column; an unknown name changes nothing.
     */
    public void setAt(String column,MDObject value)
    {
        column = column.toLowerCase(Locale.CHINA);
        String arg = "@" + column;
        for (int i = 0; i < this.DataTable.getColumns().Count(); i++)
        {
            MDDataColumn column2 = this.DataTable.getColumns().get(i);
            if (column2.SqlArgument.toLowerCase(Locale.CHINA).equals(arg) || column2.Caption.toLowerCase(Locale.CHINA).equals(column))
            {
                this._values.set(i, value);
                break;
            }
        }
    }

    public MDObject getAt(int i)
    {
        return this._values.get(i);
    }

    public void setAt(int index,MDObject value)
    {
        this._values.set(index, value);
    }
    public String CssClass = null;
    public String Style = null;
    /**
     * Returns the new count, which is one more than the index of the appended entry.
     */
    public int Add(MDObject value)
    {
        this._values.add(value);
        return this._values.size();
    }

    /**
     * An index equal to the count is refused with -1, so this method cannot append; Add does that.
     */
    public int Insert(int index,MDObject value)
    {
        if (this._values.size() <= index)
        {
            return -1;
        }
        this._values.add(index, value);
        return index;
    }

    /**
     * Counts the table's columns, not the stored values, so the two can differ after Add, Insert
     * or Remove.
     */
    public int length()
    {
        return this.DataTable.getColumns().Count();
    }

    /**
     * Only indexes at or beyond the count are refused; a negative index reaches ArrayList.remove
     * and throws IndexOutOfBoundsException.
     */
    public boolean RemoveAt(int index)
    {
        if (this._values.size() <= index)
        {
            return false;
        }
        this._values.remove(index);
        return true;
    }

    /**
     * Only the value is removed and the columns stay, so each later value now sits one place
     * before the column it was built for.
     */
    public boolean Remove(String column)
    {
        column = column.toLowerCase(Locale.CHINA);
        String arg = "@" + column;
        for (int i = 0; i < this.DataTable.getColumns().Count(); i++)
        {
            MDDataColumn column2 = this.DataTable.getColumns().get(i);
            if (column2.SqlArgument.toLowerCase(Locale.CHINA).equals(arg) || column2.Caption.toLowerCase(Locale.CHINA).equals(column))
            {
                this._values.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Entry i belongs to column i of DataTable; name lookups depend on this.
     */
    private ArrayList< MDObject > _values = new ArrayList<  MDObject >();

}
