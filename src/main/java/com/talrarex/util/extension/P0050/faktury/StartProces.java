/*
 * Runs as an automatic workflow step that marks an invoice process as a duplicate when other
 * "proces_faktur" processes carry the same nr_barcode index. It reads the process context through
 * the Shark transaction and looks up processes by the barcode. For each match other than the
 * current process, it appends that process's "identyfikator" index to a comment. When at least one
 * other process matches, it sets "duplikat" to "TAK" in the context and attaches the comment to
 * the current activity. The context is then written back, and any failure is logged and rethrown
 * unchecked.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class StartProces
{
	public static Logger log = Logger.getLogger(StartProces.class);
	
	/**
	 * Prefix of the duplicate comment; the identifiers of the other processes follow it, separated
	 * by commas.
	 */
	public static String commentForRepeatBarcode = "Dla tego numeru barcode został już wcześniej dodany document w systemie PlusWorkflow, dla identfikatora procesu: ";
	
	@SuppressWarnings({ "unchecked", "rawtypes", "static-access" })
	public static void execute(AppParameter app_Transaction, AppParameter app_ProceId, AppParameter app_ActivityId)
	{
		log.debug("****** StartProces void execute ******");
		
		SharkTransaction st = (SharkTransaction) app_Transaction.the_value;
		String sProcessId = (String)app_ProceId.the_value;
		String sActivityId = (String)app_ActivityId.the_value;
		
		Map<String,Object> mProcessMap =  null;
		
		try
		{
			
			mProcessMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);
		
			String nrBarcode = (String)mProcessMap.get("nr_barcode");
			
			com.valdador.pwfl.workflow.process.ProcessFinder processFinder = FinderFactory.getProcessFinder();
			
			//jeżeli podano numer barcode
			if(nrBarcode != null && ! nrBarcode.isEmpty())
			{
				Map<String, Object> indexes = new HashMap<String, Object>();
				indexes.put("nr_barcode", nrBarcode);
				// The result can include the current process itself once it is indexed, which is
				// why each match is checked against sProcessId below.
				List<com.valdador.pwfl.workflow.process.Process> processWithTheSameBarcode = processFinder.findByIndexes("proces_faktur", indexes);
				
				//jeżeli takie dokumenty istnieją, to ....
				if(processWithTheSameBarcode != null && processWithTheSameBarcode.size() > 0)
				{
					String sComment = new String();
					for(com.valdador.pwfl.workflow.process.Process process : processWithTheSameBarcode)
					{
						// Skipping the current process keeps it from reporting itself; for
						// example, matches [current, A, B] give the prefix followed by "A, B".
						if ( !sProcessId.equals(process.getProcessId())  )
						{
							// An empty comment means this is the first foreign match, so only then
							// is the prefix used and the duplikat flag set.
							if(sComment.isEmpty())
							{
								sComment = commentForRepeatBarcode + (String)process.getIndexValue("identyfikator");
								mProcessMap.put("duplikat", "TAK");
							}
							else
							{
								sComment = sComment + ", " + (String)process.getIndexValue("identyfikator");
							}
						}
					}
					
					//Komentarz tylko gdy znaleziono inne procesy z tym barcode
					if (!sComment.isEmpty())
					{
						CommentService commentService = ServiceFactory.getCommentService();
						Date date = new Date();
						//Dodaje komentarz do zadnia
						Comment comment = new Comment();
						comment.setActivityId(sActivityId);
						comment.setComment(sComment);
						comment.setProcessId(sProcessId);
						// The timestamp is stored in epoch milliseconds.
						comment.setTimestamp(date.getTime());
						comment.setUserId("admin");
						commentService.createComment(comment);
					}
				}
			}
			
			// This runs on every successful path, even with no barcode; the duplikat flag only
			// reaches the process through this write.
			SharkClientFunctions.setProcessContextMap(st, sProcessId, mProcessMap);
		}
		catch(Exception ex)
		{
			log.error("Nie powiodło się wykonanie zadania automatycznego start process", ex);
			// The exception is rethrown unchecked because execute declares no checked exceptions,
			// and it is logged with its stack trace first.
			throw new RuntimeException(ex);
		}
	}
	
	
}
