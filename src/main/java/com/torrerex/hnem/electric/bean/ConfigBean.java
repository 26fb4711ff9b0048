/*
 * Holds the signed-in user's profile as plain properties with one getter and setter each; no
 * method does more than read or write its field.
 */
package com.torrerex.hnem.electric.bean;

/**
 * The signed-in user: parsed from the sign-in reply, then completed from the user info reply.
 */
public class ConfigBean {

	/**
	 * The token other screens format into request URLs, e.g. the password change and favourite
	 * station endpoints.
	 */
	private String token;	// 登录令牌
	private String mobile;	// 手机号
	private String nickname;	// 昵称
	private int sex;	// 性别 1男 2女 0未设置
	private String email;	// 邮箱
	private String avatarUrl;	// 头像图片id
	private String weChatHeadImgUrl;	// 微信头像地址
	/**
	 * Kept as a string of cents, e.g. "1250" stands for 12.50; nothing here converts it.
	 */
	private String balance;	// 余额(分)

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getWeChatHeadImgUrl() {
		return weChatHeadImgUrl;
	}

	public void setWeChatHeadImgUrl(String weChatHeadImgUrl) {
		this.weChatHeadImgUrl = weChatHeadImgUrl;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
}
