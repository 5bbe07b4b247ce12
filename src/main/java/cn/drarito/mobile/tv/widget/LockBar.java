/*
 * A slide-to-unlock bar: it inflates its layout and, after layout, measures the lock and unlock
 * icons to build a drag rectangle and a drop target for its DragView. It then turns DragView
 * callbacks into icon and animation changes and forwards them to an optional OnLockListener. The
 * second posted runnable reads dragRegion, which the first one creates, so it depends on the two
 * running in the order they were posted.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.drarito.mobile.tv.R;

/**
 * 锁屏控件
 */
public class LockBar extends RelativeLayout {

    public View lockLayout; // 锁图标布局
    public ImageView lockIcon; // 锁图标
    public ImageView unlockView; // 解锁图标
    public ImageView loadingView; // 加载动画

    /**
     * Null until the runnable posted on lockLayout has run, because it is built from layout
     * coordinates that exist only after layout.
     */
    public Rect dragRegion; // 可拖动区域

    /**
     * Null until the runnable posted on unlockView has run; it is then handed to dragView together
     * with the trimmed dragRegion.
     */
    public Rect targetRegion; // 释放区域
    public AnimationDrawable loadingAnimation; // 动画

    public DragView dragView; // 控制视图

    public OnLockListener lockListener; // 解锁事件监听器

    public LockBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    public LockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public LockBar(Context context) {
        super(context);
        this.initView();
    }

    /**
     * 初始化布局
     */
    public void initView() {
        this.setGravity(Gravity.CENTER);

        // 引入布局
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View rootView = inflater.inflate(R.layout.lockbar_layout, this);

        // 锁图标布局
        this.lockLayout = rootView.findViewById(R.id.lock_layout);
        // Deferred with post because getLeft, getTop and getRight are not yet known while the view
        // is still being inflated.
        this.lockLayout.post(new Runnable() {

            @Override
            public void run() {
                // The right edge here is provisional; the unlockView runnable later pulls it back
                // by the unlock icon's width.
                LockBar.this.dragRegion = new Rect(LockBar.this.lockLayout.getLeft(), LockBar.this.lockLayout.getTop(), LockBar.this.lockLayout.getRight(), 0);
            }
        });

        // 锁图标
        this.lockIcon = (ImageView) rootView.findViewById(R.id.drag_lock);
        this.lockIcon.setVisibility(View.INVISIBLE);

        // 控制视图
        this.dragView = (DragView) rootView.findViewById(R.id.drag_view);

        // 加载动画
        this.loadingView = (ImageView) rootView.findViewById(R.id.drag_loading);
        this.loadingView.setBackgroundResource(R.drawable.sliding_loading); // 动画图片
        // The cast holds only while R.drawable.sliding_loading is an animation-list; the same
        // drawable instance is stopped and restarted by the drag callbacks below.
        this.loadingAnimation = (AnimationDrawable) this.loadingView.getBackground();
        this.loadingAnimation.start();

        // 解锁图标
        this.unlockView = (ImageView) rootView.findViewById(R.id.drag_unlock);
        this.unlockView.post(new Runnable() {

            @Override
            public void run() {
                // Example: if dragRegion.right is 600 and the unlock icon is 80 wide, targetX is
                // 520. The target becomes 520..600 and the drag region ends at 520, so the two
                // rectangles meet without overlapping.
                int right = LockBar.this.dragRegion.right;
                int targetX = right - LockBar.this.unlockView.getWidth();
                LockBar.this.targetRegion = new Rect(targetX, LockBar.this.unlockView.getTop(), right, LockBar.this.unlockView.getBottom()); // 右侧为释放区域
                LockBar.this.dragRegion.right = targetX;
                LockBar.this.dragView.setDragRegion(LockBar.this.dragRegion);
                LockBar.this.dragView.setTargetRegion(LockBar.this.targetRegion);
            }
        });

        // 拖拽事件监听器
        this.dragView.setDragListener(new DragView.DragListener() {

            @Override
            public void onDragStart() {
                if (LockBar.this.lockListener != null) {
                    LockBar.this.lockListener.onDragStart();
                }

                // 停止加载动画
                LockBar.this.loadingAnimation.stop();
                // The loading animation is hidden for the whole drag and shown again in onDragEnd.
                LockBar.this.loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDragChanged(float pos, float llMostLeft) {
            }

            @Override
            public void onDragEnd(boolean success) {
                // 恢复动画
                LockBar.this.unlockView.setBackgroundResource(R.drawable.unlock_normal);
                LockBar.this.loadingView.setVisibility(View.VISIBLE);
                LockBar.this.loadingAnimation.start();

                if (LockBar.this.lockListener != null) {
                    LockBar.this.lockListener.onLock(); // 重新锁定
                }
            }

            @Override
            public void onEnterTarget() { // 满足释放位置
                // 解锁状态
                LockBar.this.unlockView.setBackgroundResource(R.drawable.unlock_focus);
            }

            @Override
            public void onLeaveTarget() { // 不满足释放位置
                // 锁定状态
                LockBar.this.unlockView.setBackgroundResource(R.drawable.unlock_normal);
            }

            @Override
            public void onDropped() {
                // The bar hides itself with GONE before the listener hears onUnlock, so the
                // listener sees it already removed from layout.
                LockBar.this.setVisibility(View.GONE); // 隐藏

                if (LockBar.this.lockListener != null) {
                    LockBar.this.lockListener.onUnlock(); // 解锁
                }
            }
        });
    }

    /**
     * 设置锁屏事件监听器
     * @param lockListener 事件监听器
     */
    public void setDragListener(OnLockListener lockListener) {
        // Null is accepted; every callback checks lockListener before calling it.
        this.lockListener = lockListener;
    }

    /**
     * 锁屏事件监听器
     */
    public interface OnLockListener {

        public void onDragStart(); // 开始滑动

        public void onUnlock(); // 解锁

        public void onLock(); // 重新锁定
    }
}
