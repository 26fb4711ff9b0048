/*
 * The user's current order held as plain properties, each with a getter and setter and no logic.
 * Status is a string code, money is integer cents, energy is watt-hours and durations are minutes,
 * so callers compare strings and scale numbers themselves.
 */
package com.torrerex.hnem.electric.bean;

/**
 * The user's open order, parsed from the "info" object of the user sync reply.
 */
public class SynchronizationBean {

	/**
	 * A string, so a check must compare text, e.g. "3".equals(status), not an int.
	 */
	private String status;	// 订单状态 2排队 3充电 4充电完成未拔枪 5已预约 6充电完成
	/**
	 * A primitive, so a reply without this key leaves it false.
	 */
	private boolean finish;	// 状态4时是否已充满
	private String csno;	// 电桩编号
	private String alias;	// 电桩名称
	private String type;	// 电桩类型
	private String desc;	// 电桩描述
	private int lockStatus;	// 地锁状态
	private String stationName;	// 电站名称
	private String addr;	// 电站地址
	/**
	 * Start time comes with the server's nowTime, so time remaining can be measured against server
	 * time rather than the device clock, e.g. start 10:00, retain "15" and now 10:05 leave 10
	 * minutes.
	 */
	private String startTime;	// 预约开始时间
	private String nowTime;	// 服务器当前时间
	/**
	 * Minutes held as a string, which must be parsed before any arithmetic.
	 */
	private String retain;	// 预约保留分钟数
	/**
	 * Cents, e.g. 1250 is 12.50.
	 */
	private int elecFee;	// 电费(分)
	private int parkFee;	// 停车费(分)
	private int chargeEnergy;	// 充电量(瓦时)
	private int chargeTimeLen;	// 充电时长(分钟)
	private int parkTimeLen;	// 停车时长(分钟)

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public String getCsno() {
		return csno;
	}

	public void setCsno(String csno) {
		this.csno = csno;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getNowTime() {
		return nowTime;
	}

	public void setNowTime(String nowTime) {
		this.nowTime = nowTime;
	}

	public String getRetain() {
		return retain;
	}

	public void setRetain(String retain) {
		this.retain = retain;
	}

	public int getElecFee() {
		return elecFee;
	}

	public void setElecFee(int elecFee) {
		this.elecFee = elecFee;
	}

	public int getParkFee() {
		return parkFee;
	}

	public void setParkFee(int parkFee) {
		this.parkFee = parkFee;
	}

	public int getChargeEnergy() {
		return chargeEnergy;
	}

	public void setChargeEnergy(int chargeEnergy) {
		this.chargeEnergy = chargeEnergy;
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
}
