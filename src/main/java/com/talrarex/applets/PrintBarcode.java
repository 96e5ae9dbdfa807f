/*
 * Gives a web page a one-button label printer. init loads the applet parameters into the fields
 * and builds the button. Each click asks the page's JavaScript for the label value, matches a
 * print service by part of its name and sends it a raw text command. Because actionPerformed
 * relies on the fields that GetParameters fills, init must run before any click. setParam can
 * later replace sParam, which changes the argument passed to the page function on the next click.
 * A value that cannot be read, a printer that is not found, or an exception is logged to standard
 * output and ends the click without a label.
 */
package com.talrarex.applets;

import com.talrarex.i18n.I18N;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

/**
 * Applet with one button. A click reads a value through page JavaScript and sends a raw label
 * command to the first print service whose name contains the printerName parameter or a fixed string.
 */
public class PrintBarcode extends JApplet implements ActionListener {

	/**
	 * Always non-null after GetParameters, which supplies a default, because actionPerformed
	 * compares it without a null check.
	 */
	private String sUserName;
	/**
	 * Passed, escaped, as the argument to the page function readValueFromTask. It comes from the
	 * param parameter or from setParam.
	 */
	private String sParam;
	/**
	 * Stays null when the printerName parameter is absent, and actionPerformed then falls back to
	 * its built-in printer name.
	 */
	private String sPrinterParam;
	private String sButtonName;
	private I18N oMessage = new I18N();
	/**
	 * The initial text comes from the message bundle. init sets the component name and the
	 * visible text from the buttonName parameter.
	 */
	private JButton b1 = new JButton(oMessage.getString("Drukuj_kod"));;
	
