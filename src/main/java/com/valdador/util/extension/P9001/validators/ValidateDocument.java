/*
 * Requires a document of a named document class to be attached, either anywhere in the process or
 * in the current activity. The two configured parameters, inThisActiv and docClass, are read by
 * position from the parameter ids. validatorCheckAddingDocument does the lookup and is also called
 * by ValidateDocumentByCriteria.
 */
package com.valdador.util.extension.P9001.validators;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja wypełnienia odbiorcy zadania, zadanie zawiera następujące prametry "
		+ "1. Ustawić na FALSE  gdy dokument mógł być dodany w innym zadaniu i TRUE gdy miał być dodany w tym zadaniu "
		+ " 2. Nazwa klasy dokumentów", parameters = { "inThisActiv", "docClass" })
public class ValidateDocument implements CustomValdadorFormValidator {

	// The logger is registered under ValidateDocumentByCriteria's class, so messages logged here
	// appear under that category.
	private static Logger log = Logger
			.getLogger(ValidateDocumentByCriteria.class);

	/**
	 * Sprawdzenie, czy dodano oczekiwany dokument
	 * 
	 * @param customActivityForm
	 * @param validationErrors
	 */
	@Override
	public void validate(CustomActivityForm customActivityForm,
			ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.debug("Uruchamiam walidację dla procesu umów");
		// Fewer than two parameters makes these index reads throw ArrayIndexOutOfBoundsException.
		String sInThisActiv = customParameters[0].getId();
		String sDocClass = customParameters[1].getId();

		String sActivtyId = "";
		// Only the text "false", in any case, widens the search to the whole process; any other
		// value restricts it to the current activity.
		sActivtyId = sInThisActiv.equalsIgnoreCase("false") ? ""
				: customActivityForm.getActivityId();

		if (!validatorCheckAddingDocument(customActivityForm.getProcessId(),
				sActivtyId, sDocClass)) {
			validationErrors
					.addGlobalError("Należy dodać dokument do klasy dokumentów: "
							+ sDocClass);
		}
	}

	/**
	 * Sprawdzenie, czy w procesie (lub w zadaniu, gdy podano jego id) dodano
	 * dokument wskazanej klasy
	 * 
	 * @param sProcessId
	 * @param sActivityId
	 * @param sDocClass
	 * @return
	 */
	public static boolean validatorCheckAddingDocument(String sProcessId,
			String sActivityId, String sDocClass) {
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		List<WfDocument> documentList = new ArrayList<WfDocument>();
		DocumentClassService documentClassService = ServiceFactory
				.getDocumentClassService();
		// The class name is resolved to its id once, and each document is matched against that id.
		Long classId = documentClassService
				.getDocumentClass(sDocClass, new String[0]).getId();

		// A null or empty activity id searches all documents of the process.
		if (sActivityId == null || sActivityId.isEmpty()) {
			documentList = documentFinder.getDocumentsFromProcess(sProcessId,
					new String[0]);
		} else {
			documentList = documentFinder.getDocumentsFromActivity(sProcessId,
					sActivityId, new String[0]);
		}
		// A null list is treated as no documents, giving false.
		if (documentList != null) {
			for (WfDocument inLoop : documentList) {

				// equals compares the boxed Long ids by value; the first document of the class
				// returns true at once.
				if (inLoop.getDocumentClassId().equals(classId)) {

					return true;

				}
			}
		}
		return false;
	}
}
