/* Stand-in for xUtils 2's HttpException: a failed request (bad status or I/O error). */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	/**
	 * Folds the code into the message; xUtils instead keeps it for getExceptionCode.
	 */
	public HttpException(int statusCode, String message) {
		super("HTTP " + statusCode + ": " + message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
