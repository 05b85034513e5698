package com.obdaren.pig.libbase;

import androidx.core.content.FileProvider;

/**
 * The app's own FileProvider (declared in the manifest), used to share files and the downloaded APK.
 */
public class VersionFileProvider extends FileProvider {
}
