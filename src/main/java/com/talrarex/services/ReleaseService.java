package com.talrarex.services;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * The archive web service (namespace http://services.talrarex.com), served by Axis under
 * /PlusWorkflow/services/ReleaseService (WEB-INF/server-config.wsdd): a user signs in, lists the
 * document classes that he may add documents to and a class's indexes, stores a file in a class and
 * then gives the file's index values, in the order of the class's indexes. A file is stored, and
 * its indexes set, only in a class that the user may add documents to; otherwise the answer is -1.
 */
public class ReleaseService {

	public String LoginInSystem(String user, String password) {
		HttpServletRequest request = (HttpServletRequest) MessageContext.getCurrentContext().getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		return String.valueOf(AuthenticatorFactory.getAuthenticator(new WorkflowPrincipal(user, password), request.getSession())
				.authenticate().authenticated());
	}

	public String[] GetArchiveDocClass(String user) {
		List<String> names = new ArrayList<>();
		for (DocumentClass documentClass : classes(user)) {
			names.add(documentClass.getName());
		}
		return names.toArray(new String[0]);
	}

	public String[] GetArchiveDocClassIndecies(String user, String docClass) {
		DocumentClass documentClass = documentClass(user, docClass);
		List<String> names = new ArrayList<>();
		if (documentClass != null) {
			for (DocumentClassIndex index : indexes(documentClass)) {
				names.add(index.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Stores the file in the class, without index values; gives the file's id.
	 */
	public String SaveDocumentInArchive(String user, String docClass, String fileName, String size, String description,
			String processId, String activityId, byte[] file) {
		DocumentClass documentClass = documentClass(user, docClass);
		if (documentClass == null) {
			return "-1";
		}
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClass.getId());
		definition.setFileName(fileName);
		definition.setDescription(description);
		definition.setUserName(user);
		definition.setProcessId(processId);
		definition.setActivityId(activityId);
		definition.setInputStream(new ByteArrayInputStream(file));
		return String.valueOf(ServiceFactory.getDocumentService().addDocument(definition).getFile().getId());
	}

	/**
	 * Sets the stored file's index values, the class's indexes in their order; with "true" the values
	 * may make the file the next version of another file of the class. Gives the file's id, or -1
	 * for a file of another class.
	 */
	public String SaveIndeciesInArchive1(String user, String docClass, String fileId, String[] indexValues, String saveAsNewVersion) {
		DocumentClass documentClass = documentClass(user, docClass);
		WfFile file = ServiceFactory.getFileService().getFile(Long.valueOf(fileId), "documentClass");
		if (documentClass == null || file != null && !documentClass.getId().equals(file.getDocumentClass().getId())) {
			return "-1";
		}
		List<DocumentClassIndex> indexes = indexes(documentClass);
		Map<Long, Object> values = new HashMap<>();
		for (int i = 0; i < indexes.size() && i < indexValues.length; i++) {
			values.put(indexes.get(i).getId(), indexValues[i]);
		}
		ServiceFactory.getFileService().changeFileIndexes(Long.valueOf(fileId), values, Boolean.parseBoolean(saveAsNewVersion));
		return fileId;
	}

	private static List<DocumentClass> classes(String user) {
		return ServiceFactory.getDocumentClassService().getDocumentClassesForUser(user, true);
	}

	private static DocumentClass documentClass(String user, String name) {
		for (DocumentClass documentClass : classes(user)) {
			if (documentClass.getName().equals(name)) {
				return documentClass;
			}
		}
		return null;
	}

	/**
	 * The class's indexes by their order (those without one last), then by id.
	 */
	private static List<DocumentClassIndex> indexes(DocumentClass documentClass) {
		List<DocumentClassIndex> indexes = new ArrayList<>(ServiceFactory.getDocumentClassService().get(documentClass.getId(), "indexes").getIndexes());
		indexes.sort(new Comparator<DocumentClassIndex>() {
			@Override
			public int compare(DocumentClassIndex one, DocumentClassIndex other) {
				long oneOrder = one.getOrderId() == null ? Long.MAX_VALUE : one.getOrderId();
				long otherOrder = other.getOrderId() == null ? Long.MAX_VALUE : other.getOrderId();
				return oneOrder != otherOrder ? Long.compare(oneOrder, otherOrder) : one.getId().compareTo(other.getId());
			}
		});
		return indexes;
	}
}
