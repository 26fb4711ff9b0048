package com.torrerex.hnem.electric.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrerex.hnem.electric.R;

/**
 * Edits the nickname and hands it back to the caller as an activity result.
 */
public class ModifyNameActivity extends BaseActivity {
    EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_name);
        initView();
        setTitle("设置昵称");
    }

    public void initView() {
        name = (EditText) findViewById(R.id.modify_name);
        name.setText(getIntent().getStringExtra("name"));
        name.setSelection(name.getText().length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_set_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a non-empty nickname returns RESULT_OK. An empty one keeps the screen open.
        if (item.getItemId() == R.id.complete) {
            if (!TextUtils.isEmpty(name.getText().toString().trim())) {
                Intent intent = new Intent();
                intent.putExtra("name", name.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastShow("请输入昵称");
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns 1001 with the name the screen was opened with, matching the Up handling
        // in BaseActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("name", getIntent().getStringExtra("name"));
            setResult(1001, intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
