package com.valdador.pwfl.nativelib;

/**
 * The native libraries that the program ships and copies into its home directory
 * (NativeLibServiceImpl.importSystemNativeLibs).
 */
public interface NativeLibService {
}
