/*
 * Holds a form field's rectangle, with negative coordinates clamped to zero, and public links to
 * neighbouring fields so rows can be walked. The predicates decide whether another field is above
 * this one, to its left, or on the same row, using pixel buffers of 15 vertically and 75
 * horizontally. Callers set the neighbour links; this class only reads them.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.view.View;

import com.solrerix.rest.forms.FormFieldDetail;

public class TranslationInfo {
    private final static int HORIZONTALPIXELBUFFER = 75;
	private final static int VERTICALPIXELBUFFER = 15;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public int CenterX;
    public int CenterY;
    public int Top;
    public int Bottom;
    public int Left;
    public int Right;
    public FormFieldDetail FormFieldDetail;
    public TranslationInfo FieldToMyLeft;
    public TranslationInfo FieldToMyLeftForLayout;
    public TranslationInfo FieldToMyRight;
    public TranslationInfo FieldAboveMe;
    public TranslationInfo FieldBelowMe;
    public View View;
    
    public TranslationInfo(FormFieldDetail field) {
    	this.FormFieldDetail = field;
		// A negative position becomes 0; for example, XPosition -10 gives Left 0 and Right equal
		// to Width.
		this.X = Math.max(field.XPosition, 0);
		this.Y = Math.max(field.YPosition, 0);
		this.Width = field.EstimatedWidth;
		this.Height = field.EstimatedHeight;
		// Integer division: X 0 and Width 101 give CenterX 50.
		this.CenterX = this.X + this.Width / 2;
		this.CenterY = this.Y + this.Height / 2;
		this.Top = this.Y;
        this.Bottom = this.Y + this.Height;
        this.Left = this.X;
		this.Right = this.X + this.Width;
    }
    
    public TranslationInfo GetTheLeftMostFieldOnThisRow() {
    	TranslationInfo info = this;
    	// Follows left links to the row start; a cycle of links would never end.
    	while(info.FieldToMyLeft != null)
    		info = info.FieldToMyLeft;
    	return info; 
    }
    public TranslationInfo GetTheRightMostFieldOnThisRow() {
        TranslationInfo info = this;
        while(info.FieldToMyRight != null)
            info = info.FieldToMyRight;
        return info; 
    }
    public int VerticalDistanceTo(TranslationInfo f) {
    	return Math.abs(this.CenterY - f.CenterY);
    }
    public int HorizontalDistanceTo(TranslationInfo f) {
    	return Math.abs(this.CenterX - f.CenterX);
    }
    
    public boolean isAboveMe(TranslationInfo info){   	
    	// The buffer is capped at one less than the other field's height. For example, with Top
    	// 100 and another field spanning 60 to 110 (height 50), the buffer is 15, 115 > 110, and
    	// the field counts as above.
    	int buffer = Math.min(VERTICALPIXELBUFFER, info.Height - 1);
    	return ((this.Top + buffer > info.Bottom && info.Top < this.Top));
    }

	public boolean isOnMyLeft(TranslationInfo info) {   	
    	int buffer = Math.min(HORIZONTALPIXELBUFFER, info.Width - 1);

		// The other field's right edge may overlap this field's left edge by less than the buffer
		// and still count as being on the left.
		if (info.Right < this.Left+buffer){
			return FieldIsOnMyRow(info);
        }
        return false;
    }

	public boolean FieldIsOnMyRow(TranslationInfo info){
		
		// Same row if the other field spans this one vertically, or if its bottom plus 15 falls
		// within this field, or if its top minus 15 is at or below this field's top while its top
		// plus 15 is at or above this field's bottom.
		if (info.Top <= this.Top && info.Bottom >= this.Bottom){
			return true;
	    }
		if (info.Bottom + VERTICALPIXELBUFFER >= Top && info.Bottom + VERTICALPIXELBUFFER<=this.Bottom){
			return true;
		}
		if (info.Top -VERTICALPIXELBUFFER >= Top && info.Top +VERTICALPIXELBUFFER <= this.Bottom){
			return true;
		}
		return false;
    }
    @Override
    public String toString() {
    	return FormFieldDetail.DisplayName + " {X:" + X + " Y:" + Y + " H:" + Height + " W:" + Width + "}"; 
    }
}
