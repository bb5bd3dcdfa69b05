/*
 * Static helpers that read device identifiers, the system version, SIM operator data and the
 * active network type, and return each as a string labelled in Chinese. They also run a blocking
 * network diagnosis. ping probes a host five times and fills a PingResult. runNetworkDiagnosis
 * combines that result with a TTL-limited reachability loop and a port 80 connect through telnet,
 * then writes a text report. showInfoDialog builds that report for a fixed host on a new thread
 * and posts an AlertDialog to the main looper. The class keeps no shared state beyond its log tag.
 */
package com.brarario.devicesdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 设备信息工具类
 * 提供获取设备基本信息、网络状态和诊断功能的静态方法
 */
public class DeviceInfoUtil {
    
    // 日志标签
    private static final String TAG = "DeviceInfoUtil";
    

    
    /**
     * 获取ANDROID_ID
     * 这是一个设备唯一标识符，用于识别设备
     * @param context 应用上下文
     * @return ANDROID_ID字符串
     */
    public static String getAndroidId(Context context) {
        // Reads the per-device ANDROID_ID from secure settings; the value is returned behind a
        // label, so a caller needing the bare ID must strip the "androidId：" prefix.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return "androidId：" +androidId;
    }

    
    /**
     * 获取设备品牌
     * @return 设备品牌名称
     */
    public static String getDeviceBrand() {
        return "设备制造商："+Build.BRAND;
    }
    
