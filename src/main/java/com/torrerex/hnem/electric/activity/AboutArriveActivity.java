/*
 * Shows the details of a reserved station, taken from the string extras of the launching Intent,
 * and reacts to numeric codes delivered through Common. Code 107 moves on to AboutStopActivity and
 * closes this page, code 106 closes it, code 44 explains that the order was cancelled
 * automatically and closes the page once the dialog's button is pressed, and code 109 sets
 * Common's order flag to 1. The feedback button opens OpinionAcitvity.
 */
package com.torrerex.hnem.electric.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.commonInterface.Common;

public class AboutArriveActivity extends BaseActivity implements View.OnClickListener,Common.OnCustomMessageer {
    private static final String TAG = "AboutArriveActivity";

    RelativeLayout back;
    TextView addr;
    TextView stationName;
    TextView alias;
    TextView type;
    TextView desc;
    TextView time;
    CountDownTimer countDownTimer;
    Button wt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutarrive);
        setTitle("预约");
        // Registers this page with Common so that getCustomMessage is called on it.
        Common.setMessageer(this);
        initView();
        initData();
        addr.setSelected(true);
        desc.setSelected(true);
    }
    //初始化控件
    public void initView(){
        time= (TextView) findViewById(R.id.backlock);
        addr=(TextView) findViewById(R.id.areaddr);
        stationName= (TextView) findViewById(R.id.arestationName);
        alias=(TextView) findViewById(R.id.arealias);
        type=(TextView) findViewById(R.id.aretype);
        desc=(TextView)findViewById(R.id.aredesc);
        wt= (Button) findViewById(R.id.feedback);
        initOnClick();
    }
    public void initData(){
        // Each value is a string extra of the launching Intent; autoCloseTime is shown once with
        // an "s" suffix, for example "30" becomes "30s", and is not counted down on this page.
        addr.setText(getIntent().getStringExtra("addr"));
        stationName.setText(getIntent().getStringExtra("stationName"));
        alias.setText(getIntent().getStringExtra("alias"));
        // The raw type code is turned into a readable pile description before it is shown.
        type.setText(initType(getIntent().getStringExtra("type")));
        desc.setText(getIntent().getStringExtra("desc"));
        time.setText(getIntent().getStringExtra("autoCloseTime")+"s");
    }
    public void initOnClick(){
        wt.setOnClickListener(this);
    }

    /**
     * Maps a pile type code to a description; for example, "12" gives the advanced three-phase AC
     * pile with a lock, and a code not listed gives an empty string.
     */
    public String initType(String typeCode){
        String content = "";
        switch (typeCode){
            case "1": content="标准 AC 单相智能充电桩";break;
            case "2": content="标准 AC 三相智能充电桩";break;
            case "3": content="标准 DC 智能充电桩";break;
            case "11": content="高级 AC 单相智能充电桩(有锁)";break;
            case "12": content="高级 AC 三相智能充电桩(有锁)";break;
            case "13": content="高级 DC 智能充电桩(有锁)";break;
            default:
                break;
        }
        return content;
    }
    @Override
    public void onClick(View v) {
        // Only the feedback button is registered for clicks, so it is the only case handled.
        switch (v.getId()){
            case R.id.feedback:
                Intent intent=new Intent(this,OpinionAcitvity.class);
                startActivity(intent);
                break;
        }


    }

    @Override
    public void getCustomMessage(int msg) {
        switch (msg){
            //跳转至 AboutStopActivity,关闭当前页面
            case 107:
                Intent intent = new Intent(this, AboutStopActivity.class);
                startActivity(intent);
                finish();
                break;
            //关闭当前页面
            case 106:
                finish();
                break;
            case 44:
                Log.i(TAG, "getCustomMessage -> 44");
                // The page closes only when the user presses the dialog's button.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。")
                        .setTitle("提示")
                        .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                alertDialog.show();
                break;
            //标记预约状态字
            case 109:
                Common.setOrder(1);
                break;
        }
    }
}
