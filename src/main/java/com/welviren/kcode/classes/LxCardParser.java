/*
 * Builds one LxCard from a contact XML document as a SAX handler. startElement empties the text
 * buffer, creates the card on "contacto", and for each repeated entry element (url, org, tel, adr,
 * email, otro, event, relation) creates a fresh entry object and records its kind in actual.
 * characters collects text into the buffer, and endElement writes that text into the card or the
 * open entry, appending the entry to the card's matching list on its closing tag. The buffer and
 * current-entry fields are shared across callbacks, so "tipo", "valor" and the address and org
 * fields must be nested inside their entry, and "contacto" must open before any tag that touches
 * the card.
 */
package com.welviren.kcode.classes;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LxCardParser extends DefaultHandler {
	/**
	 * Null until a "contacto" element opens, so a card field tag appearing before it throws
	 * NullPointerException.
	 */
	private LxCard card;
	
	/**
	 * Current entry of each kind; each is replaced on its start tag and the same object is added
	 * to the card on its end tag.
	 */
	UrlClass url;
	OrgClass org;
	PhoneClass phone;
	AddressClass address;
	EmailClass mail;
	OtherClass other;
	EventClass event;
	RelationClass relation;
	
	
	/**
	 * Kind codes compared against actual to route "tipo" and "valor" text to the open entry.
	 */
	private int URL =0;
	private int ORG=1;
	private int PHONE=2;
	private int ADDRESS=3;
	private int EMAIL=4;
	private int OTHER=5;
	private int EVENT=6;
	private int RELATION=7;
	
	/**
	 * Stays -1 until the first entry opens and is never reset on an end tag, so a stray "tipo" or
	 * "valor" goes to the last entry opened.
	 */
	private int actual= -1;

	/**
	 * SAX may deliver one text node in several characters calls, so pieces are appended here and
	 * read whole in endElement.
	 */
	private StringBuilder cadena = new StringBuilder();

	public LxCard getCard() {
		return card;

	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Each element's text starts empty, so endElement sees only the text after the most recent
		// start tag.
		cadena.setLength(0);

		if (localName.equals("contacto")) {
			card = new LxCard();
			// A missing idDisp makes parseInt(null) throw NumberFormatException, so both missing
			// and non-numeric values give 0.
			try{
				card.setIdDisp(Integer.parseInt(
						attributes.getValue("idDisp")
						));
			}catch (NumberFormatException e){
				card.setIdDisp(0);
			}			
			// Any non-zero integer gives true and "0" gives false; an unparsable value gives true,
			// and an absent attribute keeps the card's default.
			try{
				if(attributes.getValue("toNative")!=null)
					card.toNative = ((Integer.parseInt(
							attributes.getValue("toNative")
							))!=0)?true:false;
			}catch (NumberFormatException e){
				card.toNative = true;
			}
			card.setIdWeb(attributes.getValue("idWeb"));
			// rev is required: if it is absent, toString on the null value throws
			// NullPointerException.
			card.setVersion(attributes.getValue("rev").toString());
			if(attributes.getValue("kcode")!=null)
				card.setKylookId(attributes.getValue("kcode").toString());
		}else if(localName.equals("url")){
			actual = URL;
			url=new UrlClass();
			// A non-numeric id is printed and ignored, leaving the entry's default id; the same
			// applies to every entry kind below.
			if(attributes.getValue("id")!=null)
				try {
					url.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("org")){
			actual = ORG;
			org=new OrgClass();
			if(attributes.getValue("id")!=null)
				try {
					org.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("tel")){
			actual = PHONE;
			phone=new PhoneClass();
			if(attributes.getValue("id")!=null)
				try {
					phone.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("adr")){
			actual = ADDRESS;
			address=new AddressClass();
			if(attributes.getValue("id")!=null)
				try {
					address.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			// Only a custom label is kept: "home", "work" or "other" in any case, or no label,
			// gives "", while "Cottage" is stored as is.
			if(attributes.getValue("label")!=null && 
					!attributes.getValue("label").toLowerCase().equals("home") &&
					!attributes.getValue("label").toLowerCase().equals("work") &&
					!attributes.getValue("label").toLowerCase().equals("other"))
				address.setLabel(attributes.getValue("label"));
			else
				address.setLabel("");
			
			// An absent or empty gps gives ""; a nested "gps" element later overwrites it.
			if(attributes.getValue("gps")!=null && 
					!attributes.getValue("gps").isEmpty())
				address.setGps(attributes.getValue("gps"));
			else
				address.setGps("");
		}else if(localName.equals("email")){
			actual = EMAIL;
			mail=new EmailClass();
			if(attributes.getValue("id")!=null)
				try {
					mail.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			// Copied as is and may be null; a later "tipo" resolving to type "0" replaces it.
			mail.setLabel(attributes.getValue("label"));
		}else if(localName.equals("otro")){
			actual = OTHER;
			other=new OtherClass();
			if(attributes.getValue("id")!=null)
				try {
					other.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("event")){
			actual = EVENT;
			event=new EventClass();
			if(attributes.getValue("id")!=null)
				try {
					event.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("relation")){
			actual = RELATION;
			relation=new RelationClass();
			if(attributes.getValue("id")!=null)
				try {
					relation.setId(Integer.valueOf(attributes.getValue("id")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}else if(localName.equals("photo")){
			// Records only type and encoding; the picture data arrives in the "imagen" element.
			card.setImageType(attributes.getValue("tipo"));
			card.setImageEncoding(attributes.getValue("encoding"));
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		cadena.append(ch, start, length);
	}
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Name fields keep their text verbatim, surrounding whitespace included; only note is
		// trimmed.
		if (localName.equals("prefijo")) {
			card.setPrefix(cadena.toString());
		} else if (localName.equals("nombre")) {
			card.setName(cadena.toString());
		} else if (localName.equals("segundoNombre")) {
			card.setSecondName(cadena.toString());
		} else if (localName.equals("apellidos")) {
			card.setFamilyName(cadena.toString());
		} else if (localName.equals("sufijo")) {
			card.setSufix(cadena.toString());
		} else if (localName.equals("nombreExt")) {
			card.setNameExt(cadena.toString());
		} else if (localName.equals("nickname")) {
			card.setNickname(cadena.toString());
		} else if (localName.equals("title")) {
			card.setTitle(cadena.toString());
		} else if (localName.equals("note")) {
			card.setNote(cadena.toString().trim());
		} else if (localName.equals("role")) {
			card.setRole(cadena.toString());
		} else if (localName.equals("bday")) {
			// "1980-05-17" gives year 1980, month index 4 (Calendar months start at 0) and day 17,
			// with the time of day taken from the current clock. Fewer than three parts or a
			// non-number gives a null birthday, and lenient Calendar rolls values such as month 13
			// into the next year.
			final Date date = new Date();
			boolean ko=false;
			try{
				String[] values = cadena.toString().split("-");
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, Integer.parseInt(values[0]));
				c.set(Calendar.MONTH, Integer.parseInt(values[1])-1);
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(values[2]));
				date.setTime(c.getTime().getTime());
			}catch(Exception e){
				ko=true;
			}
			if(ko)
				card.setBday(null);
			else
				card.setBday(date);
		} else if (localName.equals("url")) {
			// Each closing entry tag appends exactly one entry, so repeated elements become
			// separate list items.
			card.getUrls().add(url);
		}else if (localName.equals("org")) {
			card.getOrgs().add(org);
		}else if (localName.equals("tel")) {
			card.getPhones().add(phone);
		}else if (localName.equals("adr")) {
			card.getAddresses().add(address);
		}else if (localName.equals("email")) {
			card.getEmails().add(mail);
		}else if (localName.equals("otro")) {
			card.getOthers().add(other);
		}else if (localName.equals("event")) {
			card.getEvents().add(event);
		}else if (localName.equals("relation")) {
			card.getRelations().add(relation);
		}else if (localName.equals("tipo")) {
			// For tel, email and adr, the raw text becomes the label only when setFromTypeWeb
			// leaves type "0". For url, otro, event and relation, the raw text is always stored as
			// the label too.
			if(actual== URL){
				url.setFromTypeWeb(cadena.toString());
				url.setLabel(cadena.toString());
			}else if(actual == PHONE){
				phone.setFromTypeWeb(cadena.toString());
				if(phone.getType().equals("0"))
					phone.setLabel(cadena.toString());
			}else if(actual == EMAIL){
				mail.setFromTypeWeb(cadena.toString());
				if(mail.getType().equals("0"))
					mail.setLabel(cadena.toString());
			}else if(actual == OTHER){
				other.setFromTypeWeb(cadena.toString());
				other.setLabel(cadena.toString());
			}else if(actual == ADDRESS){
				address.setFromTypeWeb(cadena.toString());
				if(address.getType().equals("0"))
					address.setLabel(cadena.toString());
			}else if(actual == EVENT){
				event.setFromTypeWeb(cadena.toString());
				event.setLabel(cadena.toString());
			}else if(actual == RELATION){
				relation.setFromTypeWeb(cadena.toString());
				relation.setLabel(cadena.toString());
			}
		}else if (localName.equals("valor")) {
			// Event values are parsed as dates in the same way as bday, and a malformed value
			// stores null.
			if(actual== URL)
				url.setValue(cadena.toString());
			else if(actual == PHONE)
				phone.setValue(cadena.toString());
			else if(actual == EMAIL)
				mail.setValue(cadena.toString());
			else if(actual == OTHER)
				other.setValue(cadena.toString());
			else if(actual == EVENT){
				final Date date = new Date();
				boolean ko=false;
				try{
					String[] values = cadena.toString().split("-");
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, Integer.parseInt(values[0]));
					c.set(Calendar.MONTH, Integer.parseInt(values[1])-1);
					c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(values[2]));
					date.setTime(c.getTime().getTime());
				}catch(Exception e){
					ko=true;
				}
				if(ko)
					event.setValue(null);
				else
					event.setValue(date);
			}else if(actual == RELATION)
				relation.setValue(cadena.toString());
		}else if (localName.equals("compania")) {
			// compania and cargo fill the most recently opened org.
			org.setOrganization(cadena.toString());
		}else if (localName.equals("cargo")) {
			org.setJob(cadena.toString());
		}else if (localName.equals("lugar")) {
			// If the text maps to type "0", it is kept verbatim as place and label with type "0".
			// Otherwise the type is set from it, and place receives the resulting type code
			// instead of the text.
			if(TypesKylook.fromWebFormat(cadena.toString()).equals("0")){
				phone.setPlace(cadena.toString());
				phone.setType("0");
				phone.setLabel(cadena.toString());
			}else{
				phone.setFromTypeWeb(cadena.toString());
				phone.setPlace(phone.getType());
			}
		}else if (localName.equals("apCorreos")) {
			address.setApCorreos(cadena.toString());
		}else if (localName.equals("direccionExtendida")) {
			// The two street fields are trimmed; locality, region, postcode and country are stored
			// verbatim.
			address.setDirExt(cadena.toString().trim());
		}else if (localName.equals("direccion")) {
			address.setDir(cadena.toString().trim());			
		}else if (localName.equals("localidad")) {
			address.setLoc(cadena.toString());			
		}else if (localName.equals("region")) {
			address.setRegion(cadena.toString());			
		}else if (localName.equals("cp")) {
			address.setCp(cadena.toString());			
		}else if (localName.equals("pais")) {
			address.setCountry(cadena.toString());			
		}else if (localName.equals("gps")) {
			address.setGps(cadena.toString());			
		}else if(localName.equals("imagen")){
			// The image counts as changed even when the text is blank, which clears it. A decoding
			// exception also sets hasImage false without touching the stored image.
			card.setImageChanged(true);
			if(cadena.toString().trim().equals(""))
				card.setHasImage(false);
			else{
				try{
					card.setImage(
							com.welviren.kcode.Utils.fromBase64ToBitmap(cadena.toString()));
					card.setHasImage(true);
				}catch(Exception e){
					card.setHasImage(false);
				}
			}
		}
	}	
}
