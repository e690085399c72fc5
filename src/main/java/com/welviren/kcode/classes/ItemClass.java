/*
 * Abstract base for contact detail items. It stores a local id, device id, source table name,
 * deleted flag and a numeric type code kept as a string. The type code is turned into web service
 * labels by toTypeWeb and read back from them by setFromTypeWeb, and typeToString turns it into
 * localized display labels. Codes outside the handled ranges give null.
 */
package com.welviren.kcode.classes;

import java.io.Serializable;

import android.content.Context;

import com.kylook.R;

public abstract class ItemClass implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 until setId is called.
	 */
	private Integer id = -1;
	/**
	 * Stays null until setIdDisp is called; getIdDisp unboxes it, so calling the getter first
	 * throws NullPointerException.
	 */
	private Integer idDisp; 
	private String table;
	
	/**
	 * The numeric type code is held as text, and the default "1" means home.
	 */
	protected String type="1";
				
	private int deleted = 0;
	public ItemClass(){}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	
	@Override
	public Object clone()
	{
	   try
	   {
	      // Makes a shallow copy, so both copies share the same String and Integer references.
	      // Since the class implements Cloneable, the catch is not reached.
	      return super.clone();
	   } 
	   catch(CloneNotSupportedException e) 
	   { 
	      return null;
	   }
	}
	
	public int getIdDisp() {
		return idDisp;
	}
	public void setIdDisp(int iddisp) {
		this.idDisp=iddisp;
	}
	public int isDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted=deleted;
	}
	
	public String toTypeWeb(){
		int mailType=1;
		try{
			// Text that is not numeric falls back to 1, so "abc" gives "home". Codes 6 to 9 all
			// become "other", while 0 or anything above 9, such as "12", gives null.
			mailType=Integer.parseInt(type);
		}catch(NumberFormatException e){};
		
		switch (mailType){
			case 1: //home
				return "home";
				
			case 2: //mobile
				return "mobile";
			
			case 3: //work
				return "work";
			
			case 4: //work_Fax
				return "work_Fax";
			
			case 5: //home_Fax
				return "home_Fax";
			
			case 6: //TypePAGER
			case 7:
				return "other";
			
			case 8: //TypeCALLBACK
			case 9:
				return "other";
				
			default:
				return null;
		}
	}
	
public void setFromTypeWeb(String type){
	// Matching ignores case. "other" maps back to 7, so a code of 6 comes back as 7 after a round
	// trip. Unknown labels set "0", which toTypeWeb then turns into null.
	String typeLowerCase = type.toLowerCase();
	if (typeLowerCase.equals("home"))
		this.type = "1";
	else if (typeLowerCase.equals("mobile"))
		this.type = "2";
	else if (typeLowerCase.equals("work"))
		this.type = "3";
	else if (typeLowerCase.equals("work_fax"))
		this.type = "4";
	else if (typeLowerCase.equals("home_fax"))
		this.type = "5";
	else if (typeLowerCase.equals("other"))
		this.type = "7";
	else 
		this.type = "0";
}

	
	public String typeToString(Context c)
	{
		int mailType=1;
		try{
			// Uses the same fallback to 1 for text that is not numeric. Code 21 returns the
			// literal "Blog" rather than a resource string, and 0 or any code above 21 returns
			// null.
			mailType=Integer.parseInt(type);
		}catch(NumberFormatException e){};
		
		switch (mailType)
	    {
	        case 1: //home
	            return c.getString(R.string.TypeHOME);
	        case 2: //mobile
	            return c.getString(R.string.TypeMOBILE);
	        case 3: //work
	            return c.getString(R.string.TypeWORK);
	        case 4: //work_Fax
	            return c.getString(R.string.TypeFAX_WORK);
	        case 5: //home_Fax
	            return c.getString(R.string.TypeFAX_HOME);
	        case 6: //TypePAGER
		        return c.getString(R.string.TypePAGER);
	        case 7: //TypeOTHER
		        return c.getString(R.string.TypeOTHER);
	        case 8: //TypeCALLBACK
	            return c.getString(R.string.TypeCALLBACK);
	        case 9: //TypeCAR
		        return c.getString(R.string.TypeCAR);
		    case 10: //TypeCOMPANY_MAIN
		        return c.getString(R.string.TypeCOMPANY_MAIN);
		    case 11: //TypeISDN
		        return c.getString(R.string.TypeISDN);
		    case 12: //TypeMAIN
		        return c.getString(R.string.TypeMAIN);
		    case 13: //TypeOTHER_FAX
		        return c.getString(R.string.TypeOTHER_FAX);
		    case 14: //TypeRADIO
		        return c.getString(R.string.TypeRADIO);
		    case 15: //TypeTELEX
		        return c.getString(R.string.TypeTELEX);
		    case 16: //TypeTTY_TDD
		        return c.getString(R.string.TypeTTY_TDD);
		    case 17: //TypeWORK_MOBILE
		        return c.getString(R.string.TypeWORK_MOBILE);
		    case 18: //TypeWORK_PAGER
		        return c.getString(R.string.TypeWORK_PAGER);
		    case 19: //TypeASSISTANT
		        return c.getString(R.string.TypeASSISTANT);
		    case 20: //TypeMMS
		        return c.getString(R.string.TypeMMS);
		    case 21: //Blog
		        return "Blog";
		    default:
		        return null;
	    }
	}
}
