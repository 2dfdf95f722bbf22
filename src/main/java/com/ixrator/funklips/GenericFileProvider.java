package com.ixrator.funklips;

import androidx.core.content.FileProvider;

/**
 * File provider of the app.
 */
public class GenericFileProvider extends FileProvider {
}
