/*
 * Models one contact as name parts, a note, a birthday, photo flags, account links and eight typed
 * item lists, and converts it between formats: an XML document built by string concatenation and
 * read back through LxCardParser, with a retry through Tidy when the first SAX parse fails; a
 * vCard string built with cardme; and a shared file sent through an ACTION_SEND intent. Merging
 * first deep-clones this card, so the receiver's lists stay untouched, and then appends or
 * de-duplicates the other card's items and reconciles names and notes. Account links keep one
 * primary raw contact in fields and any extras in the database manager reached through Globals,
 * and numberAccounts has to stay in step with those stored rows. Deletion removes the local row on
 * the caller's thread and the native raw contacts on a background thread.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.storage.StorageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.util.Util;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.EncodingType;
import net.sourceforge.cardme.vcard.arch.VCardTypeName;
import net.sourceforge.cardme.vcard.exceptions.VCardBuildException;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.BDayType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.PhotoType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.media.ImageMediaType;
import net.sourceforge.cardme.vcard.types.params.EmailParamType;
import net.sourceforge.cardme.vcard.types.params.ExtendedParamType;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.tidy.Tidy;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Cloneable lets clone start from Object.clone, which copies every field by reference before the
 * eight lists are replaced with copies.
 */
public class LxCard implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is the key passed to the database manager and is part of the stored photo name "contact"
	 * plus id. toXML writes getId() into the idDisp attribute, not the idDisp field. idRawContact
	 * is the raw contact removed by the delete methods, and deleted is an int flag read by
	 * isDeleted.
	 */
	private int id = -1, idDisp = 0, deleted = 0, idRawContact = -1;
	
	public boolean unassigned = false;
	public Boolean toNative =  true;
	/**
	 * toXML writes this as the idWeb attribute, turning the value "-1" into an empty attribute;
	 * the default "0" is written as is.
	 */
	private String idWeb = "0";
	/**
	 * getPrefix and getSufix map null to an empty string. The other name fields are returned as
	 * stored, and toXML and hasData call isEmpty on them, so they are expected to be non-null.
	 */
	private String prefix = "", name = "", secondName = "", familyName = "", sufix = "", nameExt = "";
	private String nickname = "",title = "",note = "",role = "",contactVersion = "";
	/**
	 * Written as the kcode attribute by toXML; mergeWithoutRepetitions copies it from the other
	 * card only when this one is empty.
	 */
	private String KylookId = "";
	/**
	 * Empty until getVersion first fills it with a timestamp from Utils.
	 */
	private String version = "";
	private Date bday = null;
	
	/**
	 * image is kept in memory only. phototoXml(Context) and toVCardFormat read the stored photo
	 * file instead, and hasImage decides whether any photo data is written at all.
	 */
	private Bitmap image;
	private String imageURL;
	private String imageType;
	private String imageEncoding;
	private boolean hasImage = false;
	
	/**
	 * These fields describe the primary raw contact account. numberAccounts counts the primary
	 * plus the extra accounts kept by the database manager, and getAccounts uses it to decide
	 * which of the two sources to read.
	 */
	private String accountName = "", accountType = "";
	private int numberAccounts = 0, accountRawId, accountContactVersion; 
	/**
	 * clone replaces each list with a list of cloned items, and getAllItems reads the lists in a
	 * fixed order. The setters store the given list itself, so later changes to that list show
	 * through the card.
	 */
	private List<EmailClass> emails = new ArrayList<EmailClass>();
	private List<UrlClass> urls = new ArrayList<UrlClass>();
	private List<OrgClass> orgs = new ArrayList<OrgClass>();
	private List<PhoneClass> phones = new ArrayList<PhoneClass>();
	private List<OtherClass> others = new ArrayList<OtherClass>();
	private List<AddressClass> addresses = new ArrayList<AddressClass>();
	private List<EventClass> events = new ArrayList<EventClass>();
	private List<RelationClass> relations = new ArrayList<RelationClass>();
	
	
	private boolean imageChanged = false;
	
	/**
	 * Returns a cleaned "lat,lon" string. As a fallback result, every character other than digits,
	 * '.', ',', '-', '<' and '>' is stripped from the whole input. When splitting on commas gives
	 * exactly two parts that parse as numbers, with latitude strictly inside -90..90 and longitude
	 * strictly inside -180..180, both are rounded to at most six decimals: "40.4167754,
	 * -3.7037902" becomes "40.416775,-3.70379". The input must be non-null, because trim runs
	 * outside the try.
	 */
	public static String parseGps (String gps){
		String gpsOut = gps.trim().replaceAll("[^<01234567890\\.,\\->]","");
		 
		try {
			// An input with more commas, such as "1,5, 2,5", splits into more than two parts and
			// returns the stripped fallback unchanged.
			String g_gps[] = gps.split(",");
			
			if (g_gps.length==2){
				
				String l1 = g_gps[0].trim();
				String l2 = g_gps[1].trim();
				
				l1 = l1.replaceAll("[^<01234567890\\.,\\->]","");
				l2 = l2.replaceAll("[^<01234567890\\.,\\->]","");
				
				// A part that is empty after stripping, such as "abc", makes parseDouble throw,
				// and the catch below then returns the stripped fallback.
				if ((!Double.isNaN(Double.parseDouble(l1)))&&(!Double.isNaN(Double.parseDouble(l2)))){
					
					Double d1 = Double.parseDouble(l1);
					Double d2 = Double.parseDouble(l2);
					
					
					// The bounds are exclusive, so a latitude of exactly 90 or a longitude of
					// exactly -180 keeps the fallback string instead of the formatted one.
					if ((d1 > -90) && (d1 < 90) && (d2 > -180) && (d2 < 180)){
						
						// DecimalFormat follows the default locale, so the decimal separator can
						// come out as a comma. The replace calls restore the dot form, which the
						// comma between the two numbers depends on.
						DecimalFormat dF = new DecimalFormat("#.######");
						
						gpsOut = dF.format(d1).replace(",", ".") +","+ dF.format(d2).replace(",", ".");
						
					}
				}
			}
			
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return gpsOut;
	}

	public int getIdRawContact() {
		return idRawContact;
	}

	public void setIdRawContact(int idRawContact) {
		this.idRawContact = idRawContact;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKylookId() {
		return KylookId;
	}

	public void setKylookId(String kylookId) {
		KylookId = kylookId;
	}

	public String getContactVersion() {
		return contactVersion;
	}

	public void setContactVersion(String contactVersion) {
		this.contactVersion = contactVersion;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Turns each literal backslash-N pair into a real line break, so a value holding backslash, N
	 * between two words is stored as two lines. A null value throws. Assignments to note inside
	 * mergeWithoutRepetitions that bypass this setter leave such pairs as they are.
	 */
	public void setNote(String value) {
		value = value.replace("\\N", "\n");
		
		
		this.note = value;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Date getBday() {
		return bday;
	}
	
	public void setBday(Date bday) {
		this.bday = bday;
	}

	public String getPrefix() {
		if (prefix==null) return "";
		else return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	/**
	 * Joins name, secondName and familyName with single spaces, trimming each part and skipping
	 * null or empty ones: name "given" with familyName "family" gives "given family".
	 * mergeWithoutRepetitions compares the lengths of these strings.
	 */
	public String getDisplayName() {
		String s = "";
		if ((name!=null)&&(!name.isEmpty()))
			s+= name.trim()+ " ";
		if ((secondName!=null)&&(!secondName.isEmpty()))
			s+= secondName.trim()+ " ";
		if ((familyName!=null)&&(!familyName.isEmpty()))
			s+= familyName.trim();
		
		return s.trim();
	}
	public String getName() {
		
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSecondName() {
		return secondName;
	}
	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}
	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	public String getSufix() {
		if (sufix==null) return "";
		else return sufix;
	}
	public void setSufix(String sufix) {
		this.sufix = sufix;
	}
	/**
	 * Built from name and familyName only, with a space only when both are present, so "given" and
	 * "family" give "given family". The value stored by setNameExt is not read here.
	 */
	public String getNameExt() {
		String result = "";
		if (!TextUtils.isEmpty(name)) result = result + name.trim();
		if ((!TextUtils.isEmpty(result))&&(!TextUtils.isEmpty(familyName))) result = result + " ";
		
		if (!TextUtils.isEmpty(familyName)) result = result + familyName.trim(); 

		
		return result;
	}
	
	public void setNameExt(String nameExt) {
		this.nameExt = nameExt;
	}
	
	public Bitmap getImage() {
		return image;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	
	public boolean isHasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}
	
	public List<EmailClass> getEmails() {
		return emails;
	}
	public void setEmails(List<EmailClass> emails) {
		this.emails = emails;
	}
	public List<UrlClass> getUrls() {
		return urls;
	}
	public void setUrls(List<UrlClass> urls) {
		this.urls = urls;
	}
	public List<OrgClass> getOrgs() {
		return orgs;
	}
	public void setOrgs(List<OrgClass> orgs) {
		this.orgs = orgs;
	}
	public List<PhoneClass> getPhones() {
		return phones;
	}
	public void setPhones(List<PhoneClass> phones) {
		this.phones = phones;
	}
	
	public void addPhone (PhoneClass pc){
		phones.add(pc);
	}
	public void addEmail (EmailClass ec){
		emails.add(ec);
	}
	public void addAddress (AddressClass ac){
		addresses.add(ac);
	}
	
	public void addOrg (OrgClass oc){
		orgs.add(oc);
	}
	
	public void addOther (OtherClass oc){
		others.add(oc);
	}
	
	public void addUrl (UrlClass uc){
		urls.add(uc);
	}
	
	
	public List<OtherClass> getOthers() {
		return others;
	}
	public void setOthers(List<OtherClass> others) {
		this.others = others;
	}
	
	public List<AddressClass> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<AddressClass> addresses) {
		this.addresses = addresses;
	}
	
	public List<EventClass> getEvents() {
		return events;
	}
	public void setEvents(List<EventClass> events) {
		this.events = events;
	}
	
	public List<RelationClass> getRelations() {
		return relations;
	}
	public void setRelations(List<RelationClass> relations) {
		this.relations = relations;
	}
	

	
	public int getIdDisp() {
		return idDisp;
	}

	public void setIdDisp(int idDisp) {
		this.idDisp = idDisp;
	}

	public String getIdWeb() {	
		return idWeb;
	}

	public void setIdWeb(String idWeb) {
		this.idWeb = idWeb;
	}

	/**
	 * This getter has a side effect: an empty version is filled with a timestamp from Utils and
	 * kept, so the rev attribute written by toXML stays the same on later calls.
	 */
	public String getVersion() {
		if (TextUtils.isEmpty(version)){
			version = Utils.getEuropeMadridTimestamp();
		}
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImageEncoding() {
		return imageEncoding;
	}

	public void setImageEncoding(String imageEncoding) {
		this.imageEncoding = imageEncoding;
	}
	
	/**
	 * Returns a new list, but the items in it are the card's own objects. The order is phones,
	 * emails, addresses, orgs, urls, others, events, relations.
	 */
	public List<ItemClass> getAllItems (){
		List<ItemClass> items = new ArrayList<ItemClass>();
		
		items.addAll(getPhones());
		items.addAll(getEmails());
		items.addAll(getAddresses());
		items.addAll(getOrgs());
		items.addAll(getUrls());
		items.addAll(getOthers());
		items.addAll(getEvents());
		items.addAll(getRelations());
		
		return items;

	}
	
	/**
	 * Parses with Android's SAX helper into LxCardParser and returns the card it built. On a
	 * SAXException the same string is retried through fromXMLwithTidy, whose result can be null.
	 */
	public static LxCard fromXML (String strXML){
		
		LxCardParser parser = new LxCardParser();
		try {
			Xml.parse(strXML, parser);
		} catch (SAXException e) {
			Log.d("KCODE", "Parsing error on original XML, trying with tidy!: " + e.getMessage());
			return fromXMLwithTidy(strXML);
		}
		
		return parser.getCard();
	}
	
	/**
	 * Runs the text through Tidy in XML mode, with UTF-8 on input and output and output forced
	 * even when the input has errors, then parses the repaired text as fromXML does. Returns null
	 * when the repaired text still fails to parse, so callers must handle a missing card.
	 */
	public static LxCard fromXMLwithTidy (String strXML){
		
		Tidy tidy = new Tidy();
		tidy.setQuoteAmpersand(true);
		tidy.setShowErrors(1);
		tidy.setQuiet(true);
		tidy.setQuoteMarks(true);
		tidy.setWrapSection(true);
		tidy.setShowWarnings(false);
		tidy.setForceOutput(true);
		// Treats the input as XML rather than HTML.
		tidy.setXmlTags(true);
		// Keeps CDATA sections, which toXML writes for most values, as CDATA instead of escaping
		// them.
		tidy.setEscapeCdata(false);
		
		Properties props = new Properties();
		props.setProperty("char-encoding", "utf8");
		props.setProperty("input-xml", "true");
		tidy.setOutputEncoding("utf8");
		tidy.setConfigurationFromProps(props);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// UTF-8 is a charset every Java platform supports, so the catch does not fire in practice.
		// If it did, strXML would keep the unrepaired text.
		try {
			tidy.parse(new ByteArrayInputStream(strXML.getBytes("UTF-8")), baos);
			strXML = baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LxCardParser parser = new LxCardParser();
		try {
			Xml.parse(strXML, parser);
		} catch (SAXException e) {
			Log.d("KCODE", "Parsing error, tidy failed!: " + e.getMessage());
			return null;
		}
		
		return parser.getCard();
	}
	
	/**
	 * Wraps a value in an element without escaping it. A null value gives an empty element:
	 * elemento("nombre", null) yields "<nombre></nombre>" plus a newline.
	 */
	private String elemento (String nombre, String valor){
		String result = "<"+nombre+">";
		
		if (valor==null) valor=""; 
		
		result = result + valor + "</"+nombre+">\n";
		
		return result;
	}
	
	/**
	 * Wraps the value in a CDATA section and rewrites each "]]>" as "]])" so the value cannot end
	 * the section early: "a]]>b" becomes "<![CDATA[a]])b]]>". Values of two characters or fewer
	 * cannot contain "]]>", so they skip the replace.
	 */
	private String elementoCdata (String nombre, String valor){
		String result = "<"+nombre+">";
		
		if (valor==null) valor=""; 
		if (valor.length()>2) valor = valor.replaceAll("]]>", "]])");
		
		result = result+"<![CDATA["+valor+"]]>";
		
		result = result + "</"+nombre+">\n";
		
		return result;
	}
	
	/**
	 * Builds the contact XML by concatenation in a fixed element order: the name fields, note,
	 * role, optional bday, urls, optional photo, orgs, tels, adrs, emails, otros, events,
	 * relations. Any exception is printed and the method returns an empty string, because
	 * xmlString is set only after the closing tag is appended. A null name, secondName,
	 * familyName, nickname, title, role or note therefore yields "".
	 */
	public String toXML(Context ctx, boolean images) {
		
		// Fixed to true, so non-empty scalars go through elementoCdata and list items through
		// toXmlCdata. Empty scalars still go through elemento and come out as empty elements.
		Boolean cdata = true;
		
		String xmlString="";
		StringBuffer xmlConcat = new StringBuffer();
		
		xmlConcat.append("<?xml version=\"1.0\"?>\n");
		try {

			// getVersion may assign version here if it was empty, so producing XML can change the
			// card.
			xmlConcat.append("<contacto idDisp=\""+this.getId()+"\" idWeb=\""+(this.getIdWeb().equals("-1")?"":this.getIdWeb())+"\" kcode=\""+(this.getKylookId()!=null?this.getKylookId():"")+"\" rev=\""+this.getVersion()+"\">\n");
			
			xmlConcat.append((cdata && !this.getPrefix().isEmpty())?elementoCdata("prefijo",this.getPrefix()):elemento("prefijo",this.getPrefix()));
			xmlConcat.append((cdata && !this.getName().isEmpty())?elementoCdata("nombre",this.getName()):elemento("nombre",this.getName()));
			xmlConcat.append((cdata && !this.getSecondName().isEmpty())?elementoCdata("segundoNombre",this.getSecondName()):elemento("segundoNombre",this.getSecondName()));
			xmlConcat.append((cdata && !this.getFamilyName().isEmpty())?elementoCdata("apellidos",this.getFamilyName()):elemento("apellidos",this.getFamilyName()));
			xmlConcat.append((cdata && !this.getSufix().isEmpty())?elementoCdata("sufijo",this.getSufix()):elemento("sufijo",this.getSufix()));
			xmlConcat.append((cdata && !this.getNameExt().isEmpty())?elementoCdata("nombreExt",this.getNameExt()):elemento("nombreExt",this.getNameExt()));
			xmlConcat.append((cdata && !this.getNickname().isEmpty())?elementoCdata("nickname",this.getNickname()):elemento("nickname",this.getNickname()));
			xmlConcat.append((cdata && !this.getTitle().isEmpty())?elementoCdata("title",this.getTitle()):elemento("title",this.getTitle()));
			// The note is always wrapped in CDATA after HTML4 unescaping. For example, "a &amp; b"
			// is sent as "a & b", which CDATA carries without escaping.
			xmlConcat.append(elementoCdata("note",StringEscapeUtils.unescapeHtml4(this.getNote().trim())));
			xmlConcat.append((cdata && !this.getRole().isEmpty())?elementoCdata("role",this.getRole()):elemento("role",this.getRole()));
			
			if (this.getBday()!=null){
				// bday is written only when set, converted with Utils.toTimestamp.
				if (cdata) xmlConcat.append(elementoCdata("bday",Utils.toTimestamp(this.getBday())));
				else xmlConcat.append(elemento("bday",Utils.toTimestamp(this.getBday())));
			}
			
			//Lista de URLs
			if (this.getUrls()!=null){
				// A non-null empty list still produces its wrapper pair, so a card without URLs
				// emits "<urls>" and "</urls>" with nothing between them.
				xmlConcat.append("<urls>\n");
				for (UrlClass u : this.getUrls()){
					if (!cdata) xmlConcat.append(u.toXml());
					else xmlConcat.append(u.toXmlCdata());
				}
				xmlConcat.append("</urls>\n");
			}

			//Fotografía
			if (images){
				// When images is false no photo element is written. When it is true the element is
				// always written, with an empty imagen when hasImage is false.
				xmlConcat.append(phototoXml(ctx));
			}
			
			//Organización del contacto
			if (this.getOrgs()!=null){
				xmlConcat.append("<orgs>\n");
				for (OrgClass o : this.getOrgs()){
					if (!cdata) xmlConcat.append(o.toXml());
					else xmlConcat.append(o.toXmlCdata());
				}
				xmlConcat.append("</orgs>\n");
			}

			//tels
			if (this.getPhones()!=null){
				xmlConcat.append("<tels>\n");
				for (PhoneClass t : this.getPhones()){
					if (!cdata) xmlConcat.append(t.toXml());
					else xmlConcat.append(t.toXmlCdata());
				}
				xmlConcat.append("</tels>\n");
			}

			//direcciones
			if (this.getAddresses()!=null){
				xmlConcat.append("<adrs>\n");
				for (AddressClass a : this.getAddresses()){
					if (!cdata) xmlConcat.append(a.toXml());
					else xmlConcat.append(a.toXmlCdata());
				}
				xmlConcat.append("</adrs>\n");
			}

			//emails
			if (this.getEmails()!=null){
				xmlConcat.append("<emails>\n");
				for (EmailClass e : this.getEmails()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</emails>\n");
			}

			//otros
			if (this.getOthers()!=null){
				xmlConcat.append("<otros>\n");
				for (OtherClass e : this.getOthers()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</otros>\n");
			}
			
			//events
			if (this.getEvents()!=null){
				xmlConcat.append("<events>\n");
				for (EventClass e : this.getEvents()){
					// Each event is written inside its own try, and null entries are skipped, so
					// an event that fails is left out while the rest of the XML is kept.
					try {
						if (e != null){
							if (!cdata) xmlConcat.append(e.toXml());
							else xmlConcat.append(e.toXmlCdata());
						}
					}
					catch (Exception gg){
						gg.printStackTrace();
					}
				}
				xmlConcat.append("</events>\n");
			}

			//relations
			if (this.getRelations()!=null){
				xmlConcat.append("<relations>\n");
				for (RelationClass e : this.getRelations()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</relations>\n");
			}
			
			xmlConcat.append("</contacto>");
			
			// Non-breaking spaces (U+00A0) in any value become ordinary spaces in the output.
			xmlString = xmlConcat.toString().replace("\u00A0", " ");

		} catch (Exception e) {
			e.printStackTrace();

		}
		return xmlString;
	}
	
	
	

	
	/**
	 * Builds the same document as the other toXML, with two differences. The photo element is
	 * always written, from the given bitmap, through phototoXml(Bitmap). Events are written
	 * without a per-item null check or try, so one failing event reaches the outer catch and the
	 * result is empty.
	 */
	public String toXML(Context ctx, Bitmap image) {
		
		Boolean cdata = true;
		
		String xmlString="";
		StringBuffer xmlConcat = new StringBuffer();
		
		xmlConcat.append("<?xml version=\"1.0\"?>\n");
		try {

			xmlConcat.append("<contacto idDisp=\""+this.getId()+"\" idWeb=\""+(this.getIdWeb().equals("-1")?"":this.getIdWeb())+"\" kcode=\""+(this.getKylookId()!=null?this.getKylookId():"")+"\" rev=\""+this.getVersion()+"\">\n");
			
			xmlConcat.append((cdata && !this.getPrefix().isEmpty())?elementoCdata("prefijo",this.getPrefix()):elemento("prefijo",this.getPrefix()));
			xmlConcat.append((cdata && !this.getName().isEmpty())?elementoCdata("nombre",this.getName()):elemento("nombre",this.getName()));
			xmlConcat.append((cdata && !this.getSecondName().isEmpty())?elementoCdata("segundoNombre",this.getSecondName()):elemento("segundoNombre",this.getSecondName()));
			xmlConcat.append((cdata && !this.getFamilyName().isEmpty())?elementoCdata("apellidos",this.getFamilyName()):elemento("apellidos",this.getFamilyName()));
			xmlConcat.append((cdata && !this.getSufix().isEmpty())?elementoCdata("sufijo",this.getSufix()):elemento("sufijo",this.getSufix()));
			xmlConcat.append((cdata && !this.getNameExt().isEmpty())?elementoCdata("nombreExt",this.getNameExt()):elemento("nombreExt",this.getNameExt()));
			xmlConcat.append((cdata && !this.getNickname().isEmpty())?elementoCdata("nickname",this.getNickname()):elemento("nickname",this.getNickname()));
			xmlConcat.append((cdata && !this.getTitle().isEmpty())?elementoCdata("title",this.getTitle()):elemento("title",this.getTitle()));
			xmlConcat.append(elementoCdata("note",StringEscapeUtils.unescapeHtml4(this.getNote().trim())));
			xmlConcat.append((cdata && !this.getRole().isEmpty())?elementoCdata("role",this.getRole()):elemento("role",this.getRole()));
			
			if (this.getBday()!=null){
				if (cdata) xmlConcat.append(elementoCdata("bday",Utils.toTimestamp(this.getBday())));
				else xmlConcat.append(elemento("bday",Utils.toTimestamp(this.getBday())));
			}
			
			//Lista de URLs
			if (this.getUrls()!=null){
				xmlConcat.append("<urls>\n");
				for (UrlClass u : this.getUrls()){
					if (!cdata) xmlConcat.append(u.toXml());
					else xmlConcat.append(u.toXmlCdata());
				}
				xmlConcat.append("</urls>\n");
			}

			//Fotografía
			xmlConcat.append(phototoXml(image));
			
			//Organización del contacto
			if (this.getOrgs()!=null){
				xmlConcat.append("<orgs>\n");
				for (OrgClass o : this.getOrgs()){
					if (!cdata) xmlConcat.append(o.toXml());
					else xmlConcat.append(o.toXmlCdata());
				}
				xmlConcat.append("</orgs>\n");
			}

			//tels
			if (this.getPhones()!=null){
				xmlConcat.append("<tels>\n");
				for (PhoneClass t : this.getPhones()){
					if (!cdata) xmlConcat.append(t.toXml());
					else xmlConcat.append(t.toXmlCdata());
				}
				xmlConcat.append("</tels>\n");
			}

			//direcciones
			if (this.getAddresses()!=null){
				xmlConcat.append("<adrs>\n");
				for (AddressClass a : this.getAddresses()){
					if (!cdata) xmlConcat.append(a.toXml());
					else xmlConcat.append(a.toXmlCdata());
				}
				xmlConcat.append("</adrs>\n");
			}

			//emails
			if (this.getEmails()!=null){
				xmlConcat.append("<emails>\n");
				for (EmailClass e : this.getEmails()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</emails>\n");
			}

			//otros
			if (this.getOthers()!=null){
				xmlConcat.append("<otros>\n");
				for (OtherClass e : this.getOthers()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</otros>\n");
			}
			
			//events
			if (this.getEvents()!=null){
				xmlConcat.append("<events>\n");
				for (EventClass e : this.getEvents()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</events>\n");
			}

			//relations
			if (this.getRelations()!=null){
				xmlConcat.append("<relations>\n");
				for (RelationClass e : this.getRelations()){
					if (!cdata) xmlConcat.append(e.toXml());
					else xmlConcat.append(e.toXmlCdata());
				}
				xmlConcat.append("</relations>\n");
			}
			
			xmlConcat.append("</contacto>");
			
			xmlString = xmlConcat.toString().replace("\u00A0", " ");

		} catch (Exception e) {
			e.printStackTrace();

		}
		return xmlString;
	}
	
	
	
	/**
	 * Encodes the given bitmap as lossless PNG, where the quality value 100 has no effect, and
	 * then as Base64 with the DEFAULT flag, which inserts line breaks. The photo element is
	 * returned even when hasImage is false or the bitmap is null. In both cases imagen is empty,
	 * and the null bitmap reaches that result through the catch.
	 */
	public String phototoXml (Bitmap bitmap){
		String imgbase64String="";
		
		if (hasImage){
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	
				byte[] imageBytes = baos.toByteArray();
				
				imgbase64String = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				
			} catch (Exception e) {
				e.printStackTrace();
				imgbase64String = "";
			}
			
		}
		
		return "<photo encoding=\"BASE64\" tipo=\"PNG\">\n<imagen>"+imgbase64String+"</imagen>\n</photo>\n";
	}
	

	/**
	 * Works like phototoXml(Bitmap), but loads the bitmap through StorageHelper from internal
	 * storage under "contact" plus the card id. If that call returns null, compress throws and the
	 * catch leaves imagen empty.
	 */
	public String phototoXml (Context ctx){
		String imgbase64String="";
		
		if (hasImage){
			
			Bitmap bm = StorageHelper.getPicture(ctx, "contact"+Integer.toString(this.getId()), 96, StorageHelper.MODE.INTERNAL);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	
				byte[] imageBytes = baos.toByteArray();
				
				imgbase64String = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				
			} catch (Exception e) {
				e.printStackTrace();
				imgbase64String = "";
			}
			
		}
		
		return "<photo encoding=\"BASE64\" tipo=\"PNG\">\n<imagen>"+imgbase64String+"</imagen>\n</photo>\n";
	}
	
	
	/**
	 * XmlSerializer counterpart of the URL part of toXML. Unlike the string version, it writes
	 * nothing when the list is empty. The tipo value prefers toTypeWeb and falls back to the
	 * item's label when that is null.
	 */
	private void urlsToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getUrls().size() > 0) {
			serializer.startTag(null, "urls");
			for (UrlClass url : this.getUrls()) {

				serializer.startTag(null, "url");

				serializer.startTag(null, "tipo");
				String b = url.toTypeWeb();
				if (b == null)
					b = url.getLabel();
				serializer.text(b);
				serializer.endTag(null, "tipo");

				serializer.startTag(null, "valor");
				serializer.text(url.getValue());
				serializer.endTag(null, "valor");

				serializer.endTag(null, "url");
			}
			serializer.endTag(null, "urls");
		}
	}

	/**
	 * An empty organization or job string leaves out its child element. The org element itself is
	 * always written, so an item with both strings empty produces an empty org element.
	 */
	private void orgsToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getOrgs().size() > 0) {
			serializer.startTag(null, "orgs");
			for (OrgClass or : this.getOrgs()) {
				serializer.startTag(null, "org");
				if (!or.getOrganization().equals("")) {
					serializer.startTag(null, "compania");
					serializer.text(or.getOrganization());
					serializer.endTag(null, "compania");
				}
				if (!or.getJob().equals("")) {
					serializer.startTag(null, "cargo");
					serializer.text(or.getJob());
					serializer.endTag(null, "cargo");
				}
				serializer.endTag(null, "org");
			}
			serializer.endTag(null, "orgs");
		}
	}

	/**
	 * lugar and tipo both receive the same value: toTypeWeb, or the label when toTypeWeb is null.
	 */
	private void phonesToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getPhones().size() > 0) {
			serializer.startTag(null, "tels");
			for (PhoneClass phone : this.getPhones()) {
				serializer.startTag(null, "tel");

				serializer.startTag(null, "lugar");
				String b = phone.toTypeWeb();
				if (b == null)
					b = phone.getLabel();
				serializer.text(b);
				serializer.endTag(null, "lugar");

				serializer.startTag(null, "tipo");
				b = phone.toTypeWeb();
				if (b == null)
					b = phone.getLabel();
				serializer.text(b);
				serializer.endTag(null, "tipo");

				serializer.startTag(null, "valor");
				serializer.text(phone.getValue());
				serializer.endTag(null, "valor");

				serializer.endTag(null, "tel");
			}
			serializer.endTag(null, "tels");
		}
	}

	/**
	 * The label attribute and the tipo text keep toTypeWeb only when it is "home", "work" or
	 * "other"; any other mapped value, or null, is replaced by the item's label. Both attributes
	 * are set right after startTag, because XmlSerializer accepts attributes only before the
	 * element's first child or text.
	 */
	private void addressesToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getAddresses().size() > 0) {
			serializer.startTag(null, "adrs");
			for (AddressClass adr : this.getAddresses()) {
				serializer.startTag(null, "adr");

				String b = adr.toTypeWeb();
				if ((b == null)
						|| !(b.equals("home") || b.equals("work") || b
								.equals("other")))
					b = adr.getLabel();
				serializer.attribute(null, "label", b);
				serializer.attribute(null, "gps", adr.getGps());
				serializer.startTag(null, "tipo");
				serializer.text(b);
				serializer.endTag(null, "tipo");

				if (!adr.getApCorreos().equals("")) {
					serializer.startTag(null, "apCorreos");
					serializer.text(adr.getApCorreos());
					serializer.endTag(null, "apCorreos");
				}
				if (!adr.getDirExt().equals("")) {
					serializer.startTag(null, "direccionExtendida");
					serializer.text(adr.getDirExt());
					serializer.endTag(null, "direccionExtendida");
				}
				serializer.startTag(null, "direccion");
				serializer.text(adr.getDir());
				serializer.endTag(null, "direccion");
				// Only the locality is null-checked here. The other optional parts are compared
				// with "" directly and must be non-null.
				if ((adr != null) && (adr.getLoc() != null)
						&& !adr.getLoc().equals("")) {
					serializer.startTag(null, "localidad");
					serializer.text(adr.getLoc());
					serializer.endTag(null, "localidad");
				}
				if (!adr.getRegion().equals("")) {
					serializer.startTag(null, "region");
					serializer.text(adr.getRegion());
					serializer.endTag(null, "region");
				}
				if (!adr.getCp().equals("")) {
					serializer.startTag(null, "cp");
					serializer.text(adr.getCp());
					serializer.endTag(null, "cp");
				}
				// The presence test uses the raw country, while the text written is its localized
				// form from getCountryLocalized.
				if (!adr.getCountry().equals("")) {
					serializer.startTag(null, "pais");
					serializer.text(adr.getCountryLocalized());
					serializer.endTag(null, "pais");
				}

				serializer.endTag(null, "adr");
			}
			serializer.endTag(null, "adrs");
		}
	}

	/**
	 * The label attribute carries the raw label, while tipo carries toTypeWeb with the label as
	 * fallback, so the two can differ for the same email.
	 */
	private void emailsToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getEmails().size() > 0) {
			serializer.startTag(null, "emails");
			for (EmailClass ec : this.getEmails()) {
				serializer.startTag(null, "email");
				serializer.attribute(null, "label", ec.getLabel());

				serializer.startTag(null, "tipo");
				String b = ec.toTypeWeb();
				if (b == null)
					b = ec.getLabel();
				serializer.text(b);
				serializer.endTag(null, "tipo");

				serializer.startTag(null, "valor");
				serializer.text(ec.getValue());
				serializer.endTag(null, "valor");

				serializer.endTag(null, "email");
			}
			serializer.endTag(null, "emails");
		}
	}

	private void othersToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		if (this.getOthers().size() > 0) {
			serializer.startTag(null, "otros");
			for (OtherClass other : this.getOthers()) {
				serializer.startTag(null, "otro");

				serializer.startTag(null, "tipo");
				String b = other.toTypeWeb();
				if (b == null)
					b = other.getLabel();
				serializer.text(b);
				serializer.endTag(null, "tipo");

				serializer.startTag(null, "valor");
				serializer.text(other.getValue());
				serializer.endTag(null, "valor");

				serializer.endTag(null, "otro");
			}
			serializer.endTag(null, "otros");
		}
	}

	/**
	 * Tolerates a null list and null entries. Each value goes through Utils.toTimestamp, the same
	 * conversion used for bday.
	 */
	private void eventsToXML(Context ctx, XmlSerializer serializer, LxCard contact)
			throws IOException {
		if ((this.getEvents()!=null) && (this.getEvents().size() > 0)) {
			serializer.startTag(null, "events");
			for (EventClass event : this.getEvents()) {
				if (event!=null){
					serializer.startTag(null, "event");

					serializer.startTag(null, "tipo");
					String b = event.toTypeWeb();
					if (b == null)
						b = event.getLabel();
					serializer.text(b);
					serializer.endTag(null, "tipo");

					serializer.startTag(null, "valor");
					serializer.text(Utils.toTimestamp(event.getValue()));
					serializer.endTag(null, "valor");

					serializer.endTag(null, "event");
				}
			}
			serializer.endTag(null, "events");
		}
	}

	private void relationsToXML(XmlSerializer serializer, LxCard contact)
			throws IOException {
		// Writes nothing when the list is empty; tipo uses toTypeWeb with the label as fallback,
		// as for the other lists.
		if (this.getRelations().size() > 0) {
			serializer.startTag(null, "relations");
			for (RelationClass relation : this.getRelations()) {
				if (relation != null) {
					serializer.startTag(null, "relation");

					serializer.startTag(null, "tipo");
					String b = relation.toTypeWeb();
					if (b == null)
						b = relation.getLabel();
					serializer.text(b);
					serializer.endTag(null, "tipo");

					serializer.startTag(null, "valor");
					serializer.text(relation.getValue());
					serializer.endTag(null, "valor");
				}

				serializer.endTag(null, "relation");
			}
			serializer.endTag(null, "relations");
		}
	}

	/**
	 * Returns the raw int flag, not a boolean.
	 */
	public int isDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	/**
	 * Copies the lists deeply. Object.clone copies every field by reference, and then each of the
	 * eight lists is replaced by a new list of clones of its items, so merge can append to the
	 * copy's lists without touching this card. The Bitmap and the birthday Date stay shared, and
	 * every list must be non-null.
	 */
	@Override
	public Object clone() {
		LxCard contact = (LxCard) null;
		
		try {
			// LxCard implements Cloneable, so Object.clone does not throw here and the catch is
			// not reached.
			contact = (LxCard) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(" no se puede duplicar");
		}
		
		List<EmailClass> cloneEmails = new ArrayList<EmailClass>();
		List<UrlClass> cloneUrls = new ArrayList<UrlClass>();
		List<OrgClass> cloneOrgs = new ArrayList<OrgClass>();
		List<PhoneClass> clonePhones = new ArrayList<PhoneClass>();
		List<OtherClass> cloneOthers = new ArrayList<OtherClass>();
		List<AddressClass> cloneAddresses = new ArrayList<AddressClass>();
		List<EventClass> cloneEvents = new ArrayList<EventClass>();
		List<RelationClass> cloneRelations = new ArrayList<RelationClass>();
		

		for (EmailClass ee : contact.emails) {
			cloneEmails.add((EmailClass) ee.clone());
		}
		contact.emails = cloneEmails;
		
		
		for (UrlClass uu : contact.urls) {
			cloneUrls.add((UrlClass) uu.clone());
		}
		contact.urls = cloneUrls;
		
		
		for (OrgClass oo : contact.orgs) {
			cloneOrgs.add((OrgClass) oo.clone());
		}
		contact.orgs = cloneOrgs;
		
		for (PhoneClass pp : contact.phones) {
			clonePhones.add((PhoneClass) pp.clone());
		}
		contact.phones = clonePhones;
		
		for (OtherClass oo : contact.others) {
			cloneOthers.add((OtherClass) oo.clone());
		}
		contact.others = cloneOthers;
		
		for (AddressClass aa : contact.addresses) {
			cloneAddresses.add((AddressClass) aa.clone());
		}
		contact.addresses = cloneAddresses;
		
		for (EventClass vv : contact.events) {
			cloneEvents.add((EventClass) vv.clone());
		}
		contact.events = cloneEvents;
		
		for (RelationClass rr : contact.relations) {
			cloneRelations.add((RelationClass) rr.clone());
		}
		contact.relations = cloneRelations;
		
		
		return contact;
	}
	
	/**
	 * Appends every item of contact2 to a clone of this card without checking for duplicates, so a
	 * phone present on both cards appears twice. The appended items are contact2's own objects,
	 * not copies, and all scalar fields come from this card.
	 */
	public LxCard merge (LxCard contact2){
		
		LxCard contactMerged = (LxCard) this.clone();
		
		contactMerged.getAddresses().addAll(contact2.getAddresses());
		contactMerged.getEmails().addAll(contact2.getEmails());
		contactMerged.getOrgs().addAll(contact2.getOrgs());
		contactMerged.getUrls().addAll(contact2.getUrls());
		contactMerged.getOthers().addAll(contact2.getOthers());
		contactMerged.getPhones().addAll(contact2.getPhones());
		contactMerged.getEvents().addAll(contact2.getEvents());
		contactMerged.getRelations().addAll(contact2.getRelations());
		
		return contactMerged;
	}
	
	
	/**
	 * Works like merge, but an item of contact2 is added only when no item already in the merged
	 * lists matches it, and the name parts and note are reconciled. The merged lists grow while
	 * contact2 is scanned, so two equal items within contact2 itself also collapse to one.
	 */
	public LxCard mergeWithoutRepetitions (LxCard contact2, Boolean force){
		LxCard contactMerged = (LxCard) this.clone();

		// An empty id on this card is filled from contact2; a non-empty one is kept even when the
		// two differ.
		if ((contactMerged.getKylookId().isEmpty())&&(!contact2.getKylookId().isEmpty())) contactMerged.setKylookId(contact2.getKylookId()); 
		
		// The six name parts are taken together from contact2 when force is true, when contact2's
		// display name is longer, or when this card's account type equals one fixed value. For
		// example, "given family" (12 characters) loses to "given middle family" (19). Title, role
		// and the other scalars stay as in this card.
		if (force || (contact2.getDisplayName().length() > contactMerged.getDisplayName().length()) ||
				contactMerged.getAccountType().equals("com.whatsapp") ){

				contactMerged.prefix = contact2.prefix;
				contactMerged.name = contact2.name;
				contactMerged.familyName = contact2.familyName;
				contactMerged.nickname = contact2.nickname;
				contactMerged.secondName = contact2.secondName;
				contactMerged.sufix = contact2.sufix;

		}
		

		// Trims both notes and maps null to "" on this card and on contact2 themselves. The clone
		// was taken earlier, so contactMerged still holds this card's untrimmed note unless a
		// branch below assigns one.
		note=(note==null)?"":note.trim();contact2.note=(contact2.note==null)?"":contact2.note.trim();
		 // Notes that are equal ignoring case leave the cloned note in place.
		 if (note.equalsIgnoreCase(contact2.note)){
			 
			 Log.d("Kylook/ContactsManager", "Notes are equal on both contacts");
    	 } else if (!note.equalsIgnoreCase("") && contact2.note.equalsIgnoreCase("")) { 
    		 
    		 //Poner la nota del contacto1
    		 String note2 = this.getNote().toString();
    		 // Only this card has a note. It is cut to 128000 characters and stored through
    		 // setNote, which also turns literal backslash-N pairs into line breaks.
    		 if (note2.length()>128000) note2 = note2.substring(0, 128000);
			 contactMerged.setNote(note2);
			 
		} else if (!note.isEmpty() && !contact2.note.isEmpty() && !note.equalsIgnoreCase(contact2.note)){

			// Both notes are non-empty and differ. The comparison ignores case, spaces and U+FFFD
			// replacement characters. When the longer note, here this one, contains the shorter,
			// the longer is kept: "Meet at office, 9am" absorbs "meet at office". Otherwise
			// contact2's note, a " --- " separator line and this note are joined and cut to 128000
			// characters.
			if (note.length()>=contact2.note.length()){

				String s2 = contact2.note.replaceAll("\uFFFD", "").replaceAll(" ", "").toLowerCase();
				String s1 = note.replaceAll("\uFFFD", "").replaceAll(" ", "").toLowerCase();
				
				if ((s1.contains(s2)) || (s1.startsWith(s2)) || (s1.endsWith(s2))){
					//No Hacer nada, esta nota ya está en el primer contacto.
					String result = note;
	        		if (result.length()>128000) result = result.substring(0, 128000);
	        		contactMerged.note = result;
				} else {
					// In the joined text contact2's note comes first, then the separator, then
					// this card's note.
					String result = contact2.note.concat("\r\n --- \r\n").concat(note);
	        		if (result.length()>128000) result = result.substring(0, 128000);
					contactMerged.note = result;
				}
				
			} else {

				// contact2's note is the longer one. If it contains this one after the same
				// normalisation, it is taken as is, without the 128000 cap. Otherwise the joined
				// text goes through setNote.
				String s2 = contact2.note.replaceAll("\uFFFD", "").replaceAll(" ", "").toLowerCase();
				String s1 = note.replaceAll("\uFFFD", "").replaceAll(" ", "").toLowerCase();
				if ((s2.contains(s1)) || (s2.startsWith(s1)) || (s2.endsWith(s1))){
	        		contactMerged.note = contact2.note;
				} else {
					String result = contact2.note.concat("\r\n --- \r\n").concat(note);
	        		if (result.length()>128000) result = result.substring(0, 128000);
	        		contactMerged.setNote(result);
				}
			}
			
		} else if (note.equalsIgnoreCase("") && !contact2.note.equalsIgnoreCase("")){
			// Only contact2 has a note, so its trimmed note is taken.
			contactMerged.note = contact2.note;
		}
		
		// An address of contact2 counts as already present when the formatted address, country,
		// post office box, dir and dirExt all match exactly; labels are ignored. A
		// NullPointerException from any of these getters is swallowed and counts as no match, so
		// the address is added.
		for (AddressClass ad : contact2.getAddresses()){
			boolean existe = false;
			first:
			for (AddressClass ad2 : contactMerged.getAddresses()){
				try
				{
					if (ad.getAddressFormated().equals(ad2.getAddressFormated())&& //<-- No sé si no es necesario por los siguientes atributos 
						ad.getCountry().equals(ad2.getCountry())&&
						ad.getApCorreos().equals(ad2.getApCorreos()) &&
						ad.getDir().equals(ad2.getDir()) &&
						ad.getDirExt().equals(ad2.getDirExt())
					){
						//No cambiamos el label.
						existe=true;
						break first;
					}
				}
				catch (NullPointerException e){
				}
				
				
			}
			if (!existe){
				contactMerged.getAddresses().add(ad);
			}
		}

		
		// An email is a duplicate only when label, type and value are all equal, compared
		// case-sensitively. The same address under another label is kept twice.
		for (EmailClass em : contact2.getEmails()){
			boolean existe = false;
			first:
				for (EmailClass em2 : contactMerged.getEmails()){
					try {
						if ((em.getLabel().equals(em2.getLabel()))&&(em.getType().equals(em2.getType()))){
							if (em.getValue().equals(em2.getValue())){
								existe=true;
								break first;
							}
						}
					}
					catch (NullPointerException e){
					}


				}
			if (!existe){
				contactMerged.getEmails().add(em);
			}			
		}



		// Orgs match on job and organization together; null fields count as no match through the
		// catch.
		for (OrgClass or : contact2.getOrgs()){
			boolean existe = false;
			first:
				for (OrgClass or2 : contactMerged.getOrgs()){
					try
					{
						if ((or.getJob().equals(or2.getJob()))){
							if ((or.getOrganization().equals(or2.getOrganization()))){
								existe=true;
								break first;
							}
						}
					}
					catch (NullPointerException e){
					}


				}
			if (!existe){
				contactMerged.getOrgs().add(or);
			}			
		}

		// URLs match the way emails do, on label, type and value.
		for (UrlClass ur : contact2.getUrls()){
			boolean existe = false;
			first:
				for (UrlClass ur2 : contactMerged.getUrls()){
					try
					{
						if ((ur.getLabel().equals(ur2.getLabel()))&&(ur.getType().equals(ur2.getType()))){
							if (ur.getValue().equals(ur2.getValue())){
								existe=true;
								break first;
							}
						}
					}
					catch (NullPointerException e){
					}


				}
			if (!existe){
				contactMerged.getUrls().add(ur);
			}			
		}

		// Other items follow the same three-field rule with the same catch.
		for (OtherClass oc : contact2.getOthers()){
			boolean existe = false;
			first:
				for (OtherClass oc2 : contactMerged.getOthers()){
					try
					{
						if ((oc.getLabel().equals(oc2.getLabel()))&&(oc.getType().equals(oc2.getType()))){
							if (oc.getValue().equals(oc2.getValue())){
								existe=true;
								break first;
							}
						}
					}
					catch (NullPointerException e){
					}


				}
			if (!existe){
				contactMerged.getOthers().add(oc);
			}
		}

		// Phones match on label, type and value with no catch here, so a null label, type or value
		// throws out of the whole merge. Values are compared as stored, so "600 000 000" and
		// "600000000" count as different.
		for (PhoneClass pc : contact2.getPhones()){
			boolean existe = false;
			first:
				for (PhoneClass pc2 : contactMerged.getPhones()){
					if ((pc.getLabel().equals(pc2.getLabel()))&&(pc.getType().equals(pc2.getType()))){
						if (pc.getValue().equals(pc2.getValue())){
							existe=true;
							break first;
						}
					}
				}
			if (!existe){
				contactMerged.getPhones().add(pc);
			}			
		}

		// Events use the same three-field rule, also need non-null fields, and compare their
		// values with equals.
		for (EventClass ee : contact2.getEvents()){
			boolean existe = false;
			first:
				for (EventClass ee2 : contactMerged.getEvents()){
					if ((ee.getLabel().equals(ee2.getLabel()))&&(ee.getType().equals(ee2.getType()))){
						if (ee.getValue().equals(ee2.getValue())){
							existe=true;
							break first;
						}
					}
				}
			if (!existe){
				contactMerged.getEvents().add(ee);
			}			
		}

		// Relations follow the same rule as events.
		for (RelationClass rr : contact2.getRelations()){
			boolean existe = false;
			first:
				for (RelationClass rr2 : contactMerged.getRelations()){
					if ((rr.getLabel().equals(rr2.getLabel()))&&(rr.getType().equals(rr2.getType()))){
						if (rr.getValue().equals(rr2.getValue())){
							existe=true;
							break first;
						}
					}
				}
			if (!existe){
				contactMerged.getRelations().add(rr);
			}			
		}

		
		
		return contactMerged;
	}
	

	
	public String getAccountName() {
		return accountName;
	}



	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}



	public String getAccountType() {
		return accountType;
	}



	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public int getAccountRawId() {
		return accountRawId;
	}

	public void setAccountRawId(int accountRawId) {
		this.accountRawId = accountRawId;
	}

	public int getAccountContactVersion() {
		return accountContactVersion;
	}

	public void setAccountContactVersion(int accountContactVersion) {
		this.accountContactVersion = accountContactVersion;
	}

	public int getNumberAccounts() {
		return numberAccounts;
	}

	public void setNumberAccounts(int numberAccounts) {
		this.numberAccounts = numberAccounts;
	}
	
	
	
	/**
	 * Lists the accounts linked to the card. The list is empty when numberAccounts is 0; otherwise
	 * it holds the primary from the fields when its raw id is positive and, when numberAccounts is
	 * above 1, the extras the database manager stores for this id. With numberAccounts 3 and raw
	 * id 12, the result is the primary plus whatever extra rows exist; their count is not checked
	 * against numberAccounts.
	 */
	public List<InfoAccount> getAccounts(Context ctx) {
		List<InfoAccount> result = new ArrayList<InfoAccount>();
		
		if (numberAccounts == 0) {
			
			
		} else {
			// A raw id of 0 or less leaves the primary out, even when numberAccounts is positive.
			if (this.accountRawId > 0){
				InfoAccount account = new InfoAccount(this.accountName, this.accountType, this.accountRawId, this.accountContactVersion);
				result.add(account);
					
			}
			if (numberAccounts > 1){
				List<InfoAccount> extraAccounts = Globals.getDbManager(ctx).getExtraAccounts(this.id);
				
				for (InfoAccount ia : extraAccounts){
					result.add(ia);
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds raw contacts in the native contacts provider that share an aggregate contact with the
	 * primary raw contact but are not in accountsAdded. The first query reads the contact_id of
	 * the primary raw contact, skipping deleted rows; if it finds none, the result is empty.
	 */
	public List<InfoAccount> getOtherAccounts(Context ctx, List<InfoAccount> accountsAdded) {
		List<InfoAccount> result = new ArrayList<InfoAccount>();
		String[] projection = {"contact_id"};

		String sel = "deleted <> 1 AND _id = " + this.getAccountRawId();

		Cursor cur = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, sel, null, null);

		Integer contactId = null;
		if (cur != null)
		{
			if (cur.moveToNext())
			{
				contactId = cur.getInt(cur.getColumnIndex("contact_id"));
			}
			cur.close();
		}

		if (contactId != null){
			String[] projection2 = {"contact_id", "_id", "version", "account_name", "account_type"};
			int accountRawId = this.getAccountRawId();
			// The main raw contact is already known, skip it and the accounts already added
			sel = "account_type<> 'com.kylook.account' AND _id <> '" + accountRawId + "'";
			// For example, primary raw id 12 with accountsAdded holding ids 12 and 15 gives
			// "account_type<> ... AND _id <> '12' AND _id <> '15'", which is then wrapped as
			// "deleted <> 1 AND contact_id = N AND (...)". The loop skips the primary id so it is
			// not excluded twice.
			for (InfoAccount iaTemp : accountsAdded){
				if (iaTemp.getAccountIdContact() != accountRawId){
					sel += " AND _id <> '" + iaTemp.getAccountIdContact() + "'";
				}
			}
			
			sel = "deleted <> 1 AND contact_id = " + contactId + ((sel.isEmpty())?"":" AND ("+sel+")");
			
			cur = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection2, sel, null, null);
			if (cur != null)
			{
				while (cur.moveToNext())
				{
					// Each remaining raw contact becomes an InfoAccount with its account name,
					// type, raw id and version.
					String accName = cur.getString(cur.getColumnIndex("account_name"));
					String accType = cur.getString(cur.getColumnIndex("account_type"));
					Integer accId = cur.getInt(cur.getColumnIndex("_id"));
					Integer accVersion = cur.getInt(cur.getColumnIndex("version"));
					
					InfoAccount ia = new InfoAccount(accName, accType, accId, accVersion);
					result.add(ia);
				}
				cur.close();
			}
		}

		return result;
	}
	
	/**
	 * Adds the accounts in list order, so the first one becomes the primary when the card has none
	 * yet.
	 */
	public void addAccounts(Context ctx, List<InfoAccount> lia){
		for (InfoAccount ia : lia){
			addAccount(ctx, ia);
		}
	}
	
	/**
	 * With no accounts yet, ia becomes the primary: the fields are set, numberAccounts becomes 1,
	 * and the row is saved through updateContactAccount. Otherwise ia is skipped when it is the
	 * primary raw contact, and is stored as an extra when it is not. The counter grows and is
	 * saved only when the database reports success, which keeps it in step with the stored rows.
	 */
	private void addAccount(Context ctx,InfoAccount ia){
		
		if (numberAccounts == 0) {
			this.accountName = ia.getAccountName();
			this.accountType = ia.getAccountType();
			this.accountRawId = ia.getAccountIdContact();
			this.accountContactVersion = ia.getAccountContactVersion();
			this.numberAccounts = 1;
			Globals.getDbManager(ctx).updateContactAccount(this);
			
		} else {
			
			//comprobar que no exista ya.
			if (this.getAccountRawId() == ia.getAccountIdContact()){
				return;
			}
			
			//guardar en lista de extras.
			boolean result = Globals.getDbManager(ctx).addContactExtraAccount(this, ia);
			if (result){
				this.numberAccounts += 1;
				Globals.getDbManager(ctx).updateNumberAccounts(this.id, numberAccounts);
			}

		}
		
	}
	
	/**
	 * Removes an extra account; numberAccounts drops and is saved only when the database reports
	 * the row was deleted. The primary account kept in the fields is not touched here.
	 */
	public void deleteInfoAccount(Context ctx, InfoAccount ia){
		
		boolean result = Globals.getDbManager(ctx).deleteContactExtraAccount(this ,ia);
		if (result){
			this.numberAccounts -= 1;
			Globals.getDbManager(ctx).updateNumberAccounts(this.id, numberAccounts);
		}
	}


	/**
	 * The accounts are collected first, because getAccounts looks up the extras by this id in the
	 * database and removeContact runs right after. The local row is removed on the calling thread.
	 * The native main and secondary raw contacts are removed on a new thread, each step in its own
	 * try, so a failure in the first step does not stop the second. The method returns before the
	 * native deletion ends.
	 */
	public void deleteLocal(final Context ctx) {
		
		final List<InfoAccount> accounts = this.getAccounts(ctx);
		
		
		Globals.getDbManager(ctx).removeContact(this.getId());
		Globals.lastSearch = Constants.SEPARATOR;
		
		new Thread() {
			public void run() {
				try {
					ContactsManager.deleteContactMainContact(ctx, getIdRawContact());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				try {
					ContactsManager.deleteContactSecondariesContactsAll(ctx, accounts);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				
			}
		}.start();
		
		
	}

	/**
	 * Works like deleteLocal, but the local row is removed only when deleteLocal is true. The
	 * accounts are still collected first, so the background thread has them in either case.
	 * deleteLocal must be non-null, because the Boolean is unboxed.
	 */
	public void deleteNative (final Context ctx, Boolean deleteLocal){
		
		final List<InfoAccount> accounts = this.getAccounts(ctx);
		
		if (deleteLocal){
			Globals.getDbManager(ctx).removeContact(this.getId());
		}
		Globals.lastSearch = Constants.SEPARATOR;
		
		new Thread() {
			public void run() {
				try {
					ContactsManager.deleteContactMainContact(ctx, getIdRawContact());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				
				try {
					ContactsManager.deleteContactSecondariesContactsAll(ctx, accounts);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				
				
			}
		}.start();
	}

	/**
	 * Records a new raw contact version. For the primary, the version is kept in the field and
	 * saved by card id, with failures only printed. Any other account is updated as an extra row.
	 */
	public void setAccountContactVersion(Context ctx, int rawContactVersion, InfoAccount ia) {
		if (ia.getAccountIdContact() == this.accountRawId){
			this.accountContactVersion = rawContactVersion;
			try {
				Globals.getDbManager(ctx).saveAccountContactVersion(this.getId(), this.accountContactVersion);
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			Globals.getDbManager(ctx).updateExtraAccountVersion(rawContactVersion, ia);
		}
	}


	public boolean isImageChanged() {
		return imageChanged;
	}

	public void setImageChanged(boolean imageChanged) {
		this.imageChanged = imageChanged;
	}
	
	
	/**
	 * Builds a vCard string with cardme from the name, nickname, birthday, first org, emails,
	 * phones, addresses, URLs, stored photo and note. Returns null when the writer throws
	 * VCardBuildException. Type labels go into an extended "type" parameter holding toTypeWeb, or
	 * the item's label when toTypeWeb is null.
	 */
	public String toVCardFormat(Context ctx) {

		VCardImpl vcard = new VCardImpl();

		String fullName="";
		String name = "";

		
		
		// N receives only the given and family names; prefix, secondName and sufix are not
		// written.
		NType nName = new NType();
		if (!TextUtils.isEmpty(this.name)) {
			fullName = this.name+" ";
			nName.setGivenName(this.name);
		}

		if (!TextUtils.isEmpty(this.familyName)) {
			fullName = fullName + this.familyName;
			name = name + this.familyName;
			nName.setFamilyName(this.familyName);
		}

		if (!TextUtils.isEmpty(this.name)) {
			name = name + " "+ this.name;
		}

		vcard.setN(nName);
		
		// FN is name, a space, then familyName, so a card with only the name "given" gets "given "
		// with a trailing space, and a card with only a family name gets just that name.
		FNType fn = new FNType(fullName);
		fn.setCharset(Charset.forName("utf-8"));
		vcard.setFN(fn);

		if(!TextUtils.isEmpty(this.nickname)){
			NicknameType nickName = new NicknameType(this.nickname);
			vcard.setNickname(nickName);
		}
		
		if (this.bday!=null){

			
			BDayType bdtype = new BDayType();
			bdtype.setBirthday(this.bday);
			vcard.setBDay(bdtype);

			
		}
		
		// Only the first org is exported, split into ORG from its organization and TITLE from its
		// job. The card's own title field is not used.
		if (this.getOrgs().size()>0){
			OrgType orType = new OrgType(this.getOrgs().get(0).getOrganization());
			vcard.setOrg(orType);
			TitleType tType = new TitleType(this.getOrgs().get(0).getJob());
			vcard.setTitle(tType);
		}

		for (EmailClass ee : this.getEmails()) {
			EmailType ett = new EmailType();
			ett.setCharset(Charset.forName("utf-8"));
			ett.setEmail(ee.getValue());
			String b = ee.toTypeWeb();
			if (b==null) b = ee.getLabel();
			
			ett.addParam(EmailParamType.INTERNET);
			// Every email also gets the INTERNET parameter.
			ett.addExtendedParam(new ExtendedParamType("type", b, VCardTypeName.XTENDED));
			
			vcard.addEmail(ett);
		}

		for (PhoneClass pp : this.getPhones()) {
			TelType tel = new TelType();
			tel.setCharset(Charset.forName("utf-8"));
			String b = pp.toTypeWeb();
			if (b==null) b = pp.getLabel();
			
			tel.addExtendedParam(new ExtendedParamType("type", b, VCardTypeName.XTENDED));
			tel.setTelephone(pp.getValue());
			
			vcard.addTel(tel);
		}

		// Each address is written quoted-printable with extra "type" and "gps" parameters, and the
		// gps value is passed as stored.
		for (AddressClass aa : this.getAddresses()) {
			AdrType adr = new AdrType();
			adr.setCharset(Charset.forName("utf-8"));
			adr.setCountryName(aa.getCountry());
			adr.setPostalCode(aa.getCp());
			adr.setPostOfficeBox(aa.getApCorreos());
			adr.setLocality(aa.getLoc());
			adr.setRegion(aa.getRegion());
			adr.setStreetAddress(aa.getDir());
			adr.setExtendedAddress(aa.getDirExt());
			adr.setEncodingType(net.sourceforge.cardme.vcard.arch.EncodingType.QUOTED_PRINTABLE);
			String b  = aa.toTypeWeb();
			if (b==null) b = aa.getLabel();
	
			adr.addExtendedParam(new ExtendedParamType("type", b, VCardTypeName.XTENDED));
			
			String gps = aa.getGps();
			adr.addExtendedParam(new ExtendedParamType("gps", gps, VCardTypeName.XTENDED));
			
			vcard.addAdr(adr);
		}

		for (UrlClass uu : this.getUrls()) {
			UrlType url = new UrlType();
			url.setCharset(Charset.forName("utf-8"));
			url.setRawUrl(uu.getValue());
			String b = uu.toTypeWeb();
			if (b==null) b = uu.getLabel();
			
			url.addExtendedParam(new ExtendedParamType("type", b, VCardTypeName.XTENDED));
			
			vcard.addUrl(url);
		}
		
		// The photo bytes are read directly from the stored file and labelled PNG and Base64. A
		// read failure drops the photo and keeps the rest of the vCard.
		if (this.hasImage) {

			PhotoType pht = new PhotoType();
			pht.setCompression(false);
			pht.setEncodingType(EncodingType.BASE64);
			pht.setImageMediaType(ImageMediaType.PNG);
			
			// The path is built by string concatenation, so PHOTO_DIR must supply the separators
			// on both sides of itself.
			File f = new File(ctx.getFilesDir() + StorageHelper.PHOTO_DIR + "contact" + Integer.toString(this.getId()));
			try {
				byte[] photo = Util.getFileAsBytes(f);
				
				pht.setCompression(false);
				pht.setPhoto(photo);
				vcard.addPhoto(pht);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		// The note is encoded quoted-printable and must be non-null, because getNote does not map
		// null.
		if(!TextUtils.isEmpty(this.getNote())){
			NoteType nt = new NoteType(this.getNote());
			nt.setEncodingType(EncodingType.QUOTED_PRINTABLE);
			vcard.addNote(nt);
		}

		VCardWriter vcardwriter = new VCardWriter();
		vcardwriter.setVCard(vcard);

		String aux=null;
		try {
			aux = vcardwriter.buildVCardString();
		} catch (VCardBuildException e) {
			e.printStackTrace();
		}
		
		return aux;
	}
	
	
	
	/**
	 * Writes the vCard through StorageHelper.saveAttachment and passes the file to ACTION_SEND.
	 * Shows a toast when the write fails.
	 */
	public void sendVCard(Context ctx) {

		String vcardStr = toVCardFormat(ctx);
		// A null vCard from toVCardFormat ends the method with no message.
		if (vcardStr == null) return;

		if (vcardStr != null) {
			if (!StorageHelper.saveAttachment(ctx, vcardStr)) {
				Toast.makeText(ctx, "Problem writing SD card", Toast.LENGTH_LONG).show();
				return;
			}
		}

		try {
			Intent in = new Intent(Intent.ACTION_SEND);
			in.setType("message/rfc822");
			Uri uri= Uri.parse("file://" + ctx.getExternalCacheDir() + StorageHelper.ATTACHMENT_DIR + StorageHelper.ATTACHMENT_VCF_CARD);
			
			in.putExtra(Intent.EXTRA_EMAIL, new String[]{});
			in.putExtra(Intent.EXTRA_SUBJECT, "vCard Kylook");
			in.putExtra(Intent.EXTRA_TEXT, "");
			in.putExtra(Intent.EXTRA_STREAM, uri);
			
			// The second setType replaces the first, so the intent is sent as text/plain.
			in.setType("text/plain");
			
			// Any exception here, such as ActivityNotFoundException when no app handles the
			// intent, is swallowed and nothing is shown.
			ctx.startActivity(in);
		} catch (Exception ee) {

		}
	}

	
	/**
	 * Copies a gps value into each of this card's addresses from the first address in addrWithGps
	 * that compareDirsWithoutGps accepts. Addresses with no match keep their gps, and an error for
	 * one address is printed while the loop goes on to the next.
	 */
	public void checkForGps(List<AddressClass> addrWithGps){

		if ((this.addresses!=null)&&(this.addresses.size()>0)&&(addrWithGps!=null)&&(addrWithGps.size()>0)){
			for (int i=0;i<this.addresses.size();i++){
				try {
					
					AddressClass ac = this.addresses.get(i);
					
					for (AddressClass a2 : addrWithGps){
						if (compareDirsWithoutGps(ac, a2)){
							// The gps is set on the card's own item and the search stops at the
							// first match, so earlier entries in addrWithGps take precedence.
							this.addresses.get(i).setGps(a2.getGps());
							break;
						}
					}
				} catch (Exception checkAddressEx){
					System.out.println("[checkForGps] ERROR: " + checkAddressEx.getMessage());
				}
			}
		}
	}


	/**
	 * Null address fields are set to "" on both objects, so the call changes the caller's items.
	 * Postal code, dir, locality, region and country must each be equal ignoring case, or empty on
	 * either side; dirExt and label are not compared. So "12345" against "" passes for the postal
	 * code, and two addresses whose fields are all empty match.
	 */
	private boolean compareDirsWithoutGps(AddressClass ac1, AddressClass ac2) {
		Boolean result = false;
		
		try {

			if (ac1.getCp() == null) ac1.setCp("");
			if (ac1.getDir() == null) ac1.setDir("");
			if (ac1.getDirExt() == null) ac1.setDirExt("");
			if (ac1.getLabel() == null) ac1.setLabel("");
			if (ac1.getLoc() == null) ac1.setLoc("");
			if (ac1.getRegion() == null) ac1.setRegion("");
			if (ac1.getCountry() == null) ac1.setCountry("");
	
			if (ac2.getCp() == null) ac2.setCp("");
			if (ac2.getDir() == null) ac2.setDir("");
			if (ac2.getDirExt() == null) ac2.setDirExt("");
			if (ac2.getLabel() == null) ac2.setLabel("");
			if (ac2.getLoc() == null) ac2.setLoc("");
			if (ac2.getRegion() == null) ac2.setRegion("");
			if (ac2.getCountry() == null) ac2.setCountry("");
			
			
			if (
					(ac1.getCp().equalsIgnoreCase(ac2.getCp())||ac1.getCp().isEmpty()||ac2.getCp().isEmpty()) &&
					(ac1.getDir().equalsIgnoreCase(ac2.getDir())||ac1.getDir().isEmpty()||ac2.getDir().isEmpty()) &&
					(ac1.getLoc().equalsIgnoreCase(ac2.getLoc())||ac1.getLoc().isEmpty()||ac2.getLoc().isEmpty()) &&
					(ac1.getRegion().equalsIgnoreCase(ac2.getRegion())||ac1.getRegion().isEmpty()||ac2.getRegion().isEmpty()) &&
					(ac1.getCountry().equalsIgnoreCase(ac2.getCountry())||ac1.getCountry().isEmpty()||ac2.getCountry().isEmpty())
			){
				result = true;
			}

		} catch (Exception e){
			System.out.println("[compareDirsWithoutGps] ERROR: " + e.getMessage());
		}
		return result;
	}


	/**
	 * Returns true when any name part, any item list, or a birthday later than the epoch is
	 * present. Nickname, title, role and note alone do not count, so a card holding only a note
	 * returns false.
	 */
	public boolean hasData() {
		boolean result = false;
		
		if (    (!getName().isEmpty())||(!getPrefix().isEmpty())||
				(!getFamilyName().isEmpty())||(!getSecondName().isEmpty())||(!getSufix().isEmpty())||

				(!getPhones().isEmpty())||(!getEmails().isEmpty())||(!getAddresses().isEmpty())||
				(!getUrls().isEmpty())||(!getOthers().isEmpty())||(!getEvents().isEmpty())||
				(!getRelations().isEmpty())||(!getOrgs().isEmpty())||
				(getBday() != null && getBday().getTime()>0)){
			result = true;
		}
		
		
		
		return result;
	}
	
	
}
