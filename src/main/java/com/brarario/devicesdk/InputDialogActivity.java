/*
 * Shows a dialog whose field starts with the default_url extra. Confirming starts
 * DiagnosisActivity with diagnosis_data passed through and the trimmed input, or default_url when
 * that is blank. Every way the dialog closes finishes this activity, whose onDestroy brings the
 * in-app floating view back.
 */
package com.brarario.devicesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * 输入对话框页面
 * 输入要诊断的地址后打开诊断页面，关闭时恢复应用内悬浮窗
 */
public class InputDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String diagnosisData = getIntent().getStringExtra("diagnosis_data");
        final String defaultUrl = getIntent().getStringExtra("default_url");

        final EditText editText = new EditText(this);
        editText.setText(defaultUrl);

        new AlertDialog.Builder(this)
                .setTitle("请输入诊断地址")
                .setView(editText)
                .setPositiveButton("开始诊断", (dialog, which) -> {
                    // 输入为空时使用默认地址
                    String url = editText.getText().toString().trim();
                    Intent intent = new Intent(this, DiagnosisActivity.class);
                    intent.putExtra("diagnosis_data", diagnosisData);
                    intent.putExtra("diagnosis_url", url.isEmpty() ? defaultUrl : url);
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                // 确认、取消或返回都会关闭对话框，随之关闭页面
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 恢复应用内悬浮窗
        InAppFloatingView.restore();
    }
}
