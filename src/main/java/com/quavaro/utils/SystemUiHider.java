package com.quavaro.utils;

/**
 * Hides and shows the system UI of an activity. SplashActivity keeps a field of this type and
 * calls nothing on it, so the class has no members yet.
 */
public class SystemUiHider {
}
