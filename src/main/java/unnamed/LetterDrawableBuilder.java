package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round icon filled with a colour, with a short text (a letter) centred on it in white.
 */
public class LetterDrawableBuilder extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private LetterDrawableBuilder(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        if (text == null || bounds.isEmpty()) {
            return;
        }
        // The letter takes half the height of the icon.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * The default look: a circle with bold white text sized to the icon.
         */
        public Builder defaults() {
            return this;
        }

        public LetterDrawableBuilder build(String text, int color) {
            return new LetterDrawableBuilder(text, color);
        }
    }
}
