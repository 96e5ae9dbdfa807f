/*
 * Runs a Lucene search for a signed-in user. search turns the phrase into analyzed words and
 * queries the index of each selected document class in turn, and each hit's stored document goes
 * into one list that the page receives as alDocuments. An IOException stops the search, but the
 * page is still shown with the hits gathered so far and the error message.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.FullTextSearchForm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The full-text search's results: the index entries (file, document and class ids, file name) of
 * the chosen document classes whose content or index values hold the phrase's words, all of them
 * in that order when the search is exact, else any of them.
 */
public class FullTextSearchResultAction extends Action
{
	public static Logger log = Logger.getLogger(FullTextSearchResultAction.class);

	/**
	 * This is the cap on hits per class index, not in total: with three selected classes, the list
	 * can hold up to 3000 documents.
	 */
	private static final int MAX_RESULTS = 1000;

	/** Where the search was started from (e.g. "fts"), put in the request for the page. */
	private String source;

	public void setSource(String source)
	{
		this.source = source;
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		// getSession(false) creates no session, so a visitor without one is sent to welcome
		// instead of being given an empty search.
		if (session == null || session.getAttribute("username") == null || form == null)
		{
			return mapping.findForward("welcome");
		}
		FullTextSearchForm searchForm = (FullTextSearchForm) form;
		List<Document> documents = new ArrayList<Document>();
		try
		{
			search(searchForm, documents);
		}
		catch (IOException e)
		{
			log.error("Full-text search failed", e);
			request.setAttribute("messageType", "error");
			request.setAttribute("message", e.getMessage());
		}
		request.setAttribute("source", source);
		request.setAttribute("alDocuments", documents);
		return mapping.findForward("showFullTextSearchResult");
	}

	private static void search(FullTextSearchForm searchForm, List<Document> documents) throws IOException
	{
		List<String> words = words(searchForm.getFraza());
		// A phrase that has no words after analysis (null, blank or only punctuation), or a form
		// with no selected classes, leaves the list empty.
		if (!words.isEmpty() && searchForm.getWybrane_klasy() != null)
		{
			for (String docClassId : searchForm.getWybrane_klasy())
			{
				DocumentClass dc = ServiceFactory.getDocumentClassService().get(Long.valueOf(docClassId));
				// A class that is unknown, has no index path, or whose path is not a non-empty
				// directory is skipped, so DirectoryReader.open is never tried on it.
				File indexDir = dc == null || dc.getIndexPath() == null ? null : new File(dc.getIndexPath());
				if (indexDir == null || !indexDir.isDirectory() || indexDir.list().length == 0)
				{
					continue;
				}
				BooleanQuery.Builder query = new BooleanQuery.Builder();
				// Both field queries are SHOULD clauses, so a document matches when either its
				// contents or its indexes field matches. A non-null getDokladnie makes both
				// queries exact.
				query.add(query("contents", words, searchForm.getDokladnie() != null), BooleanClause.Occur.SHOULD);
				query.add(query("indexes", words, searchForm.getDokladnie() != null), BooleanClause.Occur.SHOULD);
				try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir.getAbsolutePath()))))
				{
					IndexSearcher searcher = new IndexSearcher(reader);
					// Within one class, hits come in descending score order. Each later class's
					// hits are appended after the earlier ones, not merged with them by score.
					for (ScoreDoc hit : searcher.search(query.build(), MAX_RESULTS).scoreDocs)
					{
						documents.add(searcher.doc(hit.doc));
					}
				}
			}
		}
	}

	private static Query query(String field, List<String> words, boolean exact)
	{
		if (exact)
		{
			// Here the words must stand next to each other and in this order, e.g. "annual report"
			// does not match "report annual".
			return new PhraseQuery(field, words.toArray(new String[0]));
		}
		BooleanQuery.Builder any = new BooleanQuery.Builder();
		for (String word : words)
		{
			// Each word is an optional clause, so one matching word is enough, and documents
			// matching more words score higher.
			any.add(new TermQuery(new Term(field, word)), BooleanClause.Occur.SHOULD);
		}
		return any.build();
	}

	/** The phrase's words as the index holds them (the analyzer of the index's text fields). */
	private static List<String> words(String phrase) throws IOException
	{
		List<String> words = new ArrayList<String>();
		if (phrase == null)
		{
			return words;
		}
		// StandardAnalyzer splits on word boundaries and lowercases, so "Annual-Report" gives
		// [annual, report]. The analyzer and the stream are both closed by try-with-resources.
		try (Analyzer analyzer = new StandardAnalyzer(); TokenStream tokens = analyzer.tokenStream("contents", phrase))
		{
			CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
			// The TokenStream contract requires reset before the first incrementToken and end
			// after the last one; without reset, the stream throws IllegalStateException.
			tokens.reset();
			while (tokens.incrementToken())
			{
				words.add(term.toString());
			}
			tokens.end();
		}
		return words;
	}
}
