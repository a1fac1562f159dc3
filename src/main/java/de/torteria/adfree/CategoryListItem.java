/*
 * A plain data holder for one row of the category list, filled in before it is handed to
 * CategoryListAdapter. itemType chooses which fields matter: separators use name, headers use the
 * four header strings, and items use the rest.
 */
package de.torteria.adfree;

import android.view.View;

import com.amulyakhare.textdrawable.TextDrawable;

public class CategoryListItem {
    /**
     * Same values as the adapter's view-type constants, so itemType is used directly as the
     * RecyclerView view type.
     */
    public static final int SEPARATOR = 0;
    public static final int ITEM = 1;
    public static final int HEADER = 2;

    public int itemType = ITEM;
    public String name;
    public boolean isExpense = false;
    /**
     * Holds a View visibility constant, applied as-is to the budget views.
     */
    public int visiblityBudget = View.VISIBLE;
    public String sum = "";
    public String budget = "";
    public String totalLabel = "";
    public String budgetLabel = "";
    public int progress = 0;
    public int progressMax = 0;
    public int overflowResource = 0;
    public Category category = null;
    public TextDrawable textDrawable = null;
    public int sumTextColor = 0;
    public int color = 0;
    public String type = "";

    public String header1 = "";
    public String header2 = "";
    public String header3 = "";
    public String header4 = "";

    public CategoryListItem() {
        name = "";
    }
}
