/*
 * Data for one list row, filled in beforehand so that binding only copies values: itemType, which
 * defaults to ITEM, picks the row's layout, and each layout reads its own subset of fields, such
 * as the txt fields and headerColor for headers.
 */
package de.torteria.adfree;

import android.graphics.Bitmap;

import com.amulyakhare.textdrawable.TextDrawable;

public class EntryListItem {
	public static final int SEPARATOR = 0;
	public static final int ITEM = 1;
	public static final int HEADER = 2;
	public static final int HEADER2 = 3;
	
	public int itemType = ITEM;
	public boolean isRecurring = false;
	public String name = "";
	public String category = "";
	public String amount = "";
	public String account = "";
	public Entry entry = null;
	public Category cat = null;
	public TextDrawable textDrawable = null;
	public int amountTextColor = 0;
	public Bitmap image = null;
	public String txtMonth = "";
	public String txtTotal = "";
	public String txtBudget = "";
	
	public int headerColor = 0;
	public String txtTotalLabel = "";
	public boolean isTransfer = false;
}
