/*
 * Builds a scrolling text page from the intent extras. The diagnosis_data string comes first, one
 * key per line when it parses as a JSON object. Eight device-info lines from DeviceInfoUtil
 * follow. When a diagnosis_url extra is present, its host (or the raw text when no host parses)
 * goes to DeviceInfoUtil.runNetworkDiagnosis on a new thread, and the report is posted back to the
 * UI thread. The StringBuilder and TextView are shared with that thread, and the builder is no
 * longer changed once the thread starts.
 */
package com.brarario.devicesdk;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 诊断页面
 * 显示诊断数据、设备信息和诊断URL所在主机的网络诊断报告
 */
public class DiagnosisActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String diagnosisData = getIntent().getStringExtra("diagnosis_data");
        String diagnosisUrl = getIntent().getStringExtra("diagnosis_url");

        ScrollView scrollView = new ScrollView(this);
        final TextView textView = new TextView(this);
        textView.setTextSize(12);
        textView.setPadding(50, 30, 50, 30);
        textView.setTextColor(Color.BLACK);
        scrollView.addView(textView);
        setContentView(scrollView);

        // 诊断数据
        final StringBuilder sb = new StringBuilder();
        // With no data extra the page starts directly with the device lines.
        if (diagnosisData != null) {
            sb.append(formatData(diagnosisData)).append("\n\n");
        }

        // 设备信息
        sb.append(DeviceInfoUtil.getDeviceBrand()).append("\n")
                .append(DeviceInfoUtil.getDeviceModel()).append("\n")
                .append(DeviceInfoUtil.getFullSystemVersion()).append("\n")
                .append(DeviceInfoUtil.getAndroidId(this)).append("\n")
                .append(DeviceInfoUtil.getDeviceId(this)).append("\n")
                .append(DeviceInfoUtil.getSimOperator(this)).append("\n")
                .append(DeviceInfoUtil.getSimOperatorName(this)).append("\n")
                .append(DeviceInfoUtil.getNetworkType(this));

        // Without a URL no diagnosis runs, so the text set here is final.
        if (diagnosisUrl == null) {
            textView.setText(sb);
            return;
        }

        // 网络诊断：取URL中的主机名，没有主机名时使用原文本
        String host = Uri.parse(diagnosisUrl).getHost();
        final String target = host != null ? host : diagnosisUrl;
        sb.append("\n\n");
        // The waiting note goes only into the shown text, never into sb, so the report set later
        // replaces the note instead of following it.
        textView.setText(sb + "网络诊断中，请稍候...");
        // 诊断会阻塞数秒，在后台线程执行，完成后在主线程显示
        new Thread(() -> {
            String report = DeviceInfoUtil.runNetworkDiagnosis(target);
            runOnUiThread(() -> textView.setText(sb + report));
        }).start();
    }

    /**
     * 将JSON对象格式化为每行一个“键：值”，不是JSON对象的文本原样返回
     */
    private static String formatData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            StringBuilder sb = new StringBuilder();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The newline goes before every key but the first, so there is no trailing break;
                // onCreate adds the blank line.
                if (sb.length() > 0) sb.append("\n");
                // opt prints nested objects and arrays as JSON text and numbers unquoted;
                // {"uid":"42","env":"test"} becomes uid：42, a newline, then env：test.
                sb.append(key).append("：").append(json.opt(key));
            }
            return sb.toString();
        } catch (JSONException e) {
            // Text the JSONObject constructor rejects, such as a JSON array or plain words, comes
            // back unchanged; an empty object gives an empty string.
            return data;
        }
    }
}
