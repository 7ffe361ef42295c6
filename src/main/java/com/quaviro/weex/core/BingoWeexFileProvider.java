package com.quaviro.weex.core;

import android.support.v4.content.FileProvider;

/**
 * Weex FileProvider
 */

public class BingoWeexFileProvider extends FileProvider {
}
