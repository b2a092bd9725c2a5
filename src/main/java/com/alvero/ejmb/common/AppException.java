/*
 * Checked exception that carries a message only, with no cause.
 */
package com.alvero.ejmb.common;

/**
 * 業務邏輯異常
 */
public class AppException extends Exception {
	
	public AppException(String message) {
		super(message);
	}
}
