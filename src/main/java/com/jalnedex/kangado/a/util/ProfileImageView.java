/*
 * Measures itself as a canvasSize square when one is set, otherwise like a normal image view. On
 * each draw it turns the drawable into a bitmap, scales it to cover the largest centred square
 * inside the padding, and paints it as a circle through a clamped bitmap shader. When borderWidth
 * is positive, a full circle in borderPaint's colour is drawn first and the image circle is made
 * smaller by borderWidth, so the border shows as a ring.
 */
package com.jalnedex.kangado.a.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Avatar view: draws its image cropped to a circle, inside a ring of borderWidth and borderColor.
 * canvasSize is the diameter in pixels used when the layout does not fix the size.
 */
public class ProfileImageView extends AppCompatImageView {

    /**
     * Zero leaves the size to the layout through the image view's own onMeasure.
     */
    private int canvasSize;
    private int borderWidth;
    /**
     * Paint's default colour is black, so the ring is black until setBorderColor is called.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCanvasSize(int size) {
        canvasSize = size;
        // A new size needs a new measure pass, not only a redraw.
        requestLayout();
        invalidate();
    }

    /** The ring width in pixels, like canvasSize. */
    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (canvasSize > 0) {
            // The parent's spec still limits the size, e.g. canvasSize 200 under an at-most limit
            // of 150 gives 150, and an exact size always wins.
            widthMeasureSpec = resolveSizeAndState(canvasSize, widthMeasureSpec, 0);
            heightMeasureSpec = resolveSizeAndState(canvasSize, heightMeasureSpec, 0);
            // The mask strips the measured-state bits that resolveSizeAndState adds, leaving plain
            // pixel sizes.
            setMeasuredDimension(widthMeasureSpec & MEASURED_SIZE_MASK, heightMeasureSpec & MEASURED_SIZE_MASK);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // The circle fits the smaller side of the content area, e.g. 120x80 with no padding gives
        // 80.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (drawable == null || size <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, size);
        // Centre-crop the image into the circle.
        float scale = Math.max((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        // E.g. a 200x100 bitmap at size 80 gets scale max(0.4, 0.8) = 0.8, becomes 160x80, and is
        // shifted left by 40 so its middle shows.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - bitmap.getWidth() * scale) / 2f, (size - bitmap.getHeight() * scale) / 2f);
        // The scale above makes the image cover the whole square, so clamped edge pixels are not
        // normally seen.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        imagePaint.setShader(shader);

        float radius = size / 2f;
        canvas.save();
        // Centres the square inside the padded area when the content area is not square.
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f);
        if (borderWidth > 0) {
            canvas.drawCircle(radius, radius, radius, borderPaint);
        }
        // Clamped at zero so a border wider than the radius hides the image instead of giving a
        // negative radius.
        canvas.drawCircle(radius, radius, Math.max(radius - borderWidth, 0f), imagePaint);
        canvas.restore();
    }

    private static Bitmap toBitmap(Drawable drawable, int size) {
        // A BitmapDrawable's bitmap is used directly without copying.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a plain colour, is rendered at the circle's
        // size.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable may be shared (AppState's defaults), so its bounds are put back.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
