package com.valvolio.connect;

/**
 * @name NamedValue
 * @description This class is used to store string name to integer constants binding.
 */
public class NamedValue {
	public String name;
	public int value;
	
	public NamedValue(String name, int value) {
		this.name = name;
		this.value = value;
	}
}
