/*
 * Mutable holder for three string counts, each paired with a boolean flag, plus a firstState
 * string. It has no logic beyond plain getters and setters.
 */
package com.valtavel.bean;

public class ChatCountBean {
	/**
	 * Kept as a raw string; this class gives it no parsing or meaning.
	 */
	private String firstState;
	/**
	 * The counts are strings, so callers must parse them before doing arithmetic, and a null means
	 * the count was never set.
	 */
	private String userpersongbook_count;
	private String information_count;
	private String payorder_count;
	/**
	 * The three flags default to false until their setters are called.
	 */
	private boolean userpersongbook_count_enter;
	private boolean information_count_enter;
	private boolean payorder_count_enter;

	public void setFirstState(String firstState) {
		this.firstState = firstState;
	}
	public void setUserpersongbook_count(String userpersongbook_count) {
		this.userpersongbook_count = userpersongbook_count;
	}
	public void setInformation_count(String information_count) {
		this.information_count = information_count;
	}
	public void setPayorder_count(String payorder_count) {
		this.payorder_count = payorder_count;
	}
	public void setUserpersongbook_count_enter(boolean userpersongbook_count_enter) {
		this.userpersongbook_count_enter = userpersongbook_count_enter;
	}
	public void setInformation_count_enter(boolean information_count_enter) {
		this.information_count_enter = information_count_enter;
	}
	public void setPayorder_count_enter(boolean payorder_count_enter) {
		this.payorder_count_enter = payorder_count_enter;
	}

	public boolean getUserpersongbook_count_enter() {
		return userpersongbook_count_enter;
	}
	public boolean getInformation_count_enter() {
		return information_count_enter;
	}
	public boolean getPayorder_count_enter() {
		return payorder_count_enter;
	}
	public String getUserpersongbook_count() {
		return userpersongbook_count;
	}
	public String getInformation_count() {
		return information_count;
	}
	public String getPayorder_count() {
		return payorder_count;
	}
	public String getFirstState() {
		return firstState;
	}

}
