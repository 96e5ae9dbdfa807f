package com.talrarex.servletapi.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.sql.SQLException;

import jxl.common.Logger;

import org.apache.commons.lang.StringUtils;

public class ArchiveService {

	private static Logger log = Logger.getLogger(ArchiveService.class);
	
	/**
	 * Metoda służąca do dodania pliku do procesu.
	 * 
	 * @param uploaderUserId	- id użytkownika wysyłającego
	 * @param processId			- id procesu
	 * @param classId			- id klasy archiwalnej, do/z której ma trafić plik
	 * @param file				- dokument
	 * @param oldFileId			- nie używane przy dodawaniu
	 * @return					- id zarchiwizowego dokumentu
	 * @throws IOException
	 * @throws Exception
	 */
	public Long addFileToProcess(String uploaderUserId, String processId, Long classId, File file, Long oldFileId) throws IOException, Exception {
    	log.debug("uploaderUserId: " + uploaderUserId);
    	log.debug("processId: " + processId);
    	log.debug("className: " + classId);
		log.debug("file: " + file);
		log.debug("oldFileiId: " + oldFileId);
		
		Long fileId = null;
		
		//sprawdzenie czy podano odpowiednie argumenty
		if (StringUtils.isBlank(uploaderUserId)) {
			throw new IllegalArgumentException("uploaderUserId nie moze byc NULL");
		}
		
		if (StringUtils.isBlank(processId)) {
			throw new IllegalArgumentException("ProcessId nie moze byc NULL");
		}
		
		if (classId == null) {
			throw new IllegalArgumentException("ClassId nie moze byc NULL");
		}
		
		if (file == null) {
			throw new IllegalArgumentException("Document nie moze byc NULL");
		}
		
		//	pobranie uprawnień wykonawcy procesu do klasy archiwalnej
		int right = checkRightsToClass(uploaderUserId, classId);
		if (right == 0) { //dozwolone - zapisz plik, w innym przypadku zwróc wartość uprawnień
			FileManagerWrapper fmw = new FileManagerWrapper();
			fileId = fmw.store(file, classId, uploaderUserId, processId, oldFileId);
			return fileId;
		}
		else {
			return (long)right;
		}
	}
	
	/**
	 * Metoda sprawdza uprawnienia użytkownika do klasy archiwalnej.
	 * 
	 * @param userId	- id użytkownika
	 * @param classId	- id klasy archiwalnej
	 * @return			- uprawnienia
	 * @throws SQLException
	 */
	public int checkRightsToClass(String userId, Long classId) throws SQLException {
		return checkRightsToClass(userId, classId, "release");
	}
	
	/**
	 * Metoda sprawdza uprawnienia użytkownika do klasy archiwalnej.
	 * 
	 * @param userId	- id użytkownika
	 * @param classId	- id klasy archiwalnej
	 * @param type	- rodzaj operacji
	 * @return			- uprawnienia
	 * @throws SQLException
	 */
	public int checkRightsToClass(String userId, Long classId, String type) throws SQLException
	{
		int m = 0;
		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		DocumentClass documentClass = documentClassService.get(classId);
			
		if(documentClass == null)
			return -2;
		else			
		{
			m = Authorization.checkRight("System.Archive.DocClasses." + documentClass.getId() + "." + type, userId, false, false);
				
			log.debug("Uprawnienia: " + m);
		}
		
		return m;
    }
	
	public void removeDocument(Long fileId, String userId) throws Exception {
		//sprawdzenie uprawnien
		boolean canDelete = canDeleteFile(fileId, userId);
		log.debug("canDelete: " + canDelete);
		if (canDelete) {
			removeDocument(fileId);
		} 
		else {
			throw new Exception("no rights");
		}
	}
	
	private void removeDocument(Long fileId) throws Exception {
		WfDocument document = ServiceFactory.getDocumentService().getDocument(fileId);
		ServiceFactory.getDocumentService().deleteAllDocumentVersions(document);
	}
	
	
	private boolean canDeleteFile(Long fileId, String userId) throws Exception{
		WfDocument document = ServiceFactory.getDocumentService().getDocument(fileId);
		if (document == null){
			throw new Exception("file not found");
		}
		else if (document.getFile().getUploader().equals(userId)){
			return true;
		}
		else {
			Long docClassId = document.getDocumentClassId();
			if (checkRightsToClass(userId, docClassId, "delete") == 0){
				return true;
			}
			else {
				return false;
			}
		}
	}

}
