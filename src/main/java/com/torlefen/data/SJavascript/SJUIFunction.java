/*
 * Shows alert and confirm dialogs for script calls and makes execute wait until the user answers.
 * execute builds a dialog that cannot be cancelled, shows it, and then runs Looper.loop on the
 * calling thread. Each button handler dismisses the dialog and quits the looper held in _looper,
 * which ends that loop. The confirm handlers store a true or false SJBoolean in retValue before
 * quitting, and execute returns that field.
 */
package com.torlefen.data.SJavascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

public class SJUIFunction extends SJFunction {

	private Context _context;
	private Looper _looper = null;
	/**
	 * Kept in a field so that the anonymous button handlers can set it. It is not reset at the
	 * start of execute.
	 */
	private SJObject retValue = null;
	private int _index;
	public SJUIFunction(String funcName, Context context) {
		super(null);
		// Any other name leaves _index at 0, so execute shows no dialog and just returns retValue.
		if(funcName.equals("alert")) _index = 1;
		else if(funcName.equals("confirm")) _index = 2;
		_context = context;
	}

	@Override
	public SJObject execute(SJVarInstances instances, SJObject thisVar,
			SJVariable[] args) throws Exception {
		SJObject var1;
		switch(_index)
		{
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			var1 = instances.getVariable(args[0]);
			builder.setMessage(var1.toString());
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(_looper != null) {
						_looper.quit();
					}
				}
			});
			AlertDialog alertDialog = builder.create();
			// Outside touches and the back key must not close the dialog, because only the button
			// handlers end the nested loop.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
			try {
				// The handler quits the looper stored here, and that quit is what makes the
				// blocking Looper.loop call below return. Meanwhile, the loop keeps handling
				// events, so the dialog's clicks are still delivered.
				_looper = Looper.getMainLooper();
				Looper.loop();				
			} catch (Exception e) {
			}
			// Cleared after the loop ends, so a handler that runs later skips its quit call.
			_looper = null;
			break;
		case 2:
			builder = new AlertDialog.Builder(_context);
			var1 = instances.getVariable(args[0]);
			builder.setMessage(var1.toString());
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before quit, so the value is already in place when Looper.loop returns
					// and execute reads it.
					retValue = new SJBoolean(true);
					dialog.dismiss();
					if(_looper != null) {
						_looper.quit();
					}
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					retValue = new SJBoolean(false);
					dialog.dismiss();
					if(_looper != null) {
						_looper.quit();
					}
				}
			});
			alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
			try {
				_looper = Looper.getMainLooper();
				Looper.loop();				
			} catch (Exception e) {
			}
			_looper = null;
			break;
		}
		return retValue;
	}

}
