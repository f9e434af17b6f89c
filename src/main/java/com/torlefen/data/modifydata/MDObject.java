/*
 * Holds one field's value before and after an edit, along with display attributes (control id, CSS
 * class, style, row and column span), and carries them to and from JSON. The value accessors here
 * return null and the setters do nothing; a subclass such as MDValue stores the values, and
 * IsChanged, ToJson and both parse methods reach them only through these accessors. The parse
 * methods assign MDDataType first because MDValue's setters convert their input according to it,
 * so the type must be set before setOldValue and setNewValue run.
 */
package com.torlefen.data.modifydata;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SJsonDictionary;

/** 
 数据库操作辅助类！
*/
public class MDObject {
	/** 
	 控件id
	*/
	public String ControlID="";
	/** 
	 数据类型
	*/
	public DataType MDDataType;
	/** 
	 CSS类名
	*/
	public String CssClass = null;
	/** 
	 样式
	*/
	public String Style = null;
	/** 
	 跨行数
	*/
	public Short RowSpan = (short)1;
	/** 
	 跨列数
	*/
	public Short ColSpan = (short)1;
	/** 
	 当前值，即更新后的值
	*/
	public Object getValue()
	{
		return getNewValue();
	}
	/** 
	 更新前后的值是否不同
	*/
	public boolean IsChanged()
	{
		// With the base accessors both values are null, so a plain MDObject always reports no
		// change here.
		if (getOldValue() == null && getNewValue() == null)
		{
			return false;
		}
		// Exactly one null side counts as a change before any conversion, e.g. old null and new ""
		// returns true here.
		if (getOldValue() == null && getNewValue() != null || getNewValue() == null && getOldValue() != null)
           {
               return true;
           }
		// Both sides are non-null from here; each case converts both through DataTypeConv to one
		// type and compares the results, so MDDataType must be set before calling.
		switch (MDDataType)
		{
		   case DATETIME:
		         return (DataTypeConv.ToDateTime(getOldValue()).getTimeInMillis() != DataTypeConv.ToDateTime(getNewValue()).getTimeInMillis() ? true : false);
		   case BIT:
		         return (DataTypeConv.ToBoolean(getOldValue()) != DataTypeConv.ToBoolean(getNewValue()) ? true : false);
		   case COLOR:
		         return (DataTypeConv.ToColor(getOldValue())!= DataTypeConv.ToColor(getNewValue()) ? true : false);
		   case TINYINT:
		   case INT:
		   case SMALLINT:
		         return (DataTypeConv.ToInt(getOldValue()) != DataTypeConv.ToInt(getNewValue()) ? true : false);
		   case BIGINT:
		         return (DataTypeConv.ToInt64(getOldValue()) != DataTypeConv.ToInt64(getNewValue()) ? true : false);
		   case FLOAT:
		         return (DataTypeConv.ToDouble(getOldValue()) != DataTypeConv.ToDouble(getNewValue()) ? true : false);
		   // STRING, TABLE and any other type fall back to equals on the raw objects.
		   default:
		         return (getOldValue()==null?getNewValue()!=null:!getOldValue().equals(getNewValue()) ? true : false);
		}
	}

	
	/**
	 * Optional fields are written only when they differ from their defaults, and ParseFromJson
	 * restores those defaults when they are absent. Spans and values are written as quoted, escaped
	 * strings, a table value as its own JSON object, and a null value becomes an empty string.
	 */
	public String ToJson()
	{
		// Assembled by hand; DataType is always written first and the two values always last.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"DataType\":\"" + MDDataType.toString() + "\"");
		if (ControlID != "")
		{
			sb.append(",\"ControlID\":\"" + ControlID + "\"");
		}
		if (CssClass != null && CssClass != "")
		{
			sb.append(",\"CssClass\":\"" + CssClass + "\"");
		}
		if (Style != null && Style != "")
		{
			sb.append(",\"Style\":\"" + Style + "\"");
		}
		// RowSpan is a Short, so this compares its unboxed value with 1.
		if (RowSpan!= 1)
		{
			sb.append(",\"RowSpan\":\"" + RowSpan + "\"");
		}
		if (ColSpan!= 1)
		{
			sb.append(",\"ColSpan\":\"" + ColSpan + "\"");
		}
		// A TABLE value must be an MDDataTable and is nested as an object; other types are turned
		// into text by DataTypeConv.ToString with format "def" before being quoted.
		sb.append(",\"OldValue\":" + (getOldValue() == null ? "\"\"" : (MDDataType == DataType.TABLE ? ((MDDataTable)getOldValue()).ToJson() : "\"" + SJson.Encode(DataTypeConv.ToString(getOldValue(),"def",false)) + "\"")));
		sb.append(",\"NewValue\":" + (getNewValue() == null ? "\"\"" : (MDDataType == DataType.TABLE ? ((MDDataTable)getNewValue()).ToJson() : "\"" + SJson.Encode(DataTypeConv.ToString(getNewValue(),"def",false)) + "\"")) + "}");
		return sb.toString();
	}
	
