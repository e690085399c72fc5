/*
 * Plain holder for three integer feedback codes and one text, filled by the full constructor or
 * left at Java defaults by the empty one.
 */
package com.welviren.kcode.classes;

public class Feedback {
	
	int likelevel;
	int lastaction;
	int selectionfeedback;
	String textfeedback;
	
	public Feedback() {
		
	}
	
	public Feedback(int likelevel, int lastaction, int selectionfeedback,
			String textfeedback) {
		super();
		this.likelevel = likelevel;
		this.lastaction = lastaction;
		this.selectionfeedback = selectionfeedback;
		this.textfeedback = textfeedback;
	}

	

}
