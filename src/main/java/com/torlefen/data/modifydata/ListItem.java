/*
 * Holds one drop-down option: the text shown and the value it stands for.
 */
package com.torlefen.data.modifydata;

//初始化下拉框时需要构建的类，用于定义一项选择项（文字和代表的值）
public class ListItem {
	
	/// 列表项显示的文字
	public String Text;
	/// 列表项表示的值
	public String  Value;
	/// 构造函数

	public ListItem( String text,  String value) {
		Text = text;
		Value = value;
	}  
	

}
