/*
 * Shows two contact cards side by side so the user can merge them into one. Name, surname and
 * kcode each get one row per card, and the user hides the row they don't want. Both cards'
 * pictures are shown, and the selected one is highlighted. Phones, emails, others, urls,
 * addresses, companies and the note are filled from the first card into editable folders. Call
 * setTempAddresses, setTypeContact, setEditTextListener and setHandler before completeForm. Then
 * getLXCARDfromForm writes the visible choices and the edited folder lines into a card. The
 * completeX methods fill single folders, keeping only the items listed in a VisibilityClass.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;
import com.welviren.kcode.interfaces.OnAddClickListener;
import com.welviren.kcode.mycontacts.OnEditTextListener;
import com.welviren.kcode.storage.StorageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compound view. Each name, surname and kcode row comes in pairs: suffix 1 belongs to the first
 * card and suffix 2 to the second.
 */
public class ProfileMergeView extends LinearLayout {

    /**
     * True when at least one card's picture was loaded. getLXCARDfromForm uses it to decide
     * whether the card gets an image at all.
     */
    public boolean isSetImage = false;
    /**
     * Set by completarImages when the first card's picture loaded; it gives that picture priority
     * over the second.
     */
    public boolean foto1 = false;
    public boolean foto2 = false;
    /**
     * Index of the chosen picture: 0 for tempImage (first card), 1 for tempImage2 (second card).
     * getLXCARDfromForm reads it.
     */
    public int selectedFoto = 0;
    /**
     * Static, so every instance of this view shares the same loaded bitmaps; completarImages fills
     * them and getLXCARDfromForm reads them.
     */
    public static Bitmap tempImage;
    public static Bitmap tempImage2;
    public ImageView photoSel;
    public ImageView photoSel2;
    public ImageView image;
    public ImageView imageViewDefault;
    public ImageView image2;
    public ImageView imageViewDefault2;

    /**
     * Set to the first card by completeForm and to the filled card by getLXCARDfromForm.
     */
    LxCard currentCard = null;

    View nameRow1;
    View nameRow2;
    View surnameRow1;
    View surnameRow2;
    View kcodeRow1;
    View kcodeRow2;
    Button removeKcodeButton1;
    Button removeKcodeButton2;
    Button kcodeButton1;
    Button kcodeButton2;
    EditText kcodeField1;
    EditText kcodeField2;
    Button removeNameButton1;
    Button removeNameButton2;
    Button removeSurnameButton1;
    Button removeSurnameButton2;
    Button nameButton1;
    Button nameButton2;
    Button surnameButton1;
    Button surnameButton2;
    EditText nameField1;
    EditText nameField2;
    EditText surnameField1;
    EditText surnameField2;


    ProfileEditFolder phoneFolder;
    ProfileEditFolder emailFolder;
    ProfileEditFolder othersFolder;
    ProfileEditFolder urlFolder;
    ProfileEditFolder addressFolder;
    ProfileEditFolder companyFolder;
    ProfileEditFolder notesFolder;


    /**
     * Receives the btnName and editText messages forwarded from the folders. It stays null until
     * setHandler is called, so a folder message sent earlier would throw a NullPointerException in
     * the forwarding handlers.
     */
    Handler handler;
    public OnEditTextListener listener;
    /**
     * When true, picture files are looked up with the "contact" prefix before the card id, and
     * emails become removable.
     */
    boolean typeContact = false;
    /**
     * Working list of addresses. New address lines are added here rather than to the global
     * added-items list, and getLXCARDfromForm assigns this whole list to the card.
     */
    public List<AddressClass> tempAddresses = new ArrayList<AddressClass>();

    /**
     * Inflates the merge layout into this view, then looks up every row and folder by id and wires
     * their listeners. The layout must contain all these ids, or the chained findViewById calls
     * throw.
     */
    public ProfileMergeView(Context context, AttributeSet attr) {
        super(context, attr);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_merge_view, this);

        photoSel = (ImageView) findViewById(R.id.photoSel);
        photoSel2 = (ImageView) findViewById(R.id.photoSel2);
        image = (ImageView) findViewById(R.id.imageView);
        imageViewDefault = (ImageView) findViewById(R.id.imageViewDefault);
        image2 = (ImageView) findViewById(R.id.imageView2);
        imageViewDefault2 = (ImageView) findViewById(R.id.imageViewDefault2);

