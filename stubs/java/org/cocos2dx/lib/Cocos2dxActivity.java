/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): it only hands itself
 * to Cocos2dxHelper on create, as the engine's own activity does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Cocos2dxHelper.init( this );
    }
}
