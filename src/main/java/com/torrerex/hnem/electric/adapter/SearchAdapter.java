/*
 * Lists stations by name, and a tap on a row cancels that station on the server and drops it from
 * the list. The click starts a thread that posts the station id with the configured token. The
 * thread then passes the reply and the id to the handler. The handler parses the reply, shows a
 * toast and, on success, removes the matching station and refreshes the rows. The constructor
 * keeps the caller's list by reference, so the caller's list shrinks too.
 */
package com.torrerex.hnem.electric.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.bean.PileBean;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchAdapter extends BaseAdapter {
	List<PileBean> list;
	Context mContext;
	
	public SearchAdapter(Context context,List<PileBean> list) {
		this.list = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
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
		// Rows are recycled. A view is inflated and its children are looked up only the first
		// time, and a reused view brings back its holder from the tag set below.
		if (convertView == null) {
			holder = new initView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.collection_list_item, null);
			holder.collection_item_content = (TextView) convertView.findViewById(R.id.collection_item_content);
			holder.rl_collection_item_bg = (RelativeLayout) convertView.findViewById(R.id.rl_collection_item_bg);
			convertView.setTag(holder);
		} else {
			holder = (initView) convertView.getTag();
		}
		holder.collection_item_content.setText(list.get(position).getStationName());
		holder.collection_item_content.setSelected(true);
		holder.rl_collection_item_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The station is taken here on the main thread. Its id goes with the response, and the
				// success branch of the handler removes the station with that id.
				final PileBean station = list.get(position);
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("stationId","" + station.getStationId()));
						// This is a blocking HTTP call, so it runs off the main thread. The token
						// is formatted into the URL and the id goes as a form field.
						String response = HttpClientUtil.sendPost(String.format(Util.URL.CANCEL_FAVORITE,Util.configBean.getToken()), pairs, "UTF-8");
						Message message = new Message();
						message.obj = response;
						message.arg1 = station.getStationId();
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		return convertView;
	}
	/**
	 * Built with no looper argument, so it is tied to the looper of the thread that creates the
	 * adapter, and handleMessage runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
			// A failed request hands on an empty reply, which parses to null and counts as a failure.
			boolean success = jsonObject != null && jsonObject.getBooleanValue("success");
			if (success) {
				Toast.makeText(mContext, "取消成功", Toast.LENGTH_LONG).show();
				for (PileBean station : list) {
					if (station.getStationId() == msg.arg1) {
						list.remove(station);
						// The loop has to stop right after the removal, because going on iterating
						// a fail-fast list such as ArrayList after remove throws
						// ConcurrentModificationException. Only the first station with a matching
						// id is dropped.
						break;
					}
				}
				notifyDataSetChanged();
			} else {
				Toast.makeText(mContext, "取消失败", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Holds the two child views that are found once per inflated row and stored as the row's tag.
	 */
	public class initView {
		private TextView collection_item_content;
		
		private RelativeLayout rl_collection_item_bg;
		
	}
}