        this.nameRow1 = (View) this.findViewById(R.id.name1);
        this.nameRow2 = (View) this.findViewById(R.id.name2);
        this.surnameRow1 = (View) this.findViewById(R.id.surname1);
        this.surnameRow2 = (View) this.findViewById(R.id.surname2);
        this.kcodeRow1 = (View) this.findViewById(R.id.kcode1);
        this.kcodeRow2 = (View) this.findViewById(R.id.kcode2);

        // The kcode rows reuse the same row layout as name rows, so their parts are found by the
        // shared ids btnRemove, btnName and editText.
        this.removeKcodeButton1 = (Button) kcodeRow1.findViewById(R.id.btnRemove);
        this.removeKcodeButton2 = (Button) kcodeRow2.findViewById(R.id.btnRemove);
        this.kcodeButton1 = (Button) kcodeRow1.findViewById(R.id.btnName);
        this.kcodeButton2 = (Button) kcodeRow2.findViewById(R.id.btnName);
        // The label button is not clickable and the field is disabled, so a kcode can only be kept
        // or dropped, never edited.
        this.kcodeButton1.setClickable(false);
        this.kcodeButton2.setClickable(false);
        this.kcodeButton1.setText("Kcode");
        this.kcodeButton2.setText("Kcode");
        kcodeField1 = (EditText) kcodeRow1.findViewById(R.id.editText);
        kcodeField2 = (EditText) kcodeRow2.findViewById(R.id.editText);
        kcodeField1.setEnabled(false);
        kcodeField2.setEnabled(false);

        this.removeNameButton1 = (Button) nameRow1.findViewById(R.id.btnRemove);
        this.removeNameButton2 = (Button) nameRow2.findViewById(R.id.btnRemove);
        this.removeSurnameButton1 = (Button) surnameRow1.findViewById(R.id.btnRemove);
        this.removeSurnameButton2 = (Button) surnameRow2.findViewById(R.id.btnRemove);
        this.nameButton1 = (Button) nameRow1.findViewById(R.id.btnName);
        this.nameButton1.setText(context.getString(R.string.name));
        this.nameButton2 = (Button) nameRow2.findViewById(R.id.btnName);
        this.nameButton2.setText(context.getString(R.string.name));
        this.surnameButton1 = (Button) surnameRow1.findViewById(R.id.btnName);
        this.surnameButton1.setText(context.getString(R.string.family_name_));
        this.surnameButton2 = (Button) surnameRow2.findViewById(R.id.btnName);
        this.surnameButton2.setText(context.getString(R.string.family_name_));
        nameField1 = (EditText) nameRow1.findViewById(R.id.editText);
        nameField2 = (EditText) nameRow2.findViewById(R.id.editText);
        surnameField1 = (EditText) surnameRow1.findViewById(R.id.editText);
        surnameField2 = (EditText) surnameRow2.findViewById(R.id.editText);

