/*
 * Holds a student's online flag, lock state and battery level; the two-argument constructor leaves
 * battery at 0.
 */
package com.fenviro.teacher.net.beans;

public class StudentState {
	public boolean isOnline;
	public int lockState;
	public int battery;

	public StudentState() {
	}

	public StudentState(boolean isOnline, int lockState) {
		this.isOnline = isOnline;
		this.lockState = lockState;
	}

	public StudentState(boolean isOnline, int lockState, int battery) {
		this.isOnline = isOnline;
		this.lockState = lockState;
		this.battery = battery;
	}
}
