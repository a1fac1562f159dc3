/*
 * Inflates a single tip page, setting the text resource mText into textView1 and the image
 * resource mImage into imageView1.
 */
package de.torteria.adfree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment to display a single tipp with text and image.
 *
 */
public class FragmentTipp extends Fragment {
    /**
     * Resource ids read by onCreateView; being final, they can be set only in a constructor.
     */
    private final int mText, mImage;

    public FragmentTipp() {
        mText = 0;
        mImage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View fragmentView = inflater.inflate(R.layout.fragment_tipp,
                container, false);
        TextView txt = (TextView) fragmentView
                .findViewById(R.id.textView1);
        txt.setText(mText);
        ImageView image = (ImageView) fragmentView
                .findViewById(R.id.imageView1);
        image.setImageResource(mImage);
        return fragmentView;
    }


}
