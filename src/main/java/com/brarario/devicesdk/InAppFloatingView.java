/*
 * Adds the floating layout as a child of an Activity's content view, starting at margins (100,
 * 100). Its two buttons work as drag handles and as click targets. Static fields hold the single
 * shown view plus the last Activity, data and URL. show first removes any view already shown, hide
 * detaches the view from whatever parent holds it, and restore calls show again with the saved
 * values. A click on the diagnosis button hides the view and starts InputDialogActivity with the
 * data. A click on the close button only hides the view.
 */
package com.brarario.devicesdk;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 应用内悬浮窗管理类
 * 在应用内的Activity上直接添加悬浮窗，无需系统悬浮窗权限
 */
public class InAppFloatingView {

    // 悬浮窗视图
    private static View floatingView;
    // 诊断数据
    private static String diagnosisData;
    // 诊断URL
    private static String diagnosisUrl;
    // 当前Activity引用
    private static Activity currentActivity;

    /**
     * 在指定Activity上显示应用内悬浮窗
     * 
     * @param activity 要添加悬浮窗的Activity
     * @param jsonData JSON格式的诊断数据
     * @param url 默认的诊断URL
     */
    public static void show(Activity activity, String jsonData, String url) {
        // 如果已显示悬浮窗，先隐藏
        if (floatingView != null) {
            // Removes the earlier view from whichever Activity holds it, so only one in-app
            // floating view exists at a time.
            hide(activity);
        }

        currentActivity = activity;
        diagnosisData = jsonData;
        // These are kept after hide so restore can show the view again with the same data.
        diagnosisUrl = url;

        // 获取根布局
        ViewGroup rootView = activity.findViewById(android.R.id.content);

        // 加载悬浮窗布局
        floatingView = LayoutInflater.from(activity).inflate(R.layout.layout_floating_window, null);

        // 设置悬浮窗位置
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // TOP | START makes leftMargin and topMargin act as offsets from the content area's
        // top-left corner, and the drag code changes those margins.
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = 100;
        params.topMargin = 100;

        // 添加到根布局
        rootView.addView(floatingView, params);

        // 设置触摸监听器
        setupTouchListener(activity, floatingView, params, rootView);
    }

    /**
     * 隐藏应用内悬浮窗
     * 
     * @param activity 要移除悬浮窗的Activity
     */
    public static void hide(Activity activity) {
        // Does nothing when no view is attached; the parent is taken from the view itself, not
        // from the passed Activity.
        if (floatingView != null && floatingView.getParent() != null) {
            // 从悬浮窗实际所在的布局移除，它可能在另一个Activity上
            ((ViewGroup) floatingView.getParent()).removeView(floatingView);
            // Cleared so a later show sees nothing displayed, while currentActivity and the data
            // stay in place for restore.
            floatingView = null;
        }
    }

    /**
     * 恢复悬浮窗显示
     * 使用上次保存的Activity和诊断数据重新显示
     */
    public static void restore() {
        // Needs all three saved values, so a show call made with null data or a null URL can't be
        // restored.
        if (currentActivity != null && diagnosisData != null && diagnosisUrl != null) {
            // Goes through show, which first removes any view still displayed.
            show(currentActivity, diagnosisData, diagnosisUrl);
        }
    }

    /**
     * 设置悬浮窗的触摸监听器
     * 处理拖动和点击操作
     * 
     * @param activity 当前Activity
     * @param floatingView 悬浮窗视图
     * @param params 布局参数
     * @param rootView 根布局
     */
    private static void setupTouchListener(final Activity activity, final View floatingView,
                                           final FrameLayout.LayoutParams params,
                                           final ViewGroup rootView) {
        TextView diagnosisButton = floatingView.findViewById(R.id.diagnosis_button);
        TextView closeButton = floatingView.findViewById(R.id.close_button);

        // One listener serves both buttons, so the drag state is shared and reset on each
        // ACTION_DOWN.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // 拖动开始时的位置
            private float initialX;
            private float initialY;
            // 触摸开始时的坐标
            private float initialTouchX;
            private float initialTouchY;
            // 拖动状态标记
            private boolean isMoving = false;
            // 点击开始时间
            private long startClickTime;
            // 点击阈值（像素）
            private static final int CLICK_THRESHOLD = 10;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录触摸开始时的位置和时间
                        initialX = params.leftMargin;
                        initialY = params.topMargin;
                        // Raw screen coordinates stay fixed while the view moves under the finger,
                        // unlike view-relative ones.
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = System.currentTimeMillis();
                        isMoving = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算移动距离
                        int deltaX = (int) (event.getRawX() - initialTouchX);
                        int deltaY = (int) (event.getRawY() - initialTouchY);

                        // 如果移动距离超过阈值，标记为拖动
                        if (Math.abs(deltaX) > CLICK_THRESHOLD || Math.abs(deltaY) > CLICK_THRESHOLD) {
                            // Stays true until the next press, so a drag never ends in a click.
                            isMoving = true;
                            // 更新窗口位置
                            params.leftMargin = (int) (initialX + deltaX);
                            // Example: margins (100, 100), press at raw (200, 300), move to (230,
                            // 302); deltaX 30 exceeds 10, so the margins become (130, 102).
                            params.topMargin = (int) (initialY + deltaY);
                            // Setting the params again requests a new layout, so the view is drawn
                            // at the new margins.
                            floatingView.setLayoutParams(params);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // 计算点击持续时间
                        long clickTime = System.currentTimeMillis() - startClickTime;

                        // 如果不是拖动且点击时间短，则认为是点击事件
                        if (!isMoving && clickTime < 200) {
                            // The view is hidden before InputDialogActivity starts, and the saved
                            // data stays in place, so restore can bring the view back.
                            if (v.getId() == R.id.diagnosis_button) {
                                // 隐藏当前悬浮窗
                                hide(activity);

                                // 打开输入对话框页面
                                Intent intent = new Intent(activity, InputDialogActivity.class);
                                // 传递诊断数据
                                if (diagnosisData != null) {
                                    intent.putExtra("diagnosis_data", diagnosisData);
                                }
                                if (diagnosisUrl != null) {
                                    // The URL goes under default_url here, a different key from
                                    // the one FloatingWindowService uses for DiagnosisActivity.
                                    intent.putExtra("default_url", diagnosisUrl);
                                }
                                // Started from the Activity itself, so no new-task flag is needed.
                                activity.startActivity(intent);
                            } else if (v.getId() == R.id.close_button) {
                                // 关闭悬浮窗
                                hide(activity);
                            }
                        }
                        return true;

                    default:
                        // Other actions, such as a cancel, are not consumed.
                        return false;
                }
            }
        };

        // 为按钮设置触摸监听器
        diagnosisButton.setOnTouchListener(touchListener);
        // The same listener instance is attached to both buttons.
        closeButton.setOnTouchListener(touchListener);
    }
}
