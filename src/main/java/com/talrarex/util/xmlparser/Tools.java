package com.talrarex.util.xmlparser;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/*
 * Narzedzia do przeszukania pliku XML
 *
 */



public class Tools extends DefaultHandler
{
	Document oXMLDoc;     //do przechowyania tresci pliku
	/**
	 * Candidate set shared by the SAX callbacks below. Each public search method resets it, so one
	 * instance can run only one search at a time.
	 */
	Vector<Element> vXMLElements;  //Wektor elementow XML przechowuje te elementy, ktore przeszly caly proces filtrowania
	
	//*** DefaultHandler
    
	//*** content Handler
    public void startDocument()
    {
      
    }
    
    public void endDocument()
    {
       
    }    

    /**
     * Each opening tag in the query narrows the candidates to the elements with that name that lie
     * under the current candidates and have every attribute the query tag gives.
     */
    public void startElement( String namespaceURL, String localName, String qName, Attributes atts) 
    {
    	Vector<Element> vNewXMLElements = new Vector<Element>();

    	for (int i=0;i<vXMLElements.size();i++) //iterujemy po wszystkich mozliwych elementach
    	{
        	// getElementsByTagName returns descendants at any depth, never the candidate itself.
        	// So the document element can never be matched by the query's first tag.
        	NodeList oNodeList = vXMLElements.get(i).getElementsByTagName(localName); //pobieramy wszystkie elementy rownowazne  tym co szukamy
        	
        	for (int j=0;j<oNodeList.getLength();j++) //iterujemy po znalezionych elementach
        	{
        		Element oEl = (Element) oNodeList.item(j);
        		boolean bCorrectAttr = true;
        		
        		for (int k=0;k<atts.getLength();k++) //iterujemy po atrybutach
        		{ 
        			String sAttr = atts.getLocalName(k);
        			String sValue = atts.getValue(k);
        			
        			// Missing attributes read as "" (DOM rule), so a query attribute with an empty
        			// value also matches elements lacking it. Values compare ignoring case;
        			// attribute names must match exactly by local name.
        			if (oEl.getAttribute(sAttr).compareToIgnoreCase(sValue)!=0)  //sprawdzamy czy ma taki sam atrybut i wartosc
        			{
        				bCorrectAttr = false;
        				break;
        			}
        		}
        		
        		if (bCorrectAttr)   //jak ma ok to dodajemy element
        		{
        			// There is no deduplication: if one candidate is an ancestor of another, a
        			// shared descendant is added once per candidate.
        			vNewXMLElements.add(oEl);
        		}
        	}
    	}
    	
    	vXMLElements.clear();
    	// If nothing matched, the set is now empty, and every later tag in the query also matches
    	// nothing.
    	vXMLElements = vNewXMLElements;
    }
    
    
    public void endElement(String namespaceURL, String localName, String qName)
    {
    	
    	
    	// The index advances only when nothing was removed, because remove shifts the next element
    	// into slot i.
    	for (int i=0;i<vXMLElements.size();)  //trzeba w zwiazku z usuwaniem jeszcze czyta
    	{
	    	Element oEl =  vXMLElements.get(i);  //pobieramy z wektora przechowywanych juz elementow
	    	oEl = (Element) oEl.getParentNode(); //przypisujemy jego rodzica
	    	if (oEl==null) //jezeli nie ma rodzica to usuwamy element
	    	{
	    		vXMLElements.remove(i);
	    	}
	    	else
	    	{
		    	vXMLElements.set(i,oEl);
		    	i++;
	    	}
    	}
    	    	
    }
    
    public void characters(char[] ch, int start, int length) {

    	
    	for (int i=0;i<vXMLElements.size();)
    	{
	    	String sValue = "";
	    	for (int j=start;j<start+length;j++) //skladamy wartosc 
	    	{
	    		sValue += ch[j];
	    	}
	    	Element oEl = vXMLElements.get(i);
	    	
	    	if (oEl.getTextContent().compareToIgnoreCase(sValue)!=0) //jezeli element jej nie zawiera to znaczy ze nie pasuje
	    	{
	    		vXMLElements.remove(i);
	    	}
	    	else
	    		i++;
    	}
      
	}
    //*** koniec content Handlera
    
    
    
	
    private static Logger log = Logger.getLogger(Tools.class);
    
    
    //##############################################
    //###               Plus XML                 ###
    //##############################################
    /**niezaimplementowane, zawsze zwraca null
     * */
    public static String GetXMLTag(String sXMLFile,String sXMLTag)
    {
    	String sReturn = null;
    	
    	
    	
    	return sReturn;
    }
      
