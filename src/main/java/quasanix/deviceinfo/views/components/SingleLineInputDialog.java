/*
 * One-line text prompt. Its only output is the activity result that each button sets just before
 * finishing.
 */
package quasanix.deviceinfo.views.components;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import quasanix.deviceinfo.R;

/**
 * 单行输入框：标题取自"title"参数，确定后以RESULT_OK返回，输入内容放在"content"参数里
 */
public class SingleLineInputDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_single_line_input);

        TextView title = findViewById(R.id.dialog_title);
        EditText input = findViewById(R.id.input);
        Button ok = findViewById(R.id.ok);
        Button cancel = findViewById(R.id.cancel);

        String titleText = getIntent().getStringExtra("title");
        // Without a "title" extra, the layout's own title text stays.
        if (titleText != null) {
            title.setText(titleText);
        }

        ok.setOnClickListener(v -> {
            Intent data = new Intent();
            // An empty field still returns RESULT_OK, with an empty "content" string.
            data.putExtra("content", input.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        cancel.setOnClickListener(v -> {
            // Cancel sends no data Intent, so the caller finds no "content" extra.
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
