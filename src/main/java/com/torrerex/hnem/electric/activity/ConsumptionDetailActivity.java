/*
 * Shows the settlement details of one charging order, built entirely from Intent extras. Two
 * launch formats are supported. With showMore set, amounts arrive as int extras with their own
 * title and the tip views are hidden. Otherwise they arrive as strings, the title is fixed and a
 * shared flag is set. Money is stored in hundredths and shown with 元, energy in thousandths shown
 * with 度, and durations in minutes.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.Util;

public class ConsumptionDetailActivity extends BaseActivity {
    private TextView finalCost;
    private TextView promotion;
    private TextView allCost;
    private TextView name;
    private TextView time;
    private TextView charge;
    private TextView parking;
    private TextView charge_money;
    private TextView parking_money;
    private TextView charge_energy;
    private TextView tv_detailed_uuid;
    private TextView top_tips;
    private TextView bottom_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailedlist);
        finalCost = (TextView) findViewById(R.id.tv_detailed_final_cost);
        promotion = (TextView) findViewById(R.id.tv_detailed_promotion);
        allCost = (TextView) findViewById(R.id.tv_detailed_all_cost);
        name = (TextView) findViewById(R.id.tv_detailed_name);
        time = (TextView) findViewById(R.id.tv_detailed_time);
        charge = (TextView) findViewById(R.id.tv_detailed_charge);
        parking = (TextView) findViewById(R.id.tv_detailed_parking);
        charge_money = (TextView) findViewById(R.id.tv_detailed_charge_money);
        parking_money = (TextView) findViewById(R.id.tv_detailed_parking_money);
        charge_energy = (TextView) findViewById(R.id.tv_detailed_charge_energy);
        tv_detailed_uuid = (TextView) findViewById(R.id.tv_detailed_uuid);
        top_tips = (TextView) findViewById(R.id.top_tips);
        bottom_tips = (TextView) findViewById(R.id.bottom_tips);
        // The showMore extra selects the format: true means int extras defaulting to 0, false
        // means string extras that may be null.
        if (getIntent().getBooleanExtra("showMore", false)) {
            top_tips.setVisibility(View.GONE);
            bottom_tips.setVisibility(View.GONE);
            tv_detailed_uuid.setText(getIntent().getStringExtra("uuid"));
            setTitle(getIntent().getStringExtra("title"));
            name.setText(getIntent().getStringExtra("stationName"));
            // Ints go through String.valueOf so that both formats share convertMoney; finalCost
            // 1250 shows as 12.5元.
            finalCost.setText(convertMoney(String.valueOf(getIntent().getIntExtra("finalCost", 0))));
            promotion.setText(convertMoney(String.valueOf(getIntent().getIntExtra("promotionFee", 0))));
            allCost.setText(convertMoney(String.valueOf(getIntent().getIntExtra("allCost", 0))));
            // Durations are shown unconverted, as minutes.
            time.setText(getIntent().getIntExtra("allTimeLen", 0) + "分钟");
            charge.setText(getIntent().getIntExtra("chargeTimeLen", 0) + "分钟");
            parking.setText(getIntent().getIntExtra("parkTimeLen", 0) + "分钟");
            charge_money.setText(convertMoney("" + getIntent().getIntExtra("chargeCost", 0)));
            parking_money.setText(convertMoney("" + getIntent().getIntExtra("parkCost", 0)));
            charge_energy.setText(convertChargeEnergy("" + getIntent().getIntExtra("chargeEnergy", 0)));
        } else {
            // The shared flag is set only on the settlement path, not when opened with showMore.
            Util.orderListShowed = true;
            setTitle("结算清单");
            tv_detailed_uuid.setText(getIntent().getStringExtra("uuid"));
            finalCost.setText(convertMoney(getIntent().getStringExtra("finalCost")));
            promotion.setText(convertMoney(getIntent().getStringExtra("promotionFee")));
            allCost.setText(convertMoney(getIntent().getStringExtra("allCost")));
            name.setText(getIntent().getStringExtra("stationName"));
            // A missing string extra is concatenated as "null", giving the text "null分钟".
            time.setText(getIntent().getStringExtra("allTimeLen") + "分钟");
            charge.setText(getIntent().getStringExtra("chargeTimeLen") + "分钟");
            parking.setText(getIntent().getStringExtra("parkTimeLen") + "分钟");
            charge_money.setText(convertMoney(getIntent().getStringExtra("chargeCost")));
            parking_money.setText(convertMoney(getIntent().getStringExtra("parkCost")));
            charge_energy.setText(convertChargeEnergy(getIntent().getStringExtra("chargeEnergy")));
        }


    }

    /**
     * Null or a value that is not positive gives 0元. Otherwise the value is divided by 100 as a
     * float, so "1250" becomes 12.5元 and "5" becomes 0.05元. A string that is not numeric makes
     * parseFloat throw, and that exception is not caught here.
     */
    public String convertMoney(String money) {
        if (money == null) {
            return "0元";
        } else {
            float amount = Float.parseFloat(money);
            if (amount > 0.0f) {
                return (amount / 100) + "元";
            } else {
                return "0元";
            }
        }
    }

    /**
     * Divides by 1000, so "12345" becomes 12.345度. Null, zero or negative input gives 0度.
     */
    public String convertChargeEnergy(String energy) {
        if (energy == null) {
            return "0度";
        } else {
            float kwh = Float.parseFloat(energy) / 1000;
            if (kwh > 0.0f) {
                return kwh + "度";
            } else {
                return "0度";
            }
        }
    }
}
