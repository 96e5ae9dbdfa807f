/*
 * Builds MIME mails, converts them to PDF files with MailToPdfConverterImpl and reads the text
 * back to check what the PDF holds. The first mail nests an HTML body and an inline image, linked
 * by content id, in a related multipart; that multipart sits beside an XML attachment in a mixed
 * multipart. The second mail is plain text. It is converted once with a template path that does
 * not exist and once with an output directory that does not exist. JUnit's temporary directory
 * serves as the output directory for the PDFs.
 */
package com.talrarex.PlusEFaktura.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailToPdfConverterImplTest {

	/**
	 * JUnit fills this field with a fresh directory for each test and removes the directory
	 * afterwards.
	 */
	@TempDir
	Path dir;

	private MimeMessage mail() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("dostawca@example.com"));
		message.setRecipients(Message.RecipientType.TO, "faktury@example.com");
		message.setRecipients(Message.RecipientType.CC, "ksiegowosc@example.com");
		message.setSubject("Faktura FV 12/2024");
		message.setSentDate(new java.util.Date(1700000000000L));

		// The related multipart keeps the HTML together with the image its cid: link names. It is
		// wrapped in a body part so that it can be placed inside the mixed multipart.
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<html><body><p>Prosimy o zaplate za <b>fakture 12</b>.</p><img src=\"cid:logo1\"></body></html>", "text/html; charset=UTF-8");
		related.addBodyPart(html);
		MimeBodyPart image = new MimeBodyPart();
		// a 1x1 PNG
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		image.setDataHandler(new DataHandler(new ByteArrayDataSource(png, "image/png")));
		// Per MIME, the Content-ID header carries angle brackets, while the HTML refers to the
		// same id as cid:logo1 without them.
		image.setContentID("<logo1>");
		image.setDisposition(Part.INLINE);
		related.addBodyPart(image);
		MimeBodyPart relatedPart = new MimeBodyPart();
		relatedPart.setContent(related);

		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(relatedPart);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource("<faktura/>".getBytes(), "application/xml")));
		attachment.setFileName("faktura-12.xml");
		attachment.setDisposition(Part.ATTACHMENT);
		mixed.addBodyPart(attachment);
		message.setContent(mixed);
		// saveChanges updates the headers to match the content set above before the message goes
		// to the converter.
		message.saveChanges();
		return message;
	}

	@Test
	void mailWithHtmlBodyAndAttachmentBecomesPdf() throws Exception {
		AdditionalOptions options = new AdditionalOptions();
		options.setDirPathForTempFile(dir.toString());

		// The PDF is expected to show the subject, the sender, the CC address, the attachment's
		// file name and the text of the HTML body.
		File pdf = new MailToPdfConverterImpl().convert(mail(), options);

		String text = text(pdf);
		assertTrue(text.contains("Faktura FV 12/2024"), text);
		assertTrue(text.contains("dostawca@example.com"), text);
		assertTrue(text.contains("ksiegowosc@example.com"), text);
		assertTrue(text.contains("faktura-12.xml"), text);
		assertTrue(text.contains("fakture 12"), text);
		// The PDF must contain no "${", so no template placeholder may be left unfilled.
		assertTrue(!text.contains("${"), text);
	}

	@Test
	void plainMailKeepsItsLinesAndAMissingOutputDirectoryGivesNoFile() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("a@example.com"));
		message.setSubject("Zapytanie");
		// The CRLF and the "&" check that the line break comes out as a plain "\n" in the
		// extracted text and that the ampersand is not escaped.
		message.setText("pierwsza linia\r\ndruga & linia");
		message.saveChanges();
		AdditionalOptions options = new AdditionalOptions();
		// This template file is never created in the temporary directory, yet the conversion is
		// still expected to produce a PDF.
		options.setMailAsPdfTemplatePath(dir.resolve("missing.docx").toString());
		options.setDirPathForTempFile(dir.toString());

		String text = text(new MailToPdfConverterImpl().convert(message, options));
		assertTrue(text.contains("pierwsza linia\ndruga & linia"), text);

		// When the output directory does not exist, convert returns null instead of throwing.
		options.setDirPathForTempFile(dir.resolve("no/such/dir").toString());
		assertNull(new MailToPdfConverterImpl().convert(message, options));
	}

	/**
	 * PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive. The
	 * page texts are joined without a separator.
	 */
	private static String text(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));
		}
		reader.close();
		return text.toString();
	}
}