    /**niezaimplementowane, zawsze zwraca null
     * 
     * */
    public static String GetXMLAttribute(String sXMLFile,String sXMLTag,String sXMLAttribute)
    {
    	String sReturn = null;
    	
    	
    	return sReturn;
    }
    
    
    /**przeszukuje plik XML (sXMLFile) i szuka warotsci dla tagu sXMLTag
     * Dla kazdego znalezionego tagu zwraca wartosc jego pierwszego dziecka
     * Jezeli dany tag nie ma dzieci podrzednych zwraca dla niego pusty napis
     * */
    public Vector<String> GetXMLTags(String sXMLFile,String sXMLTag)
    {
    	log.debug("Starting GetXMLTags");
    	Vector<String> vValues = new Vector<String>();
    	
		try 
		{
			// Reset per call so results from an earlier search on this instance do not leak in.
			vXMLElements = new Vector<Element>();
			DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are not loaded, so parsing the file reads only
			// the file itself.
			dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder         db2 = dbf2.newDocumentBuilder();
			File fXML = new File(sXMLFile);
			
			oXMLDoc = db2.parse(fXML);
			
			// The file is fully loaded as DOM. The SAX pass then parses only the query string,
			// starting from the document element. For example, the query "<item type='a'>" keeps
			// every <item> whose type is "a" in any case.
			vXMLElements.add(oXMLDoc.getDocumentElement());
			
			
            //Create the sax parser 
            XMLReader parser = XMLReaderFactory.createXMLReader();
            //Set the ContentHandler
            parser.setContentHandler(this);
            //Set error handler
            parser.setErrorHandler(this);
            //Parse the file
            parser.parse(new InputSource(new StringReader(sXMLTag)));
    
        } catch (SAXParseException e)  //uwaga on nie wylapuje error jezeli nie ma morewszytkich wezlow koncowych
        {
        	// Results are gathered only here. The query is expected to end without its closing
        	// tags, so the SAX parse fails at end of input. A query that parses cleanly returns an
        	// empty vector.
        	for (int i=0;i<vXMLElements.size();i++)
        	{
        		Element oEl = vXMLElements.get(i);
        		Node oChldEl;
        		oChldEl = oEl.getFirstChild();
        		if (oChldEl!=null)
        		{
        			// A text first child gives its text. An element first child gives null,
        			// because DOM element nodes have no node value.
        			vValues.add(oChldEl.getNodeValue());
        			log.debug("Wartosc tagu: "+oChldEl.getNodeValue());
        		}
        		else
        		{
        			// One entry per matched element, so the result index lines up with the matched
        			// elements.
        			vValues.add("");
        			log.debug("Pusta wartosc tagu");
        		}
        	}

        }catch (Exception e) {
			// Any other failure, such as a missing file or a parser setup error, is logged and the
			// empty vector is returned.
			log.error(e.getLocalizedMessage(),e);
		}
		
		
    	return vValues;
    }
    
