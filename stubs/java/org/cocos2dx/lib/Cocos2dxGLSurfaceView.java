package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cocos2d-x engine's surface view: its renderer draws nothing, as the engine's
 * renderer is not rebuilt. Having one lets the activity switch render modes, pause and resume.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		// The empty renderer draws nothing, where Cocos2d-x's renderer calls the native engine
		// each frame.
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

			public void onSurfaceChanged(GL10 gl, int width, int height) {}

			public void onDrawFrame(GL10 gl) {}
		});
	}
}
