/*
 * Gesture callbacks written as empty methods, so a subclass overrides only the events it wants to
 * receive.
 */
package com.torletro.remotecontrol;

public class GestureViewListener {
	public void onZoom(int type) {
	}
	
	public void onRotate(int type) {
	}
	
	public void onActionDown() {
	}
	
	public void onActionUp() {
	}
	
	public void onGestureUpdate(float dx, float dy) {
	}

	public void onClick() {
	}

	public void onLongClick() {
	}
}
