/*
 * Plain JUnit tests for the data layer. They cover MDDataTable with its columns and values read
 * from and written to the server's JSON and XML, DataTypeConv date parsing, RSACryption with keys
 * in .NET XML form, and the Calculation helpers. Several checks write a value out and read it back
 * to show that the round trip keeps it.
 */
package com.torlefen.data;

import static org.junit.Assert.*;

import com.torlefen.data.Security.RSACryption;
import com.torlefen.data.modifydata.DataType;
import com.torlefen.data.modifydata.MDDataColumn;
import com.torlefen.data.modifydata.MDDataTable;
import com.torlefen.data.modifydata.MDValue;

import org.junit.Test;

import java.util.Calendar;

public class DataLayerTest {

    @Test
    public void tableFromServerJsonAndBack() {
        // In the server form, "列定义" lists the columns with Caption and DataType. "数据" holds the
        // rows, whose cells are keyed by caption and carry DataType, OldValue and NewValue.
        String server = "{\"列定义\":[{\"Caption\":\"ID\",\"DataType\":\"INT\"},{\"Caption\":\"标题\",\"DataType\":\"STRING\"}],"
                + "\"数据\":[{\"ID\":{\"DataType\":\"INT\",\"OldValue\":\"7\",\"NewValue\":\"7\"},"
                + "\"标题\":{\"DataType\":\"STRING\",\"OldValue\":\"通知\",\"NewValue\":\"通知\"}}]}";
        MDDataTable table = new MDDataTable();
        assertTrue(table.parseFromJsonString(server));
        assertEquals(2, table.getColumns().Count());
        assertEquals(1, table.getRows().Count());
        assertEquals(7, DataTypeConv.ToInt(table.getRows().get(0).getAt("ID").getNewValue()));

        MDDataTable back = new MDDataTable();
        assertTrue(back.parseFromJsonString(table.ToJson()));
        assertEquals("通知", back.getRows().get(0).getAt("标题").getNewValue().toString());
        // Without column definitions, parsing fails.
        assertFalse(back.parseFromJsonString("{\"数据\":[]}"));
    }

    @Test
    public void changedValuesRoundTripAndCompare() throws Exception {
        MDDataTable table = new MDDataTable();
        MDDataColumn col = new MDDataColumn("A&B", "", DataType.STRING);
        col.Unique = true;
        col.AllowDBNull = false;
        table.getColumns().Add(col);
        table.getRows().Add(table.NewRow());
        // A string cell, even an empty one, is written with an mso-number-format style that makes
        // a spreadsheet treat it as text.
        assertTrue(DataTypeConv.ToString(table).contains("<td style=\"mso-number-format:'\\@'\"></td>"));
        // The attribute values are XML-escaped: the caption matches the column only once &amp; is
        // decoded, and the new value decodes to x&"y.
        table.SetModifyDataByXML("<data caption='A&amp;B' newvalue='x&amp;&quot;y' />");
        assertEquals("x&\"y", table.getRows().get(0).getAt(0).getNewValue());
        MDDataColumn back = new MDDataColumn();
        assertTrue(back.ParseFromJson(SJson.parseFrom(col.ToJson())));
        assertTrue(back.Unique);
        assertFalse(back.AllowDBNull);
        assertTrue(new MDDataColumn().ToJson().startsWith("{"));

        MDValue text = new MDValue(DataType.STRING);
        text.ParseFromJson(SJson.parseFrom(table.getRows().get(0).getAt(0).ToJson()));
        assertEquals("x&\"y", text.getNewValue());
        // Equal text held in two distinct String objects must give equal values.
        assertEquals(new MDValue(new String("ab")), new MDValue("ab"));
        MDValue nested = new MDValue(DataType.TABLE);
        nested.setOldValue(table);
        MDValue nestedBack = new MDValue(DataType.TABLE);
        // A TABLE value's old value is a whole table, which is carried through JSON and rebuilt as
        // an MDDataTable.
        assertTrue(nestedBack.ParseFromJson(SJson.parseFrom(nested.ToJson())));
        assertEquals(1, ((MDDataTable) nestedBack.getOldValue()).getRows().Count());
        MDDataTable wider = table.Clone();
        wider.getColumns().Add(new MDDataColumn("C", "", DataType.INT));
        // An added column makes the tables unequal; this is checked both ways so equality stays
        // symmetric.
        assertNotEquals(wider, table);
        assertNotEquals(table, wider);

        MDValue big = new MDValue(DataType.BIGINT);
        // 12345678901 is above the int maximum of 2147483647, so the string must become a Long.
        big.setOldValue("12345678901");
        assertEquals(12345678901L, big.getOldValue());
        Calendar a = Calendar.getInstance(), b = (Calendar) a.clone();
        // A clone holds the same time, so the value counts as unchanged.
        assertFalse(new MDValue(a, b).IsChanged());

        SJsonDictionary dic = new SJsonDictionary();
        dic.setAt("k", null);
        assertEquals("{\"k\":null}", dic.toString());
        assertEquals("\"登记成功\"", RetValue.parseFrom("登记成功").message());
    }

    @Test
    public void datesInBothForms() {
        Calendar dash = DataTypeConv.ToDateTime("2020-01-02 10:30:00");
        assertEquals(2020, dash.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, dash.get(Calendar.MONTH));
        assertEquals(2, dash.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, dash.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, dash.get(Calendar.MILLISECOND)); // not the milliseconds of the moment it was read
        Calendar cn = DataTypeConv.ToDateTime("2021年3月4日");
        assertEquals(2021, cn.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, cn.get(Calendar.MONTH));
        assertEquals(4, cn.get(Calendar.DAY_OF_MONTH));
        Calendar fallback = Calendar.getInstance();
        fallback.setTimeInMillis(0);
        // An unparseable string returns the fallback object itself, not a copy of it.
        assertSame(fallback, DataTypeConv.ToDateTime("2020A1B2", fallback));
    }

    @Test
    public void rsaWithDotNetXmlKeys() throws Exception {
        java.security.KeyPair keys = com.torlefen.TestKeys.generate();
        String pub = com.torlefen.TestKeys.publicXml(keys);
        String pri = com.torlefen.TestKeys.privateXml(keys);
        StringBuilder text = new StringBuilder();
        // The 30 pieces make 320 characters, far more than the 128 bytes of one 1024-bit RSA
        // block, so the round trip has to cross block boundaries.
        for (int i = 0; i < 30; i++) text.append("邻里message").append(i);
        String cipher = RSACryption.encrypts(RSACryption.getPublicKey(pub), text.toString());
        assertEquals(text.toString(), RSACryption.decrypt(RSACryption.getPrivateKey(pri), RSACryption.decodeBase64(cipher)));
        assertNull(RSACryption.getPublicKey("<RSAKeyValue/>"));
    }

    @Test
    public void calculation() {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(0);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(3L * 24 * 3600 * 1000 + 5000);
        assertEquals(3, Calculation.daysBetween(a, b));
        // 2.675 is stored as a double slightly below 2.675, so mode 0 has to round half up on the
        // decimal value to give 2.68. The next two lines show mode 1 rounding up and mode 2
        // cutting off.
        assertEquals(2.68, Calculation.retain(2.675, 2, 0), 1e-9);
        assertEquals(2.68, Calculation.retain(2.671, 2, 1), 1e-9);
        assertEquals(2.67, Calculation.retain(2.679, 2, 2), 1e-9);
        // 90,000,000 ms is 1 day and 1 h after the epoch; 2 h and 0 min give the same day at 2 h.
        assertEquals(86400000L + 7200000L, Calculation.setTime(90000000L, 2, 0));
    }
}
