/*
 * Stores the user's ad-consent choice and shows the dialog that collects it. The state is saved
 * through PrefHelper as the enum ordinal under PREF_CONSENT_STATE and mirrored in mConsentState.
 * checkConsentState returns true at once when a choice exists, unless escape is set. Otherwise it
 * builds a non-cancelable dialog whose buttons either reset the choice and finish the activity,
 * open the privacy page, or save the choice and restart. The listeners cast the context, so it
 * must be an Activity, and a MainActivity for the confirm button.
 */
package de.torteria.adfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

public class ConsentManager {

    private Context mContext;
    private ConsentState mConsentState;
    /**
     * The value stored under this key is an enum ordinal, so reordering ConsentState changes what
     * existing saved values mean.
     */
    public static final String PREF_CONSENT_STATE = "pref_consent_state";

    public ConsentManager(Context context)
    {
        mContext = context;
    }

    // Enum that holds the possible states for the consent dialog
    public enum ConsentState
    {
        UNKNOWN, SHOW_PERSONALIZED_ADS, SHOW_NON_PERSONALIZED_ADS
    }

    public ConsentState getConsentState()
    {
        // With nothing stored the default is UNKNOWN's ordinal, 0. A stored 2, for example,
        // indexes values() to SHOW_NON_PERSONALIZED_ADS.
        ConsentState cs = ConsentState.values()[PrefHelper.readPrefInt(PREF_CONSENT_STATE, mContext, ConsentState.UNKNOWN.ordinal())];
        mConsentState = cs;
        return cs;
    }

    public void setConsentState( ConsentState consentState )
    {
        mConsentState = consentState;
        PrefHelper.writePref(PREF_CONSENT_STATE, consentState.ordinal(), mContext );
    }

    // Returns true if the consent is already set
    public boolean checkConsentState( boolean escape )
    {
        // With escape set the dialog is shown even when a choice already exists, so an earlier
        // decision can be changed.
        if( !escape )
            if( getConsentState() != ConsentState.UNKNOWN )
                return true;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View dialogView = inflater.inflate(R.layout.consent_dialog, null);
        final Switch swPersonalized;
        final AlertDialog consentDialog;
        final Button showPersonalized;
        final Button buyProVersion;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(dialogView);
        consentDialog = alertDialogBuilder.create();
        // The back key and outside taps cannot dismiss the dialog, so one of its buttons must be
        // used.
        consentDialog.setCancelable(false);

        ((Button) dialogView.findViewById(R.id.close))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Resetting to UNKNOWN means the next check shows the dialog again before
                        // the activity closes.
                        setConsentState( ConsentState.UNKNOWN );
                        ((Activity) mContext).finish();
                    }
                });

        ((Button) dialogView.findViewById(R.id.btnOpenPrivacy))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent( mContext, HtmlActivity.class);
                        // HtmlActivity receives the privacy asset's name as the "asset" extra.
                        i.putExtra("asset", mContext.getString( R.string.asset_privacy ) );
                        mContext.startActivity(i);
                    }
                });

        showPersonalized = (Button)dialogView.findViewById(R.id.showPersonalized);
        swPersonalized = (Switch)dialogView.findViewById(R.id.switchPersonalized);
        // The switch starts on and is turned off only if the saved choice is non-personalized, so
        // an UNKNOWN state defaults to personalized.
        swPersonalized.setChecked(true);
        if( getConsentState() == ConsentState.SHOW_NON_PERSONALIZED_ADS )
            swPersonalized.setChecked(false);

        showPersonalized.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved state is taken from the switch at click time.
                setConsentState( swPersonalized.isChecked() ?
                        ConsentState.SHOW_PERSONALIZED_ADS : ConsentState.SHOW_NON_PERSONALIZED_ADS );
                // The dialog is closed before MainActivity.restart is called.
                consentDialog.cancel();
                ((MainActivity)mContext).restart();
            }
        });

        buyProVersion = (Button)dialogView.findViewById(R.id.buyProVersion);

        buyProVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConsentState( ConsentState.UNKNOWN );
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.torteria.adfree"));
                mContext.startActivity(browserIntent);
                ((Activity)mContext).finish();
            }
        });

        // The buy button is hidden, so its listener cannot be reached through the dialog.
        buyProVersion.setVisibility(View.GONE);

        // The switch and its label are hidden, so the switch keeps the value set above.
        swPersonalized.setVisibility( View.GONE );
        dialogView.findViewById(R.id.textView2).setVisibility( View.GONE );

        consentDialog.show();

        // false means the choice is still pending; the result is saved later by the button
        // listeners.
        return false;
    }
}
