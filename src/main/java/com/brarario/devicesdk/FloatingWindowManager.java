package com.brarario.devicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗管理器
 * 提供悬浮窗的启动、停止和权限处理功能
 * 悬浮窗显示在所有应用之上，提供全局可访问的诊断功能
 */
public class FloatingWindowManager {
    
    // 悬浮窗权限请求码
    public static final int REQUEST_OVERLAY_PERMISSION = 1001;
    
    // 诊断页面数据缓存
    private static String savedJsonData;
    private static String savedUrl;
    
    // 当前Activity引用
    private static Activity currentActivity;

    /**
     * 启动悬浮窗
     * 会先检查悬浮窗权限，如果没有权限会引导用户开启
     * 
     * @param context 应用上下文
     * @param jsonData JSON格式的诊断数据
     * @param url 默认的诊断URL
     */
    public static void start(Activity context, String jsonData, String url) {
        currentActivity = context;
        // 保存诊断数据，供悬浮窗使用
        savedJsonData = jsonData;
        savedUrl = url;

        // 检查悬浮窗权限（Android 6.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGranted = Settings.canDrawOverlays(context);
            // 如果没有权限，跳转到设置页面
            if (!isGranted) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                // The result arrives in the caller's onActivityResult. The caller must forward it
                // to this class's onActivityResult, or the service never starts.
                context.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                return;
            }
        }

        // 有权限则直接启动服务
        startFloatingService(context);
    }
    
    /**
     * 处理权限请求结果
     * 在Activity的onActivityResult中调用
     * 
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param context 应用上下文
     */
    public static void onActivityResult(int requestCode, int resultCode, Activity context) {
        // 检查是否是悬浮窗权限请求
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // If the user declines, nothing happens and start must be called again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 如果用户授予了权限且期间未调用stop，启动悬浮窗
                if (currentActivity != null && Settings.canDrawOverlays(context)) {
                    startFloatingService(context);
                }
            }
        }
    }
    
    /**
     * 启动悬浮窗服务
     * 
     * @param context 应用上下文
     */
    private static void startFloatingService(Context context) {
        Intent intent = new Intent(context, FloatingWindowService.class);
        // 传递诊断数据到服务
        intent.putExtra("diagnosis_data", savedJsonData);
        intent.putExtra("diagnosis_url", savedUrl);
        context.startService(intent);
    }

    /**
     * 停止悬浮窗
     * 
     * @param context 应用上下文
     */
    public static void stop(Context context) {
        // 停止悬浮窗服务
        Intent intent = new Intent(context, FloatingWindowService.class);
        context.stopService(intent);
        // 清理缓存数据
        currentActivity = null;
        // Cleared here, so a permission result arriving after stop no longer starts the service.
        savedJsonData = null;
        savedUrl = null;
    }
}
