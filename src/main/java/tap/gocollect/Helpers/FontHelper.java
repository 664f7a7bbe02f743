/*
 * Loads paired typefaces from the app's assets and applies either the left-to-right or the
 * right-to-left variant, as Localization reports the text direction. One shared instance holds two
 * maps keyed by Fonts constant name, so a view whose tag is such a name, like "circe_bold", can be
 * styled by bind. The span helpers wrap text in a span that sets the chosen typeface and imitates
 * bold or italic when the new typeface lacks a style the old one had. init must run before any
 * lookup, since the maps are created there.
 */
package tap.gocollect.Helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import tap.gocollect.FrameWork.Localization.Localization;

//application TypeFaces

public class FontHelper {

    public static FontHelper getInstance() {
        return InstanceHelper.INSTANCE;
    }

    /**
     * The holder class creates the instance when getInstance first touches it, and class loading
     * makes that creation happen once.
     */
    private static class InstanceHelper {
        private static final FontHelper INSTANCE = new FontHelper();
    }

    /**
     * Each name is a file under fonts/ with a .ttf extension, and several constants share the same
     * right-to-left file.
     */
    public enum Fonts {
        helvetica_light("HelveticaNeue-Light", "neue-helvetica-arabic-45-light-arabic"),
        helvetica_regular("HelveticaNeue", "neue-helvetica-arabic-55-roman-arabic"),
        helvetica_thin("HelveticaNeue-Thin", "neue-helvetica-arabic-45-light-arabic"),
        helvetica_medium("HelveticaNeue-Medium", "neue-helvetica-arabic-55-roman-arabic"),
        circe_normal("Circe", "neue-helvetica-arabic-55-roman-arabic"),
        circe_bold("CirceBold", "neue-helvetica-arabic-75-bold-arabic"),
        circe_light("CirceLight", "neue-helvetica-arabic-45-light-arabic"),
        circe_extra_light("CirceExtraLight", "neue-helvetica-arabic-45-light-arabic");
        private String ltrFont;
        private String rtlFont;

        Fonts(String ltrFont, String rtlFont) {
            this.ltrFont = ltrFont;
            this.rtlFont = rtlFont;
        }
    }

    private FontHelper() {
    }

    private HashMap<String, Typeface> ltrFontMap;
    private HashMap<String, Typeface> rtlFontMap;

    public void init(Context context) {
        AssetManager assetManager = context.getAssets();
        ltrFontMap = new HashMap<>();
        rtlFontMap = new HashMap<>();
        for (final Fonts fontType : Fonts.values()) {
            // Both files load in one try block, so if either is missing neither map gets that
            // constant and later lookups return null.
            try {
                Typeface ltr = Typeface.createFromAsset(assetManager,
                        String.format("fonts/%s.ttf", fontType.ltrFont));
                Typeface rtl = Typeface.createFromAsset(assetManager,
                        String.format("fonts/%s.ttf", fontType.rtlFont));
                ltrFontMap.put(fontType.name(), ltr);
                rtlFontMap.put(fontType.name(), rtl);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only leaf views are styled, so a tag on a ViewGroup itself is ignored. A non-String tag on a
     * TextView throws ClassCastException at the cast below.
     */
    public void bind(final View v) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                bind(group.getChildAt(i));
            }
        } else {
            final Object tag = v.getTag();
            if (tag != null && v instanceof TextView) {
                final boolean rtl = Localization.getInstance().isRTL();
                final String tagString = (String) tag;
                final TextView tv = (TextView) v;
                Typeface typeface = rtl ? rtlFontMap.get(tagString) : ltrFontMap.get(tagString);
                tv.setTypeface(typeface);
            }
        }
    }

    /**
     * Unlike bind, this does not recurse, and it takes the direction from the given locale string
     * instead of the current localization.
     */
    public void bindWithLocaleString(final View v, String locale) {
        final Object tag = v.getTag();
        if (tag != null && v instanceof TextView) {
            final boolean rtl = Localization.getInstance().isRTLLocaleString(locale);
            final String tagString = (String) tag;
            final TextView tv = (TextView) v;
            Typeface typeface = rtl ? rtlFontMap.get(tagString) : ltrFontMap.get(tagString);
            tv.setTypeface(typeface);
        }
    }

    public Typeface getTypeface(final Fonts fontType) {
        final boolean rtl = Localization.getInstance().isRTL();
        return rtl ? rtlFontMap.get(fontType.name()) : ltrFontMap.get(fontType.name());
    }

    /**
     * The span covers the whole text. It throws IllegalArgumentException when the font failed to
     * load, because the span rejects a null typeface.
     */
    public SpannableString getSpannableString(String text, final FontHelper.Fonts clanFont) {
        SpannableString spannableString = new SpannableString(text);
        CustomTypefaceSpan span = getFontSpan(clanFont);
        spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private CustomTypefaceSpan getFontSpan(final FontHelper.Fonts clanFont) {
        final boolean rtl = Localization.getInstance().isRTL();
        final Typeface typeface = rtl ? rtlFontMap.get(clanFont.name()) : ltrFontMap.get(clanFont.name());
        return new CustomTypefaceSpan(typeface);
    }

    /**
     * Every "%s" is removed and the price is always appended at the end. So "Pay %s" with "10"
     * gives "Pay " in medium followed by "10" in bold, while "%s to pay" gives " to pay10".
     */
    public CharSequence getSpannableStringForPayButton(String text, String price) {
        return TextUtils.concat(
                getSpannableString(text.replace("%s", ""), FontHelper.Fonts.helvetica_medium),
                getSpannableString(price, FontHelper.Fonts.circe_bold));
    }

    public CharSequence getCharSequenceForErrorField(String text) {
        return getSpannableString(text, FontHelper.Fonts.helvetica_light);
    }

    private class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        CustomTypefaceSpan(Typeface typeface) {
            if (typeface == null) {
                throw new IllegalArgumentException("typeface is null");
            }
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            apply(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        /**
         * fakeStyle keeps the style bits that the old typeface had and the new one lacks. Old
         * BOLD_ITALIC (3) with new BOLD (1) gives 3 & ~1 = 2, so only italic is imitated, by
         * skewing the text.
         */
        private void apply(Paint paint) {
            Typeface old = paint.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            int fakeStyle = oldStyle & ~this.typeface.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typeface);
        }
    }
}
