package com.valdador.pwfl.archive;

import java.io.File;
import java.util.Map;

/**
 * The Interface MSWordService is use to perform operations on MS word
 */
public interface MSWordService {

	/**
	 * Generate for process.
	 *
	 * @param template
	 *          the template file
	 * @param processId
	 *          the process id
	 */
  void generateForProcess(File template, String processId, String mapperClassName, Map<String, Object> valuesProviderRepresentation,
      WordTemplateOutputFormat outputFormat, String documentClassName);

}
