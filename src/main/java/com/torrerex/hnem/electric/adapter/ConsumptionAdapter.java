/*
 * Binds a list of ConsumpBean records to the rows of a consumption list. getView inflates a row or
 * reuses one, and keeps its views in an initView holder stored as the view tag. It fills those
 * views with the station, duration, cost, service type, time range and client type, formatted by
 * the private helpers. Each row gets a click listener that opens ConsumptionDetailActivity with
 * that record's fields as extras. The list and context passed to the constructor are kept by
 * reference.
 */
package com.torrerex.hnem.electric.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.ConsumptionDetailActivity;
import com.torrerex.hnem.electric.bean.ConsumpBean;

import java.util.List;

/**
 * 消费清单
 */
public class ConsumptionAdapter extends BaseAdapter{
	List<ConsumpBean> list;
	Context mContext;
	public ConsumptionAdapter(Context context, List<ConsumpBean> mlist) {
		this.list = mlist;
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		// A null list gives an empty list view instead of an error.
		return list == null ? 0 : list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list == null ? 0 : list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		initView holder;
		// Only a new row is inflated and has its views looked up; a recycled row gets its holder
		// back from the tag, so setTag must run after the lookups fill the holder.
		if(convertView==null){
			holder = new initView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.consumptionadapter, null);
			holder.consumption = (LinearLayout) convertView.findViewById(R.id.xiaofei);
			holder.pile = (TextView) convertView.findViewById(R.id.xiaofei_dianzhan);
			holder.jstype = (TextView) convertView.findViewById(R.id.xiaofeizhonglei);
			holder.money = (TextView) convertView.findViewById(R.id.xiaofei_qian);
			holder.time = (TextView) convertView.findViewById(R.id.xiaofei_time);
			holder.type = (TextView) convertView.findViewById(R.id.xiaofei_type);
			holder.client = (TextView)convertView.findViewById(R.id.clientType);
			convertView.setTag(holder);
		}else{
			holder = (initView) convertView.getTag();
		}
		//获取数据
		holder.pile.setText(list.get(position).getStationName());
		holder.jstype.setText(list.get(position).getAllTimeLen()+"分钟");
		// The final cost is turned into a string and passed to convertMoney, which reads it as
		// hundredths of a yuan.
		holder.money.setText( convertMoney(String.valueOf(list.get(position).getFinalCost())));
		holder.type.setText( decodeServiceType(list.get(position).getServiceType()));
		holder.time.setText(list.get(position).getStartTime()+" - "+list.get(position).getEndTime());
		// A TextView has to be in the selected state for marquee scrolling of long text.
		holder.pile.setSelected(true);
		holder.time.setSelected(true);
		holder.client.setText(convertClientTypeForUser(list.get(position).getClientType()));
		//点击事件
		holder.consumption.setOnClickListener(new 	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsumpBean bean = list.get(position);
				Intent intent = new Intent(mContext,ConsumptionDetailActivity.class);
				intent.putExtra("allTimeLen",bean.getAllTimeLen());
				intent.putExtra("stationName",bean.getStationName());
				intent.putExtra("serviceType",bean.getServiceType());
				intent.putExtra("allCost",bean.getAllCost());
				intent.putExtra("finalCost",bean.getFinalCost());
				intent.putExtra("promotionFee",bean.getPromotionFee());
				intent.putExtra("uuid",bean.getUuid());
				intent.putExtra("chargeTimeLen",bean.getChargeTimeLen());
				intent.putExtra("chargeEnergy",bean.getChargeEnergy());
				intent.putExtra("chargeCost",bean.getChargeCost());
				intent.putExtra("parkTimeLen",bean.getParkTimeLen());
				intent.putExtra("parkCost",bean.getParkCost());
				// showMore and title are fixed values and do not come from the bean.
				intent.putExtra("showMore",true);
				intent.putExtra("title","清单明细");
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Holds one row's views; it is created once for each inflated row and reused through the view
	 * tag.
	 */
	public class initView{
		LinearLayout consumption;
		TextView pile;
		TextView jstype;
		TextView money;
		TextView time;
		TextView type;
		TextView client;
	}
	
	/**
	 * Maps the numeric service type: 1 is charging, 2 is parking and 3 is both; 0 and every other
	 * value give the unknown label.
	 */
	private String decodeServiceType(int type) {
		String s=null;
		
		switch (type) {
		case 0:
			s="未知";
			break;
		case 1:
			s="充电";
			break;
		case 2:
			s="停车";
			break;
		case 3:
			s="充电、停车";
			break;
		default:
			s="未知";
			break;
		}
		
		return s;
	}
	

	private String convertMinutes(String mins) {
		if(mins==null){
			return "0分钟";
		}else{
			int min = Integer.parseInt(mins);
			return min/60+"分钟";
		}
		
	}

	/**
	 * Parses m as hundredths and divides by 100, so "1250" gives "12.5元". Null, zero or a negative
	 * value gives "0元", and a non-numeric string throws NumberFormatException.
	 */
	public String convertMoney(String m){
		String s=null;
		if(m==null){
			s="0元";
		}else{
			float money = Float.parseFloat(m);
			if(money>0){
				s= money/100+"元";
			}else{
				s="0元";
			}
		}
		
		return s;
	}

	/**
	 * Putting the constant first in equals lets a null clientType fall through to the empty label.
	 * ANDROID and IOS share the app label, and unrecognised values also give an empty string.
	 */
	private String convertClientTypeForUser(String clientType) {
		String type = "";
		if ("ANDROID".equals(clientType) || "IOS".equals(clientType)){
			type = "APP端消费";
		}else if("WECHAT".equals(clientType)){
			type = "微信消费";
		}else if("IC".equals(clientType)){
			type = "IC卡消费";
		}else {
			type = "";
		}
		return type;
	}
}
