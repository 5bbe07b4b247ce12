package cn.drarito.mobile.tv.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the QR scanner: darkens the preview outside a centred square that shows where to hold
 * the code, and marks the finder-pattern points the decoder reports. The points arrive in the
 * camera frame's coordinates, from the decode thread.
 */
public final class ViewfinderView extends View {

    /** Only the latest points are drawn. */
    public static final int MAX_POINTS = 20;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
    public int previewWidth = 0;
    public int previewHeight = 0;
    /** Clockwise rotation, in degrees, of the preview as shown. */
    public int previewRotation = 0;

    public ViewfinderView(Context context) {
        super(context);
    }

    /**
     * Size of the camera frames and their display rotation, so that points can be placed on the
     * view.
     */
    public void setPreview(int width, int height, int rotation) {
        previewWidth = width;
        previewHeight = height;
        previewRotation = rotation;
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
            if (possibleResultPoints.size() > MAX_POINTS) {
                possibleResultPoints.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, width, top + side, paint);
        canvas.drawRect(0, top + side, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + side, top + side, paint);

        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                float x = point.getX();
                float y = point.getY();
                float px;
                float py;
                // The preview fills the view, so a frame point is rotated like the preview, then
                // scaled by the view's size.
                if (previewRotation == 90) {
                    px = (previewHeight - y) / previewHeight * width;
                    py = x / previewWidth * height;
                } else if (previewRotation == 180) {
                    px = (previewWidth - x) / previewWidth * width;
                    py = (previewHeight - y) / previewHeight * height;
                } else if (previewRotation == 270) {
                    px = y / previewHeight * width;
                    py = (previewWidth - x) / previewWidth * height;
                } else {
                    px = x / previewWidth * width;
                    py = y / previewHeight * height;
                }
                canvas.drawCircle(px, py, 6, paint);
            }
        }
    }
}
