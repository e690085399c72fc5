/*
 * Shows a list of pending requests fetched from a SOAP service and lets the user reject or accept
 * the checked ones in one batch. onResume fetches the list with GetRequestTask, which wraps it in
 * a RequestAdapter. The button handlers wired in onActivityCreated run background tasks that call
 * the service once per checked row. Each task then removes the handled entries from the shared
 * requests list and refreshes the adapter, the main bar counters and the buttons' visibility. The
 * context, main bar and activity come only through the setters, and the tasks and onResume use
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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.activities.NotificationsRequestActivity;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FragmentRequests extends ListFragment {

	Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	MainBar mainBar = null;

	public void setMainBar(MainBar mainBar) {
		this.mainBar = mainBar;
	}

	Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the injected context rather than the host's, so it stays null until setContext runs;
	 * every service call and toast here goes through it.
	 */
	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * Loads the request list on a worker thread; the result "OK" marks success and "" marks
	 * failure, which becomes a connection-problem toast.
	 */
	public class GetRequestTask extends AsyncTask<Void, Void, String> {

		ProgressDialog dialog;

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Writes the shared requests field from the worker thread; onPostExecute reads it
				// afterward on the UI thread.
				requests = SoapServices.getExternalRequests(
						Globals.getUsername(getContext()),
						Globals.getPassword(getContext()), new Long(-1));
				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onCancelled() {
			dialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {

			// On cancellation the dialog has already been closed by onCancelled.
			if (isCancelled())
				return;

			dialog.cancel();
			if (result.equals(""))
				Toast.makeText(getContext(), R.string.problem_conection,
						Toast.LENGTH_SHORT).show();
			else {

				// A new adapter wraps this same list object, so later removals from requests
				// appear after notifyDataSetChanged; it is bound only if onResume has already
				// captured list.
				if (requests != null) {
					// posiblemente se puede obtimizar no creando un adaptador
					// sino cambiando los datos
					adapter = new RequestAdapter(getContext(),
							R.layout.notification_requests_line, R.id.editText,
							requests);
					if (list != null)
						list.setAdapter(adapter);
				}

				// The buttons show only when there is at least one request; a null or empty list
				// hides them.
				if (requests != null && requests.size() > 0) {

					btnReject.setVisibility(ListView.VISIBLE);
					btnAccept.setVisibility(ListView.VISIBLE);

				} else {

					btnReject.setVisibility(ListView.GONE);
					btnAccept.setVisibility(ListView.GONE);

				}
			}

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

	/**
	 * requests is both the adapter's backing data and the list the button tasks remove handled
	 * entries from.
	 */
	List<JsonRequestResponse> requests;
	RequestAdapter adapter;
	Button btnReject, btnAccept;
	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStop() {
		super.onStop();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.notification_fragment_list, null);
		// Kept as fields so every task can toggle their visibility after it runs.
		btnReject = (Button) v.findViewById(R.id.btnReject);
		btnAccept = (Button) v.findViewById(R.id.btnAccept);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Multiple-choice mode makes getCheckedItemPositions return a SparseBooleanArray of
		// toggled positions, which both button handlers walk.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		super.onActivityCreated(savedInstanceState);

		PreferencesHelper.setRequestDialogShow(getActivity(), false);

		btnReject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Captured as final because the worker thread reads it inside doInBackground.
				final SparseBooleanArray checkedItems = getListView()
						.getCheckedItemPositions();
				if (checkedItems == null) {
					return;
				}

				final int checkedItemsCount = checkedItems.size();
				if (checkedItemsCount > 0) {
					new AsyncTask<Void, JsonRequestResponse, String>() {

						ProgressDialog dialog;
						List<JsonRequestResponse> deleteds = new ArrayList<JsonRequestResponse>();

						@Override
						protected String doInBackground(Void... params) {

							// Example: checked entries {0:true, 2:false, 3:true} give a size of 3,
							// so j runs 0 to 2; positions 0 and 3 are rejected and position 2 is
							// skipped.
							for (int j = 0; j < checkedItemsCount; ++j) {

								int key = checkedItems.keyAt(j);
								boolean value = checkedItems.valueAt(j);
								// unchecked positions may remain in the array with a false value
								if (!value)
									continue;
								final JsonRequestResponse msg = adapter
										.getItem(key);
								try {
									SoapServices.rejectExternalRequest(
											Globals.getUsername(getContext()),
											Globals.getPassword(getContext()),
											msg.request_id);

									deleteds.add(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// Stops at the first failure; entries rejected before it stay
									// in deleteds and are still removed in onPostExecute,
									// alongside the error toast.
									return "";
								}

							}

							// Reached only when every checked request was handled without an
							// exception.
							Globals.lastExternalRequestTs = 0;

							return "OK";

						}

						@Override
						protected void onCancelled() {
							dialog.cancel();
							super.onCancelled();
						}

						protected void onPostExecute(String result) {

							dialog.cancel();

							super.onPostExecute(result);

							// Removes the same objects the adapter returned, since the adapter
							// wraps requests itself.
							for (JsonRequestResponse m : deleteds) {
								requests.remove(m);
							}
							if (list != null) list.clearChoices();

							adapter.notifyDataSetChanged();

							mainBar.updateCounters();

							// Visibility is updated only on success; after an error the buttons
							// keep their previous state.
							if (result.equals(""))
								Toast.makeText(getContext(), R.string.error,
										Toast.LENGTH_SHORT).show();
							else {

								if (requests != null && requests.size() > 0) {

									btnReject.setVisibility(ListView.VISIBLE);
									btnAccept.setVisibility(ListView.VISIBLE);

								} else {

									btnReject.setVisibility(ListView.GONE);
									btnAccept.setVisibility(ListView.GONE);

								}
							}

						}

						protected void onPreExecute() {
							dialog = new ProgressDialog(activity);
							dialog.setTitle(R.string.loading);
							dialog.setMessage(getString(R.string.loading));
							dialog.show();
							super.onPreExecute();
						};

					}.execute();
				}

			}
		});

		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final SparseBooleanArray checkedItems = getListView()
						.getCheckedItemPositions();
				if (checkedItems == null) {
					return;
				}

				final int checkedItemsCount = checkedItems.size();
				// Unlike reject, the task is built before the count check and started only when at
				// least one position is toggled.
				AsyncTask<Void, JsonRequestResponse, String> task = new AsyncTask<Void, JsonRequestResponse, String>() {

					ProgressDialog dialog;
					List<JsonRequestResponse> confirmeds = new ArrayList<JsonRequestResponse>();

					@Override
					protected String doInBackground(Void... params) {

						for (int j = 0; j < checkedItemsCount; ++j) {

							int key = checkedItems.keyAt(j);
							boolean value = checkedItems.valueAt(j);
							// unchecked positions may remain in the array with a false value
							if (!value)
								continue;

							final JsonRequestResponse msg = adapter
									.getItem(key);

							try {

								// Confirmation identifies the entry by its user_id rather than
								// request_id and passes the logged-in username both as a
								// credential and as the last argument.
								SoapServices.confirmExternalRequest(
										Globals.getUsername(getActivity()),
										Globals.getPassword(getActivity()),
										msg.user_id,
										Globals.getUsername(getActivity()));

								// Only confirmed entries are collected, so a failure partway still
								// lets onPostExecute drop the ones already accepted.
								confirmeds.add(msg);
							} catch (Exception e) {
								e.printStackTrace();
								return "";
							}

						}

						Globals.lastExternalRequestTs = 0;

						return "OK";
					}

					@Override
					protected void onCancelled() {
						dialog.dismiss();
						super.onCancelled();
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.cancel();
						for (JsonRequestResponse m : confirmeds) {
							requests.remove(m);
						}
						if (list != null) list.clearChoices();
						adapter.notifyDataSetChanged();

						mainBar.updateCounters();

						if (result.equals(""))
							Toast.makeText(getContext(), R.string.error,
									Toast.LENGTH_SHORT).show();
						else {

							if (requests != null && requests.size() > 0) {
								btnReject.setVisibility(ListView.VISIBLE);
								btnAccept.setVisibility(ListView.VISIBLE);
							} else {
								btnReject.setVisibility(ListView.GONE);
								btnAccept.setVisibility(ListView.GONE);
							}
						}

					}

					@Override
					protected void onPreExecute() {
						dialog = new ProgressDialog(getActivity());
						dialog.setTitle(R.string.loading);
						dialog.setMessage(getString(R.string.loading));
						// A failure to show the dialog is only logged; the task still runs.
						try {
							dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onPreExecute();
					}

				};

				if (checkedItemsCount > 0)
					task.execute();

			}
		});

	};

	@Override
	public void onResume() {
		super.onResume();

		// Reset before the counters refresh and the fetch below.
		Globals.lastExternalRequestTs = 0;

		try {
			mainBar.updateCounters();
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Captured before the task starts so GetRequestTask can bind the new adapter to it.
		list = getListView();
		new GetRequestTask().execute();

	}

	/**
	 * Renders each request row with its name, formatted date and optional photo, using the
	 * ViewHolder type from NotificationsRequestActivity.
	 */
	public class RequestAdapter extends ArrayAdapter<JsonRequestResponse> {

		public RequestAdapter(Context context, int resource,
				int textViewResourceId, List<JsonRequestResponse> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			NotificationsRequestActivity.ViewHolder holder;

			// Views are looked up once per inflated row and stored in its tag; recycled rows reuse
			// the holder.
			if (convertView == null) {

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.notification_requests_line, parent, false);
				holder = new NotificationsRequestActivity.ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.editText);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageEdit);
				holder.iconD = (ImageView) convertView.findViewById(R.id.image);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.date = (TextView) convertView.findViewById(R.id.txtDate);
				convertView.setTag(holder);

			} else {
				holder = (NotificationsRequestActivity.ViewHolder) convertView.getTag();
			}

			final JsonRequestResponse msg = getItem(position);

			holder.text.setText(msg.user_name);
			// Reads date_request as yyyy-MM-dd HH:mm:ss in the Europe/Madrid zone and reformats it
			// with the default SHORT date and time style; if parsing fails, the raw string is
			// shown.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
			try {

				Date d = sf.parse(msg.date_request);
				holder.date.setText(DateFormat.getInstance().format(d));

			} catch (Exception e) {
				holder.date.setText(msg.date_request);
				e.printStackTrace();
			}

			Bitmap photo = null;
			photo = msg.getPhoto();
			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without photos
			// line up.
			if (photo != null) {
				holder.icon.setImageBitmap(photo);
				holder.icon.setVisibility(ImageView.VISIBLE);
			} else {
				holder.icon.setVisibility(ImageView.INVISIBLE);
			}

			return convertView;

		}

	}

}