        // Removing one row also hides the other row's remove button, using INVISIBLE so the layout
        // keeps its space. This stops the user from hiding both rows, so getLXCARDfromForm still
        // finds one value.
        this.removeNameButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nameRow1.setVisibility(GONE);
                removeNameButton2.setVisibility(View.INVISIBLE);
            }
        });
        this.removeNameButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nameRow2.setVisibility(GONE);
                removeNameButton1.setVisibility(View.INVISIBLE);
            }
        });
        // Same pairing rule for the surname rows.
        this.removeSurnameButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                surnameRow1.setVisibility(GONE);
                removeSurnameButton2.setVisibility(View.INVISIBLE);
            }
        });
        this.removeSurnameButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                surnameRow2.setVisibility(GONE);
                removeSurnameButton1.setVisibility(View.INVISIBLE);
            }
        });

        // Same pairing rule for the kcode rows.
        this.removeKcodeButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                kcodeRow1.setVisibility(GONE);
                removeKcodeButton2.setVisibility(View.INVISIBLE);
            }
        });
        this.removeKcodeButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                kcodeRow2.setVisibility(GONE);
                removeKcodeButton1.setVisibility(View.INVISIBLE);
            }
        });


        this.phoneFolder = (ProfileEditFolder) this.findViewById(R.id.folderTelephone);
        // Adding a phone creates a fresh PhoneClass and records it in the global added-items list.
        // It appends an empty line labelled with the phone's default type and moves focus to that
        // line.
        this.phoneFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                PhoneClass phoneClass = new PhoneClass();
                Globals.getAddedItems().add(phoneClass);
                String nl = phoneClass.typeToString(getContext());
                phoneFolder.addLine(nl, "", phoneClass, 0);
                phoneFolder.requestFocusLast();


            }
        });
        // Only btnName messages are forwarded. Message.obtain copies the message because the
        // looper recycles the original once handleMessage returns, and resending that same
        // instance would fail.
        this.phoneFolder.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.btnName) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);
                }

            }
        };

        this.emailFolder = (ProfileEditFolder) this.findViewById(R.id.folderEmail);
        // Same add flow as phones, for a new EmailClass.
        this.emailFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                EmailClass emailClass = new EmailClass();
                Globals.getAddedItems().add(emailClass);
                String nl = emailClass.typeToString(getContext());
                emailFolder.addLine(nl, "", emailClass, 0);
                emailFolder.requestFocusLast();
            }
        });
        this.emailFolder.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.btnName) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);
                }

            }
        };


        this.othersFolder = (ProfileEditFolder) this.findViewById(R.id.folderOthers);
        // Same add flow as phones, for a new OtherClass.
        this.othersFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                OtherClass otherClass = new OtherClass();
                Globals.getAddedItems().add(otherClass);
                String nl = otherClass.typeToString(getContext());
                othersFolder.addLine(nl, "", otherClass, 0);
                othersFolder.requestFocusLast();

            }
        });

        this.othersFolder.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.btnName) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);
                }

            }
        };

        this.urlFolder = (ProfileEditFolder) this.findViewById(R.id.folderUrl);
        // Same add flow as phones, for a new UrlClass.
        this.urlFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                UrlClass urlClass = new UrlClass();
                Globals.getAddedItems().add(urlClass);
                String nl = urlClass.typeToString(getContext());
                urlFolder.addLine(nl, "", urlClass, 0);
                urlFolder.requestFocusLast();

            }
        });

        this.urlFolder.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.btnName) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);
                }

            }
        };

        this.addressFolder = (ProfileEditFolder) this.findViewById(R.id.folderAddress);
        // New addresses go into tempAddresses rather than the global added-items list, so
        // getLXCARDfromForm hands them to the card together with the existing ones.
        this.addressFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                AddressClass addressClass = new AddressClass();

                tempAddresses.add(addressClass);

                String nl = addressClass.typeToString(getContext());
                addressFolder.addLine(nl, "", addressClass, 0);
                addressFolder.requestFocusLast();


            }
        });

        // The address folder forwards editText messages as well as btnName messages; it is the
        // only folder here that forwards both.
        this.addressFolder.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.btnName) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);
                } else if (msg.what == R.id.editText) {
                    Message msgLocal = Message.obtain(msg);
                    handler.sendMessage(msgLocal);

                }

            }
        };

        this.companyFolder = (ProfileEditFolder) this.findViewById(R.id.folderCompany);
        // Company lines start with an empty organization and job and have no type label, so
        // addLineCompany is used instead of addLine.
        this.companyFolder.setOnAddClickListener(new OnAddClickListener() {
            @Override
            public void onClick(String folderName) {
                OrgClass orgClass = new OrgClass();
                Globals.getAddedItems().add(orgClass);

                companyFolder.addLineCompany("", "", orgClass, 0);
                companyFolder.requestFocusLast();

            }
        });

        this.notesFolder = (ProfileEditFolder) this.findViewById(R.id.folderNotes);
        // The notes folder has no title button, so it cannot add lines; completeForm adds its
        // single line.
        this.notesFolder.setBtnTitleVisibility(View.GONE);


    }


    /**
     * Passes the same listener to all seven folders. Call this before completeForm, because the
     * text watcher that completeForm installs calls this listener on every edit of the name and
     * surname fields.
     */
    public void setEditTextListener(OnEditTextListener listener) {
        this.listener = listener;
        this.addressFolder.listener = this.listener;
        this.companyFolder.listener = this.listener;
        this.emailFolder.listener = this.listener;
        this.notesFolder.listener = this.listener;
        this.othersFolder.listener = this.listener;
        this.urlFolder.listener = this.listener;
        this.phoneFolder.listener = this.listener;


    }

    /**
     * Must be set before completarImages runs, because it picks the picture file name. It also
     * controls whether email lines may be removed.
     */
    public void setTypeContact(boolean v) {
        this.typeContact = v;
        this.emailFolder.emailRemovable = v;
    }


    /**
     * Fills the whole form from two cards. The name, surname and kcode fields show both cards'
     * values, and every folder is filled from the first card only. The second card contributes
     * only its name, surname, kcode and picture.
     */
    public void completeForm(LxCard card, LxCard card2) {
        currentCard = card;

        // Clears the folder lines first, so a repeated call does not duplicate them.
        clearForm();
        String nombre = card2.getName();
        String apellido = card2.getFamilyName();
        String kcode = card2.getKylookId();
        // Null kcodes become "" so the isEmpty and equals checks below cannot throw. The first
        // card is changed in place for this.
        if (kcode == null) kcode = "";
        if (card.getKylookId() == null) card.setKylookId("");


        kcodeField1.setText(card.getKylookId());
        kcodeField2.setText(kcode);

        // An empty first kcode hides its row and the second row's remove button. If the second
        // kcode is also empty or equal to the first, both rows end up hidden, and
        // getLXCARDfromForm then reads kcodeField2.
        if(card.getKylookId().isEmpty()){
            kcodeRow1.setVisibility(View.GONE);
            removeKcodeButton2.setVisibility(View.GONE);
        }
        // Example: both cards have kcode "A1". Row 2 is hidden and removeKcodeButton1 is set GONE,
        // so the one remaining row cannot be removed.
        if(kcode.isEmpty() || kcode.equals(card.getKylookId())){
            kcodeRow2.setVisibility(View.GONE);
            removeKcodeButton1.setVisibility(View.GONE);
        }

        // Runs only when tempAddresses is null, for example after setTempAddresses(null). It then
        // fills the list with clones of the card's addresses instead of the card's own entries.
        if (card.getAddresses() != null && tempAddresses == null) {
            tempAddresses = new ArrayList<AddressClass>();
            for (AddressClass a : card.getAddresses()) {
                tempAddresses.add((AddressClass) a.clone());
            }
        }

        this.completarImages(card, card2);


        // Unlike kcodes, names are not null-checked here, so both cards must return non-null names
        // and family names.
        nameField1.setText(card.getName());
        nameField2.setText(nombre);
        // Example: "Ann" and "Ann" hides row 2 and makes removeNameButton1 invisible. "Ann" and ""
        // does the same. "" and "" also hides row 2, leaving the empty first row.
        if(card.getName().equals(nombre) || card2.getName().isEmpty()){
            this.nameRow2.setVisibility(View.GONE);
            removeNameButton1.setVisibility(View.INVISIBLE);
        }
        // Example: first card "" and second card "Bob". The first check fails, so this check hides
        // row 1 and shows row 2, and getLXCARDfromForm then takes "Bob".
        if(card.getName().isEmpty() && !card2.getName().isEmpty()){
            this.nameRow1.setVisibility(View.GONE);
            this.nameRow2.setVisibility(View.VISIBLE);
            removeNameButton2.setVisibility(View.INVISIBLE);
        }

        surnameField1.setText(card.getFamilyName());
        surnameField2.setText(apellido);
        // Same choice as for names: the second row is dropped when it repeats the first or is
        // empty.
        if(card.getFamilyName().equals(apellido) || card2.getFamilyName().isEmpty()){
            surnameRow2.setVisibility(View.GONE);
            removeSurnameButton1.setVisibility(View.INVISIBLE);
        }
        if(card.getFamilyName().isEmpty() && !card2.getFamilyName().isEmpty()){
            surnameRow1.setVisibility(View.GONE);
            surnameRow2.setVisibility(View.VISIBLE);
            removeSurnameButton2.setVisibility(View.INVISIBLE);
        }


        // Watchers are attached only after the fields are filled, so the setText calls above do
        // not notify the listener.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onEditText();

            }
        };

        nameField1.addTextChangedListener(textWatcher);
        nameField2.addTextChangedListener(textWatcher);
        surnameField1.addTextChangedListener(textWatcher);
        surnameField2.addTextChangedListener(textWatcher);


        // The card's own PhoneClass objects become the line tags, so getLXCARDfromForm later
        // updates them in place. If typeToString gives no name for the type, the item's custom
        // label is used.
        if (card.getPhones() != null) {
            if (card.getPhones().size() > 0) {
                for (PhoneClass p : card.getPhones()) {
                    String nl = p.typeToString(getContext());
                    if (nl == null) nl = p.getLabel();
                    this.phoneFolder.addLine(nl, p.getValue(), p, 0);
                }
                phoneFolder.setVisibility(VISIBLE);
            }
        }

        if (card.getEmails() != null) {
            if (card.getEmails().size() > 0) {
                for (EmailClass p : card.getEmails()) {

                    String nl = p.typeToString(getContext());
                    if (nl == null) nl = p.getLabel();
                    this.emailFolder.addLine(nl, p.getValue(), p, 0);
                }
                emailFolder.setVisibility(VISIBLE);
            }
        }

        {

            if (card.getOthers() != null) {
                if (card.getOthers().size() > 0) {
                    for (OtherClass o : card.getOthers()) {
                        String nl = o.typeToString(getContext());
                        if (nl == null) nl = o.getLabel();
                        this.othersFolder.addLine(nl, o.getValue(), o, 0);
                    }
                    othersFolder.setVisibility(VISIBLE);
                }
            }


            if (card.getUrls() != null) {
                if (card.getUrls().size() > 0) {
                    for (UrlClass u : card.getUrls()) {
                        String nl = u.typeToString(getContext());
                        if (nl == null) nl = u.getLabel();
                        this.urlFolder.addLine(nl, u.getValue(), u, 0);
                    }
                    urlFolder.setVisibility(VISIBLE);

                }
            }

            // Addresses come from tempAddresses, not from card.getAddresses(), so a list set
            // through setTempAddresses is what gets shown.
            if (tempAddresses != null) {
                if (tempAddresses.size() > 0) {
                    for (AddressClass a : tempAddresses) {
                        String nl = a.typeToString(getContext());
                        if (nl == null) nl = a.getLabel();
                        this.addressFolder.addLine(nl, a.getAddressFormated(), a, 0);
                    }

                    addressFolder.setVisibility(VISIBLE);

                }
            }

            if (card.getOrgs() != null) {
                if (card.getOrgs().size() > 0) {
                    for (OrgClass o : card.getOrgs()) {
                        // Company lines take the organization as their first text and the job as
                        // their second.
                        this.companyFolder.addLineCompany(o.getOrganization(), o.getJob(), o, 0);
                    }
                    companyFolder.setVisibility(VISIBLE);

                }
            }

            // A note line is always added, empty when the note is blank, so getLXCARDfromForm can
            // read the note back. The folder is made visible only when the note has non-whitespace
            // text.
            if (card.getNote() != null && !card.getNote().trim().equals("")) {
                this.notesFolder.addLine(getContext().getString(R.string.note), card.getNote(), null, 4);
                notesFolder.setVisibility(VISIBLE);
            } else {
                this.notesFolder.addLine(getContext().getString(R.string.note), "", null, 4);
            }
        }


    }

    /**
     * Rebuilds the address folder from tempAddresses, for example after the list changed. An empty
     * list leaves the folder cleared but keeps its current visibility.
     */
    public void completarAddresses() {
        this.addressFolder.clearLines();
        if (tempAddresses != null) {
            if (tempAddresses.size() > 0) {
                for (AddressClass a : tempAddresses) {
                    String nl = a.typeToString(getContext());
                    if (nl == null) nl = a.getLabel();
                    this.addressFolder.addLine(nl, a.getAddressFormated(), a, 0);
                }

                addressFolder.setVisibility(VISIBLE);

            }
        }


    }

    /**
     * Loads each card's stored picture at size 96 from internal storage. The file name is the card
     * id, prefixed with "contact" when typeContact is set. The first card's picture is selected
     * when it exists. Otherwise the second card's picture is selected, and the other picture is
     * greyed out.
     */
    public void completarImages(LxCard card, LxCard card2) {
        this.foto1 = false;
        this.foto2 = false;
        if (card.isHasImage()) {
            if (typeContact)
                tempImage = StorageHelper.getPicture(getContext(), "contact" + Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);
            else
                tempImage = StorageHelper.getPicture(getContext(), Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);
            // A missing file counts the same as a card without an image: the default placeholder
            // is shown instead.
            if (tempImage != null) {
                image.setImageBitmap(tempImage);
                imageViewDefault.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                isSetImage = true;
                this.foto1 = true;
                // The first card's picture is selected: its views get full color, the second
                // card's views are dimmed, and only photoSel is shown.
                this.setUnlocked(image);
                this.setLocked(image2);
                this.setUnlocked(imageViewDefault);
                this.setLocked(imageViewDefault2);
                photoSel.setVisibility(View.VISIBLE);
                photoSel2.setVisibility(View.INVISIBLE);
                this.selectedFoto = 0;
            } else {

                getResources();
                image.setVisibility(View.INVISIBLE);
                imageViewDefault.setVisibility(View.VISIBLE);
                isSetImage = false;
            }
        } else {
            getResources();
            image.setVisibility(View.INVISIBLE);
            imageViewDefault.setVisibility(View.VISIBLE);
            isSetImage = false;
        }


        if (card2.isHasImage()) {
            if (typeContact)
                tempImage2 = StorageHelper.getPicture(getContext(), "contact" + Integer.toString(card2.getId()), 96, StorageHelper.MODE.INTERNAL);
            else
                tempImage2 = StorageHelper.getPicture(getContext(), Integer.toString(card2.getId()), 96, StorageHelper.MODE.INTERNAL);
            if (tempImage2 != null) {
                image2.setImageBitmap(tempImage2);
                imageViewDefault2.setVisibility(View.INVISIBLE);
                image2.setVisibility(View.VISIBLE);
                isSetImage = true;
                foto2 = true;
                // The second picture becomes the selection only when the first card gave none.
                // Example: the first card has no image and the second has one, so selectedFoto
                // becomes 1 and the first slot is dimmed.
                if (!this.foto1) {
                    selectedFoto = 1;
                    this.setUnlocked(image2);
                    this.setLocked(image);
                    this.setUnlocked(imageViewDefault2);
                    this.setLocked(imageViewDefault);
                    this.photoSel2.setVisibility(View.VISIBLE);
                    this.photoSel.setVisibility(View.INVISIBLE);
                }
            } else {

                getResources();
                image2.setVisibility(View.INVISIBLE);
                imageViewDefault2.setVisibility(View.VISIBLE);
                // isSetImage stays true when the first picture already loaded, even though the
                // second one is missing.
                if (!this.foto1) isSetImage = false;
            }
        } else {
            getResources();
            image2.setVisibility(View.INVISIBLE);
            imageViewDefault2.setVisibility(View.VISIBLE);
            if (!this.foto1) isSetImage = false;
        }

        // Moves the photoSel marker by its left margin, which is in pixels: 150 when the second
        // picture is selected, 8 otherwise.
        if(selectedFoto==1) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) photoSel.getLayoutParams();
            params.leftMargin = 150;
            photoSel.setLayoutParams(params);
        }
        else{
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) photoSel.getLayoutParams();
            params.leftMargin = 8;
            photoSel.setLayoutParams(params);


        }
    }


    /**
     * Setting saturation to 0 turns the icon grey, and alpha 128 makes it about half transparent.
     * The method is static, so it works on any ImageView.
     */
    public static void setLocked(ImageView icon) {
        // gray out
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        icon.setColorFilter(filter);
        icon.setAlpha(128);
    }

    /**
     * Undoes setLocked by removing the color filter and restoring full opacity (255).
     */
    public static void setUnlocked(ImageView icon) {
        icon.setColorFilter(null);
        icon.setAlpha(255);


    }

    /**
     * Writes the form into the given card and returns that same object. For each name, surname and
     * kcode pair, the first row wins when it is VISIBLE; otherwise the second row's field is read,
     * even if that row is hidden too. Values are trimmed.
     */
    public LxCard getLXCARDfromForm(LxCard card) {
        // The image follows selectedFoto: 0 takes tempImage and 1 takes tempImage2. When no
        // picture loaded, the card is marked as having none.
        if (this.isSetImage) {
            card.setHasImage(true);
            if (selectedFoto == 0)
                card.setImage(tempImage);
            else {
                card.setImage(tempImage2);
            }
        } else card.setHasImage(false);
        if(nameRow1.getVisibility()==View.VISIBLE){
            card.setName(nameField1.getText().toString().trim());
        }else{
            card.setName(nameField2.getText().toString().trim());
        }

        if(kcodeRow1.getVisibility()==View.VISIBLE){
            card.setKylookId(kcodeField1.getText().toString().trim());
        }else{
            card.setKylookId(kcodeField2.getText().toString().trim());
        }

        if(surnameRow1.getVisibility()==View.VISIBLE){
            card.setFamilyName(surnameField1.getText().toString().trim());
        }else{
            card.setFamilyName(surnameField2.getText().toString().trim());
        }

        {
            // Each line's tag is the object passed to addLine, so the card's own items are updated
            // in place. Items added with the add button are updated too, but this loop does not
            // add them to the card's lists.
            for (int i = 0; i < phoneFolder.Count; i++) {
                ProfileEditFolderLine nl = (ProfileEditFolderLine) phoneFolder.getLine(i);
                ((PhoneClass) nl.getTag()).setType(nl.tempType);
                ((PhoneClass) nl.getTag()).setLabel(nl.tempLabel);
                ((PhoneClass) nl.getTag()).setValue(nl.getText());

            }

            for (int i = 0; i < emailFolder.Count; i++) {
                ProfileEditFolderLine nl = (ProfileEditFolderLine) emailFolder.getLine(i);
                ((EmailClass) nl.getTag()).setType(nl.tempType);
                ((EmailClass) nl.getTag()).setLabel(nl.tempLabel);
                ((EmailClass) nl.getTag()).setValue(nl.getText());

            }

            for (int i = 0; i < othersFolder.Count; i++) {
                ProfileEditFolderLine nl = (ProfileEditFolderLine) othersFolder.getLine(i);
                ((OtherClass) nl.getTag()).setType(nl.tempType);
                ((OtherClass) nl.getTag()).setLabel(nl.tempLabel);
                ((OtherClass) nl.getTag()).setValue(nl.getText());

            }

            for (int i = 0; i < urlFolder.Count; i++) {
                ProfileEditFolderLine nl = (ProfileEditFolderLine) urlFolder.getLine(i);
                ((UrlClass) nl.getTag()).setType(nl.tempType);
                ((UrlClass) nl.getTag()).setLabel(nl.tempLabel);
                ((UrlClass) nl.getTag()).setValue(nl.getText());

            }


            // Address lines are not read back here. The tempAddresses list is given to the card
            // only when it is not empty, so otherwise the card keeps its existing addresses.
            if (tempAddresses != null) {
                if (tempAddresses.size() > 0) {
                    card.setAddresses(tempAddresses);
                }
            }
            // The organization comes from the line's button text and the job from its text field.
            for (int i = 0; i < companyFolder.Count; i++) {
                ProfileEditFolderLineCompany nl = (ProfileEditFolderLineCompany) companyFolder.getLine(i);
                ((OrgClass) nl.getTag()).setOrganization(nl.getBtnName());
                ((OrgClass) nl.getTag()).setJob(nl.getText());

            }


            // Each note line overwrites the card's note, so the last line wins; completeForm adds
            // exactly one.
            for (int i = 0; i < notesFolder.Count; i++) {
                ProfileEditFolderLine nl = (ProfileEditFolderLine) notesFolder.getLine(i);
                card.setNote(nl.getText());
            }

        }
        currentCard = card;
        return card;

    }


    /**
     * Removes the lines of all seven folders. The name, surname and kcode rows are left as they
     * are.
     */
    public void clearForm() {
        phoneFolder.clearLines();
        emailFolder.clearLines();
        othersFolder.clearLines();
        addressFolder.clearLines();
        companyFolder.clearLines();
        urlFolder.clearLines();
        notesFolder.clearLines();
    }


    /**
     * Overrides View.getHandler, so callers get the handler set through setHandler rather than the
     * view's own one. It returns null until setHandler is called.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public List<AddressClass> getTempAddresses() {
        return tempAddresses;
    }

    /**
     * Replaces the list that completeForm, completarAddresses and getLXCARDfromForm use. Passing
     * null makes the next completeForm rebuild the list from the card's addresses.
     */
    public void setTempAddresses(List<AddressClass> tempAddresses) {
        this.tempAddresses = tempAddresses;
    }

    /**
     * Shows one card's picture in the first slot only, using the same storage key rule as
     * completarImages. It does not change the selection flags or the static bitmaps.
     */
    public void completeImage(LxCard card, VisibilityClass vi) {


        if (card.isHasImage()) {
            Bitmap picture;
            if (typeContact)
                picture = StorageHelper.getPicture(getContext(), "contact" + Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);
            else
                picture = StorageHelper.getPicture(getContext(), Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);

            if (picture != null) {
                image.setImageBitmap(picture);
                imageViewDefault.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);

            } else {

                image.setVisibility(View.INVISIBLE);
                imageViewDefault.setVisibility(View.VISIBLE);
            }
        } else {
            image.setVisibility(View.INVISIBLE);
            imageViewDefault.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Adds only the phones found in vi's visibility rows. Collections.binarySearch needs that list
     * sorted in VisibilityRow's natural order, or it may miss items that are there. Lines are
     * appended without clearing, so call clearForm first when refilling.
     */
    public void completePhones(LxCard card, VisibilityClass vi) {

        boolean empty = true;

        if (card.getPhones() != null) {
            if (card.getPhones().size() > 0) {
                for (PhoneClass p : card.getPhones()) {

                    // only rows listed in the visibility rows are shown
                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()));
                    if (position >= 0) {
                        String nl = p.typeToString(getContext());
                        if (nl == null) nl = p.getLabel();
                        phoneFolder.addLine(nl, p.getValue(), p, 0);
                        empty = false;
                    }
                }
            }
        }


        // The folder is hidden when no phone matched, including when the card has no phones.
        if (!empty) this.phoneFolder.setVisibility(View.VISIBLE);
        else phoneFolder.setVisibility(View.GONE);

    }


    /**
     * Same visibility filter as completePhones, applied to the card's emails.
     */
    public void completeEmails(LxCard card, VisibilityClass vi) {
        boolean empty = true;

        if (card.getEmails() != null) {
            if (card.getEmails().size() > 0) {
                for (EmailClass p : card.getEmails()) {

                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()));
                    if (position >= 0) {
                        String nl = p.typeToString(getContext());
                        if (nl == null) nl = p.getLabel();
                        this.emailFolder.addLine(nl, p.getValue(), p, 0);
                        empty = false;
                    }

                }
            }
        }


        if (!empty) this.emailFolder.setVisibility(View.VISIBLE);
        else this.emailFolder.setVisibility(View.GONE);
    }


    /**
     * Same visibility filter as completePhones, applied to the card's other items.
     */
    public void completeOthers(LxCard card, VisibilityClass vi) {
        boolean empty = true;
        if (card.getOthers() != null) {
            if (card.getOthers().size() > 0) {
                for (OtherClass o : card.getOthers()) {
                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(o.getId(), 0, o.getTable()));
                    if (position >= 0) {
                        String nl = o.typeToString(getContext());
                        if (nl == null) nl = o.getLabel();
                        this.othersFolder.addLine(nl, o.getValue(), o, 0);
                        empty = false;
                    }
                }
            }
        }


        if (!empty) this.othersFolder.setVisibility(View.VISIBLE);
        else {
            this.othersFolder.setVisibility(View.GONE);

        }
    }


    /**
     * Same visibility filter as completePhones, applied to the card's urls.
     */
    public void completeUrls(LxCard card, VisibilityClass vi) {
        boolean empty = true;

        if (card.getUrls() != null) {
            if (card.getUrls().size() > 0) {
                for (UrlClass u : card.getUrls()) {

                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(u.getId(), 0, u.getTable()));
                    if (position >= 0) {
                        String nl = u.typeToString(getContext());
                        if (nl == null) nl = u.getLabel();
                        this.urlFolder.addLine(nl, u.getValue(), u, 0);
                        empty = false;
                    }

                }
            }
        }


        if (!empty) this.urlFolder.setVisibility(View.VISIBLE);
        else this.urlFolder.setVisibility(View.GONE);
    }


    /**
     * Filters the card's own addresses, not tempAddresses, and shows each one's formatted address
     * text.
     */
    public void completeAddresses(LxCard card, VisibilityClass vi) {
        boolean empty = true;

        if (card.getAddresses() != null) {
            if (card.getAddresses().size() > 0) {
                for (AddressClass a : card.getAddresses()) {

                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(a.getId(), 0, a.getTable()));
                    if (position >= 0) {
                        String nl = a.typeToString(getContext());
                        if (nl == null) nl = a.getLabel();
                        this.addressFolder.addLine(nl, a.getAddressFormated(), a, 0);
                        empty = false;
                    }

                }
            }
        }


        if (!empty) this.addressFolder.setVisibility(View.VISIBLE);
        else this.addressFolder.setVisibility(View.GONE);
    }

    /**
     * Same visibility filter for organizations. Here the organization is passed to addLine as the
     * line label and the job as its value.
     */
    public void completeOrgs(LxCard card, VisibilityClass vi) {
        boolean empty = true;

        if (card.getOrgs() != null) {
            if (card.getOrgs().size() > 0) {
                for (OrgClass u : card.getOrgs()) {

                    int position = Collections.binarySearch(vi.getVisibilityRows(), new VisibilityRow(u.getId(), 0, u.getTable()));
                    if (position >= 0) {
                        this.companyFolder.addLine(u.getOrganization(), u.getJob(), u, 0);
                        empty = false;
                    }

                }
            }
        }


        if (!empty) this.companyFolder.setVisibility(View.VISIBLE);
        else this.companyFolder.setVisibility(View.GONE);
    }


}
