/*
 * Legal screen. The terms and privacy rows open web pages, and the credits text gets three
 * clickable spans, each in the app's blue with no underline, that open the related pages. Each
 * span is placed by searching for its phrase in the credits string.
 */
package com.evmetor.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class LegalFragment extends Fragment implements View.OnClickListener {

    public static Fragment createInstance() {
        return new LegalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal, container, false);

        view.findViewById(R.id.termsOfUseView).setOnClickListener(this);
        view.findViewById(R.id.privacyPolicyView).setOnClickListener(this);

        TextView creditsTextView = view.findViewById(R.id.creditsTextView);

        // Plain text is shown first and replaced by the spannable version below. This copy of the
        // string is only used to find phrase offsets.
        String text = getActivity().getString(R.string.credits_text);
        creditsTextView.setText(text);

        // Built from the same string resource as text, so offsets found in text are valid here.
        SpannableString spannable = new SpannableString(getCreditsText(getActivity()));
        int color = getActivity().getResources().getColor(R.color.blue);
        ColoredClickableSpan materialIconClicker = new ColoredClickableSpan(color) {
            @Override
            public void onClick(View widget) {
                openMaterialIcons();
            }
        };

        ColoredClickableSpan googleClicker = new ColoredClickableSpan(color) {
            @Override
            public void onClick(View widget) {
                openGoogle();
            }
        };

        ColoredClickableSpan ccClicker = new ColoredClickableSpan(color) {
            @Override
            public void onClick(View widget) {
                openCcLicense();
            }
        };

        // indexOf returns the first match, or -1 if the phrase is missing, and setSpan rejects a
        // negative start. The resource must therefore contain each phrase exactly as written. For
        // example, a phrase found at offset 7 gets a span from 7 to 31, since the phrase is 24
        // characters long.
        int materialIconsTextStart = text.indexOf("Material Design icon set");
        spannable.setSpan(materialIconClicker, materialIconsTextStart,
                materialIconsTextStart + "Material Design icon set".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Spans the first occurrence of the word in the credits string.
        int googleStart = text.indexOf("Google");
        spannable.setSpan(googleClicker, googleStart,
                googleStart + "Google".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int licenceStart = text.indexOf("CC BY 4.0 license");
        spannable.setSpan(ccClicker, licenceStart,
                licenceStart + "CC BY 4.0 license".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        creditsTextView.setText(spannable);
        // LinkMovementMethod is needed for taps to reach the clickable spans; without it, the
        // spans only change how the text looks.
        creditsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.termsOfUseView:
                openTerms();
                break;
            case R.id.privacyPolicyView:
                openPrivacy();
                break;
        }
    }

    private String getCreditsText(Activity activity) {
        return activity.getString(R.string.credits_text);
    }

    private void openTerms() {
        if (isAdded()) {
            PlatformUtils.openUrl("https://www.company.example/terms/", getActivity());
        }
    }

    private void openPrivacy() {
        if (isAdded()) {
            PlatformUtils.openUrl("https://www.company.example/privacy/", getActivity());
        }
    }

    private void openMaterialIcons() {
        if (isAdded()) {
            PlatformUtils.openUrl("https://github.com/google/material-design-icons", getActivity());
        }
    }

    private void openGoogle() {
        if (isAdded()) {
            PlatformUtils.openUrl("https://www.google.com/", getActivity());
        }
    }

    private void openCcLicense() {
        if (isAdded()) {
            PlatformUtils.openUrl("http://creativecommons.org/licenses/by/4.0/", getActivity());
        }
    }

    /**
     * Subclasses provide onClick, and this class draws the span's text in the given color.
     */
    abstract static class ColoredClickableSpan extends ClickableSpan {

        private int color;

        public ColoredClickableSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass applies the default link color and underline; both are then
            // overridden.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(false);
        }

    }

}
