/*
 * A Button that carries a link ID, flag bits, a script and a value for its caller; hasAudit tests
 * one flag bit.
 */
package com.torlefen.control;

import android.content.Context;
import android.widget.Button;

/**
 * 流程操作按钮
 */
public class WorkflowButton extends Button {
    public int linkID ;
    public int flag ;
    public String script ;
    public int value ;
    public WorkflowButton(Context context) {
        super(context);
    }
    public boolean hasAudit(){
        return (flag & 0x20)>0;
    }
 }
