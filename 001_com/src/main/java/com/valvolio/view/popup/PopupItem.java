package com.valvolio.view.popup;

import android.graphics.drawable.Drawable;

/**
 * One row of a MenuPopup: the code handed back on a click, its title and icon.
 */
public class PopupItem {
	public int code;
	public String title;
	public Drawable icon;

	public PopupItem(int code, String title, Drawable icon) {
		this.code = code;
		this.title = title;
		this.icon = icon;
	}
}