    /**
     * 获取设备唯一标识
     * Android 8.0及以上返回ANDROID_ID，以下返回IMEI/MEID
     * 注意：需要READ_PHONE_STATE权限
     * @param context 应用上下文
     * @return 设备唯一标识字符串
     */
    public static String getDeviceId(Context context) {
        // Keeps its initial value when the permission is granted but no TelephonyManager is
        // returned.
        String deviceId = "";

        // The permission is checked on every version, even on Android 8.0 and later where
        // ANDROID_ID is returned instead, so a denied permission gives "Permission Denied"
        // everywhere.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    // Before Android 8.0 the IMEI or MEID is read from TelephonyManager, which is
                    // what READ_PHONE_STATE is needed for.
                    deviceId = tm.getDeviceId();
                }
            }
        } else {
            Log.w(TAG, "READ_PHONE_STATE permission not granted");
            deviceId = "Permission Denied";
        }

        return "设备唯一标识："+deviceId;
    }

    /**
     * 获取完整的系统版本信息
     * @return 完整的系统版本信息，如"Android 12 (API 31)"
     */
    public static String getFullSystemVersion() {
        // The only getter here without a label prefix, so a display must supply its own.
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
    
    /**
     * 获取设备型号
     * @return 设备型号名称
     */
    public static String getDeviceModel() {
        return "手机机型："+Build.MODEL;
    }
    
    /**
     * 获取运营商MCC+MNC代码
     * MCC: Mobile Country Code (移动国家代码)
     * MNC: Mobile Network Code (移动网络代码)
     * @param context 应用上下文
     * @return MCC+MNC代码字符串
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Only null maps to Unknown, so an empty operator string comes back as an empty value;
            // getSimOperatorName instead treats empty as Unknown.
            String simOperator = tm.getSimOperator();
            return "运营商MCC+MNC代码："+(simOperator == null ? "Unknown" : simOperator);
        }
        return "运营商MCC+MNC代码：Unknown";
    }


    /**
     * 获取网络运营商名称
     * @param context 应用上下文
     * @return 运营商名称
     */
    public static String getSimOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String name = tm.getSimOperatorName();
            return "网络运营商名称："+(name == null || name.isEmpty() ? "Unknown" : name);
        }
        return "网络运营商名称：Unknown";
    }
    
    /**
     * 获取当前网络类型
     * @param context 应用上下文
     * @return 网络类型(Wi-Fi/2G/3G/4G/5G/Mobile/Unknown/Not Connected)
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which falls through to Not Connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        if (activeNetwork != null && activeNetwork.isConnected()) {
            int type = activeNetwork.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "网络类型：Wi-Fi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // The subtype is a TelephonyManager network-type constant; any mobile subtype not
                // listed below is reported as plain Mobile.
                int subType = activeNetwork.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                    case 19:// 4G
                        return "网络类型：4G";
                    case TelephonyManager.NETWORK_TYPE_NR: // 5G
                        return "网络类型：5G";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                        return "网络类型：3G";
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                        return "网络类型：2G";
                    default:
                        return "网络类型：Mobile";
                }
            }
            // Reached for a connected network that is neither Wi-Fi nor mobile, such as Ethernet.
            return "网络类型：Unknown";
        }
        return "网络类型：Not Connected";
    }

    /**
     * 执行ping操作
     * 对指定主机做5次可达性检测
     *
     * @param host 要ping的主机名或IP地址
     * @param timeoutMs 每次检测的超时时间（毫秒）
     * @return PingResult 包含ping统计信息的结果对象
     */
    public static PingResult ping(String host, int timeoutMs) {
        // packetsSent is set before the host is resolved, so it reads 5 even when resolution
        // throws and no probe runs.
        PingResult result = new PingResult();
        int count = 5; // 固定发送5个包
        result.packetsSent = count;

        try {
            // A lookup failure throws here and is caught below, returning a result with no replies
            // recorded.
            InetAddress addr = InetAddress.getByName(host);
            for (int i = 0; i < count; i++) {
                long start = System.currentTimeMillis();
                // Blocks for up to timeoutMs per probe; with five probes, a 3000 ms timeout and
                // the 1 s pause, an unreachable host keeps the caller waiting about 20 s.
                boolean reachable = addr.isReachable(timeoutMs);
                long rtt = System.currentTimeMillis() - start;

                if (reachable) {
                    result.packetsReceived++;
                    // rtts gets one entry per finished probe, in order, with lost probes stored as
                    // -1 so positions match probe numbers.
                    result.rtts.add(rtt);
                    result.minRtt = Math.min(result.minRtt, rtt);
                    result.maxRtt = Math.max(result.maxRtt, rtt);
                } else {
                    result.rtts.add(-1L);
                }

                // 每次ping之间间隔1秒
                try { Thread.sleep(1000); } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops probing; the averages below still use
                    // whatever replies arrived.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // 计算平均延迟
            if (result.packetsReceived > 0) {
                long sum = 0;
                for (Long rtt : result.rtts) {
                    // Lost probes stored as -1 are skipped. Example: replies of 20, 30 and 40 ms
                    // plus two losses give a sum of 90 and avgRtt 90 / 3 = 30, by integer
                    // division.
                    if (rtt > 0) sum += rtt;
                }
                result.avgRtt = sum / result.packetsReceived;
            } else {
                // With no replies, min and max are set to 0 so the result reports 0 rather than
                // their starting values.
                result.minRtt = result.maxRtt = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 运行完整的网络诊断
     * 包括ping测试、路由追踪和端口检测，生成详细的诊断报告
     *
     * @param host 要诊断的主机名或IP地址
     * @return 格式化的诊断报告字符串
     */
    public static String runNetworkDiagnosis(String host) {
        // Blocks for the ping, up to ten trace probes and a TCP connect, each with a 3 s timeout.
        // This makes network calls, so it cannot run on the Android main thread.
        StringBuilder sb = new StringBuilder();
        sb.append("🔍 网络诊断报告\n");
        sb.append("==============================\n\n");

        // Ping
        PingResult pingResult = ping(host, 3000);
        sb.append("✅ Ping 测试 (").append(host).append(")\n");
        sb.append("   发送: ").append(pingResult.packetsSent)
                .append("  接收: ").append(pingResult.packetsReceived)
                .append("  丢包率: ").append(pingResult.getLossRate()).append("%\n");

        // Latency is printed only when at least one reply arrived, as min / avg / max; the long
        // values are widened to double, so 20 ms prints as 20.0.
        if (pingResult.packetsReceived > 0) {
            sb.append("   延迟: ")
                    .append(String.format("%.1f", (double)pingResult.minRtt)).append(" / ")
                    .append(String.format("%.1f", (double)pingResult.avgRtt)).append(" / ")
                    .append(String.format("%.1f", (double)pingResult.maxRtt))
                    .append(" ms\n");
        } else {
            sb.append("   ❌ 所有包超时\n");
        }

        sb.append("\n");

        // Traceroute
        Log.d("TRACE2222","1111");
        sb.append("✅ 路径追踪 (最大 15 跳)\n");
        // Set only when a probe in the loop succeeds; the conclusion uses it together with the
        // ping reply count.
        boolean reached = false;

        // Stops at the first round whose probe, limited to ttl hops, reaches the host. Every
        // failed round, whether a timeout or a lookup error, prints "*".
        for (int ttl = 1; ttl <= 10; ttl++) {
            try {
                // Resolving inside the loop means a lookup failure is caught for that round and
                // printed as a * hop, not as a separate error.
                InetAddress target = InetAddress.getByName(host);
                // A null interface lets the system pick any interface; ttl caps how many hops the
                // probe may travel, and 3000 ms is the wait per round.
                if (!target.isReachable(null, ttl, 3000)) {
                    throw new SocketTimeoutException();
                }

                // This is the target's own resolved address, so the success line names the
                // destination, not an intermediate router.
                String hopIp = target.getHostAddress();
                sb.append(String.format("   Hop %d: %s ✓\n", ttl, hopIp));
                reached = true;
                break;
            } catch (Exception e) {
                sb.append(String.format("   Hop %d: *\n", ttl));
            }
        }
        if (!reached) {
            sb.append("   ❌ 15 跳内未到达目标\n");
        }

        sb.append("\n");

        // Port check (仅80)
        try {
            // Resolved again for the port check; if this throws, the port header is never written
            // and only the resolution-failure line appears.
            String ip = InetAddress.getByName(host).getHostAddress();
            sb.append("✅ 端口检测 (").append(ip).append(":80)\n");
            // A host that accepts a TCP connection on port 80 within 3 s is reported open with the
            // HTTP service line; a refusal or timeout is reported closed.
            boolean open = telnet(ip, 80, 3000);
            sb.append("   状态: ").append(open ? "开放 ✅" : "关闭 ❌").append("\n");
            if (open) sb.append("   服务: HTTP Web 服务器\n");
        } catch (Exception e) {
            sb.append("   ❌ 域名解析失败\n");
        }

        sb.append("\n");

        // Conclusion
        sb.append("✅ 结论: ");
        // Needs at least 3 ping replies and a successful trace round; for example, 4 replies with
        // no trace success still gives the warning conclusion.
        if (pingResult.packetsReceived >= 3 && reached) {
            sb.append("网络连接正常，目标可访问。");
        } else {
            sb.append("网络可能存在异常，请检查连接。");
        }

        return sb.toString();
    }

    /**
     * 显示网络诊断信息对话框
     * 在后台线程中执行网络诊断，并在UI线程中显示结果
     *
     * @param context 调用此方法的Activity上下文
     */
    public static void showInfoDialog(final Context context) {
        // 在后台线程执行诊断
        new Thread(() -> {
            Log.d("TRACE1111","1111");
            // Runs on this worker thread because the diagnosis blocks on network I/O for many
            // seconds.
            String msg = runNetworkDiagnosis("www.baidu.com");

            // 对话框需在主线程创建和显示
            new Handler(Looper.getMainLooper()).post(() -> {
                // The context must be able to host a dialog window, such as the Activity named in
                // the javadoc, since the dialog is built from it after the diagnosis ends.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("网络诊断报告 📊");
                // Wrapping the text in a ScrollView lets a long report scroll inside the dialog.
                ScrollView scrollView = new ScrollView(context);
                TextView textView = new TextView(context);
                textView.setText(msg);
                textView.setTextSize(12);
                // These padding values are pixels, not dp.
                textView.setPadding(50,30,50,30);
                textView.setTextColor(Color.BLACK);
                scrollView.addView(textView);
                builder.setView(scrollView);
                builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            });

        }).start();
    }

    /**
     * Telnet端口检测
     */
    public static boolean telnet(String host, int port, int timeoutMs) {
        Socket socket = null;
        try {
            // Created before connect so the finally block can close it whether connect succeeds or
            // throws.
            socket = new Socket();
            // Throws on refusal, an unreachable host or after timeoutMs, and each of these maps to
            // false below.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Reached only after connect has returned, at which point isConnected reports true.
            return socket.isConnected();
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Traceroute路由追踪
     * 返回成功的跳数，如果失败返回-1
     */
    public static int traceroute(String host, int maxHops, int timeoutMs) {
        try {
            // A lookup failure is caught below, and the method returns -1 without logging any hop.
            InetAddress target = InetAddress.getByName(host);

            // Example: with maxHops 5 and a target first answering at ttl 3, hops 1 and 2 log *
            // and the method returns 3; a maxHops below 1 skips the loop and returns -1.
            for (int ttl = 1; ttl <= maxHops; ttl++) {
                long start = System.currentTimeMillis();
                // The probe is limited to ttl hops, so it is answered only once ttl reaches the
                // target.
                if (target.isReachable(null, ttl, timeoutMs)) {
                    // Covers only the successful probe, timed from just before its isReachable
                    // call.
                    long rtt = System.currentTimeMillis() - start;
                    // This logs the target's address, not the address of an intermediate hop.
                    String hostAddress = target.getHostAddress();
                    Log.d("TRACE", "Hop " + ttl + ": " + hostAddress + " (" + rtt + " ms) ✓");
                    return ttl; // 成功到达目标
                }
                Log.d("TRACE", "Hop " + ttl + ": *");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when every ttl from 1 to maxHops failed or an exception was caught.
        return -1; // 未成功
    }
}
