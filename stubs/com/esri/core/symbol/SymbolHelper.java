// Stand-in for the mapping SDK (not served on any registry): draws a symbol into a legend bitmap.
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class SymbolHelper
{
    public static Bitmap getLegendImage(Symbol symbol, int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), symbol, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    /**
     * Only composite, marker, line and fill symbols draw here, and a marker is always a circle;
     * any other symbol class leaves the bitmap blank, while the SDK draws every symbol kind.
     */
    private static void draw(Canvas canvas, Symbol symbol, int width, int height)
    {
        if (symbol == null)
            return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(symbol._color);
        if (symbol instanceof CompositeSymbol)
        {
            for (Symbol s : ((CompositeSymbol) symbol)._symbols)
                draw(canvas, s, width, height);
        }
        else if (symbol instanceof SimpleMarkerSymbol)
        {
            SimpleMarkerSymbol marker = (SimpleMarkerSymbol) symbol;
            float radius = Math.min(marker._size, Math.min(width, height)) / 2f;
            canvas.drawCircle(width / 2f, height / 2f, radius, paint);
            if (marker._outline != null)
                canvas.drawCircle(width / 2f, height / 2f, radius, stroke(marker._outline));
        }
        else if (symbol instanceof SimpleLineSymbol)
        {
            paint.setStrokeWidth(((SimpleLineSymbol) symbol)._width);
            canvas.drawLine(0, height / 2f, width, height / 2f, paint);
        }
        else if (symbol instanceof SimpleFillSymbol)
        {
            SimpleFillSymbol fill = (SimpleFillSymbol) symbol;
            canvas.drawRect(0, 0, width, height, paint);
            if (fill._outline != null)
                canvas.drawRect(0, 0, width, height, stroke(fill._outline));
        }
    }

    private static Paint stroke(SimpleLineSymbol outline)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(outline._color);
        paint.setStrokeWidth(outline._width);
        return paint;
    }
}
