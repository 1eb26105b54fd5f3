/*
 * Game activity that, once the engine's own onCreate has run, passes itself to a new
 * ElvolorAndroid.
 */
package com.elvolor.juqing;

import android.os.Bundle;

import com.elvolor.platform.ElvolorAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;

public class JuQing extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ElvolorAndroid(this);
    }
}
