/*
 * Collects a six-digit numeric code and returns it to the caller as the "number" extra with
 * RESULT_OK. The code can be confirmed from the confirm button or automatically when the field
 * reaches six characters. Both paths run confirm, which validates the input and finishes the
 * activity at most once.
 */
package com.welvorio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.welvorio.R;
import com.welvorio.utils.ToastUtils;

/**
 * 六位数字密码输入，返回 extra number
 */
public class WebPassWordManagerActivity extends BaseActivity {

    /**
     * Required digit count, used both for the auto-confirm length check and for the validation
     * regex.
     */
    private static final int LENGTH = 6;
    private EditText etPassword;
    /**
     * Set once a result is delivered, so a button tap after an auto-confirm cannot call setResult
     * and finish a second time.
     */
    private boolean returned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is exact equality: typing the sixth character confirms, but pasted text
                // longer than six characters does not.
                if (s.length() == LENGTH) {
                    confirm();
                }
            }
        });
    }

    private void confirm() {
        String number = etPassword.getText().toString();
        // The regex becomes \d{6}, so input such as "12a456" or "12345" shows the hint toast and
        // keeps the screen open.
        if (!number.matches("\\d{" + LENGTH + "}")) {
            ToastUtils.showShort(this, getString(R.string.password_hint));
            return;
        }
        // Checked after validation, so invalid input still shows the toast.
        if (returned) {
            return;
        }
        returned = true;
        Intent data = new Intent();
        data.putExtra("number", number);
        setResult(RESULT_OK, data);
        finish();
    }
}
