package com.nhncorp.skozdgb;

/**
 * What reached the game's C core: the lines that its stand-in (stubs/game.c) recorded.
 */
public final class GameCore {

	static {
		System.loadLibrary("game");
	}

	private GameCore() {}

	/** @return the calls recorded since the last take, one line each */
	public static native String takeCalls();
}
