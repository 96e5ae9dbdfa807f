package com.valdador.pwfl.customfile;

import java.io.InputStream;

/**
 * The operations that ComponentFileImpl offers.
 */
public interface ComponentFile {

	InputStream openInputStream();

	String toString();
}
