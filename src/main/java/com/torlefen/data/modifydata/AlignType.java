/*
 * Alignment of a column in list view: toString gives the numeric code (AUTO "0" through RIGHT
 * "3"), while parse matches only the exact constant names and falls back to AUTO.
 */
package com.torlefen.data.modifydata;

/// <summary>
/// 对齐方式
/// </summary>
public enum AlignType {
	AUTO(0),LEFT(1),CENTER(2),RIGHT(3);
	
	private AlignType(int nCode){
		this.nCode=nCode;
	}
	private int nCode=0;
	@Override
	 public String toString() {
	  return String.valueOf(this.nCode);
	 }

	
	public static AlignType parse(String txtValue)
	{
		if(txtValue.equals("AUTO"))
			return AlignType.AUTO;
		if(txtValue.equals("LEFT"))
			return AlignType.LEFT;
		if(txtValue.equals("CENTER"))
			return AlignType.CENTER;
		if(txtValue.equals("RIGHT"))
			return AlignType.RIGHT;
		return AlignType.AUTO;
	}
	 
}
