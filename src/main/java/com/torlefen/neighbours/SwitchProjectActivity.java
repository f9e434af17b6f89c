/*
 * Shows the user's projects in a list and returns the one they tap to the calling activity. onInit
 * sets the layout and creates an anonymous MainService. It then issues FocusProjectLists. The
 * service's InvokeResult callback parses the reply into prjlists, binds it to the ListView through
 * an SJsonAdapter and installs a click handler. A tap puts the row's region and project IDs into a
 * result Intent with RESULT_OK and finishes the activity.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.control.SJsonAdapter;
import com.torlefen.data.DataTypeConv;
import com.torlefen.data.SJson;
import com.torlefen.neighbours.service.MainService;

public class SwitchProjectActivity extends PageActivity {

	/**
	 * Set once the list reply arrives. FillContent and the click handler both index into it by
	 * list position, so it must be the same object the adapter was built from.
	 */
	SJson prjlists = null;
	
	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.activity_select_value);
		bHaveBackButton = true;
		MainService service = new MainService(deviceUniqueId, getMobile()){

			@Override
			protected void InvokeResult(String cmd, Object data) {
				String sdata = data.toString();
				if(cmd.equals("FocusProjectLists")){
					prjlists =SJson.parseFrom(sdata);
					// When parsing gives null, the method returns before any adapter is set, so
					// the list stays empty.
					if(prjlists == null)
						return;
					SJsonAdapter sa = new SJsonAdapter(SwitchProjectActivity.this, prjlists){

						@Override
						protected int getInflateID(int position, SJson item) {
							return R.layout.list_value;
						}

						@Override
						protected void FillContent(int position, View item,
								ViewGroup list, SJson value) {
							TextView pjName = (TextView) item.findViewById(R.id.value);
							// The "名称" value is read from prjlists at this position rather than
							// from the value argument.
							pjName.setText(prjlists.get(position).getValue("名称"));
							
						}
						
						@Override
						protected String defaultColumn(int position){
							return "ID";
						}
						
					};
					ListView lv = (ListView) findViewById(R.id.lists);
					lv.setAdapter(sa);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							Intent rt = new Intent();
							SJson oi = prjlists.get(position);
							// The "服务器ID" and "项目ID" values become ints through DataTypeConv.ToInt
							// and are returned as the "regionID" and "projectID" extras.
							int rid =  DataTypeConv.ToInt( oi.getValue("服务器ID"));
							int pid = DataTypeConv.ToInt(oi.getValue("项目ID"));
							rt.putExtra("regionID", rid);
							rt.putExtra("projectID", pid);
							SwitchProjectActivity.this.setResult(RESULT_OK, rt);
							finish();
						}
					});
				}
			}
			
		};
		// The password is assigned before the request is issued. Its reply comes back through
		// InvokeResult above.
		service.password = getPassword();
		service.FocusProjectLists();
		
	}

	@Override
	protected boolean OnMessage(String jsdata) {
		return false;
	}

}
