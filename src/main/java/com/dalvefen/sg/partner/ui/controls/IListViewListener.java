/*
 * Two callbacks: reload the list's data from its source, and clear what it shows.
 */
package com.dalvefen.sg.partner.ui.controls;

public interface IListViewListener {
	public void onReload();
	
	public void onClear();
}
