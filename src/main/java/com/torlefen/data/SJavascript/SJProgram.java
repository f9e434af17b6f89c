/*
 * Compiles a token stream of a small JavaScript-like language into a flat list of SJCommand steps,
 * then interprets that list against an SJVarInstances store. parse walks the SJWord array through
 * the shared cursor _pos, recursing for bracketed lists, blocks and statement bodies, and orders
 * expression steps by operator priority with a local command stack. Control flow becomes steps
 * whose function is a numeric opcode (0 jump if true, 1 jump if false, 2 goto, 3 switch, 4 return,
 * 5 new), and forward targets are patched through the break and continue stacks once a construct's
 * end is known. run steps an index through _commands, handling opcodes itself and calling operator
 * or script functions for the rest. The public run overload keeps its instance in _instance, which
 * excuteFunction needs.
 */
package com.torlefen.data.SJavascript;

import com.torlefen.data.DataTypeConv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * A compiled program is itself an SJObject, so it can be held in variables and instantiated
 * through createInstance.
 */
public class SJProgram extends SJObject {
    /**
     * Name table used by both phases: parse creates and looks up variables and return-value
     * templates here, and run maps a step's function back to a name through it.
     */
    protected  SJVariables _variables;
    /**
     * Steps in execution order; jump targets are indices into this list taken from its size at the
     * moment, so inserting or removing steps before a recorded index would shift them.
     */
    ArrayList<SJCommand> _commands =new ArrayList<SJCommand>();
    /**
     * Read cursor into the word array, shared by every recursive parse call and moved by
     * SJFunction.parse through its return value; a nested call leaves it just past the word that
     * ended it.
     */
    protected int _pos;
    /**
     * Each enclosing loop or switch pushes a list here; a break emits a goto without target into
     * the innermost list, and the construct appends its end index to each one when it closes.
     */
    Stack<ArrayList<SJCommand> > _breakCmdStack;
    /**
     * Same scheme for continue, but only loops push here, so a continue inside a switch registers
     * with the enclosing loop.
     */
    Stack<ArrayList<SJCommand> > _continueCmdStack;
    /**
     * Set by the public run overload and null until then, which makes excuteFunction return null.
     */
    SJVarInstances _instance;

