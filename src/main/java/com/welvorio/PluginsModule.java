/*
 * An ExternalActivity subclass whose onCreate only calls the parent's, so it behaves as the base
 * activity does.
 */
package com.welvorio;

import android.os.Bundle;

import com.uzmap.pkg.openapi.ExternalActivity;

/**
 * 插件Module
 */
public class PluginsModule extends ExternalActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
