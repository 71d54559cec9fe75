package org.cocos2dx.pirate;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
