package com.fenviro.teacher.net.beans;

import com.fenviro.teacher.net.http.UrlConst;

public class Result
{

	public int code = UrlConst.STATUS_NULL_VALUE;
	public Object param;
	public Object data;
	public Object data2;

	public Result() {
	}

	public Result(int code) {
		this.code = code;
	}

	public static Result getErrorInstance() {
		// STATUS_ERROR (-Integer.MAX_VALUE) is -2147483647, one above the default STATUS_NULL_VALUE
		// (Integer.MIN_VALUE), so an error result differs from one whose code was never set.
		return new Result(UrlConst.STATUS_ERROR);
	}
}
