/*
 * Contract for an item holding a tag, a name and a text, with an OnLongClickMyViewListener setter;
 * implementers supply the storage and any behaviour.
 */
package com.welviren.kcode.interfaces;

import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;

public interface LineFolderInterface {


	public abstract Object getTag();

	public abstract void setTag(Object tag);

	public abstract String getName();

	public abstract void setName(String name);

	public abstract String getText();

	public abstract void setText(String text);

	public abstract void setOnLongClickMyViewListener(OnLongClickMyViewListener onLongClickMyViewListener);
}
