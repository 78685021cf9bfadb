package com.fenviro.teacher.net.beans;

public class Result
{

	public int code = Integer.MIN_VALUE;
	public Object param;
	public Object data;
	public Object data2;

	public Result() {
	}

	public Result(int code) {
		this.code = code;
	}

	public static Result getErrorInstance() {
		// -Integer.MAX_VALUE is -2147483647, one above the default Integer.MIN_VALUE, so an error
		// result differs from one whose code was never set.
		return new Result(-Integer.MAX_VALUE);
	}
}
