/*
 * Runs the inherited creation steps, then passes this activity to Google_SDK.ins().init.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import com.star.frameworks.Google_SDK;

public class AppActivity extends Google_SDK {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Google_SDK.ins().init(this);
    }
}
