package com.talrarex.util.DocsMerger;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Merges archived files into one PDF, in the order given: each page of a PDF file, and each image
 * file on a page of its own size. A file of another kind is left out (and logged).
 */
public class DocsMerger
{
	public static Logger log = Logger.getLogger(DocsMerger.class);

	public static void merge(List<Long> fileIds, OutputStream out) throws IOException
	{
		FileService fileService = ServiceFactory.getFileService();
		Document document = new Document();
		try
		{
			PdfWriter writer = PdfWriter.getInstance(document, out);
			for (Long fileId : fileIds)
			{
				byte[] content;
				try (InputStream in = fileService.getFileInputStream(fileId))
				{
					content = in.readAllBytes();
				}
				if (fileService.getFile(fileId).getFileName().toLowerCase().endsWith(".pdf"))
				{
					PdfReader reader = new PdfReader(content);
					for (int page = 1; page <= reader.getNumberOfPages(); page++)
					{
						newPage(document, reader.getPageSize(page));
						writer.getDirectContent().addTemplate(writer.getImportedPage(reader, page), 0, 0);
					}
					continue;
				}
				Image image;
				try
				{
					image = Image.getInstance(content);
				}
				catch (IOException | RuntimeException e)
				{
					log.warn("The file " + fileId + " is neither a PDF nor an image: left out of the merged documents");
					continue;
				}
				document.setMargins(0, 0, 0, 0);
				newPage(document, new Rectangle(image.getScaledWidth(), image.getScaledHeight()));
				image.setAbsolutePosition(0, 0);
				document.add(image);
			}
			if (!document.isOpen())
			{
				document.open();
				writer.setPageEmpty(false);
			}
			document.close();
		}
		catch (DocumentException e)
		{
			throw new IOException(e);
		}
	}

	/** A page of the size: the first opens the document with it. */
	private static void newPage(Document document, Rectangle size)
	{
		document.setPageSize(size);
		if (document.isOpen())
		{
			document.newPage();
		}
		else
		{
			document.open();
		}
	}
}
