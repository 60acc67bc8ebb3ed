/*
 * Inflates its layout into itself and fills the title, terms link and agree label with localized
 * strings from LanguageDataAdapter. Tapping the terms opens the Galvano click-wrap policy in a web
 * view over the given activity. Tapping the agree button forwards SUCCESS_AGREEMENT to the
 * listener set through setOnGalvanoViewEvent.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener.GalvanoViewEvent;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.JoyplePolicyManager;

/**
 * The legacy click-wrap panel: the terms link and an Agree button, which reports
 * SUCCESS_AGREEMENT to the listener. The owner removes the view.
 */
public class GalvanoAgreementView extends RelativeLayout {
    private GalvanoViewEventListener mListener;

    public GalvanoAgreementView(final Activity activity) {
        super(activity);
        // attachToRoot true makes this RelativeLayout the parent, so the findViewById calls below
        // search the inflated children.
        LayoutInflater.from(activity).inflate(JR.layout("galvano_agreement_view"), this, true);

        TextView title = (TextView) findViewById(JR.id("galvano_agreement_title"));
        title.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_setting_clickwrap_label_title_"));

        TextView terms = (TextView) findViewById(JR.id("galvano_agreement_terms"));
        SpannableString content = new SpannableString(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_term_of_use"));
        // The underline covers the whole text, from index 0 to its length, so the full label looks
        // like a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        terms.setText(content);
        terms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity captured by the constructor, not the view's context, to open
                // the web view.
                Joyple.Common.ShowWebview(activity, false, JoyplePolicyManager.GetInstance().getClickBarGalvanoPolicy(), null);
            }
        });

        TextView agreeText = (TextView) findViewById(JR.id("galvano_agreement_agree_text"));
        agreeText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_agree_button"));
        findViewById(JR.id("galvano_agreement_agree_btn")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after construction; taps
                // before that do nothing.
                if (mListener != null) {
                    mListener.onReceiveEvent(GalvanoViewEvent.SUCCESS_AGREEMENT);
                }
            }
        });
    }

    /**
     * Holds a single listener; a later call replaces it, and null makes the agree button do
     * nothing.
     */
    public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
        mListener = listener;
    }
}
