package com.welviren.kcode.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnEditTextListener;

/**
 * One editable company row: the organization (the line's name), the job (its text) and a remove
 * button. A remove click is sent to eventHandler as a Message whose what is R.id.btnRemove and
 * whose obj is this row.
 */
public class ProfileEditFolderLineCompany extends LinearLayout {
	EditText nameField;
	EditText valueField;

	private Button removeButton;
	public Object tag;

	Handler eventHandler;
	public OnEditTextListener listener;

	public ProfileEditFolderLineCompany(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_edit_folder_line_company, this);

		nameField = (EditText) findViewById(R.id.editCompany);
		valueField = (EditText) findViewById(R.id.editText);
		removeButton = (Button) findViewById(R.id.btnRemove);

		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = R.id.btnRemove;
				msg.obj = ProfileEditFolderLineCompany.this;
				eventHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Focuses the organization, the first field of the row, and shows the keyboard.
	 */
	public void requestFocusText() {
		nameField.requestFocus();
		((InputMethodManager)(getContext().getSystemService(Context.INPUT_METHOD_SERVICE)))
		.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * The job. As in ProfileEditFolderLine, loading the text does not notify the listener.
	 */
	public void setText(String s) {
		valueField.setText(s);
		valueField.removeTextChangedListener(textWatcher);
		valueField.addTextChangedListener(textWatcher);
	}

	/**
	 * The organization; loading it does not notify the listener either.
	 */
	public void setBtnName(String s) {
		nameField.setText(s);
		nameField.removeTextChangedListener(textWatcher);
		nameField.addTextChangedListener(textWatcher);
	}

	public String getText() {
		return valueField.getText().toString();
	}

	public String getBtnName() {
		return nameField.getText().toString();
	}

	public void setVisibilityBtnRemove(int visible) {
		removeButton.setVisibility(visible);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Notifies the listener after every change to the organization or the job.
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
