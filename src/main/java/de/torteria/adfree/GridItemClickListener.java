package de.torteria.adfree;

import android.view.View;

/**
 * Interface used for handling clicks.
 *
 */
public interface GridItemClickListener {
    void onGridItemClicked(View v, int position, long id);
}
