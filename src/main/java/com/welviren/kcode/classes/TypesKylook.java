/*
 * Static conversions for the numeric type codes of card items. toString turns codes 1 to 21 into
 * localized labels, with 21 as the literal "Blog". fromWebFormat turns six web type names into
 * codes and any other name into "0".
 */
package com.welviren.kcode.classes;

import android.content.Context;

import com.kylook.R;

public class TypesKylook {
	
	
	/**
	 * A key that is null or not a number keeps en_type at 1 and so shows the home label; numbers
	 * outside 1 to 21 give null.
	 */
	public static String toString(Context context, String key){

		int en_type = 1;

		try{
			en_type = Integer.parseInt(key);
		}catch(NumberFormatException err){
			
		}


		switch(en_type){

		case 1: return context.getString(R.string.TypeHOME);
		case 2: return context.getString(R.string.TypeMOBILE);
		case 3: return context.getString(R.string.TypeWORK);
		case 4: return context.getString(R.string.TypeFAX_WORK);
		case 5: return context.getString(R.string.TypeFAX_HOME);
		case 6: return context.getString(R.string.TypePAGER);
		case 7: return context.getString(R.string.TypeOTHER);
		case 8: return context.getString(R.string.TypeCALLBACK);
		case 9: return context.getString(R.string.TypeCAR);
		case 10: return context.getString(R.string.TypeCOMPANY_MAIN);
		case 11: return context.getString(R.string.TypeISDN);
		case 12: return context.getString(R.string.TypeMAIN);
		case 13: return context.getString(R.string.TypeOTHER_FAX);
		case 14: return context.getString(R.string.TypeRADIO);
		case 15: return context.getString(R.string.TypeTELEX);
		case 16: return context.getString(R.string.TypeTTY_TDD);
		case 17: return context.getString(R.string.TypeWORK_MOBILE);
		case 18: return context.getString(R.string.TypeWORK_PAGER);
		case 19: return context.getString(R.string.TypeASSISTANT);
		case 20: return context.getString(R.string.TypeMMS);
		case 21: return "Blog";

		default: return null;
		}	
	}
	
	
	/**
	 * Lowercasing first makes matching case-insensitive, so "Work_Fax" gives "4"; only codes 1 to
	 * 5 and 7 are ever returned besides "0".
	 */
	public static String fromWebFormat(String webType){
		
		webType = webType.toLowerCase();
		
		// Los tipos no especificados no se reconocen
		
		if (webType.equals("home")) return "1";
		else if (webType.equals("mobile")) return "2";
		else if (webType.equals("work")) return "3";
		else if (webType.equals("work_fax")) return "4";
		else if (webType.equals("home_fax")) return "5";
		else if (webType.equals("other")) return "7";
		else return "0";
		
	}

}
