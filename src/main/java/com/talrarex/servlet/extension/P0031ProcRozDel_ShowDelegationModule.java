/*
 * Opens the travel-delegation settlement form by copying request parameters into request
 * attributes and forwarding to the Delegacje JSP. Several parameters are stored under different
 * attribute names: ProccessId becomes ProcessID, idDelegacji becomes NrDelegacji, cel becomes
 * celWyjazdu, and dataRozliczenia becomes dataKursu. Any failure is logged and rethrown as a
 * ServletException, so the container handles the error response.
 */
package com.talrarex.servlet.extension;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class P0031ProcRozDel_ShowDelegationModule extends HttpServlet{
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcRozDel_ShowDelegationModule.class);

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {	
		try{
			
			String httpsLink = Shark.getInstance().getProperties().getProperty("HTTPLink");
			
			String fakContextPath="";
			
			// The content type is set before forwarding, but the JSP can still override it.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			
			String activityId=request.getParameter("ActivityId");
	        // The parameter name is spelled ProccessId, and a caller sending ProcessId gets a null
	        // attribute.
	        String proccessId=request.getParameter("ProccessId");
	        String imieNazwisko=request.getParameter("imieNazwisko"); 
	        String idwniosku=request.getParameter("idDelegacji");
	        String cel=request.getParameter("cel");
	        String dataOdjazdu=request.getParameter("dataOd");
	        String dataPowrotu=request.getParameter("dataDo");
	        String miastoDocelowe=request.getParameter("miasto");
	        String krajDocelowy=request.getParameter("kraj");
	        String spolka=request.getParameter("spolka");
	        String dataRozliczenia=request.getParameter("dataRozliczenia");
	        
	        // Absent parameters are stored as null attributes, which the JSP must tolerate.
	        request.setAttribute("ActivityID", activityId);
	        request.setAttribute("ProcessID", proccessId);
	        request.setAttribute("ImieNazwisko", imieNazwisko);
	        request.setAttribute("celWyjazdu", cel);
	        request.setAttribute("NrDelegacji", idwniosku);
	        request.setAttribute("dataOdjazdu", dataOdjazdu);
	        request.setAttribute("dataPowrotu", dataPowrotu);
	        request.setAttribute("miastoDocelowe", miastoDocelowe);
	        request.setAttribute("krajDocelowy", krajDocelowy);
	        request.setAttribute("spolka", spolka);
	        // The settlement date is exposed under the name dataKursu.
	        request.setAttribute("dataKursu",dataRozliczenia);
	        
	        /**
			 * Wyswietl formularz delegacji
			 */
			String nextJSP ="/gwt/Delegacje/Delegacje.jsp";;
			   
			// The path is resolved against the servlet context, so it is relative to the web
			// application root.
			ServletContext context = request.getServletContext();
			
			RequestDispatcher dispatcher = context.getRequestDispatcher(nextJSP);
			// Forward must happen before any output is committed, or it throws and the catch below
			// rethrows it.
			dispatcher.forward(request,response);
			
		}catch(Exception e){
			log.error(e.getMessage(),e);
			// Rethrowing instead of calling sendError leaves the error page to the container.
			throw new ServletException(e);
		}
	}
}
