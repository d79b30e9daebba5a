/*
 * HttpException is an AfinalException subclass that adds only a serialVersionUID.
 */
package com.valtavel.afinal.exception;

public class HttpException extends AfinalException {

	private static final long serialVersionUID = 1L;

}
