/*
 * Describes one data column's metadata for display and editing, and converts it to and from JSON.
 * ToJson writes a flat object in which every value is a quoted string and most fields appear only
 * when they differ from a default. ParseFromJson reads the same keys back from an SJson tree,
 * while parseFromJson reads them from an SJsonDictionary. Columns compare equal by Caption,
 * SqlArgument and dataType, and MDDataColumnCollection relies on that for IndexOf and Remove.
 */
package com.torlefen.data.modifydata;

import com.torlefen.data.SJson;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MDDataColumn {
	public String Caption = "";
	public String SqlArgument = "";
	/**
	 * The no-argument constructor leaves this null, and equals and hashCode call methods on it, so
	 * set it before comparing or hashing.
	 */
	public DataType dataType;
	public boolean ReadOnly = false;
	public boolean AutoIncrement = false;
	public boolean Unique = false;
	public boolean AllowDBNull = true;
	public int TxtLength = 0; //对于可以显示全文本的列，该字段才有意义，0表示不限制长度
	public boolean IsHtml = false; //对于可显示长文本的列，是否当做HTML显示
	/**
	 * -1 is the default, and ToJson writes Width whenever it is not 0, so the default value is
	 * written out.
	 */
	public int Width = -1; //当该列在列表中显示时的列宽
	public AlignType Align = AlignType.AUTO; //该栏目在列表模式中的对齐方式 
	public String Format = null; //格式化，如时间的显示模式等
	public String CssClass = null;
	/// 表达式。即当需要更新数据时，先通过表达式对数据进行处理再更新
	public String Expression = null;
	/// <summary>
	/// 表达式的优先级。如果有多个列同时设置了表达式时，系统根据表达式的优先级来决定先执行哪一个表达式
	/// </summary>
	public int ExpPriority = 0;

	public ArrayList<ListItem> ListItems = null; //在进行编辑时，该列作为下拉列表的内容
	public Type ControlType = null; //用该数据类型去控制显示方式
	  
	

	 public MDDataColumn()
	 {
	 	//默认构造函数
	 }
	 /**
	  * Copies the fields from Caption through Format; the CSS class, expression, priority, list
	  * items and control type keep their defaults in the new column.
	  */
	 public MDDataColumn(MDDataColumn src) { //通过克隆的方式生成一个列
			this.Caption = src.Caption;
			this.SqlArgument = src.SqlArgument;
			this.dataType = src.dataType;
			this.ReadOnly = src.ReadOnly;
			this.AutoIncrement = src.AutoIncrement;
			this.Unique = src.Unique;
			this.AllowDBNull = src.AllowDBNull;
			this.TxtLength = src.TxtLength;
			this.IsHtml = src.IsHtml;
			this.Width = src.Width;
			this.Align = src.Align;
			this.Format = src.Format;
		}

		/// 生成一个新的列，并赋值Caption、SqlArgument和dataType字段
		public MDDataColumn(String caption, String sqlArgument, DataType dataType) {
			this.Caption = caption;
			this.SqlArgument = sqlArgument;
			this.dataType = dataType;
		}

		

		////////////////////////////////////////
		/// 列的对比操作。判断两个列是否相等。相等的条件是当Caption、SqlArgument和dataType字段都相同时
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MDDataColumn))
				return false;

			MDDataColumn src = (MDDataColumn) obj;
			// Caption and SqlArgument must be non-null on this column for the comparison to run.
			return (Caption.equals(src.Caption) && SqlArgument.equals(src.SqlArgument) && dataType.equals( src.dataType));
		}

		@Override
		public int hashCode(){
			// XOR of the same three fields that equals compares, so equal columns hash alike.
			return  (this.Caption.hashCode() ^ this.SqlArgument.hashCode() ^ this.dataType.hashCode());
		
		}
		
		 ///	规则：{"Caption":"val","SqlArgument":"val","DataType":"val","ReadOnly":"val","AutoIncrement":"val",
		/// "Unique":"val","AllowDBNull":"val",
		/// "TxtLength":"val","IsHtml":"val","Width":"val","Align":"val",
		/// "Format":"val",
		/// "CssClass":"val",
		/// "Expression":"val",
		/// "ExpPriority":"val",
		/// "ListItems":[{"Text":"lable","Value":"value"},...]}
		 public String ToJson() {
			
			// Example: a column built as ("Name", "name", STRING) with the other fields at their
			// defaults gives
			// {"Caption":"Name","SqlArgument":"name","DataType":"STRING","Width":"-1"}.
			StringBuilder o = new StringBuilder( "{");
			o.append(("\"Caption\":\"" + this.Caption + "\""));
			
			if (this.SqlArgument != "")
				o.append((",\"SqlArgument\":\"" + this.SqlArgument + "\""));

			if (this.dataType != null && this.dataType != DataType.ALL)
				o.append((",\"DataType\":\"" + this.dataType.toString() + "\""));

			if (this.ReadOnly)
				o.append((",\"ReadOnly\":\"" + String.valueOf(this.ReadOnly) + "\""));

			if (this.AutoIncrement)
				o.append(((",\"AutoIncrement\":\"" + String.valueOf(this.AutoIncrement) + "\"")));

			if (this.Unique)
				o.append(((",\"Unique\":\"" + String.valueOf(this.Unique) + "\"")));

			// Only the non-default false is written, so a fresh column read back from JSON without
			// this key keeps true.
			if (!this.AllowDBNull)
				o.append(((",\"AllowDBNull\":\"" + String.valueOf(this.AllowDBNull) + "\"")));

			if (this.TxtLength > 0)
				o.append((",\"TxtLength\":\"" + String.valueOf(this.TxtLength) + "\""));

			if (this.IsHtml)
				o.append(((",\"IsHtml\":\"" + String.valueOf(this.IsHtml) + "\"")));

			if (this.Width != 0)
				o.append(((",\"Width\":\"" + String.valueOf(this.Width) + "\"")));

			if (this.Align != AlignType.AUTO)
				o.append(((",\"Align\":\"" + this.Align.toString() + "\"")));

			if (this.Format != null)
				o.append(((",\"Format\":\"" + this.Format + "\"")));

			if (this.CssClass != null)
				o.append(((",\"CssClass\":\"" + this.CssClass + "\"")));

			if (this.Expression != null)
				o.append((",\"Expression\":\"" + SJson.Encode(this.Expression) + "\""));

			if (this.ExpPriority != 0)
				o.append((",\"ExpPriority\":\"" + String.valueOf(this.ExpPriority) + "\""));

			// An empty but non-null list still writes "ListItems":[].
			if (this.ListItems != null) {
				o.append((",\"ListItems\":["));
				for (int i = 0; i < this.ListItems.size(); i++) {
					ListItem li = this.ListItems.get(i);
					if( i > 0)// 分隔符
						o.append(",");
					o.append(("{\"Text\":\"" + SJson.Encode(li.Text) + "\",\"Value\":\"" + SJson.Encode(li.Value)+ "\"}"));						
				}
				o.append(("]"));
			}
			o.append("}");
			return o.toString();
		}

		/**
		 * Caption is required: if it is missing, the call throws inside the try and returns false.
		 * Every other field changes only when its key is present, so unspecified fields keep their
		 * current values. A failure part-way, such as a non-numeric Width, returns false with the
		 * earlier fields already changed.
		 */
		public boolean ParseFromJson(SJson col_json) {
			try {
		
				this.Caption =  col_json.NameAt("Caption").toString();
				SJson e = col_json.NameAt("SqlArgument") ;
				if (e != null)
					this.SqlArgument =e.toString();

				  e = col_json.NameAt("DataType");
				if (e != null)
					this.dataType = DataType.parse(e.toString());

				  e = col_json.NameAt("ReadOnly");
				// parseBoolean accepts "true" in any letter case; any other text sets false.
				if (e != null)
					this.ReadOnly = Boolean.parseBoolean(e.toString());

				 e = col_json.NameAt("AutoIncrement");
				if (e != null)
					this.AutoIncrement = Boolean.parseBoolean(e.toString());

				 e = col_json.NameAt("Unique");
				if (e != null)
					this.Unique = Boolean.parseBoolean(e.toString());

				 e = col_json.NameAt("AllowDBNull");
				if (e != null)
					this.AllowDBNull = Boolean.parseBoolean(e.toString());

				  e = col_json.NameAt("TxtLength") ;
				if (e != null)
					this.TxtLength =  Integer.parseInt(e.toString());

				 e = col_json.NameAt("IsHtml");
				if (e != null)
					this.IsHtml = Boolean.parseBoolean(e.toString());

				 e = col_json.NameAt("Width");
				if (e != null)
					this.Width =  Integer.parseInt(e.toString());

				 e = col_json.NameAt("Align") ;
				if (e != null)
					this.Align = AlignType.parse(e.toString());

				 e = col_json.NameAt("Format");
				if (e != null)
					this.Format = e.toString();

				 e = col_json.NameAt("CssClass");
				if (e != null)
					this.CssClass = e.toString();

				 // Undoes the SJson.Encode that ToJson applies to the expression.
				 e = col_json.NameAt("Expression") ;
				if (e != null)
					this.Expression = SJson.Decode(e.toString() );

				 e = col_json.NameAt("ExpPriority") ;
				if (e != null)
					this.ExpPriority = Integer.parseInt(e.toString());

				 SJson list = col_json.NameAt("ListItems") ;
				// An absent or empty list leaves any existing ListItems untouched; each element
				// must carry Text and Value, or the whole parse fails.
				if (list != null && list.ArrayLength() > 0) {
					this.ListItems = new ArrayList<ListItem>();
					for (int i = 0; i < list.ArrayLength(); i++) {
						SJson el = list.get(i);
						ListItems.add( new ListItem( el.NameAt("Text").toString(),  el.NameAt("Value").toString()));
					}
					}
				
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Unlike ParseFromJson, this assigns every field, passing getValue a default for each key.
		 * When their keys are absent, Format, CssClass and Expression get "" rather than null, so
		 * a later ToJson writes them as empty strings. A ListItems entry that is not an
		 * SJsonArray, or an element that is not an SJsonDictionary, throws ClassCastException and
		 * returns false.
		 */
		public boolean parseFromJson(SJsonDictionary _dic) {
			try {
		
				this.Caption =  _dic.getValue("Caption","" );
				this.SqlArgument =_dic.getValue("SqlArgument","" );
				// An absent DataType parses "" and becomes ALL, which ToJson then omits.
				this.dataType = DataType.parse(_dic.getValue("DataType",""));
				this.ReadOnly = _dic.getValue("ReadOnly",false);
				this.AutoIncrement = _dic.getValue("AutoIncrement",false);
				this.Unique = _dic.getValue("Unique",false);
				this.AllowDBNull = _dic.getValue("AllowDBNull",true);
				this.TxtLength =  _dic.getValue("TxtLength",0);
				this.IsHtml = _dic.getValue("IsHtml",false);
				this.Width =  _dic.getValue("Width",-1);
				this.Align = AlignType.parse( _dic.getValue("Align", ""));
				this.Format = _dic.getValue("Format", "");
				this.CssClass = _dic.getValue("CssClass", "");
				this.Expression = _dic.getValue("Expression", "") ;
				this.ExpPriority = _dic.getValue("ExpPriority", 0);
				 
				 SJsonArray list = (SJsonArray)_dic.getAt("ListItems") ;
				if (list != null && list.count() > 0) {
					this.ListItems = new ArrayList<ListItem>();
					for (int i = 0; i < list.count(); i++) {
						SJsonDictionary dc = (SJsonDictionary)list.getAt(i);
						this.ListItems.add(new ListItem(dc.getValue("Text",""),dc.getValue("Value","")));
					}
					}
				
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
}
