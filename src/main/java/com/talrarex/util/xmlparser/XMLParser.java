package com.talrarex.util.xmlparser;

import com.talrarex.ini.INIFile;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**Klasa do obslugi plikow XML z normativnym wyslaniem przetworzonych parametrow
 *
 * Parametry w konfigu sa nastepujace:
 * Index - to co ma byc zwracane zawsze zwraca tablice Vektorow napisow
 * XMLTag - tag xml ktorego szuka
 * XMLAttribute - Jezeli taki istnieje to przeszukuje wszytskie tagi XMLTag i ich wartosc tego atrybutu
 * XMLSiblingTag - Jezeli taki istnieje to szuka znacznikow rodzenstwa i szuka ich wartosci poszukuje XMLSiblingTag = wart
 * 
 * Uwaga czesc atrybutow moze byc wzajemnie wykluczajaca
 * 
 * */


public class XMLParser
{
	//Logger
	private static Logger log = Logger.getLogger(XMLParser.class);
	
	
	/**metoda odczytujaca plik INI
	 * 
	 * Mapa jest indeksowana po nazwach sekcji, ma wartosci mapy z prametrami sekcji
	 * 
	 * */
	private Map<String,Map<String,String>> ReadINIFile(String sINIFile)
	{
		log.debug("Starting ReadINIFile");
		Map<String,Map<String,String>> mmINIFile = new HashMap<String,Map<String,String>>();
		
		try
		{
			File f = new File(sINIFile);
			INIFile oINIFile = null;
			// If the file is missing, the error is logged and an empty map is returned, so
			// ParseXML produces an empty result.
			if(f.exists())
			{
				oINIFile = new INIFile(sINIFile);
			 
			 
				String[] asSections=oINIFile.getAllSectionNames();  //nazwy wszytskich sekcji
				for( int i=0;i<asSections.length;i++)   //czytanie w petli
				{
					String[] asProp=oINIFile.getPropertyNames(asSections[i]);  //pobieranie parametrow
					Map<String,String> mSection = new HashMap<String,String>();
					for(int j=0;j<asProp.length;j++)
					{
						mSection.put(asProp[j], oINIFile.getStringProperty(asSections[i],asProp[j])); //wartosci
					}
					mmINIFile.put(asSections[i], mSection); 
				}
				
			}	
			else
				log.fatal("!!! Can not find INI file: "+sINIFile+" !!!");
		}
		catch (Exception e)
		{
			// A failure part way through returns the sections read so far.
			log.error("! ! Error while loading INI file ! !", e);
		}
		// This is logged even when the file was missing or failed to load.
		log.info("*** File "+sINIFile+" loaded ***");
		return mmINIFile;
	}
	
	
	
	/**Metoda parsujaca plik XML i zwracajaca wartosci
	 * */
	public Map<String,Vector<String>> ParseXML(String sINIFile,String sXMLFile)
	{
		try
		{
			log.debug("Start ParseXML");
			Map<String,Map<String,String>> mmINIFile = new HashMap<String,Map<String,String>>();
			
			mmINIFile = ReadINIFile(sINIFile);  //czytamy plik konfiguracyjny
			Tools oTools = new Tools();
			Map<String,Vector<String>> mIndexValues = new HashMap<String,Vector<String>>();
			// HashMap order: sections are processed in no defined order.
			Iterator<Map.Entry<String,Map<String,String>>> it = mmINIFile.entrySet().iterator(); 
	
			String sIndex = null;
			String sXMLTag = null;
			String sXMLAttribute = null;
			String sXMLSiblingTag = null;
			String sXMLSiblingValue = null;
			Vector<String> vValue = null;
			
			while (it.hasNext()) 
			{
		        Map.Entry<String,Map<String,String>> oPairs = it.next(); 
		        sIndex = oPairs.getValue().get("Index");//zapisznie wartosci
		        sXMLTag = oPairs.getValue().get("XMLTag");
		        sXMLAttribute = oPairs.getValue().get("XMLAttribute");	        
		        sXMLSiblingTag = oPairs.getValue().get("XMLSiblingTag");
		        sXMLSiblingValue = oPairs.getValue().get("XMLSiblingValue");
		        vValue = null;
		        
		        // An attribute search takes precedence over a sibling search. A sibling search
		        // needs both XMLSiblingTag and XMLSiblingValue to be non-empty. Otherwise, plain
		        // tag values are returned.
		        if ((sXMLTag!=null)&&(sXMLTag.compareToIgnoreCase("")!=0))  //jezeli warotsc, pierwszy atrybut zawsze jest
		        {
		        	if ((sXMLAttribute!=null)&&(sXMLAttribute.compareToIgnoreCase("")!=0))
		        	{
		        		vValue = oTools.GetXMLAttributes(sXMLFile, sXMLTag, sXMLAttribute); 
		        	}
		        	else if ((sXMLSiblingTag!=null)&&(sXMLSiblingTag.compareToIgnoreCase("")!=0)&&
		        			 (sXMLSiblingValue!=null)&&(sXMLSiblingValue.compareToIgnoreCase("")!=0))
		        	{
		        		// In sibling mode, XMLSiblingTag is the query and XMLTag names the sibling
		        		// whose value is returned.
		        		vValue = oTools.GetXMLTagsFromSiblingTag(sXMLFile, sXMLSiblingTag, sXMLSiblingValue, sXMLTag);
		        	}
		        	else
		        	{
		        		vValue = oTools.GetXMLTags(sXMLFile, sXMLTag); 
		        	}
		        }
		        
		        // If several sections share an Index, the last one processed wins, and that order
		        // is undefined. A missing Index is stored under the null key.
		        mIndexValues.put(sIndex, vValue);  //nadpisuje w razie chcia
		        log.debug("Index: "+sIndex+" Wartosc: "+vValue);
			}
			return mIndexValues;
		}
		catch (Throwable th)
		{
			// Any Throwable, including Errors, ends the whole parse with a null result.
			log.error(" Error in ParseXML",th);
		}
		return null;
	}
	
	
    /**test
     * @param args the command line arguments
     */
	public static void main(String[] args)
	{
		// Needs the INI path and the XML path; with fewer arguments nothing runs.
		if (args.length>1)
		{
			XMLParser oXMLParser = new XMLParser();
			
			String sINIFile = args[0];
			String sXMLFile = args[1];
			
			Map<String,Vector<String>> mResult = new HashMap<String,Vector<String>>();
			mResult = oXMLParser.ParseXML(sINIFile, sXMLFile);
			
			for (Map.Entry<String, Vector<String>> oEntry : mResult.entrySet())
			{
				System.out.println(oEntry.getKey()+" "+oEntry.getValue());
			}
		}
	}
	
}
