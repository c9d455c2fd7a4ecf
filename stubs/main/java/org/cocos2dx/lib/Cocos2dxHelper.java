// Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt here): there is no
// GL thread, so the runnable runs at once on the caller's thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLInnerThread(Runnable runnable, boolean flag) {
		runnable.run();
	}
}
