/*
 * Holds one named forum option as a name and a string value.
 */
package com.alvero.ejmb.data;

/** 论坛中的选项设置 */
public class OptionVO {
	public String name = null;
	public String value = null; 
}