    /**
     * Both constructors start with no steps and the cursor at 0; they differ only in passing one
     * or two name maps to SJVariables.
     */
    public SJProgram(HashMap<String,Integer> namelist){
        _instance = null;
        _variables = null;
        _pos = 0;
        _breakCmdStack = new Stack<ArrayList<SJCommand> >();
        _continueCmdStack = new Stack<ArrayList<SJCommand> >();
        _variables = new SJVariables(namelist);
    }
    public SJProgram(HashMap<String,Integer> namelist,HashMap<String,Integer> namelist1){
        _instance = null;
        _variables = null;
        _pos = 0;
        _breakCmdStack = new Stack<ArrayList<SJCommand> >();
        _continueCmdStack = new Stack<ArrayList<SJCommand> >();
        _variables = new SJVariables(namelist,namelist1);
    }
    public SJVariables getVariables(){
        return _variables;
    }
    /**
     * Rejects any word listed in SJavaScript.KEYWORDS or RESERVEDWORD; used for function names,
     * case labels and object keys, so numbers and quoted strings still pass.
     */
    public boolean checkArguName(String word){
        for(int i=0;i<SJavaScript.KEYWORDS.length;i++){
            if(SJavaScript.KEYWORDS[i].equals(word))
                return false;
        }
        for(int i=0;i<SJavaScript.RESERVEDWORD.length;i++){
            if(SJavaScript.RESERVEDWORD[i].equals(word))
                return false;
        }
        return true;
    }
    boolean isConstant(String word){
        return SJString.isString(word) || SJNumber.isNumber(word);
    }
    short operatorPriority(String word){
        return operatorPriority(word,true);
    }
    /**
     * Maps a word to its binding strength: a pending command is reduced before a new operator of
     * lower or equal value, so larger numbers bind tighter, and 0x7FFF marks a non-operator. The
     * flag picks binary (13) or unary (15) + and -; in a - -b the first minus follows an operand
     * and gets 13, the second follows an operator and gets 15.
     */
    short operatorPriority(String word,boolean isFirstOperator){
        if( word.equals(";"))
            return 0;
        else if(word.equals(","))
            return 1;
        else if(word.equals("=")
                || word.equals("+=")  || word.equals("-=")  || word.equals("*=")
                || word.equals("/=")  || word.equals("%=")
                || word.equals("<<=") || word.equals(">>=") || word.equals(">>>=")
                || word.equals("&=")  || word.equals("^=")  || word.equals("|="))
            return 2;
        else if(word.equals(":"))
            return 3;
        else if(word.equals("?"))
            return 4;
        else if(word.equals("||"))
            return 5;
        else if(word.equals("&&"))
            return 6;
        else if(word.equals("|"))
            return 7;
        else if(word.equals("^"))
            return 8;
        else if(word.equals("&"))
            return 9;
        else if(word.equals("!=") || word.equals("==="))
            return 10;
        else if(word.equals("<")  || word.equals("<=") || word.equals(">")
                || word.equals(">=") || word.equals("=="))
            return 11;
        else if(word.equals("<<") || word.equals(">>") || word.equals(">>>"))
            return 12;
        else if( isFirstOperator && (word.equals("+") || word.equals("-")))
            return 13;
        else if(word.equals("%")  || word.equals("*") || word.equals("/"))
            return 14;
        else if(word.equals("!")  || word.equals("~") || (!isFirstOperator && (word.equals("+") || word.equals("-")))
                || word.equals("typeof")  || word.equals("void") || word.equals("delete")  || word.equals("instanceof"))
            return 15;
        else if(word.equals("++")  || word.equals("--"))
            return 16;
        else if(word.equals("(") || word.equals(")"))
            return 17;
        else if(word.equals(".") || word.equals("[") || word.equals("]") || word.equals("new"))
            return 18;
        else
            return (short)0x7FFF;
    }
    /**
     * A null list matches nothing, so the caller parses to the end of the words or of one
     * statement.
     */
    boolean isBreadWord(String[] breakWords,String word){
        if(breakWords == null)
            return false;
        for(String bw : breakWords){
            if(word.equals(bw))
                return true;
        }
        return false;
    }
    public int getPosition(){ return _pos; }
    public void setPosition(int pos){ _pos = pos; }
    /**
     * Appends one call step built without parsing; a name that is not an operator gets priority
     * 16.
     */
    public void addCommand(String cmd,SJVariable[] args){
        short priority = operatorPriority(cmd);
        if(priority == 0x7FFF)
            priority = 16;
        SJVariable function = _variables.findByName(cmd);
        SJCommand command = new SJCommand(function,priority,_variables.NewTemplate());
        for(SJVariable arg : args){
            command.addArgument(arg);
        }
        _commands.add(command);
    }
    /**
     * Compiles words from _pos onward into _commands until a word in breakWords is consumed, the
     * words run out, or, with isOneLine, one statement is complete. Returns the values separated
     * by top-level commas plus the last pending value, so a, b yields two entries; isArgu makes {
     * start an object literal instead of a block. Returns null when the cursor is already at the
     * end.
     */
    public SJVariable[] parse(SJWord[] words,String[] breakWords,boolean isArgu,boolean isOneLine) throws SJException {
        if(words.length <= _pos)
            return null;
        // Commands waiting for their right operand, each pushed together with a template; command
        // is the innermost one being filled and argument is the latest operand not yet given to a
        // command.
        Stack<SJCommand> commandStack = new Stack<SJCommand>();
        ArrayList<SJVariable> listArgus = new ArrayList<SJVariable>();
        SJCommand command = null; SJVariable argument = null;
        // Set by var so the next bare name is created as a new variable; a ; clears it.
        boolean isVarCommand = false;
        SJCommand forBreakCmd;
        for( ; _pos < words.length; ){
            SJWord word = words[_pos++];
            String strWord = word.getWord();
            // The stop word is consumed, so callers that must see it again step _pos back.
            if(isBreadWord(breakWords,strWord))
                break;
            // break must open a statement and be followed by ;. Outside any loop or switch nothing
            // is emitted.
            if(strWord.equals("break")){
                if(!(command == null && argument == null))
                    throw new SJException("break不能在其他参数后定义",word);
                word = words[_pos++];
                strWord = word.getWord();
                if(!word.getWord().equals(";"))
                    throw new SJException("break后必须是;",word);
                if(_breakCmdStack.size() > 0){
                    forBreakCmd = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                    _commands.add(forBreakCmd);
                    _breakCmdStack.peek().add(forBreakCmd);
                }
                // strWord now holds the ;, so parsing ends here when the caller stops at ; or
                // wants a single statement.
                if(isBreadWord(breakWords,strWord) || isOneLine)
                    break;
            }
            else if(strWord.equals("continue")){
                if(!(command == null && argument == null))
                    throw new SJException("continue不能在其他参数后定义",word);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals(";"))
                    throw new SJException("continue后必须是;",word);
                // The loop decides where this lands: the condition for while, the step for for,
                // the body start for do.
                if(_continueCmdStack.size() > 0){
                    forBreakCmd = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                    _commands.add(forBreakCmd);
                    _continueCmdStack.peek().add(forBreakCmd);
                }
                if(isBreadWord(breakWords,strWord) || isOneLine)
                    break;
            }
            else if(strWord.equals("if")){
                // Lowered as condition steps, a jump if false, the body, and with else a goto over
                // the else body. With 5 steps already: condition at 5 and 6, jump at 7, body 8 and
                // 9, goto at 10, so the jump targets 11 where the else body starts, and the goto
                // targets the step after it.
                if(!(command == null && argument == null))
                    throw new SJException("if不能在其他参数后定义",word);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals("("))
                    throw new SJException("if后必须是()",word);
                // The condition is compiled before the jump is appended, so its steps come first
                // and its single returned variable is what the jump tests.
                SJVariable[] ifRets = parse(words,new String[]{")"},false,false);
                if(ifRets.length != 1)
                    throw new SJException("if()中必须是条件语句，返回一个参数",word);
                SJCommand ifCommand = new SJCommand(new SJVariable(new SJNumber(1)),(short)20,null);
                _commands.add(ifCommand);
                ifCommand.addArgument(ifRets[0]);
                // The body is one statement, or a whole block through the { branch.
                parse(words,null,false,true);
                // An if that ends the script has no word after its body.
                strWord = _pos < words.length ? words[_pos++].getWord() : "";
                if(strWord.equals("else")){
                    SJCommand elseCommand = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                    _commands.add(elseCommand);
                    // Taken after the goto is appended, so a false condition lands on the first
                    // else step.
                    ifCommand.addArgument(new SJVariable(new SJNumber(_commands.size())));
                    parse(words,null,false,true);
                    elseCommand.addArgument(new SJVariable(new SJNumber(_commands.size())));
                }
                else{
                    // A word other than else is put back for the caller; the sentinel used at the
                    // end of the words is not.
                    if(strWord.length() > 0) _pos--;
                    ifCommand.addArgument(new SJVariable(new SJNumber(_commands.size())));
                }
                if(isOneLine)
                    break;
                //finished if
            }
            else if(strWord.equals("switch")){
                if(!(command == null && argument == null))
                    throw new SJException("switch不能在其他参数后定义",word);
                // The switch step is appended only after the subject's steps. It holds the
                // subject, then pairs of case value and body start; bodies are laid out one after
                // another, so a case without break falls into the next.
                SJCommand switchCommand = new SJCommand(new SJVariable(new SJNumber(3)),(short)20,null);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals("("))
                    throw new SJException("switch后必须是()",word);
                SJVariable[] switchArgus = parse(words,new String[]{")"},false,false);
                if(switchArgus.length != 1)
                    throw new SJException("switch()中必须是一个参数",word);
                switchCommand.addArgument(switchArgus[0]);
                _commands.add(switchCommand);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals("{"))
                    throw new SJException("switch()后必须是{",word);
                word = words[_pos++];//case
                strWord = word.getWord();
                // Only breaks collect here; no continue list is pushed for a switch.
                _breakCmdStack.push(new ArrayList<SJCommand>());
                // Index of the default body, or -1 while no default label has appeared.
                int regDefaultAddr = -1;
                while(!strWord.equals("}")){
                    if(!(strWord.equals("case") || strWord.equals("default")))
                        throw new SJException("必须是case或者default",word);
                    if(strWord.equals("case")){
                        word = words[_pos++];
                        strWord = word.getWord();
                        // A label is one word, tried as boolean, string and number, and otherwise
                        // used as a variable name.
                        if(!checkArguName(strWord))
                            throw new SJException("必须是常量或者变量",word);
                        SJVariable caseVar;
                        SJObject caseObj = SJBoolean.parse(strWord);
                        if(caseObj == null){
                            caseObj = SJString.parse(strWord);
                            if(caseObj == null){
                                caseObj = SJNumber.parse(strWord);
                                if(caseObj == null)
                                    caseVar = _variables.createByName(strWord,false);
                                else
                                    caseVar = new SJVariable(caseObj);
                            }
                            else
                                caseVar = new SJVariable(caseObj);
                        }
                        else
                            caseVar = new SJVariable(caseObj);

                        switchCommand.addArgument(caseVar);
                        // This case's body starts at the next step to be appended.
                        switchCommand.addArgument(new SJVariable(new SJNumber(_commands.size())));
                        word = words[_pos++];
                        if(!word.getWord().equals(":"))
                            throw new SJException("必须是:",word);
                        // Stops at the next label or the closing brace, which parse consumes;
                        // stepping back lets the while loop read it again.
                        parse(words,new String[]{"case","default","}"},false,false);
                        _pos--;
                    }
                    else if(strWord.equals("default")){
                        word = words[_pos++];
                        if(!word.getWord().equals(":"))
                            throw new SJException("必须是:",word);
                        // default may appear anywhere among the cases; only its address is
                        // recorded, and it is placed last in the switch step.
                        regDefaultAddr = _commands.size();
                        parse(words,new String[]{"case","default","}"},false,false);
                        _pos--;
                    }
                    word = words[_pos++];
                    strWord = word.getWord();
                }
                // Without default, an unmatched subject continues after the switch.
                if(regDefaultAddr < 0)
                    regDefaultAddr = _commands.size();
                // The null case value marks the default pair and ends the list run scans, so
                // default is taken only after every case has been compared.
                switchCommand.addArgument(null);
                switchCommand.addArgument(new SJVariable(new SJNumber(regDefaultAddr)));
                // Every break in the cases jumps to the first step after the last body.
                ArrayList<SJCommand> breakCmds = _breakCmdStack.pop();
                if(breakCmds.size() > 0) {
                    SJVariable gotoPC = new SJVariable(new SJNumber(_commands.size()));
                    for(SJCommand breakCmd : breakCmds){
                        breakCmd.addArgument(gotoPC);
                    }
                }
                if(isOneLine)
                    break;
                continue;
            }
            else if(strWord.equals("while")){
                if(!(command == null && argument == null))
                    throw new SJException("while不能在其他参数后定义",word);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals("("))
                    throw new SJException("while后必须是()",word);
                // Taken before the condition is compiled, so the back jump and every continue
                // re-run it. With 4 steps: condition at 4, jump if false at 5, body 6 and 7, goto
                // 4 at 8, and the exit and breaks target 9.
                SJVariable gotoVar = new SJVariable(new SJNumber(_commands.size()));
                SJVariable[] whileArgus = parse(words,new String[]{")"},false,false);
                if(whileArgus.length != 1)
                    throw new SJException("while()中必须是条件语句，返回一个参数",word);
                SJCommand cmpCommand = new SJCommand(new SJVariable(new SJNumber(1)),(short)20,null);
                _commands.add(cmpCommand);
                cmpCommand.addArgument(whileArgus[0]);

                // Pushed after the condition, so only breaks and continues in the body belong to
                // this loop.
                _breakCmdStack.push(new ArrayList<SJCommand>());
                _continueCmdStack.push(new ArrayList<SJCommand>());
                parse(words,null,false,true);
                //finished while

                SJCommand gotoCmp = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                gotoCmp.addArgument(gotoVar);
                _commands.add(gotoCmp);
                // Index after the back jump: the loop exit.
                SJVariable cmpSuccess = new SJVariable(new SJNumber(_commands.size()));
                cmpCommand.addArgument(cmpSuccess);

                ArrayList<SJCommand> breakCommands = _breakCmdStack.pop();
                if(breakCommands.size() > 0){
                    for(SJCommand breakCmd : breakCommands){
                        breakCmd.addArgument(cmpSuccess);
                    }
                }
                ArrayList<SJCommand> continueCommands = _continueCmdStack.pop();
                if(continueCommands.size() > 0){
                    for(SJCommand cntnCmd : continueCommands){
                        cntnCmd.addArgument(gotoVar);
                    }
                }
                if(isOneLine)
                    break;
                continue;
            }
            else if(strWord.equals("for")){
                if(!(command == null && argument == null))
                    throw new SJException("for不能在其他参数后定义",word);
                word = words[_pos++];
                strWord = word.getWord();
                if(!strWord.equals("("))
                    throw new SJException("for后必须是()",word);
                // Initialiser, compiled once before the loop; its values are discarded.
                parse(words,new String[]{";"},false,false);
                // Index of the condition's first command, where the jump back goes.
                SJVariable cmpVar = new SJVariable(new SJNumber(_commands.size()));
                // The condition must yield exactly one value, so an empty middle part is rejected.
                SJVariable[] forCompare = parse(words,new String[]{";"},false,false);
                if(forCompare.length != 1)
                    throw new SJException("for()中第二个分号前必须是条件语句",word);
                SJCommand cmpCommand = new SJCommand(new SJVariable(new SJNumber(1)),(short)20,null);
                _commands.add(cmpCommand);
                cmpCommand.addArgument(forCompare[0]);

                // the step expression is compiled now but moved behind the loop body
                int posForOpt = _commands.size();
                parse(words,new String[]{")"},false,false);
                // Steps at 12 to 14 give sizeForOpt 3; the backward loop removes from the end, so
                // lower indices stay valid, and i - posForOpt keeps forOptCmds in their original
                // order.
                int sizeForOpt = _commands.size() -posForOpt;
                SJCommand[] forOptCmds = new SJCommand[sizeForOpt];
                for(int i=_commands.size()-1;i>=posForOpt;i--){
                    forOptCmds[i-posForOpt] = _commands.get(i);
                    _commands.remove(i);
                }
                // Pushed only after the step is moved out, so the body's breaks and continues
                // register here.
                _breakCmdStack.push(new ArrayList<SJCommand>());
                _continueCmdStack.push(new ArrayList<SJCommand>());
                parse(words,null,false,true);//finished For
                // continue goes to the step commands, which are re-appended here
                SJVariable stepVar = new SJVariable(new SJNumber(_commands.size()));
                for(int i=0;i<sizeForOpt;i++){
                    _commands.add(forOptCmds[i]);
                }
                // Placed after the re-appended step, so each iteration runs body, step, then
                // condition.
                SJCommand gotoCmp = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                gotoCmp.addArgument(cmpVar);
                _commands.add(gotoCmp);
                // Exit index, used by the false condition and by every break.
                SJVariable gotoSuccess = new SJVariable(new SJNumber(_commands.size()));
                cmpCommand.addArgument(gotoSuccess);
                ArrayList<SJCommand> breakCommands = _breakCmdStack.pop();
                if(breakCommands.size() > 0){
                    for(SJCommand breakCmd : breakCommands){
                        breakCmd.addArgument(gotoSuccess);
                    }
                }
                ArrayList<SJCommand> continueCommands = _continueCmdStack.pop();
                if(continueCommands.size() > 0){
                    for(SJCommand cntnCmd : continueCommands){
                        cntnCmd.addArgument(stepVar);
                    }
                }
                if(isOneLine)
                    break;
                continue;
            }
            else if(strWord.equals("do")){
                if(!(command == null && argument == null))
                    throw new SJException("while不能在其他参数后定义",word);
                // Body start: target of the closing conditional jump and of every continue.
                SJVariable startVar = new SJVariable(new SJNumber(_commands.size()));
                _breakCmdStack.push(new ArrayList<SJCommand>());
                _continueCmdStack.push(new ArrayList<SJCommand>());
                parse(words,null,false,true);//finished do
                // After the body the words must be while and (; the condition is compiled after
                // the body, so its steps come last.
                word = words[_pos++];
                if(!word.getWord().equals("while"))
                    throw new SJException("应该是while",word);
                word = words[_pos++];
                if(!word.getWord().equals("("))
                    throw new SJException("while后必须是()",word);
                SJVariable[] whileArgus = parse(words,new String[]{")"},false,false);
                if(whileArgus.length != 1)
                    throw new SJException("while()中必须是条件语句，返回一个参数",word);
                // Opcode 0 jumps back to the start while the condition holds; a false one falls
                // through to the exit.
                SJCommand cmpCommand = new SJCommand(new SJVariable(new SJNumber(0)),(short)20,null);
                _commands.add(cmpCommand);
                cmpCommand.addArgument(whileArgus[0]);
                cmpCommand.addArgument(startVar);
                // Skips the one word after the closing parenthesis without checking it.
                _pos++;

                // Exit index for breaks, just after the conditional jump.
                SJVariable cmpRetVar = new SJVariable(new SJNumber(_commands.size()));
                ArrayList<SJCommand> breakCommands = _breakCmdStack.pop();
                if(breakCommands.size() > 0){
                    for(SJCommand breakCmd : breakCommands){
                        breakCmd.addArgument(cmpRetVar);
                    }
                }
                ArrayList<SJCommand> continueCommands = _continueCmdStack.pop();
                if(continueCommands.size() > 0){
                    for(SJCommand cntnCmd : continueCommands){
                        cntnCmd.addArgument(startVar);
                    }
                }
                continue;
            }
            else if(strWord.equals("return")){
                // The value is parsed up to ;, which that call consumes; no value gives a null
                // argument, and two comma-separated values are rejected.
                SJCommand rtnCommand = new SJCommand(new SJVariable(new SJNumber(4)),(short)20,null);
                SJVariable[] rtnRets = parse(words,new String[]{";"},true,false);
                if(rtnRets.length>1)
                    throw new SJException("return后只能有一个参数",word);
                rtnCommand.addArgument(rtnRets.length == 0 ? null : rtnRets[0]);
                _commands.add(rtnCommand);
                if(isOneLine)
                    break;
                // Puts the ; back when the caller stops at ;, so the caller ends its own
                // statement.
                if(isBreadWord(breakWords,";"))
                    _pos--;
                continue;
            }
            else if(strWord.equals("function")){
                // The next word is ( for an anonymous function, or a name that must be followed by
                // (.
                SJWord elseword = words[_pos++];
                String functionName = elseword.getWord();
                SJCommand assignCommand;
                if(functionName.equals("(")){
                    assignCommand = null;
                }
                else{
                    if(!checkArguName(functionName))
                        throw new SJException("功能名称不正确",elseword);
                    SJVariable functionName_variable = _variables.createFunctionByName(functionName);
                    word = words[_pos++];
                    strWord = word.getWord();
                    if(!strWord.equals("("))
                        throw new SJException("功能后必须是()",word);
                    // A named function becomes an assignment step to its name, appended before the
                    // body is parsed; the function value is added as its second argument.
                    assignCommand = new SJCommand(_variables.findByName("=",false),(short)2,_variables.NewTemplate());
                    assignCommand.addArgument(functionName_variable);
                    _commands.add(assignCommand);
                }
                SJFunction function = new SJFunction(_variables.getGlobalNameIndex());
                // SJFunction parses its own parameter list and body starting at the (, and returns
                // where parsing resumes.
                _pos = function.parse(words,_pos-1);

                // An anonymous function stays as the pending operand, so it can be assigned or
                // passed like any value.
                argument = new SJVariable(function);
                if(assignCommand != null){
                    assignCommand.addArgument(argument);
                    argument = null;
                }
                if( isOneLine )
                    break;
                continue;
            }
            else if(strWord.equals(";")  || strWord.equals(",")){
                // A statement or comma boundary reduces every pending command: each gets the
                // current operand, is appended, and its return value becomes the operand of the
                // next outer command. For a = b + c, + gets c and is appended first, then = gets
                // the sum.
                for(; command != null; ) {
                    if(argument != null)
                        command.addArgument(argument);
                    argument = command.getRetValue();
                    _commands.add(command);
                    // Hands on the index just past the appended step.
                    command.linkCommandAddArgument(_commands.size());
                    if(commandStack.size() > 0){
                        command = commandStack.pop();
                        _variables.PopTemplate();
                    }
                    else
                        command = null;
                }
                // On ; the final value is dropped; on , it becomes one entry of the result, as in
                // argument lists.
                if(strWord.equals(";")) {
                    if(isOneLine) break;
                    isVarCommand = false;
                }
                else
                    listArgus.add(argument);
                argument = null;
            }
            else if(strWord.equals("var")){
                if(!(command == null && argument == null))
                    throw new SJException("var不能在其他参数后定义",word);
                // var emits nothing; it only changes how the next name is created.
                isVarCommand = true;
            }
            else if(strWord.equals("{")){
                if(isVarCommand && command == null)
                    throw new SJException("var后必须是变量",word);
                // Outside an operand and argument context, { opens a block compiled inline up to
                // the matching }.
                if(command == null && !isArgu){
                    parse(words,new String[]{"}"},false,false);
                    command = null;
                    if(isOneLine) break;
                }
                else{
                    // Otherwise it is an object literal: each key is followed by : and one value,
                    // and a repeated key keeps the later value.
                    HashMap<String,SJVariable> nameList = new HashMap<String,SJVariable>();
                    for( ; _pos < words.length;){
                        word = words[_pos++];
                        strWord = word.getWord();
                        if(strWord.equals("}"))
                            break;
                        if(strWord.equals(","))
                            continue;
                        // Quotes are stripped only when the same quote opens and closes the word,
                        // so 'a' and "a" both give the key a.
                        if ( strWord.length() >= 2 )
                            if((strWord.charAt(0) == '\"' && strWord.charAt(strWord.length()-1) == '\"') ||
                                    (strWord.charAt(0) == '\'' && strWord.charAt(strWord.length()-1) == '\''))
                                strWord = strWord.substring(1,strWord.length()-1);
                        if(!checkArguName(strWord))
                            throw new SJException("Json格式错误的键值",word);
                        SJWord nextWord = words[_pos++];
                        if(!nextWord.getWord().equals(":"))
                            throw new SJException("Json格式必须是:",nextWord);
                        // The value runs to , or }, with isArgu so a nested { is another literal;
                        // stepping back lets this loop see the terminator, skipping , and stopping
                        // on }.
                        SJVariable[] nextWordRets = parse(words,new String[]{",","}"},true,false);
                        _pos--;
                        if(nextWordRets.length != 1)
                            throw new SJException("Json格式:后必须有一个参数或值",nextWord);
                        nameList.put(strWord,nextWordRets[0]);
                    }
                    argument = new SJVariable(new SJDictionary(nameList));
                }
            }
            else if(strWord.equals("new")){
                // The class name must already be known as a variable.
                SJWord thisword = words[_pos++];
                String objectName = thisword.getWord();
                SJVariable objectFuncVar = this.getVariables().findByName(objectName,false);
                if(objectFuncVar == null)
                    throw new SJException("没有找到类名",thisword);
                thisword = words[_pos++];
                if(!thisword.getWord().equals("("))
                    continue;
                SJVariable[] newArgus = parse(words,new String[]{")"},false,false);
                // Opcode 5 with a fresh return variable; its arguments are the class variable
                // followed by the constructor arguments, and run stores the created instance in
                // that return variable.
                SJCommand newCommand = new SJCommand(new SJVariable(new SJNumber(5)),(short)0x11,new SJVariable(null));
                newCommand.addArgument(objectFuncVar);
                if(newArgus != null){
                    for(int i=0;i<newArgus.length;i++)
                        newCommand.addArgument(newArgus[i]);
                }
                _commands.add(newCommand);
                // The new object is the operand for whatever follows, such as a member access.
                argument = newCommand.getRetValue();
            }
            else{
                // The flag is true when an operand or a closing ) or ] comes before the word,
                // which makes + and - binary (13). Otherwise they are unary (15). 0x7FFF means the
                // word is not an operator and is taken as an operand.
                String prevWord = _pos > 1 ? words[_pos - 2].getWord() : "";
                short priority = operatorPriority(strWord,(argument != null || prevWord.equals(")") || prevWord.equals("]")));
                if(priority == 0x7FFF){
                    // Two operands in a row, as in a b, are rejected.
                    if(argument != null)
                        throw new SJException("两个参数没有操作数",word);
                    // Tried as boolean, string, number and regular expression; anything else is a
                    // name, created as new only after var and only with no command pending, so in
                    // var a = b only a is new.
                    SJObject gobject = SJBoolean.parse(strWord);
                    if(gobject == null){
                        gobject = SJString.parse(strWord);
                        if(gobject == null){
                            gobject = SJNumber.parse(strWord);
                            if(gobject == null){
                                gobject = SJRegExp.parse(strWord);
                                if(gobject == null)
                                    argument = _variables.createByName(strWord,(command!=null?false : isVarCommand));
                                else
                                    argument = new SJVariable(gobject);
                            }
                            else
                                argument = new SJVariable(gobject);
                        }
                        else
                            argument = new SJVariable(gobject);
                    }
                    else
                        argument = new SJVariable(gobject);
                }
                else{
                    SJVariable[] values = null;
                    // Assignment to a member or index rewrites the pending access: for a.b = c the
                    // pending . holding a gets b and becomes .= with priority 2, and c is added
                    // when the statement ends. A plain a = b reaches here with no command pending
                    // and takes the general path.
                    if(strWord.equals("=") && command != null){
                        String operator = command.getFunction().getName();
                        if(operator.equals(".")){
                            command.reset(_variables.createByName(".=",false),(short)2);
                            if(argument != null)
                                command.addArgument(argument);
                            argument = null;
                            continue;
                        }
                        else if(operator.equals("[]")){
                            command.reset(_variables.createByName("[]=",false),(short)2);
                            continue;
                        }
                        else{
                            throw new SJException("左操作数错误",word);
                        }
                    }
                    // The bracketed list is compiled first; grouping, calls, indexing and array
                    // literals all use it.
                    if(strWord.equals("(") || strWord.equals("[")){
                        values = parse(words,new String[]{strWord.equals("(")?")":"]"},true,false);
                    }
                    SJVariable defVaribable = null;
                    // Reduces pending commands of equal or higher priority, which makes one level
                    // left-associative: in a - b + c the - step is appended before + is created.
                    while( (command != null) && (priority <= command.getPriority()) ){
                        // A pending ? is not reduced by another ?, and a : completes the true
                        // branch instead of reducing it.
                        if(command.getFuncName().getWord().equals("?")){
                            if(strWord.equals("?"))
                                break;
                            else if(strWord.equals(":")){
								if(argument != null)
									command.addArgument(argument);
                                _commands.add(command);
                                // size()+1 skips the goto that the : branch below appends next, so
                                // a false condition lands on the false branch.
                                command.linkCommandAddArgument(_commands.size()+1);
                                command = null;
                                argument = null;
                                break;
                            }
                        }
                        if(argument != null)
                            command.addArgument(argument);
                        _commands.add(command);
                        command.linkCommandAddArgument(_commands.size());
                        argument = command.getRetValue();
                        // After a . is reduced its object is kept as the receiver, so a.f(x) calls
                        // f with a as this.
                        defVaribable = command.getFuncName().getWord().equals(".") ? command.getArguments()[0] : null;
                        if(commandStack.size() > 0){
                            command = commandStack.pop();
                            _variables.PopTemplate();
                        }
                        else
                            command = null;
                    }
                    // With no operand in front, ( is grouping and [ an array literal; a group
                    // holding two values is rejected.
                    if(argument == null){
                        if(strWord.equals("(")){
                            if( values.length > 1 )
                                throw new SJException("小括号内定义多个参数",word);
                            else if(values.length == 1)
                                argument = values[0];
                            continue;
                        }
                        else if( strWord.equals("[")){
                            argument = new SJVariable(new SJArray(values));
                            continue;
                        }
                    }
                    // The pending command waits on the stack with its own template while the new
                    // operator takes the current operand; : is accepted only when the pending
                    // command is ?.
                    if(command != null){
                        if(strWord.equals(":")){
                            if(!command.getFuncName().getWord().equals("?")){
                                throw new SJException("前面必须要有?",word);
                            }
                        }else{
                            commandStack.push(command);
                            _variables.PushTemplate();
                            command = null;
                        }
                    }
                    if(command == null){
                        SJVariable function;
                        // A call takes the operand before ( as the function, with priority 18 so
                        // it binds tighter than any binary operator.
                        if(strWord.equals("(")){
                            command = new SJCommand(argument,(short)18,_variables.NewTemplate());
                            command.setFuncName(word);
                            command.setThisArgument(defVaribable);
							for(int i=0;i<values.length;i++)
								command.addArgument(values[i]);
                        }
                        else if(strWord.equals("[")) {
                            // Indexing takes exactly one expression; object and index are the two
                            // arguments.
                            if(values.length != 1)
                                throw new SJException("[]中只能有一个参数",word);
                            function = _variables.createByName("[]",false);
                            command = new SJCommand(function,(short)18,_variables.NewTemplate());
                            command.setFuncName(word);
                            command.addArgument(argument);
                            command.addArgument(values[0]);
                        }
                        else if(strWord.equals("||")) {
                            // || appends a jump if true on the left value before the right side's
                            // steps are compiled; the command that follows is created with that
                            // jump and holds the left value first. && below does the same with a
                            // jump if false.
                            SJCommand ifcmd = new SJCommand(new SJVariable(new SJNumber(0)),(short)20,null);
                            _commands.add(ifcmd);
                            ifcmd.addArgument(argument);
                            command = new SJCommand(_variables.findByName("=",false),priority,_variables.NewTemplate(),ifcmd);
                            command.setFuncName(word);
                            command.addArgument(argument);
                        }
                        else if(strWord.equals("&&")) {
                            SJCommand ifcmd = new SJCommand(new SJVariable(new SJNumber(1)),(short)20,null);
                            _commands.add(ifcmd);
                            ifcmd.addArgument(argument);
                            command = new SJCommand(_variables.findByName("=",false),priority,_variables.NewTemplate(),ifcmd);
                            command.setFuncName(word);
                            command.addArgument(argument);
                        }
                        else if(strWord.equals("?")) {
                            // ? appends a jump if false on the condition and pushes a template
                            // that the : branch pops again.
                            SJCommand ifcmd = new SJCommand(new SJVariable(new SJNumber(1)),(short)20,null);
                            _commands.add(ifcmd);
                            ifcmd.addArgument(argument);
                            _variables.PushTemplate();
                            command = new SJCommand(_variables.findByName("=",false),priority,_variables.NewTemplate(),ifcmd);
                            command.setFuncName(word);
                            command.addArgument(argument);
                        }
                        else if(strWord.equals(":")) {
                            // : appends a goto, created with the command that follows, so the true
                            // branch can jump over the false one; the template pushed at ? is
                            // popped before this command takes its return variable, which becomes
                            // its first argument.
                            SJCommand ifcmd = new SJCommand(new SJVariable(new SJNumber(2)),(short)20,null);
                            _commands.add(ifcmd);
                            _variables.PopTemplate();
                            command = new SJCommand(_variables.findByName("=",false),priority,_variables.NewTemplate(),ifcmd);
                            command.addArgument(command.getRetValue());
                            command.setFuncName(word);
                        }
                        else{
                            if(strWord.equals("["))
                                strWord = "[]";
							else if(strWord.equals("."))
								_variables.SetTemplatePos(argument);
                            // Other operators are looked up by their text; for . the object is
                            // first passed to SetTemplatePos.
                            function = _variables.findByName(strWord,false);
                            command = new SJCommand(function,priority,_variables.NewTemplate());
                            command.setFuncName(word);
                            command.addArgument(argument);
                        }
                        argument = null;
                    }
                }
            }
        }// end of for
        // At the end of the words or a stop word, pending commands are reduced as at ; and the
        // last value joins the result.
        for(; command != null; ){
            if(argument != null)
                command.addArgument(argument);
            _commands.add(command);
            command.linkCommandAddArgument(_commands.size());
            argument = command.getRetValue();
            if(commandStack.size() > 0){
                command = commandStack.pop();
                _variables.PopTemplate();
            }
            else
                command = null;
        }
        if(argument != null)
            listArgus.add(argument);
        return listArgus.toArray(new SJVariable[0]);
    }
    /**
     * Interprets the steps in order against one instance. A non-NaN number in a step's function
     * slot is an opcode handled here; operator and script functions are called and their result
     * stored in the step's return variable. Returns the value of the first return step reached,
     * otherwise the last call's result, or null when nothing was called.
     */
    public SJObject run(SJVarInstances instance, SJObject thisArgument) throws Exception {
        SJObject ret = null;
        for(int i=0;i<_commands.size();i++){
            SJCommand command = _commands.get(i);
            SJObject variable = instance.getVariable(command.getFunction()) ;
            // An empty function slot is filled with an operator function named from the table and
            // cached in the instance, so later passes find it directly.
            if( variable == null){
                variable = new SJOperatorFunction(_variables.findNameByIndex(command.getFunction()));
                instance.setVariable( command.getFunction(),variable);
            }
            if(variable instanceof SJNumber && !Double.isNaN(((Double)variable.getValue()).doubleValue()) ){
                int cmd = DataTypeConv.ToInt(variable.getValue());
                int addr;
                SJObject obj;
                switch (cmd){
                    case 0://jump if true
                    {
                        if(!SJObject.isTrue(instance.getVariable(command.getArguments()[0])))
                            break;
                        obj = instance.getVariable(command.getArguments()[1]);
                        if(!(obj instanceof SJNumber))
                            break;
                        addr = DataTypeConv.ToInt(obj.getValue());
                        // Subtracting one offsets the loop increment, so target 9 continues at
                        // step 9. A target that is not a number leaves execution on the next step.
                        i = addr-1;
                    }
                    break;
                    case 1://jump if false
                    {
                        if( SJObject.isTrue(instance.getVariable(command.getArguments()[0])) )
                            break;
                        obj = instance.getVariable(command.getArguments()[1]);
                        if(!(obj instanceof SJNumber))
                            break;
                        addr = DataTypeConv.ToInt(obj.getValue());
                        i = addr-1;
                    }
                    break;
                    case 2://goto
                        obj = instance.getVariable(command.getArguments()[0]);
                        if(!(obj instanceof SJNumber))
                            break;
                        addr = DataTypeConv.ToInt(obj.getValue());
                        i = addr-1;
                        break;
                    case 3://switch
                        // arguments: value, then pairs of <case value, position>, ending with <null, default position>
                        SJObject switchInstance = instance.getVariable(command.getArguments()[0]);
                        // Pairs are scanned from index 1; numbers compare numerically, other
                        // values by their string forms, or numerically when both strings parse as
                        // numbers. The null pair ends the scan with the default address.
                        int position_switch = -1;
                        boolean matched = false;
                        for(int j=1;j<command.getArguments().length;j=j+2){
                            SJVariable caseValueVar = command.getArguments()[j];
                            SJObject caseValueObj = instance.getVariable(command.getArguments()[j+1]);
                            if(caseValueVar == null){
                                position_switch = DataTypeConv.ToInt(caseValueObj.getValue());
                                matched = true;
                                break;
                            }
                            else{
                                SJObject caseInstance = instance.getVariable(caseValueVar);
                                if(switchInstance instanceof SJNumber && caseInstance instanceof SJNumber){
                                    if(((Double)switchInstance.getValue()).doubleValue() == ((Double)caseInstance.getValue()).doubleValue()
                                        ){
                                        position_switch = DataTypeConv.ToInt(caseValueObj.getValue());
                                        matched = true;
                                        break;
                                    }
                                }
                                else{
                                    String ws = switchInstance.toString();
                                    String bs = caseInstance.toString();
                                    if(ws.equals(bs) || (SJNumber.isNumber(ws) && SJNumber.isNumber(bs) && DataTypeConv.ToDouble(ws) == DataTypeConv.ToDouble(bs)) ){
                                        position_switch = DataTypeConv.ToInt(caseValueObj.getValue());
                                        matched = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Without a match the next step runs; a switch compiled by parse always
                        // ends in the null pair, which matches.
                        if(matched)
                            i = position_switch-1;
                        break;
                    case 4://return
                        // Ends this run at once; a return without value reads the null argument.
                        return (instance.getVariable(command.getArguments()[0]));
                    case 5://new
                    {
                        // Arguments after the first are copied into a new array and passed with
                        // the return variable's current value to the class object's
                        // createInstance; its result replaces that variable.
                        SJObject op1 = instance.getVariable(command.getArguments()[0]);
                        SJObject ret1 = instance.getVariable(command.getRetValue());
                        SJVariable[] argu2=new SJVariable[0];
                        if(command.getArguments().length>1){
                            argu2 = new SJVariable[command.getArguments().length - 1];
                            for (int j = 1; j < command.getArguments().length; j++)
                                argu2[j - 1] = command.getArguments()[j];
                        }
                        instance.setVariable(command.getRetValue(),op1.createInstance(instance,ret1,argu2));
                    }
                    default:
                        break;
                }
            }
            else if(variable instanceof SJOperatorFunction){
                // Operator functions receive the outer this unchanged.
                ret = ((SJOperatorFunction)variable).execute(instance,thisArgument,command.getArguments());
                instance.setVariable(command.getRetValue(),ret);
            }
            else if(variable instanceof SJFunction){
                // A call compiled from a.f(...) passes a's value as this; other calls inherit the
                // outer this.
                ret = ((SJFunction)variable).execute(instance,(command.getThisArgument() == null ?thisArgument : instance.getVariable(command.getThisArgument())),command.getArguments());
                instance.setVariable(command.getRetValue(),ret);
            }
            else if(variable instanceof SJNumber){
                // A number or string in the function slot acts as a conversion of the first
                // argument, giving 0 or an empty string when there is none.
                double val = command.getArguments().length > 0 ? DataTypeConv.ToDouble(instance.getVariable(command.getArguments()[0]).getValue()) : 0 ;
                instance.setVariable(command.getRetValue(),new SJNumber(val));
            }
            else if(variable instanceof SJString){
                String val = command.getArguments().length > 0 ? instance.getVariable(command.getArguments()[0]).getValue().toString() : "";
                instance.setVariable(command.getRetValue(),new SJString(val));
            }
        }
        return ret;
    }
    /**
     * Builds a fresh instance from the arguments and this object, lets the optional initialiser
     * fill it, runs the program and returns the instance rather than a return value, keeping it in
     * _instance.
     */
    public SJVarInstances run(ArrayList<SJObject> arguments, SJObject thisObject, SJProgramInitVariables thisPrototypebject) throws Exception {
        SJVarInstances ret = _instance = _variables.newInstance(arguments,thisObject);
        if(thisPrototypebject != null)
            thisPrototypebject.initVariableds(ret);
        run(_instance,thisObject);
        return _instance;
    }
    /**
     * Evaluates expString with the eval function held by the last instance, using _thath as this;
     * the cast fails if eval holds anything other than an SJFunction.
     */
    public SJObject excuteFunction(SJObject _thath,String expString) throws Exception {
        if(_instance == null)
            return null;
        SJFunction eval = (SJFunction)_instance.getVariable(this.getVariables().findByName("eval",false));
        SJVariable[] arg = new SJVariable[]{new SJVariable(new SJString(expString))};
        return eval.execute(_instance,_thath,arg);
    }
    @Override
    public SJObject createInstance(SJVarInstances _instance, SJObject context,SJVariable[] arguments){
        try {
            return run(_instance,context);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Lists one step per line as index:return = function(arguments), leaving out the return part
     * when there is none and printing null for empty arguments such as a switch's default marker.
     */
    public String toSouce(){
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<_commands.size();i++) {
            if( i>0 )
                sb.append("\n");
            SJCommand command = _commands.get(i);
            SJVariable retValue = command.getRetValue();
            if(retValue == null)
                sb.append(String.format("%d:%s(",i,command.getFunction().getName()));
            else
                sb.append(String.format("%d:%s = %s(",i,retValue.getName(),command.getFunction().getName()));
            for(int j=0;j<(command.getArgumentNumber());j++){
                if(j>0)
                    sb.append(",");
                SJVariable argu = command.argumentBy(j);
                sb.append(argu == null ? "null" : argu.getName());
            }
            sb.append(")");
        }
        return sb.toString();
    }
    @Override
    public String toString() {
        return "{\n" + toSouce() + "}\n";
    }

    @Override
    public SJObject clone() {
        return this;
    }
}
