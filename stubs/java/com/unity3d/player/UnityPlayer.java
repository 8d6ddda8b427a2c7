package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the engine can't be had here). UnitySendMessage keeps each
 * message as "object.method(arg)" so that a test or the example can read what reached Unity.
 */
public class UnityPlayer {

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String arg) {
        String message = gameObject + "." + methodName + "(" + arg + ")";
        messages.add(message);
        System.out.println("UnityPlayer <- " + message);
    }
}
