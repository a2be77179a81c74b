package com.cynorix.blecarnew.model;

/**
 * A scanned hand-held remote: its id as name and address, and whether it is chosen.
 */
public class MyDevice {
	private String name;
	private String address;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
