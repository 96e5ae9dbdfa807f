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

	/** The castor mapping, read once on first use. */
	private Mapping mapping;

	public ProcessSummaryFormTemplate parseFormTemplate(Reader reader) throws MarshalException, ValidationException, IOException {
		try {
			return (ProcessSummaryFormTemplate) unmarshaller().unmarshal(reader);
		} catch (MappingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An unmarshaller over the mapping; made under the lock, as the mapping is shared. */
	private synchronized Unmarshaller unmarshaller() throws IOException, MappingException {
		if (mapping == null) {
			Mapping loaded = new Mapping(getClass().getClassLoader());
			loaded.loadMapping(getClass().getClassLoader().getResource("castor/process-summary-form-template.xml"));
			mapping = loaded;
		}
		return new Unmarshaller(mapping);
	}
}
