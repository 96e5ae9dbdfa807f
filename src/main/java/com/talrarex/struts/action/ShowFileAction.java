/*
 * Streams one archived file into the response. execute takes the Base64 id from m_sFileId when
 * another action has set it, otherwise from the fileName parameter, and checks the session's user
 * for read rights. It then writes the file's bytes with a content type guessed from the file name.
 * Apart from the welcome forward it returns null, because the response is written directly and no
 * page follows.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sends an archived file to the signed-in user who may read it (/ShowFile.do?fileName=, the file's id
 * in Base64, as the links to files name it; another action sets m_sFileId instead).
 */
public class ShowFileAction extends Action
{
	public static Logger log = Logger.getLogger(ShowFileAction.class);

	/**
	 * When set, this value is used in place of the request parameter, and it must be
	 * Base64-encoded too.
	 */
	public String m_sFileId;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		String sEncodedId = m_sFileId != null ? m_sFileId : request.getParameter("fileName");
		// The decoded text must be a decimal id, e.g. "NDI=" decodes to "42"; text that is not
		// valid Base64 makes decode throw IllegalArgumentException.
		String sFileId = new String(Base64.getDecoder().decode(sEncodedId), StandardCharsets.UTF_8);
		// An id that decodes to nothing gets 404 here instead of reaching Long.valueOf, which
		// would throw on it.
		if (sFileId.isEmpty())
		{
			log.error("No file to show");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		// Rights are checked before the file is looked up, so a refused user gets 403 and the file
		// is never loaded.
		if (!Authorization.hasRightsToReadFile((String) session.getAttribute("username"), Long.valueOf(sFileId)))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		FileService fileService = ServiceFactory.getFileService();
		WfFile file = fileService.getFile(Long.valueOf(sFileId));
		String sContentType = request.getServletContext().getMimeType(file.getFileName());
		response.setContentType(sContentType != null ? sContentType : "application/octet-stream");
		response.setHeader("Content-Disposition", "inline; filename=\"" + file.getFileName() + "\"");
		// try-with-resources closes the file stream; transferTo copies to the end of the stream
		// and does not close the response's output stream.
		try (InputStream in = fileService.getFileInputStream(file.getId()))
		{
			in.transferTo(response.getOutputStream());
		}
		return null;
	}
}
