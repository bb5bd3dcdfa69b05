package com.brarario.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {

    /**
     * Robolectric resets the settings, permissions and system-service shadows set on this
     * application between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket tcpListener;

    /** A TCP listener on 127.0.0.1:80, where the port check looks, as on a web host. */
    private void openPort80() throws IOException {
        // Binding throws if another process already holds port 80, failing the test before any
        // assertion.
        tcpListener = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void closePort80() throws IOException {
        // Null when the test never opened it; closing frees port 80 so the next test's bind does
        // not fail.
        if (tcpListener != null) tcpListener.close();
    }

    @Test
    public void identityCarriesLabelsAndDeviceValues() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("15");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");

        assertEquals("设备制造商：Acme", DeviceInfoUtil.getDeviceBrand());
        assertEquals("手机机型：X1", DeviceInfoUtil.getDeviceModel());
        assertEquals("Android 15 (API 35)", DeviceInfoUtil.getFullSystemVersion());
        assertEquals("androidId：a1b2", DeviceInfoUtil.getAndroidId(app));
    }

    @Test
    public void deviceIdNeedsReadPhoneState() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Before the grant the value reads Permission Denied; after READ_PHONE_STATE is granted it
        // equals the ANDROID_ID set above.
        assertEquals("设备唯一标识：Permission Denied", DeviceInfoUtil.getDeviceId(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("设备唯一标识：a1b2", DeviceInfoUtil.getDeviceId(app));
    }

    @Test
    public void carrierUnknownOnlyWhereTheCodeSays() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperator("46001");
        telephony.setSimOperatorName("China Unicom");
        assertEquals("运营商MCC+MNC代码：46001", DeviceInfoUtil.getSimOperator(app));
        assertEquals("网络运营商名称：China Unicom", DeviceInfoUtil.getSimOperatorName(app));

        // With empty strings the MCC+MNC line keeps an empty value while the name line becomes
        // Unknown, so only the name treats empty as missing; a null name also gives Unknown.
        telephony.setSimOperator("");
        telephony.setSimOperatorName("");
        assertEquals("运营商MCC+MNC代码：", DeviceInfoUtil.getSimOperator(app));
        assertEquals("网络运营商名称：Unknown", DeviceInfoUtil.getSimOperatorName(app));

        telephony.setSimOperatorName(null);
        assertEquals("网络运营商名称：Unknown", DeviceInfoUtil.getSimOperatorName(app));
    }

    /**
     * Installs a connected NetworkInfo of this type and subtype as the active network, then strips
     * the label prefix so assertions compare only the type word.
     */
    private String networkType(int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return DeviceInfoUtil.getNetworkType(app).substring("网络类型：".length());
    }

    @Test
    public void networkTypeFromActiveNetwork() {
        int mobile = ConnectivityManager.TYPE_MOBILE;
        // The subtype picks the generation only for mobile: LTE 4G, NR 5G, HSPA 3G, EDGE 2G, 1xRTT
        // the plain Mobile label; ethernet gives Unknown.
        assertEquals("Wi-Fi", networkType(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("4G", networkType(mobile, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("5G", networkType(mobile, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals("3G", networkType(mobile, TelephonyManager.NETWORK_TYPE_HSPA));
        assertEquals("2G", networkType(mobile, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("Mobile", networkType(mobile, TelephonyManager.NETWORK_TYPE_1xRTT));
        assertEquals("Unknown", networkType(ConnectivityManager.TYPE_ETHERNET, 0));

        // A null active network gives Not Connected for the whole value.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("网络类型：Not Connected", DeviceInfoUtil.getNetworkType(app));
    }

    @Test
    public void pingOfLoopbackGetsEveryReply() {
        // Five probes with a 1000 ms timeout; all answering gives loss 0, one rtts entry per
        // probe, and min ≤ avg ≤ max.
        PingResult result = DeviceInfoUtil.ping("127.0.0.1", 1000);

        assertEquals(5, result.packetsSent);
        assertEquals(5, result.packetsReceived);
        assertEquals(5, result.rtts.size());
        assertEquals(0, result.getLossRate());
        assertTrue(result.minRtt <= result.avgRtt && result.avgRtt <= result.maxRtt);
    }

    @Test
    public void telnetTellsAnOpenPortFromAClosedOne() throws IOException {
        // Port 0 lets the OS pick a free port; after close the same port refuses connections and
        // telnet returns false.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = listener.getLocalPort();
        assertTrue(DeviceInfoUtil.telnet("127.0.0.1", port, 1000));

        listener.close();
        assertFalse(DeviceInfoUtil.telnet("127.0.0.1", port, 1000));
    }

    @Test
    public void tracerouteReturnsTheHopOfTheFirstReply() throws IOException {
        openPort80();
        // With the port 80 listener, loopback answers at hop 1; a name that does not resolve gives
        // -1 within 3 hops, not an exception.
        assertEquals(1, DeviceInfoUtil.traceroute("127.0.0.1", 3, 1000));
        assertEquals(-1, DeviceInfoUtil.traceroute("nothing.invalid", 3, 1000));
    }

    @Test
    public void diagnosisOfAReachableHost() throws IOException {
        openPort80();
        String report = DeviceInfoUtil.runNetworkDiagnosis("127.0.0.1");

        // Loss is shown as an integer percent and latency as three one-decimal numbers split by
        // slashes; (?s) lets .* span newlines so the line can sit anywhere.
        assertTrue(report, report.contains("发送: 5  接收: 5  丢包率: 0%"));
        assertTrue(report, report.matches("(?s).*延迟: \\d+\\.\\d / \\d+\\.\\d / \\d+\\.\\d ms\n.*"));
        assertTrue(report, report.contains("Hop 1: 127.0.0.1 ✓"));
        assertTrue(report, report.contains("状态: 开放 ✅"));
        assertTrue(report, report.endsWith("网络连接正常，目标可访问。"));
    }

    @Test
    public void diagnosisOfAHostThatDoesNotResolve() {
        // Counts this process's open descriptors through /proc/self/fd, present on Linux; up to 10
        // new ones are tolerated as slack.
        int openFiles = new File("/proc/self/fd").list().length;
        String report = DeviceInfoUtil.runNetworkDiagnosis("nothing.invalid");
        assertTrue("trace sockets left open", new File("/proc/self/fd").list().length < openFiles + 10);

        // An unresolvable host gives 100% loss, a timeout note, a star at hop 10, a
        // name-resolution failure and the warning conclusion.
        assertTrue(report, report.contains("发送: 5  接收: 0  丢包率: 100%"));
        assertTrue(report, report.contains("所有包超时"));
        assertTrue(report, report.contains("Hop 10: *"));
        assertTrue(report, report.contains("域名解析失败"));
        assertTrue(report, report.endsWith("网络可能存在异常，请检查连接。"));
    }

    @Test
    public void infoDialogShowsTheReportOnTheMainThread() throws InterruptedException {
        // await keeps idling the main looper, so a dialog shown only after background work is
        // still found.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfoUtil.showInfoDialog(activity);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("网络诊断报告 📊", shadowOf(dialog).getTitle().toString());
        // The dialog's view is a ScrollView holding one TextView with the report.
        TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("🔍 网络诊断报告"));
    }
}