    /**przeszukuje plik XML (sXMLFile) i szuka tagow sXMLSiblingTag o wartosci sXMLSiblingValue,
     * a dla kazdego z nich zwraca wartosc tagu rodzenstwa sXMLReturnTag
     * 
     * */
    public Vector<String> GetXMLTagsFromSiblingTag(String sXMLFile,String sXMLSiblingTag, 
    												String sXMLSiblingValue, String sXMLReturnTag)
    {
    	log.debug("Starting GetXMLTags");
    	Vector<String> vValues = new Vector<String>();
    	
		try 
		{
			vXMLElements = new Vector<Element>();
			DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
			dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder         db2 = dbf2.newDocumentBuilder();
			File fXML = new File(sXMLFile);
			
			oXMLDoc = db2.parse(fXML);
			
			vXMLElements.add(oXMLDoc.getDocumentElement());
			
            //Create the sax parser 
            XMLReader parser = XMLReaderFactory.createXMLReader();
            //Set the ContentHandler
            parser.setContentHandler(this);
            //Set error handler
            parser.setErrorHandler(this);
            //Parse the file
            parser.parse(new InputSource(new StringReader(sXMLSiblingTag)));
    
        } catch (SAXParseException e)  //uwaga on nie wylapuje error jezeli nie ma morewszytkich wezlow koncowych
        {
        	for (int i=0;i<vXMLElements.size();i++)
        	{
        		Element oEl = vXMLElements.get(i);
        		Node oChldEl;
        		oChldEl = oEl.getFirstChild();
        		// The sibling value compares ignoring case. Elements that do not match add no
        		// entry, so the result can be shorter than the match set.
        		if (oChldEl!=null && oChldEl.getNodeValue()!=null && oChldEl.getNodeValue().compareToIgnoreCase(sXMLSiblingValue)==0) //jezeli dziecko ma dana wartosc
        		{
        			Element oParentNode = (Element) oEl.getParentNode(); //pobieramy rodzica
        			// Scanning the parent's children covers all siblings of the matched element,
        			// including itself.
        			Node oNode = oParentNode.getFirstChild();  //pobieramy dziecko dla niego znajdujemy to czego szukamy
        			boolean bFind = false;
        			while (oNode!=null&&!bFind)
        			{
        				
        				if (oNode.getNodeType()==Node.ELEMENT_NODE) //element wezla tylko szukamy
        				{
	        				if (oNode.getNodeName().compareToIgnoreCase(sXMLReturnTag)==0) //jezeli znajdujemy tag poszukiwany
	        				{
	        					// Only the first sibling whose name equals sXMLReturnTag (ignoring
	        					// case) is used.
	        					bFind = true;
	        					Node oReturnNode = oNode.getFirstChild(); //to bierzemy wartosc
	                			vValues.add(oReturnNode!=null ? oReturnNode.getNodeValue() : "");
	                			log.debug("Wartosc tagu: "+(oReturnNode!=null ? oReturnNode.getNodeValue() : ""));
	        				}
        				}
        				oNode = oNode.getNextSibling(); //przechodzimy do nastepnego
        			}
        			
        			if (!bFind)
        			{
	        			// A matched element with no such sibling still yields one empty entry.
	        			vValues.add("");
	        			log.debug("Pusta wartosc tagu");
        			}
        		}
        	}

        }catch (Exception e) {
			log.error(e.getLocalizedMessage(),e);
		}
		
		
    	return vValues;
    }
    
  
  
  /**przeszukuje plik XML (sXMLFile) i szuka warotsci atrybutu sXMLAttribute dla tagu sXMLTag
     * 
     * 
     * Strategia w niej przyjeta jest nastepujaca:
     * 1) wektor elementow zawiera pierwotnie glowny element
     * 2) dla kazdego tagu z sXMLTag wybieram elementy o tej nazwie i rownych atrybutach
     * 3) jak mamy juz wszytskie elementy to dla kazdego pobieram wartosc atrybutu
     *  
     * */
  public Vector<String> GetXMLAttributes(String sXMLFile,String sXMLTag,String sXMLAttribute)
    {
    	log.debug("Starting GetXMLAttributes");
    	Vector<String> vValues = new Vector<String>();
    	
		try 
		{
			vXMLElements = new Vector<Element>();
			DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
			dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder         db2 = dbf2.newDocumentBuilder();
			File fXML = new File(sXMLFile);
			
			oXMLDoc = db2.parse(fXML);
			
			vXMLElements.add(oXMLDoc.getDocumentElement());
			
			
            //Create the sax parser 
            XMLReader parser = XMLReaderFactory.createXMLReader();
            //Set the ContentHandler
            parser.setContentHandler(this);
            //Set error handler
            parser.setErrorHandler(this);
            //Parse the file
            parser.parse(new InputSource(new StringReader(sXMLTag)));
    
        } catch (SAXParseException e)  //uwaga on nie wylapuje error jezeli nie ma morewszytkich wezlow koncowych
        {
        	for (int i=0;i<vXMLElements.size();i++)
        	{
        		Element oEl = vXMLElements.get(i);
        		// A missing attribute reads as "" under DOM, so every matched element contributes
        		// one entry.
        		String sValue = oEl.getAttribute(sXMLAttribute);
        		if (sValue!=null)
        		{
        			vValues.add(sValue);
        			log.debug("Wartosc tagu: "+sValue);
        		}	

        	}

        }catch (Exception e) {
			log.error(e.getLocalizedMessage(),e);
		}
		
		
    	return vValues;
    }
    
  
}
