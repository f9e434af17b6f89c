/*
 * Evaluates the script language's operators on SJObject values. An instance is bound to one
 * operator token when it is built, and execute runs the branch whose spelling equals that token,
 * testing the branches in a fixed order. Each branch turns its SJVariable arguments into values
 * through data.getVariable. It then either returns a freshly built result (arithmetic, comparison,
 * logical, shift and bitwise forms) or changes the left operand's object in place and returns it
 * (compound assignment, increment, decrement, property and index stores). Binary forms read
 * arguments[0] and arguments[1]; prefix unary forms leave arguments[0] null and put their operand
 * in arguments[1].
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.Calendar;

/**
 * Behaviour depends only on the token given to the constructor, so a new operator needs its own
 * equals branch in execute.
 */
public class SJOperatorFunction extends SJFunction {
    /**
     * Operator spellings as plain strings. execute compares _operator with equals against literal
     * spellings, so a token only takes effect when a branch spells it exactly the same way; a
     * token that matches no branch evaluates to null.
     */
    public static String[] opFunction = { "=", "+=", "-=", "*=", "/=", "%=",
            "<<=", ">>=", ">>>=", "&=", "^=", "|=", "?:", "||", "&&", "|",
            "^", "&", "!=", "!", "===", "<", "<=", ">", ">=", "==", "<<",
            ">>", ">>>", "+", "-", "%", "*", "/", "~", "typeof", "instanceof",
            "void", "delete", "++", "--", ".", ".=", "[]", "[]="};
    /**
     * Operator token fixed at construction. Each call to execute re-runs the equals chain against
     * it. Because no two branch literals are equal, the order of the branches only affects how
     * many comparisons run, not which branch is chosen.
     */
    String _operator;

    /**
     * Hands null to the SJFunction constructor; the token alone decides what this function does.
     */
    public SJOperatorFunction(String ope) {
        super(null);
        _operator = ope;
    }

    @Override
    public int getArgumentNumber() {
        // Only the exact string "!" reports one argument and only "?:" reports three; every other
        // string reports two.
        return _operator.equals("?:") ? 3 : _operator.equals("!") ? 1 : 2;
    }

