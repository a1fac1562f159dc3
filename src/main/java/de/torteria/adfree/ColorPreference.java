/*
 * Offers a single-choice dialog of fixed colors for this preference and saves the picked color as
 * an int under the preference's key. onPrepareDialogBuilder looks up the stored color's index to
 * preselect it, then gives the builder a ColorAdapter and this object as the click listener.
 * onClick saves the array entry at the clicked index and closes the dialog. Array index, list
 * position and stored value must stay aligned, because the adapter paints each row with the color
 * at its position.
 */
package de.torteria.adfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class ColorPreference extends DialogPreference implements DialogInterface.OnClickListener {
	/**
	 * Packed ARGB ints, shown in array order. Every entry is negative, so a stored value must
	 * match one of them exactly to be preselected.
	 */
	private final Integer[] m_colors = { //
	-12285185, -16777216, -15066598, -14606047, -13421773, -11711155, -1552832, -1762269, //
			-2287331, -3139818, -3927023, -1294214, -1499549, -2614432, -4056997, -5434281, //
			-5552196, -6543440, -7461718, -8708190, -9823334, -8497214, -10011977, -10603087, //
			-11457112, -12245088, -10720320, -12627531, -13022805, -13615201, -14142061, -9203714, //
			-11110404, -11637521, -12230946, -12889906, -14043402, -16537100, -16540699, -16611119, //
			-16615491, -14235942, -16728876, -16732991, -16738393, -16743537, -14244198, -16738680, //
			-16742021, -16746133, -16750244, -13914325, -14312668, -16085240, -16089593, -16421120, //
			-6501275, -7617718, -8604862, -9920712, -11171025, -2825897, -3285959, -4142541, //
			-5262293, -6382300, -4520, -5317, -141259, -278483, -415707, -13784, //
			-16121, -19712, -24576, -28928, -22746, -26624, -291840, -689152, //
			-1086464, -36797, -43230, -765666, -1684967, -2604267, -7508381, -8825528, //
			-9614271, -10665929, -11652050, -4342339, -6381922, -9079435, -10395295, -12434878, //
			-8875876, -10453621, -11243910, -12232092, -13154481 };

	public ColorPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder b) {
		super.onPrepareDialogBuilder(b);

		// If nothing is stored the default 0 is returned. No entry is 0, so the loop finds no
		// match and selIt stays 0, which preselects the first color.
		final int col = this.getSharedPreferences().getInt(this.getKey(), 0);
		int selIt = 0;
		for (int i = 0; i < this.m_colors.length; i++) {
			if (this.m_colors[i] == col) {
				selIt = i;
				break;
			}
		}
		b.setSingleChoiceItems(new ColorAdapter(), selIt, this);
		// A null label and listener leave the dialog with no confirm button, so tapping a row is
		// the only way to save.
		b.setPositiveButton(null, null);
	}

	public void onClick(DialogInterface di, int which) {
		// Negative values are the dialog's button codes, so only real row positions are saved.
		if (which >= 0 && which < this.m_colors.length) {
			SharedPreferences.Editor editor = this.getSharedPreferences().edit();
			editor.putInt(this.getKey(), this.m_colors[which]);
			// commit writes synchronously before the dialog closes.
			editor.commit();
			di.dismiss();
		}
	}

	public class ColorAdapter extends BaseAdapter {
		public int getCount() {
			return ColorPreference.this.m_colors.length;
		}

		public Object getItem(int position) {
			return ColorPreference.this.m_colors[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a missing row is inflated from the platform's
			// single-choice layout.
			if (convertView == null) {
				final LayoutInflater li = (LayoutInflater) ColorPreference.this.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				convertView = li.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			}
			if (convertView != null) {
				final CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				// Only the background is set and the text is left unset, so each row appears as a
				// color swatch with the check mark.
				tv.setBackgroundColor(ColorPreference.this.m_colors[position]);
			}
			return convertView;
		}
	}
}
