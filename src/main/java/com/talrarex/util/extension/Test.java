/*
 * Holds a manual entry point that parses one XML file at a fixed local path and prints any error,
 * plus a helper that reads a text file.
 */
package com.talrarex.util.extension;

import com.talrarex.util.extension.P0013Xml.XmlFunctions;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Test {
	public static Logger log = Logger.getLogger(Test.class);
	
	public static void main(String[] args)
	{
		try {
		XmlFunctions.parseXmlResponse("C:/Documents and Settings/Admin/Pulpit/OpisInterfejsowObieguZapotrzebowan/zapotrzebowanie_przyklad.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file without its first line, each kept line ending in a newline; any read error
	 * returns "". For example, "h\na\nb" gives "a\nb\n".
	 */
	public static  String GetDataFromFile(String FilePath)
	{
		String sData = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader (new FileReader(FilePath));
			String line = "";
			
			// The first line is read and thrown away before the loop starts collecting.
			line = br.readLine();// pomijam pierwsza linie
			while((line = br.readLine())!=null)
				sData += line + "\n";
		}
		catch (Exception e)
		{
			return "";
		}
		finally
		{
			// A failure to close is only logged; the text already read is still returned.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				log.error("Blad przy zamykaniu strumienia : " + e.getMessage(),
						e);
			}
		}
		return sData;
	}
}
