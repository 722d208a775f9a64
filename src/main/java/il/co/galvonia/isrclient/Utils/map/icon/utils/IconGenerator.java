/*
 * Builds a marker image at run time. The icon resource sits on the left, and a rounded label with
 * the text is drawn to its right.
 */
package il.co.galvonia.isrclient.Utils.map.icon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Makes a marker bitmap: the state icon with a text label beside it, dark text on a light
 * rounded background.
 */
public class IconGenerator {

    private final Context context;
    private final int iconResId;

    public IconGenerator(Context context, int iconResId) {
        this.context = context;
        this.iconResId = iconResId;
    }

    public Bitmap makeIcon(String text) {
        // The resource is decoded again on every call, and nothing is cached.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by density. At density 2, pad is 8 px and the text is
        // 28 px, so a 60 px wide text gives a 76 px label.
        float pad = 4 * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * density);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float labelWidth = paint.measureText(text) + 2 * pad;
        float labelHeight = fm.descent - fm.ascent + 2 * pad;
        int width = (int) Math.ceil(icon.getWidth() + labelWidth);
        // The bitmap is as tall as the taller of the icon and the label, and both are centred
        // vertically in it.
        int height = (int) Math.ceil(Math.max(icon.getHeight(), labelHeight));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(icon, 0, (height - icon.getHeight()) / 2f, null);
        float top = (height - labelHeight) / 2;
        // The last row and column stay inside the bitmap, so the border shows on every side.
        RectF label = new RectF(icon.getWidth(), top, width - 1, top + labelHeight - 1);
        paint.setColor(0xEEFFFFFF);
        // The same Paint draws three layers in turn: the fill, then the outline in STROKE style,
        // then the text. The style has to go back to FILL before drawText, or the letters would be
        // drawn as outlines only.
        canvas.drawRoundRect(label, pad, pad, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF9E9E9E);
        canvas.drawRoundRect(label, pad, pad, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF212121);
        // Ascent is negative, so subtracting it puts the baseline low enough that the top of the
        // text sits pad pixels below the top of the label.
        canvas.drawText(text, icon.getWidth() + pad, top + pad - fm.ascent, paint);
        return bitmap;
    }
}
