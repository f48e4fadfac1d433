/*
 * Text span that switches the paint to a given Typeface for both measuring and drawing. Style bits
 * the old typeface had that the new one lacks are faked on the paint.
 */
package ads.banner;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontStyleSpan extends TypefaceSpan {
    private final Typeface typeface;

    public FontStyleSpan(String family, Typeface tf) {
        super(family);
        this.typeface = tf;
    }

    private static void applyFontStyle(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? 0 : old.getStyle();
        // Keeps the styles the new face drops: old BOLD|ITALIC with a BOLD face leaves ITALIC,
        // faked by skewing.
        int keepStyle = oldStyle & ~tf.getStyle();

        if ((keepStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((keepStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyFontStyle(tp, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyFontStyle(paint, typeface);
    }
}
