/*
 * Groups item lines under a titled header inside a vertical container. The header text comes from
 * the first attribute of the ProfileSup styleable. addLine builds each ProfileVisibilityFolderLine
 * and appends it to both the container and the lines list, and clearLines uses that list to remove
 * them again.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnCheckListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileVisibilityFolder extends LinearLayout {

	List<ProfileVisibilityFolderLine> lines=new ArrayList<ProfileVisibilityFolderLine>();
	
	LinearLayout container;
	/**
	 * Inflates profile_folder into this view and then looks up the title and container. When attrs
	 * is null, as with a folder created in code, the title is left unset.
	 */
	public ProfileVisibilityFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_folder,this);
		ProfileFolderTitle title=(ProfileFolderTitle)findViewById(R.id.folderTitle);
		 container=(LinearLayout)findViewById(R.id.container);
		if(attrs!=null){
			TypedArray array=getContext().obtainStyledAttributes(attrs,R.styleable.ProfileSup,0,0);
			title.setText(array.getString(0));
			array.recycle();
		}
	}

	/**
	 * Lines appear in the container in call order. ProfileVisibilityView relies on this, reading
	 * them back by child index and casting each child to ProfileVisibilityFolderLine.
	 */
	public void addLine(String name,String label,Object tag,OnCheckListener listener){
		ProfileVisibilityFolderLine line=new ProfileVisibilityFolderLine(getContext(), null);
		line.setText(label);
		line.setName(name);
		line.setTag(tag);
		line.setOnCheckListener(listener);
		lines.add(line);
		container.addView(line);
	}
	/**
	 * Removes only the views added through addLine, which are the ones held in lines; any other
	 * child of the container stays.
	 */
	public void clearLines(){
		for(ProfileVisibilityFolderLine l:lines){
			container.removeView(l);
		}
		lines.clear();
	}
}
