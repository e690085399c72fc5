/*
 * Pairs an LxCard with a list of VisibilityClass entries and an index actual that selects one of
 * them. getVisibilityActual returns the selected entry, falling back to the globally stored
 * profile when the index lies beyond this list. clone copies the card and every entry.
 * processUpdateKcodes merges server kcode responses into the list and stores this profile back
 * through Globals.setMyProfile.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.util.Log;

import com.welviren.kcode.Globals;
import com.welviren.kcode.webservices.JsonKCodeResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileClass implements Cloneable{

	
	
	private LxCard card;
	private List<VisibilityClass> visibility;
	// Actual KCode 0,1,2,3,...
	private int actual = 0;
	
	public ProfileClass(){
		this.card = new LxCard();
		this.visibility= new ArrayList<VisibilityClass>();
	}
	
	public ProfileClass(LxCard card, List<VisibilityClass> pkcodes) {
		this.card = card;
		this.visibility = pkcodes;
	}

	public LxCard getCard() {
		return card;
	}

	public void setCard(LxCard card) {
		this.card = card;
	}

	public List<VisibilityClass> getVisibility() {
		return visibility;
	}

	public void setVisibility(List<VisibilityClass> visibility) {
		this.visibility = visibility;
	}

	/**
	 * With 2 entries and actual 3, the lookup moves to the refreshed global profile. If that list
	 * is also too short or anything throws, a new empty VisibilityClass is returned, never null.
	 */
	public VisibilityClass getVisibilityActual(Context contextApplication){
		VisibilityClass vc = new VisibilityClass(); 
		final List<VisibilityClass> pkcodes = getVisibility();
		try{
			// Si esta en rango de este perfil
			if(actual <= pkcodes.size()-1){
				vc = pkcodes.get(actual);
			// En otro caso, bucamos esa visibilidad directamente
			}else{
				ProfileHelper.getProfileAndVisibilities(contextApplication);
				final List<VisibilityClass> listaV = Globals.getMyProfileClone(contextApplication).visibility;
				if(actual <= listaV.size()-1)
					vc = listaV.get(actual);
			}					
		} catch(Exception ex) { 			
			Log.e("TEST", "TEST", ex);
		}
		
		return vc;
	}
	
	public void setActual(Integer actual){
		this.actual = actual.intValue();
	}
	
	public int getActual(){
		return this.actual;
	}
	
	/**
	 * Deep copy: the card and each visibility entry are cloned into a new list, so changing the
	 * copy's list does not alter this profile.
	 */
	@Override
	public Object clone(){
		ProfileClass objeto = null;
		try{
			// Se hace un casting de object a ProfileClass
			objeto = (ProfileClass)super.clone();
		}catch(CloneNotSupportedException ex){
			System.out.println(" no se puede duplicar");
		}
		objeto.card = (LxCard) objeto.card.clone();
		List<VisibilityClass> lista = new ArrayList<VisibilityClass>();
		for (Iterator<VisibilityClass> iterator = objeto.visibility.iterator(); 
				iterator.hasNext();) {
			VisibilityClass pkcode = iterator.next();
			
			lista.add((VisibilityClass)pkcode.clone());
		}
		objeto.visibility = lista;
		
		return objeto;			
		
	}	
	
	/**
	 * Each response is matched against existing entries by kcode, ignoring case. Every match,
	 * duplicates included, gets the comment and active flag ("0" means inactive, any other value
	 * active), and an unmatched kcode is appended as a new entry. A null or empty response changes
	 * nothing and skips the save.
	 */
	public synchronized void processUpdateKcodes(ArrayList<JsonKCodeResponse> response, Context contextApplication){
		if(response != null && response.size()>0){
			for (Iterator<JsonKCodeResponse> iterator = response.iterator(); iterator.hasNext();) {
				JsonKCodeResponse jsonKCodeResponse = (JsonKCodeResponse) iterator.next();
				
				boolean encontrado = false;
				
				for (int i = 0; i < getVisibility().size(); i++) {
					if(getVisibility().get(i).getKcode().toLowerCase().equals(
							jsonKCodeResponse.kcode.toLowerCase())){
						getVisibility().get(i).setComment(jsonKCodeResponse.comment);
						if(jsonKCodeResponse.active.equals("0")){
							getVisibility().get(i).setActive(false);
						}else{
							getVisibility().get(i).setActive(true);
						}
						encontrado = true;
					}
				}
				
				if(!encontrado){
					final VisibilityClass pkcode = new VisibilityClass();
					pkcode.setKcode(jsonKCodeResponse.kcode);
					pkcode.setComment(jsonKCodeResponse.comment);
					if(jsonKCodeResponse.active.equals("0")){
						pkcode.setActive(false);
					}else{
						pkcode.setActive(true);
					}
					getVisibility().add(pkcode);
				}
			}
			Globals.setMyProfile(contextApplication, this);
		}		
		
	}
	
	
}
