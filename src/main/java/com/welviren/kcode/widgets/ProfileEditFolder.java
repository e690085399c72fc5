/*
 * Holds a titled folder of editable lines. Each add method creates a line, gives it a Handler for
 * its remove, name and text messages, and appends it to both lines and the container, raising
 * Count. Removing an ItemClass line records the change in Globals: an item still in the added list
 * is simply dropped from it, and any other item is queued as a RemoveClass by id and table. Name
 * and text messages are copied and passed on to the outer handler when one is set. listener must
 * be set before adding lines, since each line copies it when created.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.interfaces.OnAddClickListener;
import com.welviren.kcode.mycontacts.OnEditTextListener;
import com.welviren.kcode.storage.RemoveClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileEditFolder extends LinearLayout
{
	/**
	 * Tracks the lines added through this class, so clearLines removes these and leaves other
	 * container children in place.
	 */
	List<LinearLayout> lines = new ArrayList<LinearLayout>();
	ProfileEditFolderTitle title;
	LinearLayout container;
	/**
	 * Goes up once per add, down once per remove and back to zero in clearLines; it counts every
	 * line, not just emails.
	 */
	public int Count = 0;
	/**
	 * The outer receiver for forwarded messages; when null, most forwarded messages are dropped.
	 */
	Handler handler;
	public OnEditTextListener listener;

	boolean emailRemovable = false;

	public ProfileEditFolder(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(infService);
		li.inflate(R.layout.profile_edit_folder, this, true);

		title = (ProfileEditFolderTitle) findViewById(R.id.folderTitle);
		container = (LinearLayout) findViewById(R.id.container);

		Count = 0;

		// The title text comes from the first attribute of the ProfileSup styleable, and recycle
		// hands the TypedArray back.
		if (attrs != null)
		{ // if we are using style from xml
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileSup, 0, 0);
			title.setText(a.getString(0));
			a.recycle();
		}

	}

	public void setOnAddClickListener(OnAddClickListener listener)
	{
		title.setOnAddClickListener(listener);
	}

	public void setBtnTitleVisibility(int visibility)
	{
		title.setBtnVisibility(visibility);
	}

	public void setTitleText(int id)
	{
		title.titleText.setText(id);
	}

	/**
	 * visibilityBtnRemove is passed straight to the line's remove button.
	 */
	public void addLine(String name, String value, Object tag, int visibilityBtnRemove)
	{
		ProfileEditFolderLine post = new ProfileEditFolderLine(this.getContext(), null);
		post.setHandler(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == R.id.btnRemove)
					{
						// While emailRemovable is false, removing an email line when Count is 1 or
						// less shows a toast and keeps the line. For example, with Count 2 the
						// line is removed and Count becomes 1, and the next email removal is
						// refused.
						if (!(emailRemovable) && ((((ProfileEditFolderLine)msg.obj).tag instanceof EmailClass) && (Count <= 1)))
						{
							Context context = getContext();
							int duration = Toast.LENGTH_SHORT;

							Toast toast = Toast.makeText(context, R.string.cant_delete_email, duration);
							toast.show();
						}
						else
						{
							if (((ProfileEditFolderLine)msg.obj).tag instanceof Date)
							{
								// a date line is only cleared, never removed
								((ProfileEditFolderLine)msg.obj).valueField.setText("");
								return;
							}
							else
							{
								if (((ProfileEditFolderLine)msg.obj).tag instanceof ItemClass)
								{

									ItemClass item = (ItemClass) ((ProfileEditFolderLine)msg.obj).tag;
									List<Object> list = Globals.getAddedItems();
									Gson gson = new Gson();
									gson.toJson(list);
									gson = new Gson();
									gson.toJson(Globals.getRemoveItems());
									// find the element, remove it from the list.
									if (Globals.getAddedItems().contains(item))
									{
										Globals.getAddedItems().remove(item);
									}
									else
									{
										RemoveClass removeItem = new RemoveClass(item.getId(), item.getTable());
										Globals.getRemoveItems().add(removeItem);
									}

								}
								if (((ProfileEditFolderLine)msg.obj).tag instanceof Date)
								{
									((ProfileEditFolderLine)msg.obj).tag = null;
									setBtnTitleVisibility(View.VISIBLE);
								}
								((ProfileEditFolderLine)msg.obj).valueField.setText(" ");
								((ProfileEditFolderLine)msg.obj).valueField.setText("");
							}
							// The line leaves both the container and lines, keeping the two in
							// step with Count.
							container.removeView(((ProfileEditFolderLine)msg.obj));
							Count--;
							lines.remove(msg.obj);
						}
					}
					else if (msg.what == R.id.btnName)
					{
						// The incoming message is recycled after handleMessage returns, so a copy
						// is what gets sent on.
						Message message = Message.obtain(msg);
						if (handler != null)
							handler.sendMessage(message);
					}
					else if (msg.what == R.id.editText)
					{
						Message message = Message.obtain(msg);
						// Unlike handler, listener is used without a null check here, so it must
						// be set for lines created by addLine.
						listener.onEditText();
						if (handler != null)
							handler.sendMessage(message);
					}
				}
			});
		post.listener = this.listener;
		post.setText(value);
		post.setBtnName(name);
		post.setTag(tag);
		this.Count++;
		post.setVisibilityBtnRemove(visibilityBtnRemove);
		lines.add(post);
		container.addView(post);

		this.invalidate();
	}

	// tipo=Notes
	public void addLineNote(String name, String value, Object tag, int visibilityBtnRemove)
	{
		// Note lines get an enabled two-line value field with the name and remove controls hidden.
		// Their text messages are forwarded without calling listener.onEditText.
		ProfileEditFolderLine post = new ProfileEditFolderLine(this.getContext(), null);
		post.setHandler(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == R.id.btnRemove)
					{
						if (!(emailRemovable) && ((((ProfileEditFolderLine)msg.obj).tag instanceof EmailClass) && (Count <= 1)))
						{
							Context context = getContext();
							int duration = Toast.LENGTH_SHORT;

							Toast toast = Toast.makeText(context, R.string.cant_delete_email, duration);
							toast.show();
						}
						else
						{
							if (((ProfileEditFolderLine)msg.obj).tag instanceof Date)
							{
								// a date line is only cleared, never removed
								((ProfileEditFolderLine)msg.obj).valueField.setText("");
								return;
							}
							else
							{
								if (((ProfileEditFolderLine)msg.obj).tag instanceof ItemClass)
								{
									ItemClass item = (ItemClass) ((ProfileEditFolderLine)msg.obj).tag;
									// find the element, remove it from the
									// list.
									if (Globals.getAddedItems().contains(item))
									{
										Globals.getAddedItems().remove(item);
									}
									else
									{
										RemoveClass removeItem = new RemoveClass(item.getId(), item.getTable());
										Globals.getRemoveItems().add(removeItem);
									}
								}
								if (((ProfileEditFolderLine)msg.obj).tag instanceof Date)
								{
									((ProfileEditFolderLine)msg.obj).tag = null;
								}
								((ProfileEditFolderLine)msg.obj).valueField.setText(" ");
								((ProfileEditFolderLine)msg.obj).valueField.setText("");
							}
							container.removeView(((ProfileEditFolderLine)msg.obj));
							Count--;
							lines.remove(msg.obj);
						}
					}
					else if (msg.what == R.id.btnName)
					{
						Message message = Message.obtain(msg);
						if (handler != null)
							handler.sendMessage(message);
					}
					else if (msg.what == R.id.editText)
					{
						Message message = Message.obtain(msg);
						if (handler != null)
							handler.sendMessage(message);
					}
				}
			});
		post.listener = this.listener;
		post.setText(value);
		// no hay name en Notes
		post.valueField.setEnabled(true);
		post.valueField.setLines(2);
		post.setTag(tag);
		this.Count++;
		post.setVisibilityBtnRemove(visibilityBtnRemove);
		post.hideNameAndRemove();
		lines.add(post);
		container.addView(post);
		this.invalidate();
	}

	/**
	 * Removing a company line only drops it. There is no email guard and no Globals bookkeeping,
	 * and there is no name-button branch.
	 */
	public void addLineCompany(String name, String value, Object tag, int visibilityBtnRemove)
	{
		ProfileEditFolderLineCompany post = new ProfileEditFolderLineCompany(this.getContext(), null);
		post.setHandler(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == R.id.btnRemove)
					{
						container.removeView(((ProfileEditFolderLineCompany)msg.obj));
						Count--;
						lines.remove(msg.obj);
						((ProfileEditFolderLineCompany)msg.obj).valueField.setText(" ");
						((ProfileEditFolderLineCompany)msg.obj).valueField.setText("");
					}
					else if (msg.what == R.id.editText)
					{
						Message message = Message.obtain(msg);
						// handler must be non-null before a company line sends a text message.
						handler.sendMessage(message);
					}
				}
			});

		post.listener = this.listener;
		post.setText(value);
		post.setBtnName(name);
		post.setTag(tag);
		this.Count++;
		post.setVisibilityBtnRemove(visibilityBtnRemove);
		lines.add(post);
		container.addView(post);
		this.invalidate();
	}

	/**
	 * Only views and counters are reset; the Globals added and removed lists are not touched.
	 */
	public void clearLines()
	{
		Count = 0;
		for (LinearLayout post : lines)
		{
			container.removeView(post);
		}
		lines.clear();
	}

	/**
	 * Acts on the last line in lines and throws if the folder holds no lines. Any line that is not
	 * exactly a ProfileEditFolderLine is treated as a company line.
	 */
	public void requestFocusLast()
	{
		if ((lines.get(lines.size() - 1)).getClass().equals(ProfileEditFolderLine.class))
		{
			((ProfileEditFolderLine)(lines.get(lines.size() - 1))).requestFocusText();
		}
		else
		{
			((ProfileEditFolderLineCompany)(lines.get(lines.size() - 1))).requestFocusText();
		}
	}

	/**
	 * Reads the container by index, so any child counts. Out of range, ViewGroup.getChildAt
	 * returns null.
	 */
	public LinearLayout getLine(int position)
	{
		return (LinearLayout) container.getChildAt(position);
	}
}
