/*
 * Fills the document-class edit form from a stored document class and opens the change page. The
 * class is loaded by the docClassId request parameter, with its directory, and its settings are
 * copied into AddDocClassesForm. Boolean settings become "true" or "false" strings. The expiration
 * value goes into one of three form fields, chosen by expiration type. All archive directories are
 * also loaded so the page can offer them for selection.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.AddDocClassesForm;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Klasa służąca do umożliwienia  edycji wybranej  Klasy Dokumentów
 */
public class EditDocClassAction extends Action{

	/**
	 * Obiekt Loggera
	 */
	public static Logger log = Logger.getLogger(EditDocClassAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("EditDocClassAction.");
		
		AddDocClassesForm addDocClassesForm = (AddDocClassesForm)form;
		String docClassId = request.getParameter("docClassId");
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		// The "directory" association is fetched with the class because the form needs
		// dc.getDirectory().getId().
		DocumentClass dc = dcs.get(new Long(docClassId),new String[] {"directory"});
		
		log.debug("EditDocClassAction:"+docClassId);
		addDocClassesForm.setDocclassId(dc.getId().toString());
		addDocClassesForm.setDocclassName(dc.getName());
		addDocClassesForm.setDocclassDescr(dc.getDescription());
		// The form receives the stored value divided by 1024, so 2048 becomes 2; a null size
		// leaves the form field as it was.
		if (dc.getMaxFileSize()!=null)
			addDocClassesForm.setMaxFileSize(dc.getMaxFileSize()/1024);
		// Boolean flags are stored in the form as the strings "true" or "false" via
		// String.valueOf.
		addDocClassesForm.setDocclassEncoding(String.valueOf(dc.isEncoding()));
		addDocClassesForm.setDocclassComperssing(String.valueOf(dc.isCompressing()));
		addDocClassesForm.setDirectoryName(dc.getDirectory().getId().toString());
		addDocClassesForm.setCipherAlgorithm(dc.getCipherAlgorithm());
		addDocClassesForm.setDocclassIndexing(String.valueOf(dc.isIndexing()));
		addDocClassesForm.setLogicalConnection(dc.getLogicalConnection());
		// A null key length becomes an empty string rather than the text "null".
		if (dc.getKeyLength()==null)
			addDocClassesForm.setKeyLenght("");
		else
			addDocClassesForm.setKeyLenght(dc.getKeyLength().toString());
		log.debug("EditDocClassAction: OK1");
		String sExpiretionDate = "";
		sExpiretionDate = dc.getExpiration(); 
		
        // The type is matched case-insensitively: "dayCnt" fills the first expiration field,
        // "endDay" the second and "period" the third; any other type fills none, while the type
        // itself is always copied to the form.
        if (dc.getExpirationType().compareToIgnoreCase("dayCnt")==0) {
            addDocClassesForm.setDocclassExpiretion(sExpiretionDate);
        }
        if (dc.getExpirationType().compareToIgnoreCase("endDay")==0) {
            addDocClassesForm.setDocclassExpiretion2(sExpiretionDate);
        }
        if (dc.getExpirationType().compareToIgnoreCase("period")==0) {
            addDocClassesForm.setDocclassExpiretion3(sExpiretionDate);
        }
        addDocClassesForm.setExpireDocumentType(dc.getExpirationType());
		log.debug("EditDocClassAction: OK2");
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		// An empty association array loads the directories without extra relations, only for the
		// selection list.
		List<Directory> dirs = as.getAllDirectories(new String[] {});
		
		request.setAttribute("alDirectories", dirs);
		// The filled form is also set as a request attribute under its form name so the page finds
		// it.
		request.setAttribute("addDocClassesForm", addDocClassesForm);
		log.debug("EditDocClassAction: OK3");
		return mapping.findForward("showChangeDocClass");
		
	}
	
}
