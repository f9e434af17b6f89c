/*
 * Column data types; toString returns each constant's name through its code, and parse maps those
 * exact names back, so the two round-trip for every constant.
 */
package com.torlefen.data.modifydata;

public enum DataType {
	ALL(0),NULL(-1),STRING(1),FLOAT(2),INT(3),SMALLINT(4),TINYINT(5),DATETIME(6),BIT(7),COLOR(8),TABLE(9),BIGINT(10);
	
	private DataType(int nCode){
		this.nCode=nCode;
	}
	private int nCode=0;
	@Override
	 public String toString() {
		 // The switch keys on nCode, so a new constant needs a case here too; otherwise its
		 // toString falls to the default and prints the bare number.
		 switch(this.nCode)
		 {
		 case 0:return ("ALL");
		 case 1:return ("STRING");
		 case 2:return ("FLOAT");
		 case 3:return ("INT");
		 case 4:return ("SMALLINT");
		 case 5:return ("TINYINT");
		 case 6:return ("DATETIME");
		 case 7:return ("BIT");
		 case 8:return ("COLOR");
		 case 9:return ("TABLE");
		 case 10:return ("BIGINT");
		 case -1:return ("NULL");
		 default:
			 return String.valueOf(this.nCode);
		 }
	 }

	public static DataType parse(String txtValue)
	{
		// txtValue must be non-null; matching is case-sensitive, and unknown text such as "int"
		// yields ALL.
		if(txtValue.equals("ALL"))
			return DataType.ALL;
		if(txtValue.equals("NULL"))
			return DataType.NULL;
		if(txtValue.equals("STRING"))
			return DataType.STRING;
		if(txtValue.equals("FLOAT"))
			return DataType.FLOAT;
		if(txtValue.equals("INT"))
			return DataType.INT;
		if(txtValue.equals("SMALLINT"))
			return DataType.SMALLINT;
		if(txtValue.equals("TINYINT"))
			return DataType.TINYINT;
		if(txtValue.equals("DATETIME"))
			return DataType.DATETIME;
		if(txtValue.equals("BIT"))
			return DataType.BIT;
		if(txtValue.equals("COLOR"))
			return DataType.COLOR;
		if(txtValue.equals("TABLE"))
			return DataType.TABLE;
		if(txtValue.equals("BIGINT"))
			return DataType.BIGINT;
		return DataType.ALL;
	}
}
