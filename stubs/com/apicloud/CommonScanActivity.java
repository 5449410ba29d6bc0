// Stand-in for the APICloud QR/bar code scanner activity (a camera device, not rebuilt): the code's
// text is typed into a field; confirm returns RESULT_OK with the extra "result".
package com.apicloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CommonScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("扫码内容");
        input.setSingleLine(true);
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = input.getText().toString().trim();
                if (TextUtils.isEmpty(result)) {
                    input.setError("扫码内容");
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("result", result));
                finish();
            }
        });
        layout.addView(input);
        layout.addView(confirm);
        setContentView(layout);
    }
}
