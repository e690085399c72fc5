/*
 * Draws one editable row of a profile folder: a name button, a text field and a remove button.
 * Clicks on the buttons, and on the field for address, date and event rows, become Messages whose
 * what is the clicked view's id and whose obj is this row. They are sent to the Handler given
 * through setHandler, and the owning folder acts on them. setTag stores the row's value object,
 * then picks the field's input type and fills tempLabel and tempType according to the object's
 * class. Any text change in the field or the name button reaches listener through one shared
 * TextWatcher.
 */
package com.welviren.kcode.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.mycontacts.OnEditTextListener;

import java.util.Calendar;
import java.util.Date;

public class ProfileEditFolderLine extends LinearLayout {
	/**
	 * Label and type copied from the tag by setTag; they stay unchanged for Date tags and for tags
	 * that match no branch.
	 */
	public String tempLabel;
	public String tempType;
	EditText valueField;
	
	private Button nameButton;
	private Button removeButton;
	/**
	 * Value object behind the row; getTag and setTag override View's own methods, so View's tag
	 * storage is not used.
	 */
	public Object tag;

	/**
	 * Target of every click message; remove and field clicks send to it directly, so it has to be
	 * set before those taps happen.
	 */
	Handler eventHandler;
	/**
	 * Read at each text change, so it can be set before or after setText.
	 */
	public OnEditTextListener listener;

	public ProfileEditFolderLine(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_edit_folder_line, this);

		nameButton = (Button) findViewById(R.id.btnName);
		valueField = (EditText) findViewById(R.id.editText);
		removeButton = (Button) findViewById(R.id.btnRemove);

