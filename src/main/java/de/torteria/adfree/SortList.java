/*
 * Comparator for Entry objects whose ordering comes from the style passed to the constructor. Date
 * styles compare getDateInCurrentMonth in milliseconds, the value style puts larger values first,
 * and each breaks ties by a case-insensitive name comparison.
 */
package de.torteria.adfree;

import java.util.Comparator;

/////////////////////////////////////////////////////////////
public class SortList implements Comparator<Entry>
/////////////////////////////////////////////////////////////
{
	public static final int SORT_STYLE_DATE_LASTFIRST = 1;
	public static final int SORT_STYLE_DATE_FIRSTFIRST = 2;
	public static final int SORT_STYLE_VALUE = 3;
	public static final int SORT_STYLE_ALPHABETIC = 4;
	/**
	 * For this style, or any unknown one, compare returns 0 for every pair, so a stable sort
	 * leaves the order unchanged.
	 */
	public static final int SORT_STYLE_LAST = 5;
	private final DateHelper dh;
	private int sortStyle=SORT_STYLE_DATE_LASTFIRST;
	
	///////////////////////////////////////////////////////////
	public SortList(DateHelper dh, int defaultSortStyle) 
	///////////////////////////////////////////////////////////
	{ this.dh=dh;
	  this.sortStyle=defaultSortStyle;
	}

	//////////////////////////////////////////////////////
	@Override public int compare(Entry lhs, Entry rhs) 
	//////////////////////////////////////////////////////
	{
		switch(sortStyle)
		{

		case SORT_STYLE_DATE_LASTFIRST:
			long ms1 = lhs.getDateInCurrentMonth().getTime() - rhs.getDateInCurrentMonth().getTime();
		    // A positive difference means lhs is later, so it sorts first: 10 000 ms minus 4 000
		    // ms gives 6 000, which returns -1.
		    if (ms1>0) return -1;
		    if (ms1<0) return +1;
			return lhs.getName().compareToIgnoreCase(rhs.getName());

		case SORT_STYLE_DATE_FIRSTFIRST:
			ms1 = lhs.getDateInCurrentMonth().getTime() - rhs.getDateInCurrentMonth().getTime();
		    if (ms1>0) return +1;
		    if (ms1<0) return -1;
			return lhs.getName().compareToIgnoreCase(rhs.getName());

		case SORT_STYLE_VALUE:
			// Larger values first: 5.0 against 3.0 gives a diff of 2.0, which returns -1.
			double diff = lhs.getValue() - rhs.getValue();
		    if (diff<0) return +1;
		    if (diff>0) return -1;
			return lhs.getName().compareToIgnoreCase(rhs.getName());

		case SORT_STYLE_ALPHABETIC:
			return lhs.getName().compareToIgnoreCase(rhs.getName());

		}
		return 0;
	}



}
