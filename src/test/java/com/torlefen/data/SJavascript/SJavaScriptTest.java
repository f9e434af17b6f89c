/*
 * Tests the SJavaScript engine end to end: each script is compiled and run, and its globals are
 * read back as strings through value. The cases cover host functions and outer variables, syntax
 * errors, operators, arrays, JSON, strings, regular expressions, dates in a fixed time zone, loops
 * with break and continue, and escape and unescape. Each result is checked against what the script
 * language gives for the same code.
 */
package com.torlefen.data.SJavascript;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SJavaScriptTest {

    /** Compiles and runs a script; its globals are read back with valueWith. */
    static SJavaScript run(String src) throws Exception {
        SJavaScript js = new SJavaScript();
        js.compile(src);
        // Script output goes to a buffer that is thrown away; only the globals are checked.
        js.run(null, new OutputStreamWriter(new ByteArrayOutputStream()));
        return js;
    }

    /** run(src) with the default time zone set to zone meanwhile. */
    static SJavaScript run(String src, String zone) throws Exception {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            return run(src);
        } finally {
            // Restoring the zone in finally keeps the change from reaching later tests, even when
            // the script fails.
            TimeZone.setDefault(before);
        }
    }

    static String value(SJavaScript js, String name) {
        SJObject v = js.valueWith(name);
        return v == null ? null : v.toString();
    }

    @Test
    public void hostFunctionsVariablesAndScriptFunctions() throws Exception {
        List<String> said = new ArrayList<>();
        Map<String, SJFunction> host = new HashMap<>();
        host.put("say", new SJFunction(null) {
            @Override
            public SJObject execute(SJVarInstances vars, SJObject self, SJVariable[] args) {
                // Arguments arrive as variables and are resolved through vars to their values.
                said.add(vars.getVariable(args[0]).toString());
                return new SJBoolean(true);
            }
        });
        SJavaScript js = new SJavaScript(host);
        new SJavaScript(); // another engine must not take this one's functions
        js.addOuterVariant("user", new SJString("alice"));
        js.compile("function twice(x){ return x * 2; } greet = \"hi \" + user; ok = say(greet); base = 21;");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        js.run(null, new OutputStreamWriter(out));
        assertEquals("hi alice", value(js, "greet"));
        assertEquals("true", value(js, "ok"));
        assertEquals("[hi alice]", said.toString());
        // The script function is called after run and uses the global base = 21 the script left,
        // so it returns 2 * 21 = 42.
        assertEquals("42", js.excuteFunction("twice(base)").toString());
        try {
            new SJavaScript().compile("if x");
            fail();
        } catch (SJException e) {
            assertTrue(e.getMessage().contains("if"));
        }
        assertEquals("2", value(run("x = 1; if (x == 1) y = 2;"), "y"));
    }

    @Test
    public void operatorsArraysAndJsonFollowScriptRules() throws Exception {
        SJavaScript js = run("nt = !0 + \"x\"; o = {}; n1 = o.x != 1; n2 = o.x != o.y; dot = \".\" - 1;"
                + "a = [1]; c = a.concat([2]); al = a.length; cl = c.length; sl = [1,2,3,4].slice(1,3);"
                + "for(var i=0;i<2;i++){ d = {}; d[\"k\"+i] = i; e = []; e.push(i); } d0 = d.k0; el = e.length;"
                + "g = [\"b\"]; g[2] = \"a\"; g.sort(); g0 = g[0]; x = 3.7; fx = x.toFixed(0);"
                + "b = 1; p = JSON.parse(\"b = 5\"); q = JSON.parse(\"{\\\"k\\\": [1, -2, true]}\"); qk = q.k[1];");
        // !0 is true, and + with a string concatenates to "truex". o.x is undefined, so it differs
        // from 1 but equals o.y.
        assertEquals("truex", value(js, "nt"));
        assertEquals("true", value(js, "n1"));
        assertEquals("false", value(js, "n2"));
        assertEquals("NaN", value(js, "dot"));
        assertEquals("1", value(js, "al"));
        assertEquals("2", value(js, "cl"));
        // concat leaves a at length 1, and slice(1,3) takes indexes 1 and 2.
        assertEquals("[2, 3]", value(js, "sl"));
        // d and e are new on each pass, so after the last pass (i = 1) d holds only k1 and e holds
        // one element.
        assertNull(value(js, "d0"));
        assertEquals("1", value(js, "el"));
        // g[2] leaves a hole at index 1, and sort puts "a" first with the hole after it.
        assertEquals("a", value(js, "g0"));
        assertEquals("4", value(js, "fx"));
        // "b = 5" is not JSON, so parse gives null and b is not reassigned.
        assertEquals("1", value(js, "b"));
        assertNull(value(js, "p"));
        assertEquals("-2", value(js, "qk"));
    }

    @Test
    public void stringsRegExpsAndDates() throws Exception {
        SJavaScript js = run("sp = \"a.b.c\".split(\".\").length; rp = \"a.b\".replace(\".\", \"-\");"
                + "mt = \"abc\".match(/x/); fc = String.fromCharCode(72, 105); ss = \"hello\".substr(3, 10);"
                + "sb = \"hello\".substring(3, 1); sl = \"hello\".slice(); su = \"hello\".substring();"
                + "re = /b/; e1 = re.exec(\"abc\"); e2 = re.exec(\"abc\");"
                + "d = new Date(2020,0,15,10,30,0); u1 = d.getUTCHours(); u2 = d.getUTCHours(); h = d.getHours();"
                + "off = d.getTimezoneOffset(); d.setUTCDate(20); ud = d.getUTCDate();", "Asia/Shanghai");
        assertEquals("3", value(js, "sp"));
        assertEquals("a-b", value(js, "rp"));
        assertNull(value(js, "mt"));
        assertEquals("Hi", value(js, "fc"));
        assertEquals("lo", value(js, "ss"));
        // substring swaps reversed bounds, so (3, 1) takes indexes 1 to 2, while substr stops its
        // length at the end of the string.
        assertEquals("el", value(js, "sb"));
        assertEquals("hello", value(js, "sl"));
        assertEquals("hello", value(js, "su"));
        // Without the g flag, exec starts from the beginning each time, so both calls agree.
        assertEquals(value(js, "e1"), value(js, "e2"));
        // 10:30 in UTC+8 is 02:30 UTC; asking twice checks that the getter does not shift the
        // date.
        assertEquals("2", value(js, "u1"));
        assertEquals("2", value(js, "u2"));
        assertEquals("10", value(js, "h"));
        // The offset is UTC minus local time in minutes: -8 × 60 = -480.
        assertEquals("-480", value(js, "off"));
        assertEquals("20", value(js, "ud"));
        // "/g" has no closing slash, so parsing gives null.
        assertNull(SJRegExp.parse("/g"));
        SJDate date = new SJDate();
        date.setValue("Sat, 12 Aug 1995 13:30:00 GMT");
        assertTrue(date.toString().contains("1995"));
    }

    @Test
    public void operatorsAndLoops() throws Exception {
        SJavaScript js = run("z = 2 * -3; w = 1 + -2; v = 10 - -2; s = \"a\" + 1; t = \"b\"; t += 2;"
                + "o = {}; for(var i=0;i<3;i++){ o[\"k\"+i] = i * 10; } k = o.k2;"
                + "b = 0; for(var i=0;i<10;i++){ if (i == 6) break; b = b + i; }"
                + "c = 0; for(var i=0;i<10;i++){ if (i == 3) continue; c = c + i; }"
                + "n = 0; for(var i=0;i<10;i++){ if (i % 2 == 0) { continue; } n = n + 1; }");
        // A minus right after an operator is read as a sign: 2 * -3 = -6 and 10 - -2 = 12.
        assertEquals("-6", value(js, "z"));
        assertEquals("-1", value(js, "w"));
        assertEquals("12", value(js, "v"));
        assertEquals("a1", value(js, "s"));
        assertEquals("b2", value(js, "t"));
        assertEquals("20", value(js, "k"));
        // Breaking at 6 gives b = 0+1+…+5 = 15, skipping 3 in 0..9 gives c = 45 - 3 = 42, and
        // continue inside a block leaves the 5 odd numbers.
        assertEquals("15", value(js, "b"));
        assertEquals("42", value(js, "c"));
        assertEquals("5", value(js, "n"));
    }

    @Test
    public void builtInObjects() throws Exception {
        SJavaScript js = run("d = new Array(); d.push(1); dl = d.length; o = new Object(); o.a = 2; oa = o.a;"
                + "re = /a(b+)c/i; ok = re.test(\"xxABBCyy\"); m = re.exec(\"xxabbbc\"); m1 = m[1];"
                + "z = new Date(0); zt = z.getTime(); y = z.getFullYear();"
                + "t = new Date(2020,0,15,10,30,0).getTime();"
                + "diff = new Date(2020,0,2,0,0,0) - new Date(2020,0,1,0,0,0);"
                + "sa = JSON.stringify([3, 1, 2]); so = JSON.stringify(JSON.parse(\"{a: 1}\"));", "UTC");
        assertEquals("1", value(js, "dl"));
        assertEquals("2", value(js, "oa"));
        assertEquals("true", value(js, "ok"));
        // The i flag lets test match "ABBC", and exec returns the capture group at index 1.
        assertEquals("bbb", value(js, "m1"));
        assertEquals("0", value(js, "zt"));
        assertEquals("1970", value(js, "y"));
        // In UTC, 2020-01-15 10:30 is 1,579,084,200,000 ms after the epoch, and subtracting two
        // dates gives the gap in ms, one day being 86,400,000.
        assertEquals("1579084200000", value(js, "t"));
        assertEquals("86400000", value(js, "diff"));
        assertEquals("[3, 1, 2]", value(js, "sa"));
        // JSON.parse accepts the unquoted key, and stringify writes arrays and objects with the
        // engine's own spacing.
        assertEquals("{a : 1}", value(js, "so"));
    }

    @Test
    public void escapeAndUnescape() throws Exception {
        SJavaScript js = run("e = escape(\"a b+邻/\"); u = unescape(e); bad = unescape(\"%zz%4\");");
        // A space becomes %20, + and / stay as they are, and a character beyond one byte is
        // written as %u with four hex digits.
        assertEquals("a%20b+%u90BB/", value(js, "e"));
        assertEquals("a b+邻/", value(js, "u"));
        // Malformed sequences, a non-hex %zz and a short %4, are left as they are.
        assertEquals("%zz%4", value(js, "bad"));
    }
}