		// A name click is dropped when no Handler is set.
		nameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = R.id.btnName;
				msg.obj = getThis();
				if (eventHandler != null) {
					eventHandler.sendMessage(msg);
				}
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = R.id.btnRemove;
				msg.obj = getThis();
				eventHandler.sendMessage(msg);
			}
		});
	}
	/**
	 * Focuses the field and asks the input method to show the keyboard implicitly, a request the
	 * input method may decline.
	 */
	public void requestFocusText(){
		valueField.requestFocus();
        ((InputMethodManager)(getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
        .showSoftInput(valueField, InputMethodManager.SHOW_IMPLICIT);
	}
	public void hideNameAndRemove() {
		nameButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
	}

	/**
	 * The text is set before the watcher is attached, so the starting value does not call
	 * listener. Removing the watcher first keeps exactly one attached after repeated calls; each
	 * addTextChangedListener adds another copy, and an edit would then call listener once per
	 * copy.
	 */
	public void setText(String s) {
		valueField.setText(s);
		try {
			valueField.removeTextChangedListener(textWatcher);
		} catch (Exception e) {

		}
		valueField.addTextChangedListener(textWatcher);
	}

	/**
	 * The button label uses the same watcher pattern, so changing the label also reports an edit.
	 */
	public void setBtnName(String s) {
		nameButton.setText(s);
		try {
			nameButton.removeTextChangedListener(textWatcher);
		} catch (Exception e) {

		}
		nameButton.addTextChangedListener(textWatcher);
	}

	public String getText() {
		return valueField.getText().toString();
	}

	public String getBtnName() {
		return nameButton.getText().toString();
	}

	public void setBtnRemove(OnClickListener listener) {
		removeButton.setOnClickListener(listener);
	}

	public void setVisibilityBtnRemove(int visible) {
		removeButton.setVisibility(visible);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(final Object tag) {
		this.tag = tag;
		// Branches are tried in order and the first match wins. Each test passes when a new
		// instance of the class is an instance of the tag's runtime class, so a PhoneClass tag
		// matches here.
		if (tag != null && tag.getClass().isInstance(new PhoneClass())) {
			String label = ((PhoneClass) tag).getLabel();
			String type = ((PhoneClass) tag).getType();
			tempLabel = label;
			tempType = type;
			valueField.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {

			if (tag != null && tag.getClass().isInstance(new OrgClass())) {
				String label = ((OrgClass) tag).getOrganization();
				String type = ((OrgClass) tag).getOrganization();
				tempLabel = label;
				tempType = type;
				valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			} else {
				if (tag != null && tag.getClass().isInstance(new UrlClass())) {
					String label = ((UrlClass) tag).getLabel();
					String type = ((UrlClass) tag).getType();
					tempLabel = label;
					tempType = type;
					valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				} else {
					if (tag != null && tag.getClass().isInstance(new EmailClass())) {
						String label = ((EmailClass) tag).getLabel();
						String type = ((EmailClass) tag).getType();
						tempLabel = label;
						tempType = type;
						valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					} else {
						if (tag != null && tag.getClass().isInstance(new OtherClass())) {
							String label = ((OtherClass) tag).getLabel();
							String type = ((OtherClass) tag).getType();
							tempLabel = label;
							tempType = type;
							valueField.setInputType(InputType.TYPE_CLASS_TEXT);
						} else {
							if (tag != null && tag.getClass().isInstance(new UrlClass())) {
								String label = ((UrlClass) tag).getLabel();
								String type = ((UrlClass) tag).getType();
								tempLabel = label;
								tempType = type;
								valueField.setInputType(InputType.TYPE_CLASS_TEXT);
							} else {
								if (tag != null && tag.getClass().isInstance(new AddressClass())) {
									String label = ((AddressClass) tag).getLabel();
									String type = ((AddressClass) tag).getType();
									tempLabel = label;
									tempType = type;
									// Touch no longer gives the address field focus for typing; a
									// tap sends an editText message instead, leaving the editing
									// to the Handler.
									valueField.setFocusableInTouchMode(false);
									valueField.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Message msg = new Message();
											msg.what = R.id.editText;
											msg.obj = getThis();
											eventHandler.sendMessage(msg);
										}
									});
								} else {
									if (tag != null && tag.getClass().isInstance(new RelationClass())) {
										String label = ((RelationClass) tag).getLabel();
										String type = ((RelationClass) tag).getType();
										tempLabel = label;
										tempType = type;
										valueField.setInputType(InputType.TYPE_CLASS_TEXT);
									} else {
										// Date and event rows cannot be typed into either; a tap
										// opens a date picker.
										if ((tag != null)&&(tag instanceof Date || tag instanceof EventClass)) {
											valueField.setFocusableInTouchMode(false);
											if(!(tag instanceof Date)){
												String label = ((EventClass) tag).getLabel();
												String type = ((EventClass) tag).getType();
												tempLabel = label;
												tempType = type;
											}
											
											// Final copy of the tag for use inside the listeners
											// below.
											final Object value =   tag;
											valueField.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													Calendar cal = Calendar.getInstance();
													// The picker starts on the Date tag or on the
													// event's value. An event with no value is given the
													// current time first, which changes the event object
													// itself.
													if ( tag instanceof Date)
														cal.setTime( (Date)tag);
													else {
														if (((EventClass) value).getValue()==null)
															((EventClass) value).setValue(new Date());
														cal.setTime( ((EventClass) value).getValue());
													}
													int year = cal.get(Calendar.YEAR);
													// Calendar.MONTH counts from zero, as
													// DatePickerDialog expects, so the third month is
													// passed as 2.
													int month = cal.get(Calendar.MONTH);
													int day = cal.get(Calendar.DAY_OF_MONTH);

													new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
														@Override
														public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
															// Only year, month and day are set on a Calendar
															// made for the present moment, so the new date keeps
															// the current time of day.
															Calendar calendar = Calendar.getInstance();
															calendar.set(Calendar.YEAR, year);
															calendar.set(Calendar.MONTH, monthOfYear);
															calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
															// The chosen time is written into the existing Date
															// object, so anything holding that Date or event
															// sees the new date. The field then shows it through
															// Utils.toDateSimple, and the text watcher reports
															// the change if one is attached.
															if ( tag instanceof Date){
																((Date)tag).setTime(calendar.getTime().getTime());
																valueField.setText(Utils.toDateSimple(((Date)tag)));
															}
															else {
																((EventClass) value).getValue().setTime(calendar.getTime().getTime());
																valueField.setText(Utils.toDateSimple(((EventClass) value).getValue()));
															}

														}
													}, year, month, day).show();
													
													// The dialog does not block, so this message reaches
													// the Handler as soon as the picker opens, before
													// any date is chosen.
													Message msg = new Message();
													msg.what = R.id.editText;
													msg.obj = getThis();
													eventHandler.sendMessage(msg);
												}
											
											});
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Rows with no tag or a Date tag cannot use the name button.
		if (tag == null || tag instanceof Date) {
			nameButton.setEnabled(false);
		}
		// A row without a tag takes free multi-line text, and with no enter action the Enter key
		// inserts a line break.
		if (tag == null) {
			valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			valueField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			valueField.setSingleLine(false);
		}
	}

	public Handler getHandler() {
		return eventHandler;
	}
	
	public void setHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	/**
	 * Gives the anonymous listeners the row itself, since inside them this refers to the listener.
	 */
	private Object getThis()
	{
		return this;
	}

	/**
	 * Only afterTextChanged does anything, calling listener when one is set.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (listener != null)
				listener.onEditText();
		}
	};
}