	public PrintBarcode() throws HeadlessException {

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
	 * Called once from init, before the button is configured. If buttonName is missing the bundle
	 * text is used, userName falls back to a fixed user and param falls back to "TEST". A missing
	 * printerName leaves sPrinterParam null.
	 */
	void GetParameters(){
	
		System.out.println("getParam");	
	      String sPrinterName = "";
		  
			sButtonName = getParameter("buttonName");
			if(sButtonName == null){
				sButtonName = oMessage.getString("Drukuj_kod");
			}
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
	 * Public so page script can call it on the applet. sName is only logged, and sValue replaces
	 * sParam for the next click. A null sValue is passed on as an empty string by escapeJsString.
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

		// Only logged. The user that affects printer choice comes from the userName parameter.
		String sUser = System.getProperty("user.name"); 
		System.out.println("sUser:"+sUser);
		//Pobranie parametrow aplikatu
		GetParameters();
		Container cp = this.getContentPane();
		cp.setLayout(new FlowLayout());

	    // Overrides the text the button was created with. With no buttonName parameter both are
	    // the same bundle string.
	    b1.setName(sButtonName);
	    b1.setText(sButtonName);
	    cp.add(b1);
	    b1.addActionListener((ActionListener) this);	
	}
 
    /**
     * Never throws. Any failure is logged and null is returned instead of a value.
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

            // Loading the class by name means that a runtime without JSObject raises
            // ClassNotFoundException, which the generic catch below turns into null.
            Class  jsObjectClass = Class.forName("netscape.javascript.JSObject");
            Method[] methods = jsObjectClass.getMethods();
            // Keeps the last public method named getWindow and the last one named eval. Each is
            // then invoked with exactly one argument.
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().compareTo("getWindow") == 0) {
                    getWindowMethod = methods[i];
                } else if (methods[i].getName().compareTo("eval") == 0) {
                    evalMethod = methods[i];
                }
            }
            Object[] args = new Object[1];
            args[0] = this;
            // getWindow is static, so the receiver is ignored and the applet is its single
            // argument.
            jsWindow = getWindowMethod.invoke(jsObjectClass, args);

            args[0] = jscmd;
            // The one-slot array is reused and now holds the script text, which is evaluated in
            // the page window.
            Object result = evalMethod.invoke(jsWindow, args);
            if (result instanceof String) {
                jsresult = (String) result;
            } else {
                // A null result from eval throws here and the catch below returns null.
                jsresult = result.toString();
            }
        }
        catch (InvocationTargetException ite) {
            // Logs the exception raised inside the JavaScript bridge, not the reflection wrapper
            // around it.
            System.out.println("" + ite.getTargetException());
            jsresult = null;
        } catch (Exception e) {
            System.out.println("" + e);
            jsresult = null;
        }

        System.out.println("jsresult:"+jsresult);
        return jsresult;
    }

    private static String escapeJsString(String sValue) {
        if (sValue == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sValue.length(); i++) {
            char c = sValue.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }	
	/**
	 * Runs on each click. It reads the label value, picks the target printer name, then scans the
	 * print services in order and sends one raw command to the first match.
	 */
	public void actionPerformed(final ActionEvent evt) {
		//取得功能，設定參數，讀Javascript變數 
		
		String jsresult =readValue("readValueFromTask('"+escapeJsString(sParam)+"')");
		System.out.println("sText:"+jsresult);
		// readValue returns null on any failure, so nothing is printed.
		if (jsresult == null) {
			System.out.println("Barcode value not read.");
			return;
		}
		
		System.out.println("jsresult:"+jsresult);		
		String sBarcode = jsresult;
		
		String sPrinterName = "";
		// Each user-name branch below assigns the same name as this default, so only the
		// printerName parameter changes the target.
		String sPropPrinterName = "Zebra  TLP2844";
		if(sUserName.compareToIgnoreCase("user.one") == 0){
			sPropPrinterName = "Zebra  TLP2844";
		}
		
		if(sUserName.compareToIgnoreCase("user.two") == 0){
			sPropPrinterName = "Zebra  TLP2844";
		}
		
		if(sUserName.compareToIgnoreCase("user.three") == 0){
			sPropPrinterName = "Zebra  TLP2844";
		}
		// The parameter takes precedence over every user-name choice.
		if (sPrinterParam != null) sPropPrinterName = sPrinterParam;
		
		
		   try {
	        	PrintService psZebra = null;
	            // Null flavor and null attributes ask for every service the runtime knows, in the
	            // runtime's own order.
	            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
	            PrintService[] services2 = PrinterJob.lookupPrintServices();
	            System.out.println("services2.length:"+services2.length);
	            System.out.println("services.length:"+services.length);
	            PrintServiceAttribute attr;
	            for (int i = 0; i < services.length; i++) {

	            	attr = services[i].getAttribute(PrinterName.class);
	            	sPrinterName = ((PrinterName)attr).getValue();
	        		System.out.println("sPrinterName:"+sPrinterName+"<->sPropPrinterName:"+sPropPrinterName);
	            	// Plain case-sensitive substring test. For example, "Label" matches a service
	            	// named "Office Label 1", and an empty printerName parameter matches the first
	            	// service listed.
	            	if (sPrinterName.indexOf(sPropPrinterName) >= 0) {
	            		psZebra = services[i];
	            		// Stops at the first hit, so when several services match, the earliest one
	            		// listed is used.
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
	          // The value read from the page is inserted unchanged between double quotes, and the
	          // newlines separate the command lines.
	          String command = "\nN\nQ350,40\nB40,100,0,1A,2,1,100,B,\""+sBarcode +"\"\nP1\n";
	          
	          // Encoded with the platform default charset, so non-ASCII characters in the value
	          // depend on that charset.
	          byte[] data = command.getBytes();
	          System.out.println("WYDRYK:"+command);
	          // AUTOSENSE leaves it to the print service to recognise the raw bytes, and no job
	          // attributes are passed.
	          DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
	          Doc doc = new SimpleDoc(data, flavor, null);
	          if(job == null){System.out.println("doc null");}
	          try {
	              // Print errors are only logged; the success line follows only a completed print.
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
