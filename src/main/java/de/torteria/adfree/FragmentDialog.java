/*
 * Shows a full-screen, untitled dialog that holds a three-page pager, a close button and a next
 * button. onCreateDialog sets up the window before any content exists, and onCreateView then
 * builds the view and connects the pager to an inner adapter that is also its page-change
 * listener. The next button is kept in a field so that the adapter can reach it through
 * getButtonNext. Selecting the last page hides that button, and selecting any other page shows it
 * again.
 */
package de.torteria.adfree;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class FragmentDialog extends DialogFragment {
	private SectionsPagerAdapter sectionsPagerAdapter;
	private ViewPager            viewPager;
	private Button               mButtonNext;

    public Button getButtonNext() {
        return mButtonNext;
    }

    /**
	 * Creates the dialog without title and with full screen size.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before the dialog's content view is set, so it is
		// done here and not in onCreateView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	public FragmentDialog() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dialog, container);

		// setup pager
		sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		// The adapter also listens for page changes, so onPageSelected can toggle the next button.
		viewPager.setOnPageChangeListener(sectionsPagerAdapter);

		Button button = (Button) rootView.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		// Kept in a field because SectionsPagerAdapter.onPageSelected reads it through
		// getButtonNext when a page is selected.
		mButtonNext = (Button) rootView.findViewById(R.id.button2);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = viewPager.getCurrentItem();
				// Moves forward one page only while the current index is below the pager's number
				// of attached child views, which is not the adapter's fixed count of 3.
				if (current<viewPager.getChildCount()) {
					viewPager.setCurrentItem(++current);
				}
			}
		});

		return rootView;
	}

	/**
	 * Supplies three titled pages and, as the pager's listener, shows or hides the owning dialog's
	 * next button.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		FragmentDialog mDialog = null;

        public SectionsPagerAdapter(FragmentManager fm, FragmentDialog dialog) {
			super(fm);
            mDialog = dialog;
		}

		@Override
		public Fragment getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions 0 to 2 map to fixed titles, and any other position falls through to null.
			switch (position) {
			case 0:
				return "Tipp 1";
			case 1:
				return "Tipp 2";
			case 2:
				return "Tipp 3";
			}
			return null;
		}

		// PageChangeListener
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
		    // Index 2 is the last of the three pages from getCount, so the next button is set to
		    // GONE and takes no layout space; moving back to page 0 or 1 makes it visible again.
		    if (position == 2) {
                mDialog.getButtonNext().setVisibility(View.GONE);
		    } else {
                mDialog.getButtonNext().setVisibility(View.VISIBLE);
            }
		}

	}

}
