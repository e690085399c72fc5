/*
 * Shows a card's picture and name and five folders of checkable lines (phones, emails, addresses,
 * URLs, companies), then turns the check marks back into data. completeForm clears the form and
 * refills each folder from an LxCard, tagging every line with the item it came from.
 * setCheckBoxesForm then marks lines from a VisibilityClass. getVisibilityFromForm and
 * getLXCARDfromForm read the marks back through those same tags. setTypeContact must come before
 * completeForm, because it picks which stored picture is loaded.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;
import com.welviren.kcode.mycontacts.OnCheckListener;
import com.welviren.kcode.storage.StorageHelper;

public class ProfileCheckView extends LinearLayout
{
	/**
	 * pictureView and defaultPictureView are toggled together, so exactly one of them is visible
	 * after completarImage.
	 */
	ImageView pictureView;
	ImageView defaultPictureView;
	/**
	 * Each folder's container holds ProfileCheckFolderLine children whose tag is the source item;
	 * every read-back method depends on that tag.
	 */
	ProfileCheckFolder telephoneFolder, emailFolder, addressFolder, companyFolder, urlFolder;
	EditText nameEdit, surnameEdit;
	/**
	 * Only getLXCARDfromForm reads this box; neither completeForm nor clearForm changes it.
	 */
	CheckBox kcodeCheckBox;

	boolean contactMode = false;

	public ProfileCheckView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(infService);
		// Inflating with attachToRoot true makes the layout's views children of this view, which
		// is what lets the findViewById calls below find them.
		li.inflate(R.layout.profile_check_view, this, true);

		pictureView = (ImageView) findViewById(R.id.imageView);
		defaultPictureView = (ImageView) findViewById(R.id.imageViewDefault);
		nameEdit = (EditText) findViewById(R.id.editName);
		surnameEdit = (EditText) findViewById(R.id.editSurname);
		telephoneFolder = (ProfileCheckFolder) findViewById(R.id.folderTelephone);
		emailFolder = (ProfileCheckFolder) findViewById(R.id.folderEmail);
		addressFolder = (ProfileCheckFolder) findViewById(R.id.folderAddress);
		companyFolder = (ProfileCheckFolder) findViewById(R.id.folderCompany);
		urlFolder = (ProfileCheckFolder) findViewById(R.id.folderUrl);
		kcodeCheckBox = (CheckBox) findViewById(R.id.cbKCode);
	}

	/**
	 * Affects only later completarImage calls; a picture already shown is not reloaded.
	 */
	public void setTypeContact(boolean contact)
	{
		contactMode = contact;
	}

	/**
	 * Builds the picture key from the card id, for example id 42 gives "contact42" in contact mode
	 * and "42" otherwise, and asks StorageHelper for it at size 96. The default picture is shown
	 * when the card has no image flag or no bitmap comes back.
	 */
	public void completarImage(LxCard oCourse)
	{
		if (oCourse.isHasImage())
		{
			Bitmap bm = null;
			if (contactMode)
				bm = StorageHelper.getPicture(getContext(), "contact" + Integer.toString(oCourse.getId()), 96,
						StorageHelper.MODE.INTERNAL);
			else
				bm = StorageHelper.getPicture(getContext(), Integer.toString(oCourse.getId()), 96, StorageHelper.MODE.INTERNAL);

			if (bm != null)
			{
				pictureView.setImageBitmap(bm);
				defaultPictureView.setVisibility(View.INVISIBLE);
				pictureView.setVisibility(View.VISIBLE);
			}
			else
			{
				pictureView.setVisibility(View.INVISIBLE);
				defaultPictureView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			pictureView.setVisibility(View.INVISIBLE);
			defaultPictureView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clearing first keeps repeated calls from stacking duplicate lines. Lines are added in list
	 * order, and a folder whose list is null or empty is set to GONE.
	 */
	public void completeForm(LxCard oCard, final OnCheckListener listener)
	{
		clearForm();
		completarImage(oCard);
		// Given name and second name share one field joined by a space, for example "Ana" and ""
		// give "Ana ". getLXCARDfromForm writes the whole trimmed text back as the name only.
		nameEdit.setText(oCard.getName() + " " + oCard.getSecondName());
		surnameEdit.setText(oCard.getFamilyName());

		if (oCard.getPhones() != null && oCard.getPhones().size() > 0)
		{
			for (PhoneClass item : oCard.getPhones())
			{
				// The line label is the type's localized name, or the item's own label when
				// typeToString returns null.
				String nombre = item.typeToString(getContext());
				if (nombre == null)
					nombre = item.getLabel();
				telephoneFolder.addLine(nombre, item.getValue(), item, listener);
			}
			telephoneFolder.setVisibility(View.VISIBLE);
		}
		else
			telephoneFolder.setVisibility(View.GONE);

		if (oCard.getEmails() != null && oCard.getEmails().size() > 0)
		{
			for (EmailClass item : oCard.getEmails())
			{
				String nombre = item.typeToString(getContext());
				if (nombre == null)
					nombre = item.getLabel();
				emailFolder.addLine(nombre, item.getValue(), item, listener);
			}
			emailFolder.setVisibility(View.VISIBLE);
		}
		else
			emailFolder.setVisibility(View.GONE);

		if ((oCard.getAddresses() != null) && oCard.getAddresses().size() > 0)
		{
			for (AddressClass item : oCard.getAddresses())
			{
				String nombre = item.typeToString(getContext());
				if (nombre == null)
					nombre = item.getLabel();
				// Addresses show their formatted text rather than a single value.
				addressFolder.addLine(nombre, item.getAddressFormated(), item, listener);
			}
			addressFolder.setVisibility(View.VISIBLE);
		}
		else
			addressFolder.setVisibility(View.GONE);

		if ((oCard.getUrls() != null) && oCard.getUrls().size() > 0)
		{
			for (UrlClass item : oCard.getUrls())
			{
				String nombre = item.typeToString(getContext());
				if (nombre == null)
					nombre = item.getLabel();
				urlFolder.addLine(nombre, item.getValue(), item, listener);
			}
			urlFolder.setVisibility(View.VISIBLE);
		}
		else
			urlFolder.setVisibility(View.GONE);

		if (oCard.getOrgs() != null && oCard.getOrgs().size() > 0)
		{
			for (OrgClass item : oCard.getOrgs())
			{
				// Company lines use the organization as the label and the job as the value, with
				// no type lookup.
				companyFolder.addLine(item.getOrganization(), item.getJob(), item, listener);
			}
			// This pass runs only after every company line exists, so it sees them all. Lines
			// after the first are unchecked, leaving at most the first one checked. These unchecks
			// happen before the listener is attached, so the caller is not told about them.
			for (int i = 0; i < companyFolder.container.getChildCount(); i++)
			{
				ProfileCheckFolderLine item;
				item = (ProfileCheckFolderLine) companyFolder.container.getChildAt(i);
				if (i > 0)
				{
					item.checkBox.setChecked(false);
				}
				// only one company can be checked at a time
				item.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// The caller's listener hears every toggle. Checking a line unchecks
							// every other company line, and those unchecks re-enter here with
							// isChecked false. Unchecking a line leaves all lines unchecked, so
							// zero companies checked is allowed.
							listener.onCheck(item.getTag(), isChecked);
							if (isChecked)
								for (int i = 0; i < companyFolder.container.getChildCount(); i++)
								{
									ProfileCheckFolderLine item = (ProfileCheckFolderLine) companyFolder.container.getChildAt(i);
									// The line that was just toggled is skipped by comparing its
									// check box with buttonView.
									if (!item.checkBox.equals(buttonView))
									{
										item.checkBox.setChecked(false);
									}
								}
						}
					});
			}
			companyFolder.setVisibility(View.VISIBLE);
		}
		else
			companyFolder.setVisibility(View.GONE);
		invalidate();
	}

	/**
	 * Must run after completeForm, because it only walks lines that already exist. Each line is
	 * checked exactly when getIndexRow finds a row with the item's id, 0 and the item's table, and
	 * unchecked when it returns -1. The company lines fire the exclusive listener here. With rows
	 * for companies at positions 0 and 1, position 1 unchecks position 0, so only the last match
	 * in folder order stays checked.
	 */
	public void setCheckBoxesForm(VisibilityClass oVisibility)
	{
		for (int i = 0; i < telephoneFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) telephoneFolder.container.getChildAt(i);
			// The key (id, 0, table) matches the rows getVisibilityFromForm writes, so a save
			// followed by a load gives the same marks.
			if ((oVisibility.getIndexRow(new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable()))) == -1)
				item.checkBox.setChecked(false);
			else
				item.checkBox.setChecked(true);
		}

		for (int i = 0; i < urlFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) urlFolder.container.getChildAt(i);
			if ((oVisibility.getIndexRow(new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable()))) == -1)
				item.checkBox.setChecked(false);
			else
				item.checkBox.setChecked(true);
		}

		for (int i = 0; i < addressFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) addressFolder.container.getChildAt(i);
			if ((oVisibility.getIndexRow(new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable()))) == -1)
				item.checkBox.setChecked(false);
			else
				item.checkBox.setChecked(true);
		}

		for (int i = 0; i < emailFolder.container.getChildCount(); i++)
		{

			ProfileCheckFolderLine item = (ProfileCheckFolderLine) emailFolder.container.getChildAt(i);
			if ((oVisibility.getIndexRow(new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable()))) == -1)
				item.checkBox.setChecked(false);
			else
				item.checkBox.setChecked(true);
		}

		for (int i = 0; i < companyFolder.container.getChildCount(); i++)
		{

			ProfileCheckFolderLine item = (ProfileCheckFolderLine) companyFolder.container.getChildAt(i);
			if ((oVisibility.getIndexRow(new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable()))) == -1)
				item.checkBox.setChecked(false);
			else
				item.checkBox.setChecked(true);
		}
	}

	/**
	 * The picture views and the kcode check box keep their state.
	 */
	public void clearForm()
	{
		nameEdit.setText("");
		surnameEdit.setText("");
		telephoneFolder.clearLines();
		emailFolder.clearLines();
		addressFolder.clearLines();
		companyFolder.clearLines();
		urlFolder.clearLines();
	}

	/**
	 * Changes the given object in place and returns that same object. For every line in all five
	 * folders it builds the (id, 0, table) row and stamps it with the visibility's kcode. It then
	 * calls addOrDeleteRow with 2 for a checked line and 0 for an unchecked one.
	 */
	public VisibilityClass getVisibilityFromForm(VisibilityClass oVisibility)
	{
		// recorremos los telefonos
		for (int i = 0; i < telephoneFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) telephoneFolder.container.getChildAt(i);
			VisibilityRow row = new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable());
			row.setKcode(oVisibility.getKcode());
			oVisibility.addOrDeleteRow(item.checkBox.isChecked() == true ? 2 : 0, row);
		}

		for (int i = 0; i < urlFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) urlFolder.container.getChildAt(i);
			VisibilityRow row = new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable());
			row.setKcode(oVisibility.getKcode());
			oVisibility.addOrDeleteRow(item.checkBox.isChecked() == true ? 2 : 0, row);
		}

		for (int i = 0; i < addressFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) addressFolder.container.getChildAt(i);
			VisibilityRow row = new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable());
			row.setKcode(oVisibility.getKcode());
			oVisibility.addOrDeleteRow(item.checkBox.isChecked() == true ? 2 : 0, row);
		}

		for (int i = 0; i < emailFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) emailFolder.container.getChildAt(i);
			VisibilityRow row = new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable());
			row.setKcode(oVisibility.getKcode());
			oVisibility.addOrDeleteRow(item.checkBox.isChecked() == true ? 2 : 0, row);
		}

		for (int i = 0; i < companyFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) companyFolder.container.getChildAt(i);
			VisibilityRow row = new VisibilityRow(((ItemClass) item.getTag()).getId(), 0, ((ItemClass) item.getTag()).getTable());
			row.setKcode(oVisibility.getKcode());
			oVisibility.addOrDeleteRow(item.checkBox.isChecked() == true ? 2 : 0, row);
		}

		return oVisibility;
	}

	/**
	 * Builds a new card from the form. Blank or whitespace-only name fields are left unset, and
	 * only checked lines contribute, by adding their tag objects themselves.
	 */
	public LxCard getLXCARDfromForm()
	{
		LxCard oCard = new LxCard();

		if (!(nameEdit.getText().toString().trim().equals("")))
		{
			oCard.setName(nameEdit.getText().toString().trim());
		}

		if (!(surnameEdit.getText().toString().trim().equals("")))
		{
			oCard.setFamilyName(surnameEdit.getText().toString().trim());
		}

		// When checked, the kcode comes from the current visibility of Globals' profile clone;
		// when unchecked it is the empty string.
		if (kcodeCheckBox.isChecked())
			oCard.setKylookId(Globals.getMyProfileClone(getContext()).getVisibilityActual(getContext()).getKcode());
		else
			oCard.setKylookId("");

		for (int i = 0; i < telephoneFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) telephoneFolder.container.getChildAt(i);
			// Relies on a new LxCard returning non-null lists from its getters.
			if (item.checkBox.isChecked())
				oCard.getPhones().add((PhoneClass) item.getTag());
		}

		for (int i = 0; i < urlFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) urlFolder.container.getChildAt(i);
			if (item.checkBox.isChecked())
				oCard.getUrls().add((UrlClass) item.getTag());
		}

		for (int i = 0; i < addressFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) addressFolder.container.getChildAt(i);
			if (item.checkBox.isChecked())
				oCard.getAddresses().add((AddressClass) item.getTag());
		}

		for (int i = 0; i < emailFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) emailFolder.container.getChildAt(i);
			if (item.checkBox.isChecked())
				oCard.getEmails().add((EmailClass) item.getTag());
		}

		for (int i = 0; i < companyFolder.container.getChildCount(); i++)
		{
			ProfileCheckFolderLine item = (ProfileCheckFolderLine) companyFolder.container.getChildAt(i);
			if (item.checkBox.isChecked())
				oCard.getOrgs().add((OrgClass) item.getTag());
		}

		return oCard;
	}
}
