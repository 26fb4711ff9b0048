/*
 * Plain data holder for one charging station: id, name, address, phone, coordinates, distance,
 * station type, image and the counts of fast and slow chargers. It has only getters and setters
 * with no checks, so int fields read 0 and strings read null until set.
 */
package com.torrerex.hnem.electric.bean;

public class PileBean {
	
	private int stationId;	//电站id
	private String addr;	// 电站地址
	private int rapidChargers;	// 快速充电桩数量
	private int slowChargers;	// 慢速充电桩数量
	private String stationName;	// 电站名称
	private String stationPhone;	// 电站电话
	private String lonLat;	// 电站经纬度
	private int stationDist;	//电站距离
	private int stationType;	//电站车场类型
	private String stationImg;	//电站图片

	/**
	 * SearchAdapter matches on this id to remove a station after a successful cancel reply, so if
	 * two stations share an id only the first is dropped.
	 */
	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getLonLat() {
		return lonLat;
	}

	public void setLonLat(String lonLat) {
		this.lonLat = lonLat;
	}

	public int getStationDist() {
		return stationDist;
	}

	public void setStationDist(int stationDist) {
		this.stationDist = stationDist;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getStationPhone() {
		return stationPhone;
	}

	public void setStationPhone(String stationPhone) {
		this.stationPhone = stationPhone;
	}

	public int getStationType() {
		return stationType;
	}

	public void setStationType(int stationType) {
		this.stationType = stationType;
	}

	public int getRapidChargers() {
		return rapidChargers;
	}

	public void setRapidChargers(int rapidChargers) {
		this.rapidChargers = rapidChargers;
	}

	public int getSlowChargers() {
		return slowChargers;
	}

	public void setSlowChargers(int slowChargers) {
		this.slowChargers = slowChargers;
	}

	public String getStationImg() {
		return stationImg;
	}

	public void setStationImg(String stationImg) {
		this.stationImg = stationImg;
	}
	
	

}
