package com.talrarex.struts.action.extensions;

import java.awt.print.PrinterJob;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrintBarcodeAction extends Action {

	public static Logger log = Logger.getLogger(PrintBarcodeAction.class);

	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		log.debug("**********PrintBarcodeAction*****************");
		HttpSession session = request.getSession( false );
		if( (session != null) && (session.getAttribute( "username" ) != null) )
		{
			try
			{
				String sUserName = (String) session.getAttribute( "username" );
				String sParam = request.getParameter("param");
				request.getParameter("param1");
				request.getParameter("dest");

				String sPrinterName = "";

				String sPropPrinterName = "Zebra  TLP2844";
				if(sUserName.compareToIgnoreCase("user.one")==0) {
					sPropPrinterName = "ZebraTLP_UserOne";
				}
				if(sUserName.compareToIgnoreCase("user.two")==0) {
					sPropPrinterName ="ZebraTLP_UserOne";
				}
				if(sUserName.compareToIgnoreCase("user.three")==0) {
					sPropPrinterName ="Zebra_UserThree";
				}
				try
				{
					// get all visible printers into array PrintService[]
					PrintService psZebra = null;
					PrintService[] services = PrintServiceLookup.lookupPrintServices( null, null );
					PrintService[] services2 = PrinterJob.lookupPrintServices();
					log.debug("services2.length:"+services2.length);
					log.debug("services.length:"+services.length);
					// loop visible printers looking for requested printer;
					// label printing will be sent to the first printer matching
					for (int i = 0; i < services.length; i++) {
						// get the PrinterName attribute of this printer
						PrintServiceAttribute attr = services[i].getAttribute( PrinterName.class );
						// get PrinterName string value
						sPrinterName = ((PrinterName) attr).getValue();
						log.debug("sPrinterName:"+sPrinterName + "<->sPropPrinterName:"+sPropPrinterName);
						// look for zebra printer
						if (sPrinterName.indexOf(sPropPrinterName) >= 0) {
							// if printer found in the loop then printer will be
							// set to psZebra object
							psZebra = services[i];
							break;
						}
					}
					// if there were no printer names matching sPrinterName
					// then write error message
					if (null == psZebra) {
						log.debug("Zebra printer is not found.");
						return null;
					}
					log.debug("Zebra printer is found.: "+ sPrinterName);

					DocPrintJob job = psZebra.createPrintJob();

					String sAdditionalInfo = "53";
					String sSeq = "111";
					String sDate = "2008-02-03";

					// quotes and line breaks would end the EPL barcode command
					if (sParam == null) {
						log.debug("Barcode parameter is missing.");
						return null;
					}
					String sSafeParam = sParam.replaceAll("[\"\\r\\n]", "");

					String s = "\n" +
					"N\n" +
					"Q350,40\n"+
					"B100,50,0,1A,3,7,100,B,\"" + sSafeParam + "\"\n" +
					"P1\n";
					byte[] by = s.getBytes();

					log.debug("WYDRYK:"+s);
					DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
					Doc doc = new SimpleDoc(by, flavor, null);
					job.print(doc, null);
					s = "12";
					return null;
				}
				catch (Exception e) {
					log.error(e.getMessage(),e);
				}


			}
			catch( Exception e )
			{
				log.error( e.getMessage(), e );
			}
			return null;
		}

		return null;
	}
}
