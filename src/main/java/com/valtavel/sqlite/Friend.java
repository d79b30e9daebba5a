/*
 * Plain record of one friend row: a numeric user id, with every other column kept as a string that
 * is null until set. It contains no logic, so values such as dates, counts and levels are stored
 * exactly as given, without parsing.
 */
package com.valtavel.sqlite;

/**
 * A member of the user's downline, as kept in the friend table.
 */
public class Friend {
	/**
	 * The only numeric field. The rest, including memberNum and addedDate, are held as text.
	 */
	private int userId;
	private String userName, trueName, icon, isMySite, province, city, bbsIntro, memberNum, addedDate, sex,
			memberType, personLevel, mobile;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getTrueName() { return trueName; }
	public void setTrueName(String trueName) { this.trueName = trueName; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getIsMySite() { return isMySite; }
	public void setIsMySite(String isMySite) { this.isMySite = isMySite; }
	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getBbsIntro() { return bbsIntro; }
	public void setBbsIntro(String bbsIntro) { this.bbsIntro = bbsIntro; }
	public String getMemberNum() { return memberNum; }
	public void setMemberNum(String memberNum) { this.memberNum = memberNum; }
	public String getAddedDate() { return addedDate; }
	public void setAddedDate(String addedDate) { this.addedDate = addedDate; }
	public String getSex() { return sex; }
	/**
	 * Spelled setsex with a lower-case s, so callers must use that exact name.
	 */
	public void setsex(String sex) { this.sex = sex; }
	public String getMemberType() { return memberType; }
	public void setMemberType(String memberType) { this.memberType = memberType; }
	public String getPersonLevel() { return personLevel; }
	public void setPersonLevel(String personLevel) { this.personLevel = personLevel; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
}
