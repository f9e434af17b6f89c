/*
 * Keeps an ordered list of columns and lets callers add, insert, look up and remove them by
 * position, by caption or by column equality. Caption lookups in Contains, IndexOf and Remove are
 * exact and case-sensitive, while getAt ignores case and also matches SqlArgument. Removal by
 * caption or by column drops only the first match.
 */
package com.torlefen.data.modifydata;

import java.util.ArrayList;
import java.util.Locale;

public class MDDataColumnCollection {
	private ArrayList<MDDataColumn> _items = new ArrayList<MDDataColumn>();
	public int Count()
	{		
		return _items.size();		
	}	
	
	public MDDataColumn Add()
	{
		MDDataColumn ret= new MDDataColumn();
		_items.add(ret);		
		return ret;
		
	}	
	
	public void Add(MDDataColumn col)
	{
		_items.add(col);
	}
	
	public MDDataColumn Add(String caption)
	{
		MDDataColumn ret= new MDDataColumn(caption,null,DataType.STRING);
		_items.add(ret);		
		return ret;
		
	}	

	
	public MDDataColumn Add(String caption,DataType dataType)
	{
		MDDataColumn ret= new MDDataColumn(caption,null,dataType);
		_items.add(ret);		
		return ret;
		
	}	
	
	public MDDataColumn Add(String caption,String sqlCol,DataType dataType)
	{
		MDDataColumn ret= new MDDataColumn(caption,sqlCol,dataType);
		_items.add(ret);		
		return ret;
		
	}	
	
	
	public void Insert(int pos,MDDataColumn col)
	{
		// pos may range from 0 to Count(); outside that the ArrayList throws
		// IndexOutOfBoundsException, and the columns after pos shift right.
		_items.add(pos,col);
	}
	
	
	public MDDataColumn Insert(int pos,String caption)
	{
		MDDataColumn ret= new MDDataColumn(caption,null,DataType.STRING);
		_items.add(pos,ret);		
		return ret;
		
	}	
	
	
	public MDDataColumn Insert(int pos,String caption,DataType dataType)
	{
		MDDataColumn ret= new MDDataColumn(caption,null,dataType);
		_items.add(pos,ret);		
		return ret;
		
	}	
	
	public MDDataColumn Insert(int pos,String caption,String sqlCol,DataType dataType)
	{
		MDDataColumn ret= new MDDataColumn(caption,sqlCol,dataType);
		_items.add(pos,ret);		
		return ret;
		
	}	
	
	public void Clear()
	{
		 _items.clear();
	}
	
	public boolean Contains(String caption)
	{
		for(int i=0;i<_items.size();i++)
			if(_items.get(i).Caption.equals(caption))
				return true;
		return false;
		
	}
	
	public int IndexOf(MDDataColumn col)
	{
		// Uses MDDataColumn.equals, so a different object with the same Caption, SqlArgument and
		// dataType is found.
		for(int i=0;i<_items.size();i++)
			if(_items.get(i).equals(col))
				return i;
		return -1;		
	}
	
	
	public int IndexOf(String caption)
	{
		for(int i=0;i<_items.size();i++)
			if(_items.get(i).Caption.equals(caption))
				return i;
		return -1;		
	}
	
	public void Remove(MDDataColumn col)
	{
		for(int i=0;i<_items.size();i++)			
				if(_items.get(i).equals(col))
				{
					 _items.remove(i);
					 return;
				}
	}
	
	public void Remove(String caption)
	{
		for(int i=0;i<_items.size();i++)			
				if(_items.get(i).Caption.equals(caption))
				{
					 _items.remove(i);
					 return ;
				}
	}
	
	public void RemoveAt(int i)
	{
		_items.remove(i);
	}
	
	public MDDataColumn get(int i)
	{
		return _items.get(i);
	}
	
	//按SqlArgument或Caption（不区分大小写）查找列，找不到时抛出异常
	public MDDataColumn getAt(String _caption)  throws Exception
	{
		// Locale.CHINA fixes the case rules so the result does not depend on the device locale.
		// Example: "ID" finds a column whose SqlArgument is "id" even if its Caption differs, and
		// the first such column in list order wins.
		String caption=_caption.toLowerCase(Locale.CHINA);
		for(int i=0;i<_items.size();i++) {
			MDDataColumn col=_items.get(i);
			if(col.SqlArgument.toLowerCase(Locale.CHINA).equals(caption) ||
                col.Caption.toLowerCase(Locale.CHINA).equals(caption)
            )
				return col;
		}
		// Throws a checked Exception naming the missing column instead of returning null.
		throw new Exception("不存在列" + _caption);
	}	
}
