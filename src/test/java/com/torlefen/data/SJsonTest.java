/*
 * Tests SJson's parse, read, change and print cycle. parseFrom builds a tree that getValue, NameAt
 * and get read. A set on a child node shows up when the root is printed and parsed again.
 * Malformed or empty text gives null from parseFrom, or false and an error message from Parse.
 * Encode output is turned back into the original text both by parsing and by Decode.
 */
package com.torlefen.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class SJsonTest {

    @Test
    public void parseReadChangeAndPrint() {
        // The name value holds an escaped quote, so parsing has to turn \" back into a plain
        // quote.
        SJson json = SJson.parseFrom("{\"名称\":\"a\\\"b\",\"ID\":12,\"子项\":[{\"分值\":\"3\"},{\"分值\":\"4\"}]}");
        assertNotNull(json);
        assertEquals("a\"b", json.getValue("名称"));
        assertEquals(12, DataTypeConv.ToInt(json.getValue("ID")));
        // A missing key reads as "" from getValue but as null from NameAt; ArrayLength is 0 on an
        // object node.
        assertEquals("", json.getValue("缺少"));
        assertNull(json.NameAt("缺少"));
        assertEquals(0, json.ArrayLength());
        SJson items = json.NameAt("子项");
        assertEquals(SJson.JsonType.Array, items.type());
        assertEquals(2, items.ArrayLength());
        // Index 2 is one past the end of the two-element array, so get returns null instead of
        // throwing.
        assertNull(items.get(2));

        // a child shares its parent's tree
        items.get(1).set("分值", "5");
        // Printing the root and parsing it again shows that the set made through the child reached
        // the root's text.
        SJson again = SJson.parseFrom(json.toString());
        assertEquals("5", again.NameAt("子项").get(1).getValue("分值"));
        assertEquals("a\"b", SJson.JsonString(again, "名称"));
    }

    @Test
    public void badTextGivesNullOrFalse() {
        assertNull(SJson.parseFrom("成功"));
        assertNull(SJson.parseFrom(""));
        assertNull(SJson.parseFrom(null));
        SJson json = new SJson();
        // The object is never closed, so Parse fails and sets a non-empty error message.
        assertFalse(json.Parse("{\"a\""));
        assertTrue(json.getErrorMessage().length() > 0);
        assertEquals(0, json.ArrayLength());
        // The same instance can parse again, and a successful parse resets the error message to
        // "".
        assertTrue(json.Parse("[1,2]"));
        assertEquals("", json.getErrorMessage());
        assertEquals(2, json.ArrayLength());
    }

    @Test
    public void encodeIsReversedByDecode() {
        // Backslash, quotes and a newline each need escaping for the round trip to hold.
        String text = "x\\y \"q\"\nz";
        String encoded = SJson.Encode(text);
        assertEquals(text, SJson.parseFrom("{\"e\":\"" + encoded + "\"}").getValue("e"));
        assertEquals(text, SJson.Decode(encoded));
    }
}
