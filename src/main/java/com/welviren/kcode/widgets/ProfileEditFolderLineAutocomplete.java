/*
 * Builds the same kind of editable folder row as ProfileEditFolderLine, but with an
 * AutoCompleteTextView field exposed as txt so the owning folder can attach e-mail suggestions.
 * Button and field clicks become Messages whose what is the clicked view's id and whose obj is
 * this row, posted to the Handler from setHandler. setTag stores the value object, sets the
 * field's input type and copies label and type into tempLabel and tempType. Date and event rows
 * open a DatePickerDialog instead of taking typed text. Text changes in the field or the name
 * button reach listener through a single TextWatcher.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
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

public class ProfileEditFolderLineAutocomplete extends LinearLayout {
	private Button nameButton;
	/**
	 * Public so the folder can replace it with the result of initAutocompleteEmails and call
	 * showDropDown on it.
	 */
	public AutoCompleteTextView txt;
	public String tempLabel;
	public String tempType;

	private Button removeButton;
	/**
	 * Value object behind the row, returned by the getTag override instead of View's tag storage;
	 * the folder reads it to decide how removal works.
	 */
	public Object tag;

	/**
	 * Must be set before any remove, address or date tap, since those send to it directly; the
	 * name tap checks for null first.
	 */
	Handler eventHandler;
	public OnEditTextListener listener;

	public ProfileEditFolderLineAutocomplete(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_edit_folder_line_autocomplete, this);

		nameButton = (Button) findViewById(R.id.btnName);
		txt = (AutoCompleteTextView) findViewById(R.id.editText);
		removeButton = (Button) findViewById(R.id.btnRemove);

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
	 * Focuses txt and asks the input method for the keyboard with SHOW_IMPLICIT, a request it may
	 * decline.
	 */
	public void requestFocusText() {
		txt.requestFocus();
		((InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE))).showSoftInput(txt, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideNameAndRemove() {
		nameButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
	}

	/**
	 * Sets the text before attaching the watcher, so the starting value does not call listener.
	 * Removing the watcher first leaves exactly one attached after repeated calls; a second copy
	 * would call listener twice per edit.
	 */
	public void setText(String s) {
		txt.setText(s);
		try {
			txt.removeTextChangedListener(textWatcher);
		} catch (Exception e) {

		}
		txt.addTextChangedListener(textWatcher);
	}

	/**
	 * Button labels use the same watcher, so a new label also counts as an edit.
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
		return txt.getText().toString();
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
		// The first matching branch wins. Each test passes when a fresh instance of the class is
		// an instance of the tag's runtime class, so a PhoneClass tag takes this branch.
		if (tag != null && tag.getClass().isInstance(new PhoneClass())) {
			String label = ((PhoneClass) tag).getLabel();
			String type = ((PhoneClass) tag).getType();
			tempLabel = label;
			tempType = type;
			txt.setInputType(InputType.TYPE_CLASS_PHONE);

		} else {

			if (tag != null && tag.getClass().isInstance(new OrgClass())) {
				String label = ((OrgClass) tag).getOrganization();
				String type = ((OrgClass) tag).getOrganization();
				tempLabel = label;
				tempType = type;
				txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			} else {
				if (tag != null && tag.getClass().isInstance(new UrlClass())) {
					String label = ((UrlClass) tag).getLabel();
					String type = ((UrlClass) tag).getType();
					tempLabel = label;
					tempType = type;
					txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

				} else {
					if (tag != null && tag.getClass().isInstance(new EmailClass())) {
						String label = ((EmailClass) tag).getLabel();
						String type = ((EmailClass) tag).getType();
						tempLabel = label;
						tempType = type;
						txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

					} else {
						if (tag != null && tag.getClass().isInstance(new OtherClass())) {
							String label = ((OtherClass) tag).getLabel();
							String type = ((OtherClass) tag).getType();
							tempLabel = label;
							tempType = type;
							txt.setInputType(InputType.TYPE_CLASS_TEXT);
						} else {
							if (tag != null && tag.getClass().isInstance(new UrlClass())) {
								String label = ((UrlClass) tag).getLabel();
								String type = ((UrlClass) tag).getType();
								tempLabel = label;
								tempType = type;
								txt.setInputType(InputType.TYPE_CLASS_TEXT);
							} else {
								if (tag != null && tag.getClass().isInstance(new AddressClass())) {
									String label = ((AddressClass) tag).getLabel();
									String type = ((AddressClass) tag).getType();
									tempLabel = label;
									tempType = type;
									// An address field cannot be typed into; a tap sends an
									// editText message, and the Handler decides how the address is
									// edited.
									txt.setFocusableInTouchMode(false);
									txt.setOnClickListener(new OnClickListener() {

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
										txt.setInputType(InputType.TYPE_CLASS_TEXT);
									} else {
										// Date and event fields cannot be typed into either; a tap
										// opens a date picker.
										if (tag != null && (tag instanceof Date || tag instanceof EventClass)) {
											txt.setFocusableInTouchMode(false);
											final Object value = tag;
											txt.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													Calendar cal = Calendar.getInstance();
													if (tag instanceof Date)
														cal.setTime((Date) tag);
													else {

														// An event without a value gets the current time
														// first, which changes the event object itself. Its
														// label and type are copied on each tap, so until
														// the first tap tempLabel and tempType keep their
														// earlier values.
														if (((EventClass) value).getValue() == null)
															((EventClass) value).setValue(new Date());
														cal.setTime(((EventClass) value).getValue());
														tempLabel = ((EventClass) value).getLabel();
														tempType = ((EventClass) value).getType();
													}
													int year = cal.get(Calendar.YEAR);
													// Calendar.MONTH counts from zero, matching the
													// picker, so the third month is passed as 2.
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
															// The chosen time overwrites the existing Date in
															// place, so anything holding the tag or the event
															// sees the new date; txt then shows it through
															// Utils.toDateSimple.
															if (tag instanceof Date) {
																((Date) tag).setTime(calendar.getTime().getTime());
																txt.setText(Utils.toDateSimple((Date) tag));
															} else {
																((EventClass) value).getValue().setTime(calendar.getTime().getTime());
																txt.setText(Utils.toDateSimple(((EventClass) value).getValue()));
															}

														}
													}, year, month, day).show();

													// Sent as soon as the non-blocking dialog opens,
													// before any date is picked.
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
		// Rows with no tag or a Date tag cannot use the name button; a row without a tag keeps the
		// input settings from the layout, because no branch above ran for it.
		if (tag == null || tag instanceof Date) {
			nameButton.setEnabled(false);
		}

	}

	public Handler getHandler() {
		return eventHandler;
	}

	public void setHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Lets the anonymous listeners pass the row itself, since inside them this refers to the
	 * listener.
	 */
	private Object getThis() {
		return this;
	}

	/**
	 * Only afterTextChanged does anything; listener is read when the change happens, so it may be
	 * set after setText.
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
