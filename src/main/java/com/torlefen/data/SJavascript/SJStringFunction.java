/*
 * Implements a set of string operations for a small script interpreter, and the integer passed to
 * the constructor picks which one execute runs. Most operations require thisVar to be an SJString
 * and read its text through getValue. Arguments come in as SJVariable handles and are resolved to
 * values through the SJVarInstances passed to execute. Results are new SJString, SJNumber or
 * SJArray objects. Bad receivers, missing arguments, out-of-range positions and unrecognised
 * indexes all give null rather than an exception.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.ArrayList;
import java.util.regex.Pattern;

class SJStringFunction extends SJFunction {
	/**
	 * Fixed at construction and read only by the switch in execute. An index with no case makes
	 * every call return null.
	 */
	int _funcIndex;
	public SJStringFunction(int index)
	{
		super(null);
		_funcIndex = index;
	}
	@Override
	public SJObject execute(SJVarInstances instances, SJObject thisVar,
			SJVariable[] args) throws Exception {
		SJObject var1, var2;
		// Each argument is looked up with instances.getVariable, because args holds variable
		// handles and not values.
		switch (_funcIndex) {
		case 1:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			// With no string argument the tag has no attribute: "x" gives <a>x</a>, while "x" with
			// "n" gives <a name="n">x</a>.
			if(var1 == null || !(var1 instanceof SJString)) return new SJString(String.format("<a>%s</a>", thisVar.getValue()));
			return new SJString(String.format("<a name=\"%s\">%s</a>", var1.getValue(), thisVar.getValue()));
		}			
		case 2:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<big>%s</big>", thisVar.getValue()));
		}			
		case 3:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<blink>%s</blink>", thisVar.getValue()));
		}			
		case 4:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<b>%s</b>", thisVar.getValue()));
		}			
		case 5:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null) return null;
			// The position may be a number or a string that SJNumber.isInteger accepts. For
			// example, "2" on "abc" gives "c". Any other type reaches the break and then the final
			// null.
			if(var1 instanceof SJNumber
					|| (var1 instanceof SJString && SJNumber.isInteger((String) var1.getValue()))) {
				String str = (String) thisVar.getValue();
				int index = DataTypeConv.ToInt(var1.getValue());
				if(0 <= index && index < str.length()) return new SJString(str.substring(index, index+1));
				else return null;
			}
			break;
		}			
		case 6:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null) return null;
			if(var1 instanceof SJNumber
					|| (var1 instanceof SJString && SJNumber.isInteger((String) var1.getValue()))) {
				String str = (String) thisVar.getValue();
				int index = DataTypeConv.ToInt(var1.getValue());
				// Returns the UTF-16 code unit as a number, so "A" at position 0 gives 65.
				if(0 <= index && index < str.length()) return new SJNumber((int)str.charAt(index));
				else return null;
			}
			break;
		}			
		case 7:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			// Only one argument is joined on, and it must be a string. Any further arguments are
			// ignored.
			if(var1 == null || !(var1 instanceof SJString)) return null;
			return new SJString(String.format("%s%s", thisVar.getValue(), var1.getValue()));
		}			
		case 8:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<tt>%s</tt>", thisVar.getValue()));
		}			
		case 9:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJString)) return new SJString(String.format("<font>%s</font>", thisVar.getValue()));
			return new SJString(String.format("<font color=\"%s\">%s</font>", var1.getValue(), thisVar.getValue()));
		}			
		case 10:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			// The size attribute is added only for an SJNumber. A string argument gets the bare
			// <font> tag.
			if(var1 == null || !(var1 instanceof SJNumber)) return new SJString(String.format("<font>%s</font>", thisVar.getValue()));
			return new SJString(String.format("<font size=\"%s\">%s</font>", var1.getValue(), thisVar.getValue()));
		}			
		// Codes are read from args[0] onward, so at least one argument is needed. Each int is
		// narrowed to a char: 72, 105 becomes "Hi".
		case 11:
		{
			if(args.length < 1) return null;
			char[] chs = new char[args.length];
			for(int i=0;i<args.length;i++)
			{
				var1 = instances.getVariable(args[i]);
				chs[i] = (char)DataTypeConv.ToInt(var1.getValue());
			}
			return new SJString(new String(chs));
		}			
		case 12:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJString)) return null;
			// No start-position argument is read. A missing substring gives -1, which comes back
			// as an SJNumber.
			int index = ((String)thisVar.getValue()).indexOf((String) var1.getValue());
			return new SJNumber(index);
		}			
		case 13:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<i>%s</i>", thisVar.getValue()));
		}			
		case 14:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJString)) return null;
			// Same as the forward search, but using lastIndexOf, so "abab" with "b" gives 3.
			int index = ((String)thisVar.getValue()).lastIndexOf((String) var1.getValue());
			return new SJNumber(index);
		}			
		case 15:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJString)) return new SJString(String.format("<a>%s</a>", thisVar.getValue()));
			return new SJString(String.format("<a href=\"%s\">%s</a>", var1.getValue(), thisVar.getValue()));
		}			
		case 16:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJRegExp)) return null;
			SJRegExp re = (SJRegExp)var1;
			// Each string that exec returns becomes one array element. When there is no match, the
			// result is null, not an empty array.
			String[] strArr = re.exec(thisVar.toString());
			if(strArr == null) return null;
			SJVariable[] vars = new SJVariable[strArr.length];
			for(int i=0;i<vars.length;i++) vars[i] = new SJVariable(new SJString(strArr[i]));
			return new SJArray(vars);
		}			
		case 17:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var2 = null;
			// args[1], the replacement, is resolved before the pattern. Without it the call
			// returns null. Without a pattern the replacement object itself is returned unchanged.
			if(args.length > 1) var2 = instances.getVariable(args[1]);
			if(var2 == null) return null;
			// This is the fixed replacement text. When the replacement is a function, it is
			// overwritten once per match.
			String replaceStr = (var2.getValue() == null?null:var2.getValue().toString());
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null) return var2;
			String source = thisVar.getValue().toString();
			SJRegExp re = null;
			// A string pattern is quoted into a regex with flag 0, so its special characters are
			// taken literally and only the first match is replaced.
			if(var1 instanceof SJString) re = new SJRegExp(Pattern.quote(var1.getValue().toString()), 0);
			else if(var1 instanceof SJRegExp) re = (SJRegExp)var1;
			if(re == null) break;
			StringBuilder buff = new StringBuilder();
			// lastIndex is the end of the source text already copied. prevIndex is the previous
			// match position, which the non-advance check compares against.
			int lastIndex = 0, prevIndex = -1, nextIndex;
			while(re.exec(source) != null) {
				// The code treats the regex's lastIndex as the start of the current match: the
				// text before it is copied unchanged, and then the match length is added to skip
				// past the matched text.
				nextIndex = DataTypeConv.ToInt(re.getAt("lastIndex").getValue().getValue());
				// stop when the match position no longer advances
				if(nextIndex == prevIndex) break;
				if(var2 instanceof SJFunction) {
					SJFunction func = (SJFunction) var2;
					SJVariable[] vars = new SJVariable[func.getArgumentNumber()];
					// Each parameter name of the function is looked up on the regex with getAt, so
					// the names decide which match values are passed in. The toString of the
					// result becomes this match's replacement.
					for(int j=0;j<func.getArgumentNumber();j++) vars[j] = re.getAt(func.argumentNameAt(j)); 
					replaceStr = func.execute(instances, thisVar, vars).toString();
				}
				buff.append(source.substring(lastIndex, nextIndex));
				String replaced = replaceStr;
				// $1 to $9 in the replacement are filled from the regex's group values, stopping
				// at the first group whose value is null. For example, "$2-$1" with groups "a" and
				// "b" gives "b-a".
				for(int i=1;i<=9;i++) {
					String key = "$"+i;
					String sub = (String) re.getAt(key).getValue().getValue();
					if(sub == null) break;
					replaced = replaced.replace(key, sub);
				}
				buff.append(replaced);
				// Example: in "aXbX" with a match at 1 of length 1, "a" and then the replacement
				// are appended, and lastIndex becomes 2.
				lastIndex = nextIndex + DataTypeConv.ToString(re.getAt("lastMatch").getValue().getValue()).length();
				prevIndex = nextIndex;
			}
			// Appends whatever follows the last match, or the whole source if nothing matched.
			if(lastIndex < source.length() )
				buff.append(source.substring(lastIndex));
			return new SJString(buff.toString());
		}			
		case 18:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJRegExp)) return null;
			SJRegExp re = (SJRegExp) var1;
			String[] strArr = re.exec(thisVar.toString());
			// No match gives -1.0. Otherwise the regex's lastIndex value object is returned as the
			// position.
			if(strArr == null)
				return new SJNumber(-1.0);
			else
				return re.getAt("lastIndex").getValue();
		}			
		case 19:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			String str = (String)thisVar.getValue();
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			// A missing start means 0. A start outside 0 to length-1 returns null, so an empty
			// string always gives null here.
			int start = var1 == null ? 0 : DataTypeConv.ToInt(var1.getValue());
			if(start >= str.length() || start < 0) return null;
			var2 = null;
			if(args.length > 1) var2 = instances.getVariable(args[1]);
			int end = var2 == null ? str.length() : DataTypeConv.ToInt(var2.getValue());
			// A negative end counts back from the length: "hello" with 1 and -1 gives end 4, and
			// so "ell".
			if(end < 0) end += str.length();
			else if(end > str.length()) end = str.length();
			return new SJString(str.substring(start, end));
		}			
		case 20:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<small>%s</small>", thisVar.getValue()));
		}			
		case 21:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null || !(var1 instanceof SJString)) return null;
			String str = (String)thisVar.getValue();
			String delim = (String)var1.getValue();
			ArrayList<SJVariable> vars = new ArrayList<SJVariable>();
			// An empty or null delimiter splits into single characters, so "abc" gives
			// ["a","b","c"].
			if(delim == null || delim.length() == 0) {
				int i, j;
				for(i=0;i<str.length();i=j) {
					j=i+1;
					vars.add(new SJVariable(new SJString(str.substring(i, j))));
				}
					
			}
			else {
				// The quoted delim is taken literally. String.split drops trailing empty pieces,
				// so "a,b," gives ["a","b"].
				String[] strArr = str.split(Pattern.quote(delim));
				for(int i=0;i<strArr.length;i++) vars.add(new SJVariable(new SJString(strArr[i])));
			}
			return new SJArray(vars);
		}			
		case 22:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<strike>%s</strike>", thisVar.getValue()));
		}			
		case 23:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<sub>%s</sub>", thisVar.getValue()));
		}			
		case 24:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			String str = (String)thisVar.getValue();
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			if(var1 == null) return null;
			int start = DataTypeConv.ToInt(var1.getValue());
			if(start >= str.length() || start < 0) return null;
			var2 = null;
			if(args.length > 1) var2 = instances.getVariable(args[1]);
			// Without a length argument, everything from start to the end is returned.
			if(var2 == null) return new SJString(str.substring(start));
			int len = DataTypeConv.ToInt(var2.getValue());
			// A length past the end stops at the end, and a negative one gives "".
			return new SJString(str.substring(start, Math.max(start, Math.min(str.length(), start+len))));
		}			
		case 25:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			String str = (String)thisVar.getValue();
			var1 = null;
			if(args.length > 0) var1 = instances.getVariable(args[0]);
			int start = var1 == null ? 0 : DataTypeConv.ToInt(var1.getValue());
			if(start >= str.length() || start < 0) return null;
			var2 = null;
			if(args.length > 1) var2 = instances.getVariable(args[1]);
			int end = var2 == null ? str.length() : DataTypeConv.ToInt(var2.getValue());
			// A negative end collapses to start, giving "". An end past the length is clamped, and
			// an end below start swaps the two.
			if(end < 0) end = start;
			else if(end > str.length()) end = str.length();
			// The min and max let start and end come in either order: "hello" with 3 and 1 gives
			// substring(1,3), which is "el".
			return new SJString(str.substring(Math.min(start, end), Math.max(start, end)));
		}			
		case 26:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(String.format("<sup>%s</sup>", thisVar.getValue()));
		}			
		case 27:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			// The no-argument toLowerCase and toUpperCase use the default locale.
			return new SJString(((String)thisVar.getValue()).toLowerCase());
		}			
		case 28:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(((String)thisVar.getValue()).toUpperCase());
		}			
		// Both indexes return a new SJString holding the same text.
		case 30:
		case 29:
		{
			if(thisVar == null || !(thisVar instanceof SJString)) return null;
			return new SJString(((String)thisVar.getValue()));
		}			
		}
		// Reached for indexes with no case, and for cases that break out after an argument of the
		// wrong type.
		return null;
	}

}
