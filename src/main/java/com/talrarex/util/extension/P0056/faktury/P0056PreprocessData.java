/*
 * Prepares an invoice's activity data before later workflow steps. It resolves the registering
 * user's display name, works out how the process was created and defaults the currency. For
 * e-invoices it also assigns a document id from a yearly sequence, fills supplier data looked up
 * by tax number, shortens the invoice number, flags corrections and converts the net amount to
 * PLN. A binder number is then derived from whatever document id is present, and the single edited
 * context map is written back to both the activity and the process. Any failure is stored as a
 * process comment and rethrown.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056PreprocessData {

	public static Logger log = Logger.getLogger(P0056PreprocessData.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)	throws ClassNotFoundException, Exception 
	{
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		log.trace("P0056PreprocessData - processid: " + sProcessId + ", activityid: " + sActivityId);
		ActivityService as = ServiceFactory.getActivityService();
		ProcessService ps = ServiceFactory.getProcessService();
		DocumentFinder docf = FinderFactory.getDocumentFinder();
		try
		{
			//Pobieranie i edycja zmiennych procesowych, ktore dalej beda przetwarzane
			//getActivityContext
			Map<String, Object> activityContext = as.getActivityContext(sProcessId, sActivityId);
			String rejestrujacy_login = (String)activityContext.get("rejestrujacy_login");
			String rejestrujacy = "";
			// The logins "admin" and "SYSTEM" get no display name and are replaced by a fixed
			// login; any other login is resolved through Tools.GetRealUserName.
			if(rejestrujacy_login.compareTo("admin") != 0 && rejestrujacy_login.compareTo("SYSTEM") != 0)
			{
				rejestrujacy = Tools.GetRealUserName(rejestrujacy_login);
			}
			else
			{
				rejestrujacy_login = "<ROLEID>";
			}
			activityContext.put("rejestrujacy_login", rejestrujacy_login);
			activityContext.put("rejestrujacy", rejestrujacy);
			// The creation mode depends on attached documents and id_dokumentu: no documents gives
			// "ręczny", documents with an empty id give "efaktura", and documents with an id give
			// "automatyczny".
			List<WfDocument> processDocuments = docf.getDocumentsFromActivity(sProcessId, sActivityId);
			String sposob_utworzenia = "";
			if(processDocuments.size() == 0)
				sposob_utworzenia = "ręczny";
			else
			{
				String id_dokumentu = (String)activityContext.get("id_dokumentu");
				//pusty id_dokumentu przy dolaczonych dokumentach oznacza e-fakture
				if(id_dokumentu.compareTo("") == 0)
					sposob_utworzenia = "efaktura";
				else //proces utworzony automatycznie
					sposob_utworzenia = "automatyczny";
			}
			//ustawianie podstawowych danych procesu, ale ewentualnie moga byc one zmodyfikowane przez kolejne bloki kodu
			activityContext.put("sposob_utworzenia_procesu", sposob_utworzenia);
			String waluta = (String)activityContext.get("waluta");
			// A null or empty currency defaults to PLN and the default is written back, so the
			// code below never sees an empty currency.
			if(waluta == null || waluta.compareTo("") == 0)
			{
				waluta = "PLN";
				activityContext.put("waluta", waluta);
			}
			
			if(sposob_utworzenia.compareTo("efaktura") == 0)
			{
				DecimalFormat df = new DecimalFormat("00000");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				String rok = sdf.format(new Date());
				// Each calendar year uses its own sequence, named after the four-digit year. The
				// id is "E", then the year's last two digits, then the number padded to five
				// digits, so the value 42 gives "E" + yy + "00042", eight characters in all.
				long number = SequenceUtils.nextValue("seq_idfak_efak_".concat(rok));
				String id_faktury = "E".concat(rok.substring(2)).concat(df.format(number));
				activityContext.put("id_dokumentu", id_faktury);
				//wyciagniete dane dostawcy na podstawie numeru NIP dostawcy
				String nip_dostawcy = (String)activityContext.get("nip");
				if(nip_dostawcy.compareTo("") != 0)
				{
					//usuniecie spacji i myslnikow z numeru NIP
					nip_dostawcy = nip_dostawcy.trim().replace(" ", "").replace("-", "");
					List<Map<String, String>> results = IScalaSystemIntegration.getListContractor("", nip_dostawcy, "");
					// When several contractors match, each pass overwrites the same keys, so the
					// last match's values remain; with no match the earlier supplier fields and
					// the unnormalised NIP stay in the context.
					for(Map<String, String> oneResult : results)
					{
						activityContext.put("nip", nip_dostawcy);
						activityContext.put("nazwa_dostawcy", oneResult.get("nazwa_dostawcy"));
						activityContext.put("nr_dostawcy", oneResult.get("nr_dostawcy"));
						activityContext.put("adres_dostawcy", oneResult.get("adres_dostawcy"));
						activityContext.put("miasto", oneResult.get("miasto"));
						activityContext.put("nr_rachunku_bankowego", oneResult.get("nr_rachunku_bankowego"));
					}
				}
				String nr_faktury = (String)activityContext.get("nr_faktury");
				String nr_faktury_iscala = nr_faktury;
				// Only the nr_faktury_iscala copy is cut to at most 25 characters; nr_faktury
				// itself is left unchanged.
				if(nr_faktury_iscala.length() > 25)
					nr_faktury_iscala = nr_faktury_iscala.substring(0, 25);
				activityContext.put("nr_faktury_iscala", nr_faktury_iscala);
				log.debug("Nr faktury iscala: " + nr_faktury_iscala);
				String nr_faktury_korygowanej = ((String)activityContext.get("nr_faktury_korygowanej")).trim();
				activityContext.put("nr_faktury_korygowanej", nr_faktury_korygowanej);
				// A non-empty corrected-invoice number marks the document as a correcting invoice;
				// otherwise rodzaj_dokumentu keeps its earlier value.
				if(nr_faktury_korygowanej.compareTo("") != 0)
					activityContext.put("rodzaj_dokumentu", "Faktura korygująca");
				String data_wystawienia = (String)activityContext.get("data_wystawienia_faktury");
				Double kwota_netto_w_walucie = (Double)activityContext.get("kwota_netto_w_walucie");
				// The exchange rate and the PLN net amount are computed only when an issue date is
				// present, and the net amount is passed in its string form.
				if(data_wystawienia.compareTo("") != 0 && waluta.compareTo("") != 0)
				{
					Double kurs = P0056Tools.getCurrencyRateFromNbp(waluta, data_wystawienia);
					String sKwotaNetto = String.valueOf(kwota_netto_w_walucie);
					Double kwota_netto_w_pln = P0056Tools.calculateCurrencyValue(sKwotaNetto, kurs);
					activityContext.put("kurs_waluty", kurs);
					activityContext.put("kwota_netto_w_pln", kwota_netto_w_pln);
				}
					
			}
			
			// This step runs for every creation mode, so ids set before this step also get a
			// binder number.
			String invoiceId = (String)activityContext.get("id_dokumentu");
			if(invoiceId.compareTo("") != 0)
			{
				String binderNumber = "SEG/";
				// A ten-character id such as "ABC1234567" gives "SEG/ABC/12/", and an
				// eight-character e-invoice id gives "SEG/E/" plus its two year digits and "/".
				// Any other non-empty id stores an empty binder number, as does an e-invoice id
				// whose sequence value exceeded five digits.
				if(invoiceId.length() == 10)
					binderNumber += invoiceId.substring(0, 3) + "/" + invoiceId.substring(3, 5) + "/";
				else if(invoiceId.length() == 8 && invoiceId.startsWith("E"))
					binderNumber += invoiceId.substring(0, 1) + "/" + invoiceId.substring(1, 3) + "/";
				else
				{
					binderNumber = "";
				}
				activityContext.put("nr_segregatora", binderNumber);
			}
			
			//setActivityContext
			as.setActivityContext(sProcessId, sActivityId, activityContext);
			// The same map is saved to the activity and then to the process, so both hold the
			// edited values.
			ps.setProcessContext(sProcessId, activityContext);
			
			log.trace("P0056PreprocessData finished - processid: " + sProcessId + ", activityid: " + sActivityId);
		}
		catch(Exception e)
		{
			// The exception message is saved as a comment on this activity under the "admin" user
			// with the current time, and the exception is then rethrown to the caller.
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(sProcessId,sActivityId,"admin",e.getMessage(),lTime);
			CommentDAO.addComment(ctComment);
			throw e;
		}
	}
	
}
