package com.brilalor.cloveservnew;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
