/*
 * Shows the floating layout as a system overlay window that starts at (100, 100) and can be
 * dragged by either of its two buttons. A short press that does not move is treated as a click.
 * onStartCommand stores the diagnosis data and URL from the starting Intent, and the diagnosis
 * button forwards them to DiagnosisActivity in a new task. The close button calls stopSelf, and
 * onDestroy then removes the overlay. onCreate adds the window before the first onStartCommand
 * delivers data, and each later start replaces the stored values.
 */
package com.brarario.devicesdk;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 悬浮窗服务类
 * 管理悬浮窗的显示和交互
 * 支持拖动和点击操作
 */
public class FloatingWindowService extends Service {

    // 悬浮窗视图
    private View floatingView;
    // 窗口管理器
    private WindowManager windowManager;
    // 窗口布局参数
    private WindowManager.LayoutParams params;
    
    // 触摸交互相关变量
    private int initialX;        // 拖动开始时的X坐标
    private int initialY;        // 拖动开始时的Y坐标
    private float initialTouchX; // 触摸开始时的X坐标
    private float initialTouchY; // 触摸开始时的Y坐标
    
    // 诊断数据
    private String diagnosisData;
    /**
     * Both stay null until onStartCommand sees an Intent; null values are left out of the Intent
     * sent to DiagnosisActivity.
     */
    private String diagnosisUrl;

    /**
     * 创建悬浮窗
     * 设置窗口参数、添加视图到窗口管理器、设置触摸监听器
     */
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated without a parent; its size and position come from params once it is added to
        // the window manager.
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null);

        // 设置悬浮窗参数
        int layoutParamsType;
        // Android 8.0 and later use TYPE_APPLICATION_OVERLAY for app overlays and earlier versions
        // use TYPE_PHONE; both need the overlay permission before this service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // WRAP_CONTENT on both axes keeps the overlay window the size of the inflated layout.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // 不获取焦点，不影响其他应用
                PixelFormat.TRANSLUCENT);

        // With TOP | START gravity, x and y are offsets from the top-left corner, which the drag
        // code adds its deltas to.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 100;
        params.y = 100;

        // 添加悬浮窗到窗口管理器
        windowManager.addView(floatingView, params);

        // 设置触摸监听器
        TextView diagnosisButton = floatingView.findViewById(R.id.diagnosis_button);
        TextView closeButton = floatingView.findViewById(R.id.close_button);
        // Only the two buttons get the listener, so the window is dragged by grabbing either one.
        setupTouchListener(diagnosisButton, closeButton);
    }

    /**
     * 设置触摸监听器
     * 处理拖动和点击操作
     * 
     * @param diagnosisButton 诊断按钮
     * @param closeButton 关闭按钮
     */
    private void setupTouchListener(TextView diagnosisButton, TextView closeButton) {
        // One listener instance serves both buttons, so isMoving and startClickTime are shared and
        // reset on every ACTION_DOWN.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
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
                        initialX = params.x;
                        initialY = params.y;
                        // Raw screen coordinates are used because the window moves under the
                        // finger during a drag, and view-relative coordinates would move with it.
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
                            // Stays true until the next ACTION_DOWN, so the release that ends a
                            // drag never counts as a click.
                            isMoving = true;
                            // 更新窗口位置
                            params.x = initialX + deltaX;
                            // Example: window at (100, 100), press at raw (300, 400), move to
                            // (305, 420); deltaY 20 exceeds 10, so the window moves to (105, 120).
                            params.y = initialY + deltaY;
                            windowManager.updateViewLayout(floatingView, params);
                        }
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        // 计算点击持续时间
                        long clickTime = System.currentTimeMillis() - startClickTime;
                        
                        // 如果不是拖动且点击时间短，则认为是点击事件
                        if (!isMoving && clickTime < 200) {
                            // The view the touch landed on decides the action, since both buttons
                            // share this listener.
                            if (v.getId() == R.id.diagnosis_button) {
                                // 点击诊断按钮，打开诊断页面
                                Intent intent = new Intent(FloatingWindowService.this, DiagnosisActivity.class);
                                if (diagnosisData != null) {
                                    intent.putExtra("diagnosis_data", diagnosisData);
                                }
                                if (diagnosisUrl != null) {
                                    intent.putExtra("diagnosis_url", diagnosisUrl);
                                }
                                // 在新任务中启动Activity
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // An Activity started from a Service context needs the
                                // FLAG_ACTIVITY_NEW_TASK added above.
                                startActivity(intent);
                            } else if (v.getId() == R.id.close_button) {
                                // 点击关闭按钮，停止悬浮窗服务
                                FloatingWindowService.this.stopSelf();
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
        closeButton.setOnTouchListener(touchListener);
    }

    /**
     * 绑定服务（未使用）
     * 
     * @param intent 绑定意图
     * @return null，此服务不支持绑定
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 服务销毁时的清理
     * 移除悬浮窗视图
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatingView != null) {
            // Removes the overlay window; without this the view would stay on screen after the
            // service stops.
            windowManager.removeView(floatingView);
        }
    }
    
    /**
     * 处理服务启动命令
     * 保存启动意图中传入的诊断数据
     * 
     * @param intent 启动意图
     * @param flags 启动标志
     * @param startId 启动ID
     * @return 服务重启策略
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return below is START_STICKY, so after the system kills and restarts the
        // service the Intent is null and both fields stay null in the new instance.
        if (intent != null) {
            // 保存诊断数据
            diagnosisData = intent.getStringExtra("diagnosis_data");
            // A repeated start replaces both values, with null when an extra is missing.
            diagnosisUrl = intent.getStringExtra("diagnosis_url");
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