	/**
	 * Reads the layout ToJson writes and returns false instead of throwing on any exception, e.g.
	 * a RowSpan text like "abc" that Short.parseShort rejects; fields assigned before the failure
	 * keep their new contents.
	 */
	public boolean ParseFromJson(SJson sjson)
	{
		try
		{
			MDDataType = DataType.parse(sjson.NameAt("DataType").toString());
			SJson ControlIDSJson = sjson.NameAt("ControlID");
			this.ControlID = ControlIDSJson == null ? "" : ControlIDSJson.toString();
			SJson CssClassSJson = sjson.NameAt("CssClass");
			CssClass = CssClassSJson == null ? null : CssClassSJson.toString();
			SJson StyleSJson = sjson.NameAt("Style");
			Style = StyleSJson == null ? null : StyleSJson.toString();
			SJson RowSpanSJson = sjson.NameAt("RowSpan");
			RowSpan = RowSpanSJson == null ? (short)1 : Short.parseShort(RowSpanSJson.toString());
			SJson ColSpanSJson = sjson.NameAt("ColSpan");
			ColSpan = ColSpanSJson == null ? (short)1 : Short.parseShort(ColSpanSJson.toString());
			// For TABLE only OldValue is parsed, into a fresh MDDataTable; the new value is set to
			// null afterwards so it does not keep whatever setOldValue placed there.
			if (MDDataType == com.torlefen.data.modifydata.DataType.TABLE)
	        {
	            MDDataTable _mdTable = new MDDataTable();
	            _mdTable.ParseFromJson(sjson.NameAt("OldValue"));
	            setOldValue(_mdTable);
	            setNewValue(null);
	        }
	        else
	        {
	            // Old is set before new so that a subclass setter that copies the old value into
	            // an empty new one is then overwritten by the parsed NewValue.
	            setOldValue(sjson.NameAt("OldValue").toString());
	            setNewValue(sjson.NameAt("NewValue").toString());
	        }
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** 
	 把字典格式化为一个更新的值。
	 @param sjson
	 @return 是否解析成功
	*/
	public boolean parseFromJson(SJsonDictionary sjson)
	{
		try
		{
			MDDataType = DataType.parse(sjson.getValue("DataType",""));
			ControlID=sjson.getValue("ControlID", "");
			CssClass=sjson.getValue("CssClass","");
			Style=sjson.getValue("Style","");
			RowSpan=(short)sjson.getValue("RowSpan",1);
			ColSpan=(short)sjson.getValue("ColSpan",1);
			if (MDDataType==DataType.TABLE)
            {
                MDDataTable _mdTable=new MDDataTable();
                _mdTable.parseFromJson((SJsonDictionary)sjson.getAt("OldValue"));
                this.setOldValue(_mdTable);
                this.setNewValue(null);
            }
            else
            {
                setOldValue(sjson.getValue("OldValue",""));
                setNewValue(sjson.getValue("NewValue",""));
            }
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * 泛指更新前的值
	 * @return 更新前的值
	 */
	public Object getOldValue()
	{
	    return null;
	}
	/**
	 * 泛指更新后的值
	 * @return 更新后的值
	 */
	public Object getNewValue()
	{
	    return null;
	}
	/**
	 * Ignores the value; only a subclass stores anything.
	 */
	public void setOldValue(Object value)
   {
       return;
   }
	public void setNewValue(Object value)
    {
        return;
    }
}
