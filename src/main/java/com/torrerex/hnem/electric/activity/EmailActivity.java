/*
 * Lets the user enter an email address and returns it to the caller. The toolbar confirm item
 * returns the text with RESULT_OK once Util.isEmail accepts it, and shows a toast otherwise. Both
 * Back and Up return the address passed in at launch with code 10086, so the caller can tell a
 * cancel from a confirm.
 */
package com.torrerex.hnem.electric.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.Util;

public class EmailActivity extends BaseActivity {
    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setemail);
        initView();
        setTitle("设置邮箱");
    }

    public void initView() {
        email = (EditText) findViewById(R.id.modify_email);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the set_email_complete confirm item.
        getMenuInflater().inflate(R.menu.menu_user_set_email_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.set_email_complete) {
            if (Util.isEmail(email.getText().toString())) {
                Intent intent = new Intent();
                intent.putExtra("email", email.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastShow("请输入正确的邮箱地址");
            }
            // Returns true even for invalid input, so the screen stays open for correction.
            return true;
        } else {
            // Up reaches BaseActivity, which answers this class with the launch email and code
            // 10086.
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is intercepted; it gives the same reply as Up, and other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("email", getIntent().getStringExtra("email"));
            setResult(10086, intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
