/*
 * One expense record held as plain properties, each with a getter and setter and no logic. Times
 * are minutes, energy is watt-hours and money is integer cents, so values must be scaled before
 * display, e.g. chargeEnergy 12500 is 12.5 kWh and finalCost 3580 is 35.80.
 */
package com.torrerex.hnem.electric.bean;

/**
 * One expense record, parsed from the "content" array of the expenses reply.
 */
public class ConsumpBean {

	/**
	 * The order number is kept as text and used as given, never parsed.
	 */
	private String uuid;	// 订单号
	private String stationName;	// 电站名称
	/**
	 * Type 3 covers both services, so such a record can carry charge and park values together.
	 */
	private int serviceType;	// 1充电 2停车 3充电、停车
	private String clientType;	// 下单客户端
	/**
	 * Start and end times stay as the strings the reply sent; no parsing happens here.
	 */
	private String startTime;	// 开始时间
	private String endTime;	// 结束时间
	private int allTimeLen;	// 总时长(分钟)
	private int chargeTimeLen;	// 充电时长(分钟)
	private int parkTimeLen;	// 停车时长(分钟)
	/**
	 * Watt-hours, e.g. 12500 means 12.5 kWh.
	 */
	private int chargeEnergy;	// 充电量(瓦时)
	private int chargeCost;	// 充电费(分)
	private int parkCost;	// 停车费(分)
	private int allCost;	// 总费用(分)
	private int promotionFee;	// 优惠(分)
	/**
	 * Nothing here derives finalCost from allCost and promotionFee; all three are stored exactly
	 * as read from the reply.
	 */
	private int finalCost;	// 实付(分)

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getAllTimeLen() {
		return allTimeLen;
	}

	public void setAllTimeLen(int allTimeLen) {
		this.allTimeLen = allTimeLen;
	}

	public int getChargeTimeLen() {
		return chargeTimeLen;
	}

	public void setChargeTimeLen(int chargeTimeLen) {
		this.chargeTimeLen = chargeTimeLen;
	}

	public int getParkTimeLen() {
		return parkTimeLen;
	}

	public void setParkTimeLen(int parkTimeLen) {
		this.parkTimeLen = parkTimeLen;
	}

	public int getChargeEnergy() {
		return chargeEnergy;
	}

	public void setChargeEnergy(int chargeEnergy) {
		this.chargeEnergy = chargeEnergy;
	}

	public int getChargeCost() {
		return chargeCost;
	}

	public void setChargeCost(int chargeCost) {
		this.chargeCost = chargeCost;
	}

	public int getParkCost() {
		return parkCost;
	}

	public void setParkCost(int parkCost) {
		this.parkCost = parkCost;
	}

	public int getAllCost() {
		return allCost;
	}

	public void setAllCost(int allCost) {
		this.allCost = allCost;
	}

	public int getPromotionFee() {
		return promotionFee;
	}

	public void setPromotionFee(int promotionFee) {
		this.promotionFee = promotionFee;
	}

	public int getFinalCost() {
		return finalCost;
	}

	public void setFinalCost(int finalCost) {
		this.finalCost = finalCost;
	}
}
