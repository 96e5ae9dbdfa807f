/*
 * Prints a document label from a one-button applet. init reads the applet parameters into fields
 * and builds the button. Each click reads the document id and the receipt date through the page's
 * readValueFromTask, then sends a label command to the first print service whose name contains the
 * printerName parameter or a fixed default. The param field selects the layout. "zal" prints an
 * extra page value with the id beneath it, and any other value prints the id together with the
 * receipt date. setParam can change param after init. A missing value, a printer that is not
 * found, or an exception stops the click after logging.
 */
package com.talrarex.applets;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JApplet;
import javax.swing.JButton;

public class PrintBarcodeP0004 extends JApplet implements ActionListener {

	private String sUserName;
	private String sButtonName;
	/**
	 * Compared with "zal" in actionPerformed to choose the label layout. A null value is treated
	 * like any other value that does not match.
	 */
	private String sParam;
	/**
	 * Null unless the printerName parameter is given, in which case it replaces the default
	 * printer name.
	 */
	private String sPrinterParam;
	
	/**
	 * Created in init once the button text is known from the parameters.
	 */
	private JButton b1 = null;


	public PrintBarcodeP0004() throws HeadlessException {
		super();
	}





	/**
	 * @see java.applet.Applet#destroy()
	 */
	public void destroy() {
	}





