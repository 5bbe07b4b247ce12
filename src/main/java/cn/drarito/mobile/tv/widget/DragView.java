/*
 * Draws one bitmap that the user drags horizontally inside a drag region toward a target region. A
 * DragListener is told when dragging starts, when the bitmap's right edge crosses into or out of
 * the target, and on release whether it ended over the target. setDragRegion, setTargetRegion and
 * setDragListener must all be called before touch events arrive, because the touch and move paths
 * read those fields without null checks. Each gesture's state is reset on ACTION_UP.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drarito.mobile.tv.R;

public class DragView extends View {
	// Margin used to calculate the drop position
	public float margin = 30;
	
	public Bitmap bitmap;
	public Rect bitmapBounds;
	public Rect dragRegion;
	public Rect targetRegion;
	public Paint paint;
	public boolean dragging = false;
	public int offsetX;
	/**
	 * -1 means no drag is in progress; both position fields return to this value on release.
	 */
	public float dragPosition = -1;
	public float dragRightEdge = -1;
	public boolean dragStarted = false;
	
	public DragListener dragListener;
	
	public interface DragListener 
	{
		void onDropped();
		
		void onDragEnd(boolean canDrop);
		
		void onEnterTarget();
		
		void onLeaveTarget();
		
		void onDragStart();
		
		void onDragChanged(float left, float right);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public DragView(Context context) {
		super(context);
		initResources(context);
	}
	
	/**
	 * The caller's rectangle is stored and changed in place: its bottom becomes its top plus the
	 * bitmap height, so the region is exactly one bitmap tall.
	 */
	public void setDragRegion(Rect region)
	{
		dragRegion = region;
		dragRegion.bottom = region.top + bitmapBounds.bottom;
	}
	
	/**
	 * The caller's rectangle is changed too. With margin 30, a target starting at 400 is treated
	 * as starting at 430.
	 */
	public void setTargetRegion(Rect region)
	{
		// Add some margin to facilitate the drop position 
		region.left += margin;
		targetRegion = region;
		invalidate();
	}
	
	public void setDragListener(DragListener listener)
	{
		dragListener = listener;
	}
	
	/**
	 * The position is the touch X, and subtracting offsetX (half the bitmap width) centers the
	 * bitmap under the finger. Example: with a 60-pixel bitmap, a touch at 130 gives left 100 and
	 * right 160. If the previous right edge was 150 and the target starts at 155, onEnterTarget
	 * fires.
	 */
	public void moveDrag(float position)
	{
		float left = position - offsetX;
		
		// Prevent duplicate calls and invalid drag operations
		if(left == dragPosition ||
				left < dragRegion.left ||
				left > dragRegion.right)
			return;
		
		float right = left + bitmapBounds.width();
		if(dragRightEdge < targetRegion.left && right >= targetRegion.left)
			dragListener.onEnterTarget();
		else if(dragRightEdge >= targetRegion.left && right < targetRegion.left)
			dragListener.onLeaveTarget();
		
        // onDragStart fires once per gesture, on the first position moveDrag accepts.
        if(!dragStarted) {
        	dragListener.onDragStart();
        	dragStarted = true;
        }
		
        dragPosition = left;

        dragRightEdge = left + bitmapBounds.width();
        invalidate();
	}
	
	public void initResources(Context context)
	{
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock_noraml);
		bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// offsetX is half the bitmap width and is used to center the bitmap on the touch point.
		offsetX = bitmapBounds.right / 2;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// While dragging, the bitmap follows dragPosition. Otherwise it rests at the region's left
		// edge, or at the view origin before any region is set.
		if(dragging) {
			canvas.drawBitmap(bitmap, dragPosition, dragRegion.top, paint);
		}
		else
		{
			if (dragRegion != null) {
				canvas.drawBitmap(bitmap, dragRegion.left, dragRegion.top, paint);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			float currentX = event.getX();
			int left = dragRegion.left;
			int right = left + bitmapBounds.right;
			// A gesture is claimed only when it starts on the bitmap, excluding its rightmost
			// margin pixels. Returning false otherwise means the view gets no further events from
			// that gesture.
			if(currentX > left && currentX < right - margin)
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			float newPosition = event.getX();
			if(newPosition > dragRegion.left)
			{
				moveDrag(newPosition);
				// dragging becomes true only after moveDrag has accepted at least one position.
				dragging = dragStarted;
			}
			return true;
		case MotionEvent.ACTION_UP:
			boolean canDrop = false;
			if(dragging)
			{
				// Clamp the right boundary of the drag bitmap to the right boundary of the target region 
				float dragValue = dragRightEdge > targetRegion.right ? targetRegion.right : dragRightEdge;
				// Determine whether drag value is in the range of drop region
				if(dragValue >= targetRegion.left && dragValue <= targetRegion.right)
				{
					// Because dragValue is capped at the target's right edge, a drop succeeds
					// whenever the final right edge has reached the target's left edge. For
					// example, an edge at 700 past a target that ends at 650 still counts.
					dragListener.onDropped();
					canDrop = true;
				}
				dragListener.onDragEnd(canDrop);
			}
			
			// The reset runs on every release, so the next gesture starts with fresh enter and
			// leave tracking, and onDraw snaps the bitmap back to the region's left edge.
			dragging = false;
			dragStarted = false;
			dragPosition = -1;
			dragRightEdge = -1;
			invalidate();
			break;
		}
		return false;
	}
}
