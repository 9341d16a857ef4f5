/*
 * Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId), which is not served
 * here. It keeps only what the app calls: the one instance and the device's push token, made once and
 * kept in the class for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private static String token = null;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		synchronized (FirebaseInstanceId.class) {
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
			}
			return token;
		}
	}
}
