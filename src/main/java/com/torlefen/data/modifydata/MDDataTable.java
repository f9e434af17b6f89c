/*
 * Holds a table of typed columns and rows, where each row has one cell per column: an MDValue, or
 * a nested MDDataTable for TABLE columns. ModifyDataXML writes only the changed cells as `<data>`
 * elements, and SetModifyDataByXML applies such XML back. Both match a column by caption and a row
 * by the value in its DefaultColumn, and the reader adds a new row when no row matches. The table
 * also converts to and from JSON under the keys "列定义", "数据" and "默认列". Column edits keep every
 * row's cells aligned, and AutoFormat works out RowSpan/ColSpan merges for neighbouring equal
 * values.
 */
package com.torlefen.data.modifydata;

import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.data.SJsonArray;
import com.torlefen.data.SJsonDictionary;
import com.torlefen.data.SNewJson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MDDataTable extends MDObject {
	public String HeaderCssClass = "";
	/**
	 * Column order sets the cell index in each row, so every column change must be matched in each
	 * row, as AddColumn, InsertColumn and RemoveColumnAt do.
	 */
	MDDataColumnCollection _columns = new MDDataColumnCollection();
	private MDDataRowCollection _rows = new MDDataRowCollection();
	/**
	 * Caption of the column that identifies a row in the modify XML. When it is empty, MaxID uses
	 * column 0 and the XML gets no defaultcolumn attribute.
	 */
	public String DefaultColumn = "";

	public MDDataTable() {
		super();
		MDDataType = DataType.TABLE;
	}

	/**
	 * Each column is copied through the MDDataColumn copy constructor, and the table starts with
	 * no rows.
	 */
	public MDDataTable(MDDataColumnCollection Cols) {
		super();
		MDDataType = DataType.TABLE;

		for (int i = 0; i < Cols.Count(); i++)
			_columns.Add(new MDDataColumn(Cols.get(i)));
	}

	/**
	 * Copies columns and rows through their copy constructors. HeaderCssClass and DefaultColumn
	 * keep their empty defaults.
	 */
	public MDDataTable(MDDataTable dt) {
		super();
		MDDataType = DataType.TABLE;

		for (int i = 0; i < dt._columns.Count(); i++)
			_columns.Add(new MDDataColumn(dt._columns.get(i)));

		for (int i = 0; i < dt._rows.Count(); i++)
			_rows.Add(new MDDataRow(dt._rows.get(i)));
	}

	// 查找默认列（整数类型）中最大的id
	public int MaxID() {
		// An empty DefaultColumn falls back to column 0. A caption that is not found gives -1, so
		// the method returns 0.
		int iDefaultColumnIndex = "".equals(DefaultColumn) ? 0 : ColumnIndex(DefaultColumn);

		// Returns 0 for a non-INT column, and also when there are no rows. Because the maximum
		// starts at 0, negative ids never win: for values 4, 9, 2 the result is 9, and for -3, -1
		// it is 0.
		if (iDefaultColumnIndex < 0 || _columns.get(iDefaultColumnIndex).dataType != DataType.INT)
			return 0;

		int iMaxCode = 0;

		for (int i = 0; i < _rows.Count(); i++) {
			MDObject value = _rows.get(i).getAt(iDefaultColumnIndex);
			int ivalue = DataTypeConv.ToInt(value.getValue());

			if (ivalue > iMaxCode)
				iMaxCode = ivalue;
		}

		return iMaxCode;
	}

	/**
	 * Returns a fragment with no root element; SetModifyDataByXML wraps it in `<data>` before
	 * parsing.
	 */
	public String ModifyDataXML() {
		return ChildModifDataXML(this);
	}

	/**
	 * For each row and each column: a TABLE cell recurses, and its wrapper element is written only
	 * when the child output is non-empty; any other cell is written as a self-closing element only
	 * if IsChanged. For example, a default column with old value 7 and a cell changed from a to b
	 * give `<data defaultcolumn='7' caption='名称' datatype='String' oldvalue='a' newvalue='b' />`.
	 */
	protected String ChildModifDataXML(MDDataTable dt) {
		if (dt == null)
			return "";
		String strXML = "";

		for (int j = 0; j < dt.getRows().Count(); j++) {
			MDDataRow row = dt.getRows().get(j);

			for (int i = 0; i < dt.getColumns().Count(); i++) {
				MDDataColumn column = dt.getColumns().get(i);

				String strDataType = "";

				// Maps the enum to the datatype attribute name, which ParseDataType reverses. Any
				// other type leaves the string empty.
				switch (column.dataType) {
				case STRING:
					strDataType = "String";
					break;
				case INT:
					strDataType = "Int";
					break;
				case FLOAT:
					strDataType = "Float";
					break;
				case DATETIME:
					strDataType = "DateTime";
					break;
				case COLOR:
					strDataType = "Color";
					break;
				case BIT:
					strDataType = "Bit";
					break;
				case TINYINT:
					strDataType = "TinyInt";
					break;
				case TABLE:
					strDataType = "Table";
					break;
				}

				if (column.dataType == DataType.TABLE) {
					// Cells of TABLE columns hold a nested MDDataTable, which is walked with its
					// own DefaultColumn.
					String strXMLChild = ChildModifDataXML((MDDataTable) row.getAt(i));

					if (strXMLChild != "") {
						// The wrapper's defaultcolumn takes the new value, or the old value when
						// the new value is null. It names the parent row; the child elements carry
						// their own.
						MDObject value = (dt.DefaultColumn.isEmpty()) ? null : row.getAt(dt.DefaultColumn);
						
						strXML += "<data" + 
								(value  == null? "" : " defaultcolumn=\'" + StringEscapeUtils.escapeXml(DataTypeConv.ToString((value.getNewValue() == null)? value.getOldValue():value.getNewValue(), "")) + "'") +
								" caption=\'" + StringEscapeUtils.escapeXml(column.Caption) + "\' datatype=\'" + strDataType + "\'>" +
								strXMLChild + "</data>";
					}
				} else {
					// Cells of non-table columns are expected to be MDValue.
					MDValue value = (MDValue) row.getAt(i);

					if (value.IsChanged()) {
						MDObject value1 = (dt.DefaultColumn.isEmpty()) ? null : row.getAt(dt.DefaultColumn);
						
						strXML += "<data" + 
								(value1  == null? "" : " defaultcolumn=\'" + StringEscapeUtils.escapeXml(DataTypeConv.ToString((value1.getNewValue() == null)? value1.getOldValue():value1.getNewValue(), "")) + "'") +
								" caption=\'" + StringEscapeUtils.escapeXml(column.Caption) + "\'" + 
								((column.SqlArgument.isEmpty()) ? "" : " sqlargument='" + StringEscapeUtils.escapeXml(column.SqlArgument) + "\'") + 
								" datatype=\'" + strDataType +								
								"\' oldvalue=\'" + StringEscapeUtils.escapeXml(DataTypeConv.ToString(value.getOldValue(), "", false)) + 
								"\' newvalue=\'" + StringEscapeUtils.escapeXml(DataTypeConv.ToString(value.getNewValue(), "", false)) + "\' />";
					}
				}
			}
		}

		return strXML;
	}

	/**
	 * The reverse of the switch in ChildModifDataXML. Matching is case-sensitive, and an unknown
	 * name gives DataType.NULL.
	 */
	DataType ParseDataType(String strDataType) {
		DataType dt = DataType.NULL;

		if (strDataType.equals("String"))
			dt = DataType.STRING;
		else if (strDataType.equals("Int"))
			dt = DataType.INT;
		else if (strDataType.equals("Float"))
			dt = DataType.FLOAT;
		else if (strDataType.equals("DateTime"))
			dt = DataType.DATETIME;
		else if (strDataType.equals("Color"))
			dt = DataType.COLOR;
		else if (strDataType.equals("Bit"))
			dt = DataType.BIT;
		else if (strDataType.equals("TinyInt"))
			dt = DataType.TINYINT;
		else if (strDataType.equals("Table"))
			dt = DataType.TABLE;

		return dt;
	}

	/**
	 * Empty input does nothing. The `<data>` root is added because the fragment can hold several
	 * top-level elements. DOCTYPE declarations are rejected. A parse failure is printed before any
	 * cell has changed.
	 */
	public void SetModifyDataByXML(String strModix) {
		if (strModix.length() == 0)
			return;

		String strXML = "<data>" + strModix + "</data>";
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		Document doc;

		dbFactory = DocumentBuilderFactory.newInstance();
		ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));

		try {
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(bais);
			Node node = doc.getFirstChild();
			// Starts at the first element of the fragment; the child walk then follows siblings.
			// ModifyDataXML writes no whitespace between elements.
			SetChildModifDataByXML(this, node.getFirstChild());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks sibling elements. For each one it finds the column by caption and the row by
	 * defaultcolumn, then either recurses into a nested table or sets the cell's new value.
	 */
	protected void SetChildModifDataByXML(MDDataTable dt, Node node) {
		if (dt == null)
			return;
		if (node == null)
			return;

		while (node != null) {
			String strCaption = (node.getAttributes().getNamedItem("caption") == null) ? "" : node.getAttributes().getNamedItem("caption").getNodeValue();
			String strNewValue = (node.getAttributes().getNamedItem("newvalue") == null) ? null : node.getAttributes().getNamedItem("newvalue").getNodeValue();
			DataType dtType = DataType.NULL;
			int iCol = 0;

			// If no caption matches, dtType stays NULL and iCol ends equal to the column count,
			// which the next step turns into column 0.
			for (iCol = 0; iCol < dt.getColumns().Count(); iCol++)
				if (dt.getColumns().get(iCol).Caption.equals(strCaption)) {
					dtType = dt.getColumns().get(iCol).dataType;
					break;
				}

			// 未找到对应列时使用第一列
			if (iCol == dt.getColumns().Count())
				iCol = 0;

			int iRow = 0;
			String strDefaultColumn = (node.getAttributes().getNamedItem("defaultcolumn") == null) ? "" : node.getAttributes().getNamedItem("defaultcolumn").getNodeValue();

			// A row matches when the element has no defaultcolumn (the first row wins), or when
			// the row's default-column old or new value, as a string, equals it. So '7' still
			// finds a row whose value was changed from 7 to 8. Only the first match is updated.
			for (iRow = 0; iRow < dt.getRows().Count(); iRow++) {
				MDDataRow row = dt.getRows().get(iRow);

				if (strDefaultColumn.isEmpty()
						|| DataTypeConv.ToString(row.getAt(dt.DefaultColumn).getOldValue()).equals(strDefaultColumn)
						|| DataTypeConv.ToString(row.getAt(dt.DefaultColumn).getNewValue()).equals(strDefaultColumn)) {

					if (dtType == DataType.TABLE) {
						Node nodeChildren = node.getFirstChild();
						// The element's own children are applied to the nested table held in that
						// cell.
						SetChildModifDataByXML((MDDataTable) row.getAt(iCol), nodeChildren);
					} else
						row.getAt(iCol).setNewValue(strNewValue);
					break;
				}
			}

			// Only non-table columns add a row; a nested element with no matching row is skipped.
			// For example, defaultcolumn='12' with no such row adds a row with "12" in the default
			// column and the new value in column iCol.
			if (iRow == dt.getRows().Count() && dtType != DataType.TABLE) // 默认列过滤后无数据， 则新增一行
			{
				MDDataRow row = dt.NewRow();
				row.getAt(dt.DefaultColumn).setNewValue(strDefaultColumn);
				row.getAt(iCol).setNewValue(strNewValue);
				dt.getRows().Add(row);
			}

			node = node.getNextSibling();
		}
	}

	public MDDataColumnCollection getColumns() {
		return _columns;
	}

	public MDDataRowCollection getRows() {
		return _rows;
	}

	/**
	 * The row is built from this table's columns; callers in this class then add it with
	 * getRows().Add.
	 */
	public MDDataRow NewRow() {
		return new MDDataRow(this);
	}

	public void Clear() {
		_columns.Clear();
		_rows.Clear();
	}

	/**
	 * Copies columns and rows the same way as the copy constructor; DefaultColumn stays empty in
	 * the copy.
	 */
	public MDDataTable Clone() {
		MDDataTable dt = new MDDataTable();

		for (int i = 0; i < getColumns().Count(); i++)
			dt.getColumns().Add(new MDDataColumn(getColumns().get(i)));

		for (int i = 0; i < getRows().Count(); i++)
			dt.getRows().Add(new MDDataRow(getRows().get(i)));

		return dt;
	}

	/**
	 * Compares the column and row counts, then the columns and rows pairwise in order.
	 * DefaultColumn and HeaderCssClass are not part of the comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MDDataTable))
			return false;

		MDDataTable dt = (MDDataTable) obj;
		if (_columns.Count() != dt._columns.Count() || _rows.Count() != dt._rows.Count())
			return false;

		for (int i = 0; i < dt._columns.Count(); i++)
			if (!_columns.get(i).equals(dt._columns.get(i)))
				return false;

		for (int i = 0; i < dt._rows.Count(); i++)
			if (!_rows.get(i).equals(dt._rows.get(i)))
				return false;

		return true;
	}

	/**
	 * A table with no columns hashes to 0 whatever its rows hold. Because XOR does not depend on
	 * order, reordered rows give the same hash.
	 */
	@Override
	public int hashCode() {
		if (_columns.Count() == 0)
			return 0;
		int code = _columns.get(0).hashCode();

		for (int i = 0; i < _columns.Count(); i++)
			code ^= _columns.get(i).hashCode();

		for (int i = 0; i < _rows.Count(); i++)
			code ^= _rows.get(i).hashCode();

		return code;
	}

	/**
	 * Appends the column and gives each existing row a fresh cell: an empty MDDataTable for TABLE,
	 * otherwise an MDValue of the column's type. Returns the new column's index.
	 */
	public int AddColumn(MDDataColumn col) {
		_columns.Add(col);

		for (int i = 0; i < _rows.Count(); i++) {
			MDDataRow row = _rows.get(i);

			if (col.dataType == DataType.TABLE)
				row.Add(new MDDataTable());
			else
				row.Add(new MDValue(col.dataType));
		}

		return _columns.Count() - 1;
	}

	/**
	 * Same as AddColumn but at iIndex in both the columns and every row. Returns iIndex.
	 */
	public int InsertColumn(int iIndex, MDDataColumn col) {
		_columns.Insert(iIndex, col);

		for (int i = 0; i < _rows.Count(); i++) {
			MDDataRow row = _rows.get(i);

			if (col.dataType == DataType.TABLE)
				row.Insert(iIndex, new MDDataTable());
			else
				row.Insert(iIndex, new MDValue(col.dataType));
		}

		return iIndex;
	}

	/**
	 * Compares each column with every later one, so a value counts pairs: three columns captioned
	 * "a" give pairs (0,1), (0,2), (1,2), a count of 3. Columns that share an empty SqlArgument
	 * are counted too. The result is HTML lines ending in `<br/>`, in HashMap order; an empty
	 * string means no duplicates.
	 */
	public String CheckColumn() {
		HashMap<String, Integer> aCaption = new HashMap<String, Integer>();
		HashMap<String, Integer> aSqlArgument = new HashMap<String, Integer>();

		for (int i = 0; i < getColumns().Count(); i++) {
			MDDataColumn col = getColumns().get(i);

			for (int j = i + 1; j < getColumns().Count(); j++) {
				MDDataColumn col1 = getColumns().get(j);

				if (Objects.equals(col.Caption, col1.Caption)) {
					if (aCaption.containsKey(col.Caption)) {
						aCaption.put(col.Caption, aCaption.get(col.Caption) + 1);
					} else {
						aCaption.put(col.Caption, 1);
					}
				}

				if (Objects.equals(col.SqlArgument, col1.SqlArgument)) {
					if (aSqlArgument.containsKey(col.SqlArgument)) {
						aSqlArgument.put(col.SqlArgument, aSqlArgument.get(col.SqlArgument) + 1);
					} else {
						aSqlArgument.put(col.SqlArgument, 1);
					}
				}
			}
		}

		String res = "";

		for (Map.Entry<String, Integer> entry : aCaption.entrySet()) {
			res += "名称:" + entry.getKey() + " 重复了" + entry.getValue().toString() + "次<br/>";
		}
		for (Map.Entry<String, Integer> entry : aSqlArgument.entrySet()) {
			res += "参数:" + entry.getKey() + " 重复了" + entry.getValue().toString() + "次<br/>";
		}

		return res;
	}

	/**
	 * Matches the caption exactly and case-sensitively, returns the first match, or -1 if none.
	 */
	public int ColumnIndex(String strColumn) {
		for (int i = 0; i < _columns.Count(); i++)
			if (_columns.get(i).Caption.equals(strColumn))
				return i;

		return -1;
	}

	/**
	 * Removes the column and the cell at the same index from every row, so the two stay aligned.
	 */
	public void RemoveColumnAt(int iCol) {
		_columns.RemoveAt(iCol);

		for (int i = 0; i < _rows.Count(); i++)
			_rows.get(i).RemoveAt(iCol);
	}

	/**
	 * An unknown caption is ignored.
	 */
	public void RemoveColumn(String strColumn) {
		int iCol = ColumnIndex(strColumn);

		if (iCol >= 0)
			RemoveColumnAt(iCol);
	}

	/**
	 * True once any cell reports a change; nested tables answer through their own IsChanged.
	 */
	@Override
	public boolean IsChanged() {
		for (int i = 0; i < getRows().Count(); i++) {
			MDDataRow row = getRows().get(i);

			for (int j = 0; j < getColumns().Count(); j++)
				if (row.getAt(j).IsChanged())
					return true;
		}

		return false;
	}
	
	/**
	 * Bit 1 merges rows and bit 2 merges columns. Spans are first reset to 1. In the row pass,
	 * each cell that still has a non-zero RowSpan grows down over equal values, and the covered
	 * cells get 0: column values A, A, B give RowSpans 2, 0, 1. The column pass runs after that,
	 * so only cells with equal RowSpan merge sideways.
	 */
	public void AutoFormat(int iAlignment) 	// 1-RowSpan;  2-ColSpan;  3-RowSpan+ColSpan
	{
		Short iSpan = (short) 0;
		
		for(int i=0; i<getRows().Count(); i++)
		{
			MDDataRow row = getRows().get(i);
			
			for(int j=0; j<getColumns().Count(); j++)
			{
				if((iAlignment&1) == 1)
					row.getAt(j).RowSpan = (short) 1;
				if((iAlignment&2) == 2)
					row.getAt(j).ColSpan = (short) 1;
			}
		}
		
		if((iAlignment&1) == 1)
		{
			for(int i=0; i<getRows().Count(); i++)
			{
				MDDataRow row = getRows().get(i);
				
				for(int j=0; j<getColumns().Count(); j++)
				{
					if(row.getAt(j).RowSpan.shortValue() != 0)
					{
						int i1;
						
						for(i1=i+1; i1<getRows().Count(); i1++)
						{
							MDDataRow row1 = getRows().get(i1);
							if(!row1.getAt(j).getValue().equals(row.getAt(j).getValue()))
								break;
							
							row1.getAt(j).RowSpan = iSpan;
						}
						
						row.getAt(j).RowSpan = (short) (i1 - i);
					}
				}
			}
		}
		
		if((iAlignment&2) == 2)
		{
			for(int i=0; i<getRows().Count(); i++)
			{
				MDDataRow row = getRows().get(i);
				int iPrev = 0;
				
				// iPrev is the last cell looked at, which may already be covered. For row values
				// X, X, X: at j=1 ColSpan[0]=2 and ColSpan[1]=0. At j=2 the loop walks back from 1
				// to 0, giving ColSpan[0]=3 and ColSpan[2]=0.
				for(int j=1; j<getColumns().Count(); j++)
				{
					if(!row.getAt(iPrev).getValue().equals(row.getAt(j).getValue()) || 
							row.getAt(iPrev).RowSpan != row.getAt(j).RowSpan)
					{
						iPrev = j;
						continue;
					}
					
					while(row.getAt(iPrev).ColSpan == 0)			// 前面的单元格已被合并则向前查找
						iPrev--;
					
					row.getAt(iPrev).ColSpan ++;
					row.getAt(j).ColSpan = iSpan;
					iPrev = j;
				}
			}
		}		
	}

	/**
	 * Same as AutoFormat(int) but limited to the column indices in aCol, skipping any out of
	 * range. Columns merge only when they come one after another in aCol and have consecutive
	 * indices; -2 means no column has been seen yet. With aCol {1,2,4}, column 2 may join column
	 * 1, but 4 never joins 2.
	 */
	public void AutoFormat(int[] aCol, int iAlignment) 	// 1-RowSpan;  2-ColSpan;  3-RowSpan+ColSpan
	{
		Short iSpan = (short) 0;
		
		for(int i=0; i<getRows().Count(); i++)
		{
			MDDataRow row = getRows().get(i);

			for(int j=0; j<aCol.length; j++)
			{
				int j1 = aCol[j]; 
				
				if(j1 < 0 || j1 >= getColumns().Count())
					continue;
				
				if((iAlignment&1) == 1)
					row.getAt(j1).RowSpan = (short) 1;
				if((iAlignment&2) == 2)
					row.getAt(j1).ColSpan = (short) 1;
			}
		}
		
		if((iAlignment&1) == 1)
		{
			for(int i=0; i<getRows().Count(); i++)
			{
				MDDataRow row = getRows().get(i);
				
				for(int j=0; j<aCol.length; j++)
				{
					int j1 = aCol[j]; 
					
					if(j1 < 0 || j1 >= getColumns().Count())
						continue;
					
					if(row.getAt(j1).RowSpan.shortValue() != 0)
					{
						int i1;
						
						for(i1=i+1; i1<getRows().Count(); i1++)
						{
							MDDataRow row1 = getRows().get(i1);
							if(!row1.getAt(j1).getValue().equals(row.getAt(j1).getValue()))
								break;
							
							row1.getAt(j1).RowSpan = iSpan;
						}
						
						row.getAt(j1).RowSpan = (short) (i1 - i);
					}
				}
			}
		}
		
		if((iAlignment&2) == 2)
		{
			for(int i=0; i<getRows().Count(); i++)
			{
				MDDataRow row = getRows().get(i);
				int iPrev = -2;
				
				for(int j=0; j<aCol.length; j++)
				{
					int j1 = aCol[j]; 
					
					if(j1 < 0 || j1 >= getColumns().Count())
						continue;
					
					if(iPrev != -2 && iPrev+1 == j1 && row.getAt(iPrev).getValue().equals(row.getAt(j1).getValue()) && 
							row.getAt(iPrev).RowSpan == row.getAt(j1).RowSpan)
					{
						while(row.getAt(iPrev).ColSpan == 0)			// 前面的单元格已被合并则向前查找
							iPrev--;
						
						row.getAt(iPrev).ColSpan ++;
						row.getAt(j1).ColSpan = iSpan;
					}
					iPrev = j1;
				}
			}
		}
	}

	/**
	 * Writes "列定义" as the columns' JSON and "数据" as one object per row, with each cell keyed by
	 * its column caption.
	 */
	@Override
	public String ToJson() {
		StringBuilder strJson = new StringBuilder();
		strJson.append("{\"列定义\":[");
		for (int i = 0; i < getColumns().Count(); i++) {
			if (i > 0)
				strJson.append(",");
			strJson.append(getColumns().get(i).ToJson());
		}
		strJson.append("],\"数据\":[");

		for (int i = 0; i < getRows().Count(); i++) {
			if (i > 0)
				strJson.append(",");

			MDDataRow row = getRows().get(i);
			strJson.append("{");
			for (int j = 0; j < getColumns().Count(); j++) {
				if (j > 0)
					strJson.append(",");
				strJson.append(String.format("\"%s\":%s", getColumns().get(j).Caption, row.getAt(j).ToJson()));
			}
			strJson.append("}");
		}
		strJson.append("]}");
		return strJson.toString();
	}

	/**
	 * Returns false for null or empty text, or when parsing fails, before the table is touched.
	 */
	public boolean parseFromJsonString(String strJson) {
		if(strJson == null || strJson.isEmpty())
			return false;
		SJson jHandler = new SJson();
		if(!jHandler.Parse(strJson))
			return false;
		// 直接解析对象
		return ParseFromJson(jHandler);
	}

	/**
	 * When "列定义" is missing it returns false and leaves the table intact. Otherwise it clears the
	 * table and rebuilds the columns, then the rows, looking up each cell by its column's caption.
	 * "默认列" is optional.
	 */
	@Override
	public boolean ParseFromJson(SJson jHandler) {
		SJson jColumns = jHandler.NameAt("列定义");
		if (jColumns == null)
			return false;
		
		Clear();
		MDDataColumnCollection colColumns = getColumns();
		for (int i = 0; i < jColumns.ArrayLength(); i++) {
			MDDataColumn dc = new MDDataColumn();
			dc.ParseFromJson(jColumns.get(i));
			colColumns.Add(dc);
		}
		
		SJson jDatas = jHandler.NameAt("数据");
		for(int idata = 0; idata < jDatas.ArrayLength(); idata++) {
			SJson jRow = jDatas.get(idata);
			MDDataRow row = NewRow();
			for(int col=0; col<colColumns.Count(); col++) {
				SJson jCell = jRow.NameAt(colColumns.get(col).Caption);
				row.getAt(col).ParseFromJson(jCell);
			}
			getRows().Add(row);
		}
		
		SJson jDefaultColumn = jHandler.NameAt("默认列");
		if(jDefaultColumn != null)
			DefaultColumn = jDefaultColumn.toString();
		
		return true;
	}

	/**
	 * Same rebuild through the dictionary API; here "数据" is optional, and a table with columns but
	 * no rows is valid.
	 */
	@Override
	public boolean parseFromJson(SJsonDictionary jHandler) {
		SJsonArray jColumns = SJsonArray.cast(jHandler.getAt("列定义"));
		if(jColumns == null)
			return false;
		
		Clear();
		MDDataColumnCollection colColumns = getColumns();
		for(int i=0; i<jColumns.count(); i++) {
			MDDataColumn dc = new MDDataColumn();
			dc.parseFromJson((SJsonDictionary)jColumns.getAt(i));
			colColumns.Add(dc);
		}
		
		SJsonArray jDatas = SJsonArray.cast(jHandler.getAt("数据"));
		if(jDatas != null) {
			for(int idata=0; idata<jDatas.count(); idata++) {
				SJsonDictionary jRow = (SJsonDictionary)jDatas.getAt(idata);
				MDDataRow row = NewRow();
				for(int col=0; col<colColumns.Count(); col++) {
					SJsonDictionary jCell = (SJsonDictionary)jRow.getAt(colColumns.get(col).Caption);
					row.getAt(col).parseFromJson(jCell);
				}
				
				getRows().Add(row);
			}
		}
		
		SNewJson jDefaultColumn = jHandler.getAt("默认列");
		if(jDefaultColumn != null) {
			DefaultColumn = jDefaultColumn.stringValue();
		}
		return true;
	}

}