    /**
     * The arguments are variable handles, not values, and each branch resolves them with
     * data.getVariable when it runs. thiscontext is never read here. The first branch whose
     * literal equals _operator returns, and exceptions from lookups or conversions propagate to
     * the caller.
     */
    @Override
    public SJObject execute(SJVarInstances data, SJObject thiscontext,
                            SJVariable[] arguments) throws Exception {
        // Assignment reads the right operand's value and binds it to the left handle through
        // setVariable. A constant source is cloned first, so the target gets its own object. The
        // in-place operators below, which change objects with setValue, then act on that copy
        // rather than on the constant's object.
        if (_operator.equals("=")) { // = 引用
            SJObject val = data.getVariable(arguments[1]);

            // 假如是constant类型赋值，那么赋值的是copy后的值
            data.setVariable(
                    arguments[0],
                    arguments[1].isConstant() ? val.clone() : val);
            // The expression's value is the source object, not the clone stored in the target.
            return val;
        }

        // Loose equality. Two absent operands are equal, and exactly one absent operand gives
        // false. An operand counts as numeric when it is an SJNumber, or an SJString whose text
        // passes SJNumber.isNumber. Two numeric strings are still compared as text, so "1.0" ==
        // "1" is false. A number against a numeric string is compared as doubles, so the number 1
        // against "1.0" is equal. Any other pairing compares the text of each getValue().
        if (_operator.equals("==")) {
            SJObject result;
            // A null argument slot becomes a null value without a lookup; the three-way null test
            // below relies on this.
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null && val2 == null) {
                return new SJBoolean(true);
            } else if (val1 != null && val2 != null) {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) == 0 ? true
                                : false);
                    } else {
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) == DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) == 0 ? true
                            : false);
                }
            } else {
                // 有一个为null
                result = new SJBoolean(false);
            }
            return result;
        } else if (_operator.equals("!=")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null && val2 == null) {
                return new SJBoolean(false);
            } else if (val1 != null && val2 != null) {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) != 0 ? true
                                : false);
                    } else {
                        // Same double conversion as in ==, e.g. SJNumber 3.0 against SJString
                        // "3.5" gives 3.0 != 3.5, which is true.
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) != DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) != 0 ? true
                            : false);
                }
            } else {
                // 有一个为null
                result = new SJBoolean(true);
            }
            return result;
        } else if (_operator.equals("||")) {
            SJObject val1 = (arguments[0] == null ? null : data
                    .getVariable(arguments[0]));
            SJObject val2 = (arguments[1] == null ? null : data
                    .getVariable(arguments[1]));

            return new SJBoolean(SJObject.isTrue(val1) || SJObject.isTrue(val2));
        } else if (_operator.equals("&&")) {
            SJObject val1 = (arguments[0] == null ? new SJBoolean(false) : data
                    .getVariable(arguments[0]));
            SJObject val2 = (arguments[1] == null ? new SJBoolean(false) : data
                    .getVariable(arguments[1]));

            return new SJBoolean(SJObject.isTrue(val1) && SJObject.isTrue(val2));
        } else if (_operator.equals("!")) {
            SJObject val2 = (arguments[1] == null ? null : data
                    .getVariable(arguments[1]));

            return new SJBoolean(!SJObject.isTrue(val2));
        } else if (_operator.equals("?:")) {
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            SJObject val3 = arguments[2] == null ? null : data
                    .getVariable(arguments[2]);

            return SJObject.isTrue(val1) ? val2 : val3;
        } else if (_operator.equals(".")) {
            // .引用类似引用
            SJVariable var = data.getVariable(arguments[0]).getAt(
                    arguments[1].getName());

            // Member read. arguments[1] supplies only its name, which is never evaluated, so obj.x
            // looks up the key "x". getAt on the resolved object returns another handle, which is
            // resolved through data in turn.
            return data.getVariable(var);
        } else if (_operator.equals(".=")) {
            //赋值
            SJObject object = data.getVariable(arguments[0]);
            // Member store. The key is arguments[1]'s name as written. The value is optional: with
            // fewer than three arguments, or an empty third slot, null is passed to setAt. The
            // value passed, possibly null, is the result of the expression.
            String name = arguments[1].getName();
            SJObject value = null;
            if (arguments.length >= 3) {
                value = arguments[2] == null ? null : data
                        .getVariable(arguments[2]);
            }

            object.setAt(name, value);

            return value;
        } else if (_operator.equals("[]")) {
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null || val2 == null) {
                return null;
            } else {
                // Array index rule. An SJNumber counts only when its double equals its int
                // truncation: 2.0 gives 2, while 2.5 truncates to 2 and fails the test. An
                // SJString counts when SJNumber.isInteger accepts its text, so "3" gives 3.
                // Anything else becomes -1.
                int index;
                if (val1 instanceof SJDictionary) {
                    // 当成字典处理
                    return data
                            .getVariable(((SJDictionary) val1)
                                    .getAt(val2.getValue().toString()));
                } else if (val1 instanceof SJArray) {
                    // 当成数组处理

                    if (val2 instanceof SJNumber && (Double) val2.getValue() == (int) (double) (Double) val2.getValue()) {
                        // 整数
                        index = (int) (double) (Double) val2.getValue();
                    } else if (val2 instanceof SJString
                            && SJNumber.isInteger(val2.getValue().toString())) {
                        // 转数字判断
                        index = DataTypeConv.ToInt(val2.getValue());
                    } else {
                        // -1 marks an unusable index, so the single negative check below covers
                        // both unusable types and negative whole numbers such as -1.0.
                        index = -1;
                    }

                    // 非法索引
                    if (index < 0) {
                        return null;
                    } else {
                        return (data
                                .getVariable(((SJArray) val1)
                                        .getAt(index)));
                    }
                }
            }

            // Reached when the left value is neither an SJDictionary nor an SJArray, e.g. when
            // indexing a number.
            return null;
        } else if (_operator.equals("[]=")) {
            SJObject val1 = null;
            SJObject val2 = null;
            SJObject val3 = null;
            if (arguments.length >= 1 && arguments[0] != null) {
                val1 = data.getVariable(arguments[0]);
            }
            if (arguments.length >= 2 && arguments[1] != null) {
                val2 = data.getVariable(arguments[1]);
            }
            if (val1 == null || val2 == null) {
                return null;
            }
            if (arguments.length >= 3 && arguments[2] != null) {
                val3 = data.getVariable(arguments[2]);
            }
            if (val1 instanceof SJDictionary) {
                // 当成字典处理
                ((SJDictionary) val1).setAt(val2.getValue().toString(),
                        val3);
                return val3;
            } else if (val1 instanceof SJArray) {
                // 当成数组处理
                int index;
                // Same whole-number test as in the read branch: 4.0 stores at 4, while 4.5 maps to
                // -1 and nothing is stored.
                if (val2 instanceof SJNumber && (Double) val2.getValue() == (int) (double) (Double) val2.getValue()) {
                    // 整数
                    index = (int) (double) (Double) val2.getValue();
                } else if (val2 instanceof SJString
                        && SJNumber.isInteger(val2.getValue().toString())) {
                    // 转数字判断
                    index = DataTypeConv.ToInt(val2.getValue());
                } else {
                    index = -1;
                }

                // 非法索引
                if (index < 0) {
                    return null;
                } else {
                    ((SJArray) val1).setAt(index, val3);

                    return val3;
                }
            }

            // Left value is neither dictionary nor array, so nothing is stored.
            return null;
        } else if (_operator.equals("+")) { // 得到新的变量
            SJObject val1 = (arguments[0] == null ? null : data
                    .getVariable(arguments[0]));
            SJObject val2 = (arguments[1] == null ? null : data
                    .getVariable(arguments[1]));
            SJObject result;

            // 对于+来说，如果有一个为string，则尝试拼接
            // 二个数字123.1+123
            if (val1 != null && val2 != null) {
                if (val1 instanceof SJNumber
                        && val2 instanceof SJNumber) {
                    result = new SJNumber(DataTypeConv.ToDouble(val1.getValue())
                            + DataTypeConv.ToDouble(val2.getValue()));
                } else {
                    // 形成字符串,不过发现有其中一个类型不同都发生了拼接
                    result = new SJString(val1.toString()
                            + val2.toString());
                }
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("-")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber() : data
                    .getVariable(arguments[1]);
            double dbval1; //所有均转成数字减法
            double dbval2; //特别处理时间，转成毫秒级的数字
            SJObject result;
            if (val1 != null && val2 != null) {
                if (val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue())) {
                    dbval1 = DataTypeConv.ToDouble(val1.getValue());
                } else if (val1 instanceof SJDate) {
                    dbval1 = ((Calendar)val1.getValue()).getTimeInMillis(); // 返回距离1970.1.1.8点，毫秒数
                } else {
                    dbval1 = Double.NaN;
                }
                if (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2.getValue())) {
                    dbval2 = DataTypeConv.ToDouble(val2.getValue());
                } else if (val2 instanceof SJDate) {
                    dbval2 = ((Calendar)val2.getValue()).getTimeInMillis();
                } else
                    dbval2 = Double.NaN;
                // This branch always returns an SJNumber, never null, unlike +.
                result = new SJNumber(dbval1 - dbval2);
            } else {
                result = new SJNumber();
            }
            return result;
        } else if (_operator.equals("*")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber() : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber() : data
                    .getVariable(arguments[1]);
            SJObject result;
            if (val1 != null && val2 != null
                    && (val1 instanceof SJNumber
                    || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(DataTypeConv.ToDouble(val1.getValue())
                        * DataTypeConv.ToDouble(val2.getValue()));
            } else {
                result = new SJNumber();
            }
            return result;
        } else if (_operator.equals("/")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber() : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber() : data
                    .getVariable(arguments[1]);
            SJObject result;// 都是数字，返回数字
            if (val1 != null && val2 != null
                    && (val1 instanceof SJNumber
                    || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(DataTypeConv.ToDouble(val1.getValue())
                        / DataTypeConv.ToDouble(val2.getValue()));
            } else {
                result = new SJNumber();
            }
            return result;
        } else if (_operator.equals("++")) {
            SJObject var = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject result;
            if (var == null) {
                SJObject val2 = arguments[1] == null ? null : data
                        .getVariable(arguments[1]);
                if (val2 instanceof SJNumber) {
                    // Prefix form on a number, e.g. 5: the operand object is set to 6, and a
                    // separate new SJNumber holding 6 is returned.
                    result = new SJNumber((Double) val2.getValue() + 1);
                    val2.setValue((Double) val2.getValue() + 1);
                } else if (val2 instanceof SJString
                        && SJNumber.isNumber((String) val2.getValue())) {
                    result = new SJNumber(DataTypeConv.ToDouble(val2.getValue()) + 1);
                    val2.setValue(String
                            .valueOf(result
                                    .getValue()));
                } else {
                    result = val2;
                }
            } else {
                if (var instanceof SJNumber) {
                    // Postfix form: the old value is captured before setValue, so x holding 5
                    // becomes 6 and the expression yields 5.
                    double dbvar = (Double) var.getValue();
                    var.setValue(dbvar + 1);
                    result = new SJNumber(dbvar);
                } else if (var instanceof SJString
                        && SJNumber.isNumber((String) var.getValue())) {
                    double dbvar = DataTypeConv.ToDouble(var.getValue());
                    var.setValue(String.valueOf(dbvar + 1));
                    result = new SJNumber(dbvar);
                } else {
                    result = var;
                }
            }
            return result;
        } else if (_operator.equals("--")) {
            SJObject var = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject result;
            if (var == null) {
                SJObject val2 = arguments[1] == null ? null : data
                        .getVariable(arguments[1]);
                if (val2 instanceof SJNumber) {
                    result = new SJNumber((Double) val2.getValue() - 1);
                    val2.setValue((Double) val2.getValue() - 1);
                } else if (val2 instanceof SJString
                        && SJNumber.isNumber((String) val2.getValue())) {
                    result = new SJNumber(DataTypeConv.ToDouble(val2.getValue()) - 1);
                    val2.setValue(String
                            .valueOf(result
                                    .getValue()));
                } else {
                    result = val2;
                }
            } else {
                if (var instanceof SJNumber) {
                    double dbvar = (Double) var.getValue();
                    var.setValue(dbvar - 1);
                    result = new SJNumber(dbvar);
                } else if (var instanceof SJString
                        && SJNumber.isNumber((String) var.getValue())) {
                    double dbvar = DataTypeConv.ToDouble(var.getValue());
                    var.setValue(String.valueOf(dbvar - 1));
                    result = new SJNumber(dbvar);
                } else {
                    result = var;
                }
            }
            return result;
        } else if (_operator.equals("%")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber() : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber() : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 != null
                    && val2 != null
                    && (val1 instanceof SJNumber
                    || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(DataTypeConv.ToDouble(val1.getValue())
                        % DataTypeConv.ToDouble(val2.getValue()));
            } else {
                result = new SJNumber();
            }
            return result;
        } else if (_operator.equals("<")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null) {
                // 有一个为null
                result = new SJBoolean(val2 != null ? true : false);
            } else if (val2 == null) {
                // 有一个为null
                result = new SJBoolean(false);
            } else {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) < 0 ? true
                                : false);
                    } else {
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) < DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) < 0 ? true
                            : false);
                }
            }
            return result;
        } else if (_operator.equals("<=")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null) {
                // 有一个为null
                result = new SJBoolean(true);
            } else if (val2 == null) {
                // 有一个为null
                result = new SJBoolean(false);
            } else {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) <= 0 ? true
                                : false);
                    } else {
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) <= DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) <= 0 ? true
                            : false);
                }
            }
            return result;
        } else if (_operator.equals(">")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null) {
                // 有一个为null
                result = new SJBoolean(false);
            } else if (val2 == null) {
                // 有一个为null
                result = new SJBoolean(true);
            } else {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) > 0 ? true
                                : false);
                    } else {
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) > DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) > 0 ? true
                            : false);
                }
            }
            return result;
        } else if (_operator.equals(">=")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null) {
                // 有一个为null
                result = new SJBoolean(val2 == null ? true : false);
            } else if (val2 == null) {
                // 有一个为null
                result = new SJBoolean(true);
            } else {
                // 检查是否是数字类型
                if ((val1 instanceof SJNumber
                        || val1 instanceof SJString
                        && SJNumber.isNumber((String) val1.getValue()))
                        && (val2 instanceof SJNumber
                        || val2 instanceof SJString
                        && SJNumber.isNumber((String) val2
                        .getValue()))) {
                    // 两者均为数字
                    if (val1 instanceof SJString && val2 instanceof SJString) {
                        // 均为string
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) >= 0 ? true
                                : false);
                    } else {
                        result = new SJBoolean(DataTypeConv.ToDouble(val1.getValue()) >= DataTypeConv.ToDouble(val2
                                .getValue()) ? true : false);
                    }
                } else {
                    // 无法比较
                    result = new SJBoolean(val1.getValue().toString()
                            .compareTo(val2.getValue().toString()) >= 0 ? true
                            : false);
                }
            }
            return result;
        } else if (_operator.equals("<<")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                // The stored Double is unboxed and truncated toward zero to a long, so 5.9 becomes
                // 5 and 5 << 1 gives 10. Java uses only the low six bits of a long shift count, so
                // 1 << 64 gives 1.
                result = new SJNumber(((long) (double) (Double) val1.getValue())
                        << DataTypeConv.ToInt(val2.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals(">>")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(
                        ((long) (double) (Double) val1.getValue())
                                >> DataTypeConv.ToInt(val2.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("+=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            // Only two SJNumber values add. Any other pair concatenates their text into val1, so
            // "a" += 1 gives "a1".
            if (val1 instanceof SJNumber
                    && val2 instanceof SJNumber) {
                // Two numbers add into the same object, so 1.5 += 2 leaves 3.5 in the existing
                // SJNumber.
                val1.setValue(DataTypeConv.ToDouble(val1.getValue())
                        + DataTypeConv.ToDouble(val2.getValue()));
            } else {
                // 形成字符串
                val1.setValue(val1.toString()
                        + val2.toString());
            }
            return val1;
        } else if (_operator.equals("-=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            // Records whether the target was an SJNumber so the result keeps its type: a number
            // receives the double, and a numeric string receives its text, so "10" -= 4 leaves
            // "6.0". If either side is not numeric, the target is left as it was and still
            // returned.
            boolean val1flag = val1 instanceof SJNumber;
            if ((val1flag || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                double dbnew = DataTypeConv.ToDouble(val1.getValue())
                        - DataTypeConv.ToDouble(val2.getValue());

                if (val1flag) {
                    val1.setValue(dbnew);
                } else {
                    val1.setValue(String.valueOf(dbnew));
                }
            }
            return val1;
        } else if (_operator.equals("*=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            boolean val1flag = val1 instanceof SJNumber;
            if ((val1flag || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                double dbnew = DataTypeConv.ToDouble(val1.getValue())
                        * DataTypeConv.ToDouble(val2.getValue());
                if (val1flag) {
                    val1.setValue(dbnew);
                } else {
                    val1.setValue(String.valueOf(dbnew));
                }
            }
            return val1;
        } else if (_operator.equals("/=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            boolean val1flag = val1 instanceof SJNumber;
            if ((val1flag || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                double dbnew = DataTypeConv.ToDouble(val1.getValue())
                        / DataTypeConv.ToDouble(val2.getValue());
                if (val1flag) {
                    val1.setValue(dbnew);
                } else {
                    val1.setValue(String.valueOf(dbnew));
                }
            }
            return val1;
        } else if (_operator.equals("typeof")) {
            SJObject var = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            return new SJString(var == null ? "undefined"
                    : var.getType());
        } else if (_operator.equals("instanceof")) {
            // Compares the two values' getType() results with equals, so it tests for the same
            // type name with no notion of inheritance. If either value is null, the result is
            // false.
            SJObject var = data.getVariable(arguments[0]);
            SJObject type = data.getVariable(arguments[1]);
            return var == null || type == null ? new SJBoolean(
                    false) : new SJBoolean(var.getType().equals(type.getType()));
        } else if (_operator.equals("%=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            boolean val1flag = val1 instanceof SJNumber;
            if ((val1flag || val1 instanceof SJString
                    && SJNumber.isNumber((String) val1.getValue()))
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                double dbnew = DataTypeConv.ToDouble(val1.getValue())
                        % DataTypeConv.ToDouble(val2.getValue());
                if (val1flag) {
                    val1.setValue(dbnew);
                } else {
                    val1.setValue(String.valueOf(dbnew));
                }
            }
            return val1;
        } else if (_operator.equals("|")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(
                        ((long) (double) (Double) val1.getValue()) |
                                DataTypeConv.ToInt64(val2.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("|=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                val1.setValue(((long) (double) (Double) val1
                        .getValue()) | DataTypeConv.ToInt64(val2.getValue()));
            }
            return val1;
        } else if (_operator.equals("&=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                // Unlike | and &, this in-place AND works in 32-bit int: both sides are converted
                // to int before masking, e.g. 6 &= 3 stores 2.
                val1.setValue(DataTypeConv.ToInt(val2.getValue())
                        & ((int) (double) (Double) val1.getValue()));
            }
            return val1;
        } else if (_operator.equals("^=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                // XOR of the truncated long on the left with DataTypeConv.ToUInt64 of the right.
                // Only the value held by the same target object changes.
                val1.setValue((long) (double) (Double) val1.getValue()
                        ^ DataTypeConv.ToUInt64(val2.getValue()));
            }
            return val1;
        } else if (_operator.equals("&")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(
                        DataTypeConv.ToInt64(val2.getValue())
                                & ((long) (double) (Double) val1.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("===")) {
            SJObject result;
            SJObject val1 = arguments[0] == null ? null : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? null : data
                    .getVariable(arguments[1]);
            if (val1 == null && val2 == null) {
                return new SJBoolean(true);
            } else if (val1 != null && val2 != null) {
                if (val1.getType() == (val2.getType())) {
                    // 检查是否是数字类型
                    double dbval1;
                    if (val1 instanceof SJNumber) {
                        dbval1 = (Double) val1.getValue();
                    } else if (val1 instanceof SJString
                            && SJNumber
                            .isNumber((String) val1.getValue())) {
                        dbval1 = DataTypeConv.ToDouble((String) val1.getValue());
                    } else {
                        dbval1 = Double.NaN;
                    }
                    if (dbval1 != Double.NaN && val2 instanceof SJNumber) {
                        result = new SJBoolean(dbval1 == (Double) val2.getValue() ? true
                                : false);
                    } else {
                        // 无法比较
                        result = new SJBoolean(val1.getValue().toString()
                                .compareTo(val2.getValue().toString()) == 0 ? true
                                : false);
                    }
                } else {
                    // 类型都不同
                    result = new SJBoolean(false);
                }
            } else {
                // 有一个为null
                result = new SJBoolean(false);
            }
            return result;
        } else if (_operator.equals(">>>")) { // 得到新的变量
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                result = new SJNumber(
                        ((long) (double) (Double) val1.getValue())
                                >>> DataTypeConv.ToInt(val2.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("<<=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                val1.setValue(((long) (double) (Double) val1
                        .getValue()) << DataTypeConv.ToInt(val2.getValue()));
            }
            return val1;
        } else if (_operator.equals(">>=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                val1.setValue(((long) (double) (Double) val1
                        .getValue()) >> DataTypeConv.ToInt(val2.getValue()));
            }
            return val1;
        } else if (_operator.equals(">>>=")) {
            SJObject val1 = arguments[0] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[0]);
            SJObject val2 = arguments[1] == null ? new SJNumber(0.0) : data
                    .getVariable(arguments[1]);
            if (val1 instanceof SJNumber
                    && (val2 instanceof SJNumber
                    || val2 instanceof SJString
                    && SJNumber.isNumber((String) val2.getValue()))) {
                val1.setValue(((int) (double) (Double) val1
                        .getValue()) >>> DataTypeConv.ToInt(val2.getValue()));
            }
            return val1;
        } else if (_operator.equals("~")) {
            SJObject val1 = arguments[1] == null ? new SJNumber(0.0)
                    : data.getVariable(arguments[1]);
            SJObject result;
            // 都是数字，返回数字
            if (val1 instanceof SJNumber) {
                result = new SJNumber(
                        ~((long) (double) (Double) val1.getValue()));
            } else {
                result = null;
            }
            return result;
        } else if (_operator.equals("void")) {
            return null;
        } else if (_operator.equals("delete")) {
            SJObject object = data.getVariable(arguments[0]);
            boolean result = object.remove(arguments[1].getName());

            return new SJBoolean(result);
        } else {
            // Any token without a branch above evaluates to null.
            return null;
        }
    }
}
