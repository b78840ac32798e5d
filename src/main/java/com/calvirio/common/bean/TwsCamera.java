/*
 * Subclass of MyCamera that passes all four constructor arguments through unchanged and adds
 * nothing else.
 */
package com.calvirio.common.bean;

public class TwsCamera extends MyCamera {
	public TwsCamera(String name, String uid, String user, String pwd) {
		super(name, uid, user, pwd);
	}
}
