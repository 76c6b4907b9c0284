/*
 * Stand-in for Cocos2d-x's Java activity (the engine is not part of this build). It keeps the
 * current activity for getContext(), shows the view that onCreateView() makes, and hands
 * GL-thread work to that view's queue.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        FrameLayout layout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        layout.addView(mGLSurfaceView);
        setContentView(layout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
