/*
 * Contract for setting export dates on package versions and reading the latest.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.util.Date;
import java.util.List;

public interface ExportDateProvider {

	void fillExportDateData(List<PackageVersion> packageVersions);

	Date getLatestExportDate();
}
