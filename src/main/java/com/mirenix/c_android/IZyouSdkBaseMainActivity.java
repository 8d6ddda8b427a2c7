package com.mirenix.c_android;

/**
 * The game's main activity as Unity's calls reach it: a message code and its payload (a String, a
 * Bundle or null), from any thread.
 */
public interface IZyouSdkBaseMainActivity {
    void sendHandleMessage(int what, Object payload);
}
