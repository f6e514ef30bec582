/*
 * Stand-in for the Google Places client's result (org.gmarz.googleplaces.models.Result): the
 * status of an answer. The stand-in answers OK, with or without places.
 */
package org.gmarz.googleplaces.models;

public class Result {

	public enum StatusCode {
		/**
		 * The Places web service also answers ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED and
		 * INVALID_REQUEST; this stub has OK alone.
		 */
		OK
	}

	private StatusCode statusCode;

	public Result(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
