package com.valdador.pwfl.workflow.summary.form;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.enhydra.shark.xpdl.elements.Package;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.springframework.stereotype.Service;
import org.xml.sax.InputSource;

/**
 * The form templates of activities, which process summaries lay out: an XML file for each activity
 * under the XPDL repository, forms/PACKAGE/PROCESS/ACTIVITY.xml, read with castor's mapping
 * castor/process-summary-form-template.xml.
 */
@Service
public class ProcessSummaryFormTemplateService {

	/** The activity's template file; fails where the activity has none. */
	public String buildFormTemplateFilePath(Package processPackage, String processDefId, String activityDefId)
			throws PdfGenerationException {
		File file = new File(XpdlPackageManager.XPDL_REPOSITORY, String.join(File.separator, "forms", processPackage.getId(),
				processDefId, activityDefId + ".xml"));
		if (!file.isFile()) {
			throw new PdfGenerationException("The activity " + activityDefId + " of " + processDefId + " has no form template " + file);
		}
		return file.getPath();
	}

	public ProcessSummaryFormTemplate parseFormTemplate(Reader reader) throws MarshalException, ValidationException, IOException {
		Mapping mapping = new Mapping(getClass().getClassLoader());
		try {
			mapping.loadMapping(new InputSource(getClass().getClassLoader().getResourceAsStream("castor/process-summary-form-template.xml")));
			Unmarshaller unmarshaller = new Unmarshaller(mapping);
			return (ProcessSummaryFormTemplate) unmarshaller.unmarshal(reader);
		} catch (MappingException e) {
			throw new IllegalStateException(e);
		}
	}
}
