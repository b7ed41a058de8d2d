/*
 * Maps a cell index to a stored background: cell 0 is none, cell 1 is blur, and cells 2 and up use
 * the colour mode with that cell's colour, all kept in TConfig. show turns the stored mode back
 * into a highlighted cell. A tap picks the cell where the finger lifts, stores it and applies it
 * to the TTomsk given by setSelectBackgroundTomsk, when one is set. openTomskPipeline and
 * releaseTomskPipeline open that pipeline with the configured camera facing and close it; copy is
 * only stored and returned.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.BriteTor.Ta.Camera.TTomsk;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Utils.BitmapFactory;

/**
 * The VR-background choices in a row (none, blur, three colours); a tap applies the choice to the
 * pipeline the panel holds, whose camera preview is shown beside it while the panel is open.
 */
public class SelectBackgroundView extends View {
    public static final int isNothing = 0;
    public static final int isCopyTomsk = 1;
    public static final int isCreateTomsk = 2;

    /**
     * Five cells: cells 0 and 1 use their entries only as fills behind their labels, and cells
     * 2..4 are the selectable background colours.
     */
    private static final int[] COLORS = {Color.DKGRAY, Color.GRAY, Color.rgb(30, 136, 229), Color.rgb(67, 160, 71), Color.rgb(255, 193, 7)};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TTomsk tomsk;
    private int copy = isNothing;
    private int selected = 0;

    public SelectBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setSelectBackgroundTomsk(TTomsk tomsk, int copy) {
        this.tomsk = tomsk;
        this.copy = copy;
    }

    public TTomsk getSelectBackgroundTomsk() {
        return tomsk;
    }

    public int isCopy() {
        return copy;
    }

    public void openTomskPipeline() {
        if (tomsk != null) tomsk.open(TConfig.getInstance().getCameraFacing());
    }

    public void releaseTomskPipeline() {
        if (tomsk != null) tomsk.close();
    }

    public void show() {
        TConfig config = TConfig.getInstance();
        // Mode 1 selects cell 1; mode 2 starts at -1 and the loop finds the matching colour cell;
        // any other mode selects cell 0. A stored colour that matches none of the three leaves -1,
        // so no cell is highlighted.
        selected = config.getSelectBackgroundMode() == 1 ? 1 : config.getSelectBackgroundMode() == 2 ? -1 : 0;
        for (int i = 2; i < COLORS.length; i++) {
            if (config.getSelectBackgroundMode() == 2 && COLORS[i] == config.getSelectBackgroundColor()) selected = i;
        }
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Stores the selected background (mode 0 none, 1 blur, 2 colour) and applies it to the pipeline; -1 keeps the stored one. */
    public void changeBackgroundMode() {
        if (selected < 0) return;
        TConfig config = TConfig.getInstance();
        // Cells 2..4 all store mode 2; cell 3, for example, stores mode 2 and COLORS[3].
        config.setSelectBackgroundMode(Math.min(selected, 2));
        if (selected >= 2) config.setSelectBackgroundColor(COLORS[selected]);
        // The choice is stored even when no pipeline is set, so the next show highlights it.
        if (tomsk == null) return;
        if (selected == 0) tomsk.setNone();
        else if (selected == 1) tomsk.setBlur();
        else tomsk.setBackgroundImage(BitmapFactory.createSolidColorBitmap(COLORS[selected]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell is an equal slice of the width, with a 6-pixel frame around its colour: white
        // for the selected cell, black for the others.
        float cell = getWidth() / (float) COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(i == selected ? Color.WHITE : Color.BLACK);
            canvas.drawRect(i * cell, 0, (i + 1) * cell, getHeight(), paint);
            paint.setColor(COLORS[i]);
            canvas.drawRect(i * cell + 6, 6, (i + 1) * cell - 6, getHeight() - 6, paint);
            if (i < 2) {
                paint.setColor(Color.WHITE);
                // The label is centred horizontally, and its baseline sits at mid-height, so the
                // text appears slightly above the centre.
                canvas.drawText(getResources().getString(i == 0 ? R.string.media_background_none : R.string.media_background_blur),
                        (i + 0.5f) * cell, getHeight() / 2f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only UP selects, so a drag ends on the cell where the finger lifts; a width of 0 is
        // skipped to avoid dividing by it.
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // For example, on a 500-pixel-wide view x 230 gives 230*5/500 = 2; min keeps an x at
            // or past the right edge on cell 4.
            selected = Math.min(COLORS.length - 1, (int) (event.getX() * COLORS.length / getWidth()));
            changeBackgroundMode();
            invalidate();
            performClick();
        }
        // Every event is consumed, so the view keeps receiving the gesture until UP.
        return true;
    }
}
