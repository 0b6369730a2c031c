/*
 * Declares the application class, which adds nothing to the platform's default Application.
 */
package com.fentatix.xunqiu64;

import android.app.Application;

public class Xunqiu64App extends Application {}
