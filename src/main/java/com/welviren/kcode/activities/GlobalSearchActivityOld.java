/*
 * Searches the local contact content provider by name as the user types and shows the matches in a
 * fast-scroll list with alphabetic header rows. Each text change destroys, creates or restarts
 * loader 0, and onCreateLoader builds the query from the search box and the address-book checkbox.
 * onLoadFinished passes the cursor to MyAlphabetizedAdapter, which maps list positions to cursor
 * rows around the inserted headers. Rows that have a picture start a PictureLoadTask, which loads
 * the thumbnail off the main thread and shows it only if the row still shows the same contact.
 */
package com.welviren.kcode.activities;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.storage.KylookContentProvider;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GlobalSearchActivityOld extends KylookBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {


	CheckBox addressBookBox;
	CheckBox globalBox;
	EditText searchEdit;
	MyAlphabetizedAdapter adapter;
	ListView listView;
	ProfileFolderTitle folderTitle;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.globalsearch);

		folderTitle = (ProfileFolderTitle) findViewById(R.id.folderTitle);
		addressBookBox = (CheckBox) findViewById(R.id.cbAddressBook);
		globalBox = (CheckBox) findViewById(R.id.cbGlobal);
		listView = (ListView) findViewById(R.id.myListView);
		// This is a fast looking mode to navigate along the list
		listView.setFastScrollEnabled(true);
		adapter = new MyAlphabetizedAdapter(getApplicationContext(),R.layout.list_line, null,
				new String[] { "name", "_id", "secondName",
						"image" }, new int[] { R.id.editText });

		onResumeFromBackground();

		searchEdit = (EditText) findViewById(R.id.txtSearch);

		listView.setAdapter(adapter);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

				// Clearing the box destroys the loader, which triggers onLoaderReset and empties
				// the list and the count title.
				if (arg0.length() == 0) {
					getSupportLoaderManager().destroyLoader(0);

				} else {
					// initLoader is used when no loader exists and restartLoader when one does, so
					// onCreateLoader always runs again with the new text.
					if ((Loader<Cursor>) getSupportLoaderManager().getLoader(0) == null) {
						getSupportLoaderManager().destroyLoader(0);
						getSupportLoaderManager().initLoader(0, null,
								GlobalSearchActivityOld.this);

					} else {
						getSupportLoaderManager().restartLoader(0, null,
								GlobalSearchActivityOld.this);
					}

				}

			}


		});
		// Runs onCreateLoader once at start-up. With an empty search box no query is built.
		getSupportLoaderManager().initLoader(0, null, this);

	}


	private void onResumeFromBackground() {

		Resources res = this.getResources();

		// Add the contact and search buttons to the toolbar.
		MainBar mainBar = (MainBar) findViewById(R.id.mainBar);

		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_contact),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_search),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {


					}
				});
		mainBar.setSelectedButton(0);

	}

	public boolean onQueryTextChange(String newText) {

		getSupportLoaderManager().restartLoader(0, null, this);

		return true;

	}

	/**
	 * Builds a query only when the address-book box is checked and the trimmed text is non-empty,
	 * matching the untrimmed text anywhere in the name and sorting by name with localized
	 * collation; otherwise it returns null.
	 */
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// This action only are done if users is looking in his/own list
		if (addressBookBox.isChecked()
				&& !searchEdit.getText().toString().trim().equals("")) {

			return new CursorLoader(getBaseContext(),
					KylookContentProvider.CONTENT_URI, new String[] { "_id",
							"name", "secondName", "image" }, "name LIKE ?",
					new String[] { "%" + searchEdit.getText().toString() + "%" },
					"name COLLATE LOCALIZED ASC");
		}

		return null;

	}

	public void onLoadFinished(
			Loader<Cursor> loader,
			Cursor data) {

		// The count shown is the number of cursor rows, not list rows, so header rows are not
		// included.
		folderTitle.setText(data.getCount() + " " + getString(R.string.contacts));
		this.adapter.changeCursor(data);

	}

	public void onLoaderReset(
			Loader<Cursor> arg0) {

		folderTitle.setText("");
		this.adapter.changeCursor(null);
	}

	public class MyAlphabetizedAdapter extends SimpleCursorAdapter implements
			SectionIndexer {

		private AlphabetIndexer indexer;
		private int[] sectionStarts;
		private Map<Integer, Integer> sectionOffsets;
		private Map<Integer, Integer> cumulativePositions;

		public MyAlphabetizedAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		public void changeCursor(Cursor c) {

			// Builds the header index before handing the cursor to the superclass. For example,
			// with rows Ann, Al and Bob (sections A and B), the first loop records the first row
			// of each section (A to 0, B to 2). The second loop numbers the sections in order (A
			// offset 0, B offset 1), and the third shifts each first row by its offset, giving
			// header positions A at 0 and B at 3. The list then reads A, Ann, Al, B, Bob.
			if (c != null) {
				indexer = new AlphabetIndexer(c,
						c.getColumnIndexOrThrow("name"),
						"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
				cumulativePositions = new TreeMap<Integer, Integer>();
				sectionOffsets = new HashMap<Integer, Integer>();
				// Walking the rows backwards leaves each section mapped to its lowest row, its
				// first row.
				for (int i = c.getCount() - 1; i >= 0; i--) {
					cumulativePositions.put(indexer.getSectionForPosition(i), i);
				}
				int offset = 0;
				sectionStarts = new int[cumulativePositions.keySet().size()];
				for (Integer section : cumulativePositions.keySet()) {
					sectionOffsets.put(section, offset);
					sectionStarts[offset] = section;
					offset++;
				}
				for (Integer section : cumulativePositions.keySet())
					cumulativePositions.put(section, cumulativePositions
							.get(section) + sectionOffsets.get(section));
			}
			super.changeCursor(c);
		}

		public int getCount() {
			// Each section present adds one header row, so three contacts in two sections give
			// five list rows.
			if (super.getCount() != 0)
				return super.getCount() + sectionStarts.length;
			else
				return 0;
		}

		public Object getItem(int position) {
			if (getItemViewType(position) == 0)
				return super.getItem(position
						- sectionOffsets.get(getSectionForPosition(position))
						- 1);
			else
				return null;
		}

		public int getPositionForSection(int section) {
			// A section letter with no contacts jumps to the header of the next present section,
			// or to the end of the list if none follows.
			if (!sectionOffsets.containsKey(section)) {
				int i = 0;
				int max = sectionStarts.length;
				while (i < max) {
					if (section <= sectionStarts[i])
						break;
					i++;
				}
				if (i == max)
					return getCount();
				return indexer.getPositionForSection(sectionStarts[i])
						+ sectionOffsets.get(sectionStarts[i]);
			}
			return indexer.getPositionForSection(section)
					+ sectionOffsets.get(section);
		}

		/**
		 * Scans the header positions for the first one beyond this position and returns the
		 * section before it. For example, position 3 is not below A's 0 or B's 3, so the loop ends
		 * and B is returned.
		 */
		public int getSectionForPosition(int position) {
			int i = 0;
			int max = sectionStarts.length;
			while (i < max) {
				if (position < cumulativePositions.get(sectionStarts[i]))
					break;
				i++;
			}
			if (i < 1)
				return sectionStarts[0];
			else
				return sectionStarts[i - 1];
		}

		public Object[] getSections() {
			return indexer.getSections();
		}

		public int getItemViewType(int position) {
			// A position is a header exactly when it equals its own section's header position.
			if (position == getPositionForSection(getSectionForPosition(position)))
				return 1;
			else
				return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 1) {
				ViewHolder holder;
				// Check if an existing view is being reused, otherwise inflate
				// the view
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.list_header, parent, false);

					holder = new ViewHolder();
					holder.labelView = (TextView) convertView
							.findViewById(R.id.textView1);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Populate the text
				holder.labelView.setText((String) getSections()[getSectionForPosition(position)]);
			} else {

				ViewHolder holder;
				// Check if an existing view is being reused, otherwise inflate
				// the view
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.list_line, parent, false);

					holder = new ViewHolder();
					holder.labelView = (TextView) convertView
							.findViewById(R.id.editText);
					holder.editImageView = (ImageView) convertView
							.findViewById(R.id.imageEdit);
					holder.pictureImageView = (ImageView) convertView
							.findViewById(R.id.image);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				String id;
				int hasImage = 0;
				// The row mapping, cursor move and column reads are done together under the
				// cursor's lock so the three reads come from the same row.
				synchronized (getCursor()) {
					position = position
							- sectionOffsets
									.get(getSectionForPosition(position)) - 1;
					getCursor().moveToPosition(position);
					id = getCursor().getString(getCursor().getColumnIndex("_id"));
					hasImage = getCursor().getInt(getCursor().getColumnIndex("image"));
					holder.labelView.setText(getCursor().getString(
							getCursor().getColumnIndex("name")));
				}
				ImageView editImageView = holder.editImageView;
				ImageView pictureImageView = holder.pictureImageView;
				editImageView.setVisibility(View.INVISIBLE);
				pictureImageView.setVisibility(View.VISIBLE);
				// Marks which row the views now show, so a late load for an earlier row is ignored.
				editImageView.setTag(id);

				// Only rows whose image column is 1 start a load. Other rows show the picture view
				// as it is, with nothing new set on it.
				if (hasImage == 1) {
					PictureLoadTask task = new PictureLoadTask(editImageView,
							pictureImageView);
					task.execute(id);
				}
			}
			return convertView;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return (getItemViewType(position) != 1);
		}

		public int getViewTypeCount() {
			return 2;
		}
	}

	public static class ViewHolder {
		TextView labelView;
		ImageView editImageView;
		ImageView pictureImageView;
		// Add other view elements you need to work with
		// (e.g. button)
	}

	/**
	 * Loads one contact thumbnail in the background. The views are held weakly, so a pending task
	 * does not keep a recycled row or the activity's views alive.
	 */
	class PictureLoadTask extends AsyncTask<String, Void, Bitmap> {

		private final WeakReference<ImageView> pictureView;
		private final WeakReference<ImageView> placeholderView;
		private String picName;

		public PictureLoadTask(ImageView _pictureView, ImageView _placeholderView) {
			pictureView = new WeakReference<ImageView>(_pictureView);
			placeholderView = new WeakReference<ImageView>(_placeholderView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			return loadPicture(params);
		}

		// Once complete, set image.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showPicture(bitmap);
		}

		protected Bitmap loadPicture(String... params) {
			// picName keeps the contact id so showPicture can compare it with the tag of the view
			// it is about to fill.
			picName = params[0];
			Bitmap miniaturePicture = StorageHelper.getPicture(
					GlobalSearchActivityOld.this.getBaseContext(), "contact"
							+ picName, 50, StorageHelper.MODE.INTERNAL);
			return miniaturePicture;
		}

		protected void showPicture(Bitmap mapLastLocation) {
			// A cancelled task still runs this check but sets a null bitmap.
			if (isCancelled())
				mapLastLocation = null;

			ImageView _placeholderView = placeholderView.get();
			ImageView _pictureView = pictureView.get();

			// If the row was recycled for another contact, its tag has changed and the result is
			// dropped. The bitmap goes into the first view given to the constructor, and the
			// second one is hidden.
			if (_pictureView != null && picName != null
					&& picName.equals(_pictureView.getTag())) {
				_pictureView.setImageBitmap(mapLastLocation);
				_pictureView.setVisibility(View.VISIBLE);
				_placeholderView.setVisibility(View.INVISIBLE);
			}

		}
	}

}
