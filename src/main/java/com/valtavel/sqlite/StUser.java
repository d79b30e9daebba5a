/*
 * Holds one account's fields as a Serializable bean whose setters do no checks, so any field may
 * be null. StUserService stores and reloads only userId, username, tokey, teamId and addedDate;
 * the other fields live only on the object. The fixed serialVersionUID keeps serialized instances
 * readable while the class stays compatible.
 */
package com.valtavel.sqlite;

import java.io.Serializable;

public class StUser implements Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * Boxed so an unset id can be null. StUserService reads it back with getInt, so a reloaded
	 * user always has a non-null value here.
	 */
	private Integer userId;
	
	private String password;
	
	private String mobile;
	
	private String username;
	
	private String truename;
	
	private String tokey;
	
	private String ismysite;

	private Integer teamId;
	
	private Integer memberType;
	
	/**
	 * Kept as Integer to match the integer added_date column of the user table.
	 */
	private Integer addedDate;
	
	private String homepage;
	
	private String homesite;
	
	private String icon;
	
	private String yaoqingUrl;
	
	private String zsUrl;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getTokey() {
		return tokey;
	}

	public void setTokey(String tokey) {
		this.tokey = tokey;
	}
	 
	
	public Integer getTeamId() {
		return teamId;
	}

	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	public Integer getMemberType() {
		return memberType;
	}

	public void setMemberType(Integer memberType) {
		this.memberType = memberType;
	}

	public Integer getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Integer addedDate) {
		this.addedDate = addedDate;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getHomesite() {
		return homesite;
	}

	public void setHomesite(String homesite) {
		this.homesite = homesite;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getYaoqingUrl() {
		return yaoqingUrl;
	}

	public void setYaoqingUrl(String yaoqingUrl) {
		this.yaoqingUrl = yaoqingUrl;
	}

	public String getZsUrl() {
		return zsUrl;
	}

	public void setZsUrl(String zsUrl) {
		this.zsUrl = zsUrl;
	}

	@Override
	public String toString() {
		// Prints the password, tokey and the main fields, but leaves out ismysite, yaoqingUrl and
		// zsUrl, and labels the id as user_id.
		return "User [user_id=" + userId + ", password=" + password
				+ ", mobile=" + mobile + ", truename=" + truename
				+ ", username=" + username + ", tokey=" + tokey 
				+ ", team_id=" + teamId + ", member_type="
				+ memberType + ", addedDate=" + addedDate
				+ ", homepage=" + homepage + ", homesite=" + homesite
				+ ", icon=" + icon + "]";
	}

	public String getIsMysite() {
		return ismysite;
	}

	public void setIsMysite(String ismysite) {
		this.ismysite = ismysite;
	}
	
}
