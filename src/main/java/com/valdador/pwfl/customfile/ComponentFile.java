package com.valdador.pwfl.customfile;

import java.io.InputStream;

/**
 * A file handed to a component, such as a scheduled task's file parameter.
 */
public interface ComponentFile {

	InputStream openInputStream();
}
