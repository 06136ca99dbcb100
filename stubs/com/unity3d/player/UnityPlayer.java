// Stand-in for Unity's UnityPlayer (Unity can't run here); UnitySendMessage prints and keeps each message.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + "." + methodName + "(" + message + ")";
		System.out.println("GameObject received " + line);
		messages.add(line);
	}
}