	/**
	 * @see java.applet.Applet#getAppletInfo()
	 */
	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}

	/**
	 * Called from init. buttonName defaults to a fixed text, userName to a fixed user and param to
	 * "TEST", so with no parameters a click prints the standard layout.
	 */
	void GetParameters(){
	
		System.out.println("getParam");	
	      String sPrinterName = "";
		  
			sButtonName = getParameter("buttonName");
			System.out.println("sButtonName:"+sButtonName);			
			if(sButtonName == null){
				sButtonName = "Drukuj kod";
			}
			System.out.println("sButtonName:"+sButtonName);
	        String param = getParameter("userName");
	        if (param != null)sUserName = param;
	        else sUserName = "user.one";
	        
	        param = getParameter("param");
	        if (param != null)sParam = param;
	        else sParam = "TEST";	        

	        param = getParameter("printerName");
	        if (param != null)sPrinterParam = param;
	        else sPrinterName = "TEST"; 	
	}
	
	
	/**
	 * Callable from page script. sName is only logged and sValue replaces sParam, so calling it
	 * with "zal" switches the next click to the extra-value layout.
	 */
	public void setParam(String sName, String sValue) {
		System.out.println("setParam");
		System.out.println("setParam:"+sName);
		System.out.println("setParam:"+sValue);
		sParam = sValue; 
	}	
	
	/**
	 * @see java.applet.Applet#init()
	 */
	public void init() {

		String sUser = System.getProperty("user.name"); 
		System.out.println("sUser:"+sUser);
		//Pobranie parametrow aplikatu
		GetParameters();
		Container cp = this.getContentPane();
		cp.setLayout(new FlowLayout());

	    b1 = new JButton(sButtonName);
		System.out.println("Set size2");
        // FlowLayout gives each component its preferred size when it lays out the container, so
        // this size can be overwritten then.
        b1.setSize(100,20);
	    cp.add(b1);
	    b1.addActionListener((ActionListener) this);	
	}
 
    /**
     * Never throws. Failures come back as null, and the caller then prints no label.
     */
    public String readValue(String sFunctionName) {
        // Runs a javascript function in the browser and returns its result
        // as a string; JSObject.getWindow(this).eval(...) is called through
        // reflection.
        String jscmd = sFunctionName;
        String jsresult = "";

        try {
            Method getWindowMethod = null;
            Method evalMethod = null;
            Object jsWindow = null;

            // Looked up by name, so a runtime without JSObject fails into the catch below and the
            // method returns null.
            Class  jsObjectClass = Class.forName("netscape.javascript.JSObject");
            Method[] methods = jsObjectClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().compareTo("getWindow") == 0) {
                    getWindowMethod = methods[i];
                } else if (methods[i].getName().compareTo("eval") == 0) {
                    evalMethod = methods[i];
                }
            }
            Object[] args = new Object[1];
            args[0] = this;
            // getWindow is static, and the applet is its one argument.
            jsWindow = getWindowMethod.invoke(jsObjectClass, args);

            args[0] = jscmd;
            Object result = evalMethod.invoke(jsWindow, args);
            // Results that are not strings, such as numbers, are converted with toString.
            if (result instanceof String) {
                jsresult = (String) result;
            } else {
                // A null eval result is returned as null.
                jsresult = (result == null) ? null : result.toString();
            }
        }
        catch (InvocationTargetException ite) {
            System.out.println("jsresult:" + ite.getTargetException());
            jsresult = null;
        } catch (Exception e) {
            System.out.println("jsresult:" + e);
            jsresult = null;
        }

        System.out.println("jsresult:"+jsresult);
        return jsresult;
    }	
	/**
	 * Both page values are read before either is checked, so the page is called twice even when
	 * the first read fails.
	 */
	public void actionPerformed(final ActionEvent evt) {
		//取得功能，設定參數，讀Javascript變數 
		
		String barcodeValue =readValue("readValueFromTask('id_dokumentu')");
		System.out.println("sText:"+barcodeValue);
		//Pobranie daty przyjęcia dokumentu
		
		String dataWplywu = readValue("readValueFromTask('data_wplywu_dokumentu')");
		System.out.println("sText:"+dataWplywu);
		// The standard layout needs both values. The "zal" layout checks its extra value
		// separately later.
		if (barcodeValue == null || dataWplywu == null) return;
		
		String sPrinterName = "";
		// The parameter overrides the fixed default name.
		String sPropPrinterName = (sPrinterParam != null) ? sPrinterParam : "Zebra  TLP2844";
		   try {
	        	PrintService psZebra = null;
	            // Null flavor and null attributes return every service the runtime knows, in its
	            // own order.
	            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
	            PrintService[] services2 = PrinterJob.lookupPrintServices();
	            System.out.println("services2.length:"+services2.length);
	            System.out.println("services.length:"+services.length);
	            PrintServiceAttribute attr;
	            for (int i = 0; i < services.length; i++) {

	            	attr = services[i].getAttribute(PrinterName.class);
	            	sPrinterName = ((PrinterName)attr).getValue();
	        		System.out.println("sPrinterName:"+sPrinterName+"<->sPropPrinterName:"+sPropPrinterName);
	            	// Case-sensitive substring test, and the first service listed wins. An empty
	            	// printerName parameter matches the first service.
	            	if (sPrinterName.indexOf(sPropPrinterName) >= 0) {
	            		psZebra = services[i];
	            		break;
	            	}
	            }
	            if (psZebra == null) {
	              System.out.println("Zebra printer is not found.");
	              return;
	            } else {
	              System.out.println("Zebra printer is found.: "+sPrinterName); 

	            DocPrintJob job = psZebra.createPrintJob();
	            if(job == null){System.out.println("Job null");}
	            Date dt = new Date();
	            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	            sdf.format(dt);
	            //Command Start
	            String command = "";
	         	// Compared ignoring case, so "ZAL" also selects this layout. Its extra value costs
	         	// a third page call, and a null result ends the click without printing.
	         	if(sParam != null && sParam.compareToIgnoreCase("zal") == 0){
	         		String barcodeZalValue = readValue("readValueFromTask('zal')");
	         		if (barcodeZalValue == null) return;
		             command =
		            		 "^XA" +
		                     "^FO140,20^BY2^BCN,100^FD"+barcodeZalValue+"^FS" +
		                     "^CF0,30^FO90,160^FD"+barcodeValue+"^FS+^XZ"; 
	         	}
	         	else{
		             // The id fills two field-data sections, and the page date follows a fixed
		             // caption. All values are inserted exactly as they were read.
		             command ="^XA^FO60,20^CF0,20^BY2^BCN,100,N^FD"+barcodeValue+"^FS^CF0,25^FO140,130^FD"+barcodeValue+"^FS^CF0,30^FO40,160^FD DATA WPLYWU : "+dataWplywu+"^FS+^XZ";
	         	}

	          
	          // Uses the platform default charset, so how non-ASCII characters in the page values
	          // are encoded depends on it.
	          byte[] data = command.getBytes();
	          System.out.println("WYDRYK:"+command);
	          DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
	          Doc doc = new SimpleDoc(data, flavor, null);
	          if(job == null){System.out.println("doc null");}
	          try {
	              // Print errors are only logged; the success line follows only a sent job.
	              job.print(doc, null);
	              System.out.println("WYDRYK OK:"); 
	          }
	          catch (Exception e) {
	            System.out.println(e.getLocalizedMessage());
	          }
	            }

	        }
	        catch (Exception e) {
	            // Any exception from lookup, name matching or job creation ends the click with a
	            // stack trace.
	            e.printStackTrace();
	        }		

	}

public void start(){
}

public void stop(){
}

}
