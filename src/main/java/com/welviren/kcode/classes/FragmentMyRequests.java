/*
 * Shows the current user's own requests in a list fetched from a SOAP service and lets each one be
 * deleted. Each onResume resets Globals.lastExternalRequestTs, refreshes the main bar counters and
 * runs GetMyRequestTask, which loads the shared requests list off the UI thread and then wraps it
 * in a new MyRequestAdapter. Tapping a row's remove area starts DeleteRequestTask, which deletes
 * on the server and then removes the same object from that list. setContext and setActivity must
 * be called before the fragment resumes, since credentials, toasts and progress dialogs go through
 * them.
 */
package com.welviren.kcode.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.activities.NotificationsRequestActivity;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FragmentMyRequests extends ListFragment {
	Context context;
	Activity activity;
	private ListView list;
	List<JsonRequestResponse> requests;
	MyRequestAdapter adapter;
	
	
	MainBar mainBar = null;
	public void setMainBar(MainBar mainBar) {
		this.mainBar=mainBar;
	}
	public FragmentMyRequests() {
		
	}
	public void setContext(Context context){
		this.context = context;
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Returns the context passed to setContext, not the host's, so it is null until that call;
	 * both tasks read credentials and show toasts through it.
	 */
	@Override
	public Context getContext(){
		return this.context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStop() {		
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.notification_fragment_list, null);
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		Globals.lastExternalRequestTs = 0;
		// A failure here, including a null mainBar when setMainBar was never called, is only
		// printed so the request list still loads.
		try{mainBar.updateCounters();}catch(Exception e){e.printStackTrace();}
		
		list = getListView();
		
		new GetMyRequestTask().execute();		
	}
	
	
	public class GetMyRequestTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;		
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// Runs off the UI thread and writes the shared requests field; any exception
				// yields "" and keeps the previous list, which may be null.
				requests = SoapServices.getMyRequests(Globals.getUsername(getContext()), Globals.getPassword(getContext()));
				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		@Override
		protected void onCancelled() {			
			// onPostExecute does not run after cancellation, so the progress dialog is closed
			// here.
			dialog.cancel();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {			
			if(isCancelled()) {
				return;
			}
			dialog.cancel();
			// A failed fetch still builds an adapter after the toast, over the previous list or an
			// empty one, so the list is still shown.
			if(result.equals("")){
				Toast.makeText(getContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();	
			}
			if(requests == null){
				requests = new ArrayList<JsonRequestResponse>();
			}
			adapter = new MyRequestAdapter(getContext(),R.layout.notification_myrequests_line, R.id.editText, requests);
			if(list != null){
				list.setAdapter(adapter);
			}
		}
		
		@Override
		protected void onPreExecute() {			
			// The dialog is built on the activity given through setActivity, which must be set
			// before the task starts.
			dialog = new ProgressDialog(activity);			
			dialog.setTitle(R.string.loading);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * "OK" means deleted; "" marks a ConnectionException and gives the connection toast, while
	 * "KO" marks any other failure and gives the generic error toast.
	 */
	public class DeleteRequestTask extends AsyncTask<JsonRequestResponse, Void, String> {
		ProgressDialog dialog;
		JsonRequestResponse request;		
		@Override
		protected String doInBackground(JsonRequestResponse... arg0) {
			try {
				this.request = arg0[0];
				SoapServices.deleteMyRequest(Globals.getUsername(getContext()), Globals.getPassword(getContext()), request.request_id);
				return "OK";
			} catch (ConnectionException e) {
				e.printStackTrace();
				return "";
			} catch (Exception e) {				
				return "KO";
			}
		}
		
		@Override
		protected void onCancelled() {			
			dialog.cancel();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {			
			dialog.cancel();
			if(result.equals("")){
				Toast.makeText(getContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();	
			}else if(result.equals("KO")){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}else {
				// Removes the first element equal to the request from the list the adapter wraps,
				// then notifies it, so the row disappears without a new fetch.
				requests.remove(request);
				adapter.notifyDataSetChanged();
			}			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {			
			dialog = new ProgressDialog(activity);			
			dialog.setTitle(R.string.loading);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
			super.onPreExecute();
		}
	}
	
	public class MyRequestAdapter extends ArrayAdapter<JsonRequestResponse>{
		public MyRequestAdapter(Context context, int resource,
				int textViewResourceId, List<JsonRequestResponse> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {			
			NotificationsRequestActivity.ViewHolder holder;
			View v = null;
			
			// A new row is inflated and its views looked up once, with the holder kept in the
			// view's tag; a recycled row reuses that holder.
			if(view == null){
				LayoutInflater inflater = getActivity().getLayoutInflater();
				v = inflater.inflate(R.layout.notification_myrequests_line, parent, false);
				holder = new NotificationsRequestActivity.ViewHolder();				
				holder.text = (TextView)v.findViewById(R.id.editText);
				holder.date = (TextView)v.findViewById(R.id.txtDate);
				holder.icon = (ImageView)v.findViewById(R.id.imageEdit);
				holder.iconD = (ImageView)v.findViewById(R.id.image);
				holder.btnRemove =(Button)v.findViewById(R.id.btnRemove);
				holder.btnRemoveArea =(FrameLayout)v.findViewById(R.id.btnRemoveArea);
				v.setTag(holder);
			}else{
				v = view;
				holder = (NotificationsRequestActivity.ViewHolder)view.getTag();
			}
			final JsonRequestResponse item = getItem(position);
			holder.text.setText(item.user_name);
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			// date_request is read as "yyyy-MM-dd HH:mm:ss" in Madrid time and shown in the
			// device's short date and time format and zone; if parsing fails the raw string is
			// shown instead.
			sf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
			try{
				Date f = sf.parse(item.date_request);
				holder.date.setText(DateFormat.getInstance().format(f));	
			}catch(Exception e){
				holder.date.setText(item.date_request);	
				e.printStackTrace();			
			}
			
			Bitmap b = item.getPhoto();			
			if(b!=null) {
				holder.icon.setImageBitmap(b);				
				holder.icon.setVisibility(View.VISIBLE);
			}else{
				 // INVISIBLE keeps the icon's space and hides a photo left over from a recycled
				 // row.
				 holder.icon.setVisibility(View.INVISIBLE);
			}
			
			// The listener is set on every bind so a recycled row deletes its current item,
			// captured in the final variable.
			holder.btnRemoveArea.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					new DeleteRequestTask().execute(item);
				}
			});
			return v;
		}		
	}
	
	
	
}
