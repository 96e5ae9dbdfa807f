/*
 * Renders a mail Message as a PDF file by filling a DOCX template. convert builds an Email from
 * the message, loads the template, fills it and exports it to a randomly named PDF file. The order
 * matters because filling changes the loaded WordprocessingMLPackage in place, and the PDF export
 * then reads that package. Filling first replaces the paragraphs holding the contents placeholder
 * with the message's HTML body converted to WordprocessingML, with inline images embedded as data
 * URIs. It then replaces ${name} placeholders in the main part and in each section's default
 * header and footer, using values from a MailToPdfMapping.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.Docx4J;
import org.docx4j.convert.in.xhtml.XHTMLImporter;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.model.datastorage.migration.VariablePrepare;
import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.ProofErr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.springframework.core.io.ClassPathResource;
import org.w3c.tidy.Tidy;

public class MailToPdfConverterImpl implements MailToPdfConverter {

	public static Logger log = Logger.getLogger(MailToPdfConverterImpl.class);

	/**
	 * Wewnętrzna ścieżka do szablonu konwertowanego e-maila
	 */
	private static final String DEFAULT_TEMPLATE_PATH = "com/talrarex/PlusEFaktura/util/template/mail-as-pdf.docx";

	/**
	 * Typ zawartosci czesci HTML wiadomosci
	 */
	private static final String HTML_CONTENT_TYPE = "text/html";

	/**
	 * Prefix wykrywanych plikow obrazow (inline) w wiadomosci
	 */
	private static final String IMAGE_CONTENT_TYPE_PREFIX = "image";

	/**
	 * Separator uzywany do zlaczania listy zalacznikow
	 */
	private static final String JOINER = "; ";

	/**
	 * Encja XML do konwersji na nową linie
	 */
	private static final String NEW_LINE = "</w:t><w:br></w:br><w:t>";

	/**
	 * xPath - definicja wraz z namespace
	 */
	private static final String PROOF_ERR_X_PATH = "//w:proofErr";

	/**
	 * Postfix nazwy pliku z rozszerzeniem
	 */
	private static final String FILE_NAME_EXTENSION_POSTFIX = ".pdf";


	/**
	 * Any exception from any step is only logged, so the method returns null instead of a file;
	 * callers must check for null before using the result.
	 */
	@Override
	public File convert(Message message, AdditionalOptions additionalOptions) {
		File result = null;

		try {
			final Email email = buildEmail(message);

			final WordprocessingMLPackage mlPackage
					= getDocxTemplate(additionalOptions);

			fillTemplate(email, mlPackage, additionalOptions);

			result = convertToPdf(mlPackage, additionalOptions);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * A new EmailBuilderImpl is created on each call, so no builder state is shared between
	 * converted messages.
	 */
	private Email buildEmail(Message message)
			throws MessagingException, IOException {

		final EmailBuilder builder = new EmailBuilderImpl();
		return builder.build(message);
	}

	/**
	 * Pobranie szablonu
	 *
	 * <pre><b>
	 * Jezeli w dodatkowych argumentach przekazano sciezke do istniejacego
	 * pliku szablonu - to zostanie on uzyty. W przeciwnym przypadku uzyty
	 * zostanie szablon domyslny z classpath.
	 * </b></pre>
	 */
	private WordprocessingMLPackage getDocxTemplate(
			AdditionalOptions additionalOptions)
			throws Docx4JException, IOException {

		WordprocessingMLPackage result;

		String templatePath = additionalOptions.getMailAsPdfTemplatePath();
		File file = new File(templatePath);
		// A configured template is used only when the file exists on disk; a path that does not
		// exist falls back to the classpath template instead of failing.
		if (file.exists()) {
			result = WordprocessingMLPackage.load(file);
		} else {
			ClassPathResource resource = new ClassPathResource(DEFAULT_TEMPLATE_PATH);
			result = WordprocessingMLPackage.load(resource.getInputStream());
		}

		return result;
	}

	private void fillTemplate(Email email,
							  WordprocessingMLPackage mlPackage, AdditionalOptions additionalOptions)
			throws Exception {

		// Prepares the main part before anything searches it, so that placeholders split across
		// several runs are merged into one run. Without this step, neither the XPath in
		// getContentsNodes nor variableReplace can find them.
		VariablePrepare.prepare(mlPackage);

		// The HTML import runs before variable replacement so that the contents paragraph is
		// replaced by the HTML body. When no import happens, for example because there is no HTML
		// part or no matching paragraph, variableReplace fills ${contents} with the CONTENTS value
		// from buildMappings instead.
		setXhtmlContents(email, mlPackage);

		final MailToPdfMapping mappings = buildMappings(email);
		final MainDocumentPart documentPart = mlPackage.getMainDocumentPart();
		replaceVariables(mappings, documentPart);

		final List<SectionWrapper> sections
				= mlPackage.getDocumentModel().getSections();

		// Headers and footers are separate parts that the main-part preparation does not cover.
		// Each one therefore gets its own proofErr cleanup, run merge and replacement. Only the
		// default header and footer of each section are processed here.
		if (CollectionUtils.isNotEmpty(sections)) {
			for (SectionWrapper sectionWrapper : sections) {

				HeaderFooterPolicy headerFooterPolicy
						= sectionWrapper.getHeaderFooterPolicy();

				if (headerFooterPolicy != null) {
					HeaderPart header = headerFooterPolicy.getDefaultHeader();
					FooterPart footer = headerFooterPolicy.getDefaultFooter();

					if (header != null) {
						prepareVariables(header);
						replaceVariables(mappings, header);
					}

					if (footer != null) {
						prepareVariables(footer);
						replaceVariables(mappings, footer);
					}
				}
			}
		}

	}

	/**
	 * Pobiera z wiadomosci czesc HTML oraz z szablonu paragrafy zawierajace
	 * zmienna zawartosci. Nastepnie przetwarza HTML (wraz z obrazami inline)
	 * przez {@link XHTMLImporterImpl} i wstawia wynik w miejsce tych
	 * paragrafow.
	 */
	private void setXhtmlContents(Email email,
								  WordprocessingMLPackage mlPackage) {
		// Errors here are logged and swallowed. A broken HTML body therefore leaves the
		// placeholder paragraph for the text replacement that follows.
		try {
			EmailPart htmlPart = getHtmlPart(email);
			List<Object> contentsNodes = getContentsNodes(mlPackage);

			if (htmlPart != null
					&& CollectionUtils.isNotEmpty(contentsNodes)) {

				String html = getTidiedHtmlFromPart(htmlPart);

				List<EmailPart> images = getImagePart(email);
				// Each reference such as cid:<content id> in the HTML is replaced textually with a
				// data URI. The importer can then embed the image without resolving MIME parts.
				for (EmailPart image : images) {

					String inlineImage = buildInlineImage(image);
					String cid = buildCid(image);

					html = StringUtils.replace(html, cid, inlineImage);
				}

				final XHTMLImporter xhtmlImporter
						= new XHTMLImporterImpl(mlPackage);
				final List<Object> list = xhtmlImporter.convert(html, null);

				if (CollectionUtils.isNotEmpty(list)) {

					// Each placeholder paragraph is removed, and the imported nodes are inserted
					// in order at its former index, so the body appears exactly where the
					// placeholder stood.
					for (Object content : contentsNodes) {
						if (content instanceof P) {
							final P paragraph = (P) content;
							final Object parent = paragraph.getParent();

							// A paragraph's parent may be a ContentAccessor or a plain list, so
							// both cases are handled; a paragraph with any other kind of parent is
							// left in place.
							if (parent instanceof ContentAccessor) {
								final ContentAccessor accessor = (ContentAccessor) parent;
								int index = accessor.getContent().indexOf(content);
								accessor.getContent().remove(index);

								for (Object node : list) {
									// The index advances after each insert so the nodes keep their
									// imported order. For example, after removing at index 4 and
									// inserting A and B, A sits at 4 and B at 5.
									accessor.getContent().add(index, node);
									index++;
								}
							} else if (parent instanceof List) {
								final List<Object> items = (List<Object>) parent;
								int index = items.indexOf(paragraph);
								items.remove(index);

								for (Object node : list) {
									items.add(index, node);
									index++;
								}
							}
						}
					}

				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the first part that is not an attachment and whose content type equals text/html,
	 * ignoring case, or null when there is none. The comparison is exact, so a content type that
	 * carries parameters would not match.
	 */
	private EmailPart getHtmlPart(Email email) {
		if (CollectionUtils.isNotEmpty(email.getParts())) {
			for (EmailPart emailPart : email.getParts()) {
				if (!StringUtils.equalsIgnoreCase(
						emailPart.getDisposition(), "attachment")) {
					if (StringUtils.equalsIgnoreCase(
							emailPart.getContentType(), HTML_CONTENT_TYPE)) {
						return emailPart;
					}
				}
			}
		}

		return null;
	}

	private List<Object> getContentsNodes(WordprocessingMLPackage mlPackage)
			throws JAXBException, XPathBinderAssociationIsPartialException {

		// Builds //w:p[w:r[w:t[contains(text(),'${contents}')]]], which selects paragraphs with a
		// run whose text contains the contents placeholder.
		final String contentsVariableXpath = new StringBuilder("//w:p[")
				.append("w:r[")
				.append("w:t[contains(text(),'${")
				.append(MessageProperty.CONTENTS.getName())
				.append("}')]]]")
				.toString();

		MainDocumentPart mainDoc = mlPackage.getMainDocumentPart();
		// Passing true refreshes the XML view before the query runs, so that the runs merged by
		// VariablePrepare are the ones searched.
		return mainDoc.getJAXBNodesViaXPath(contentsVariableXpath, true);
	}

	private String getTidiedHtmlFromPart(EmailPart emailPart) {

		Properties props = new Properties();
		// Declares HTML5 block elements to Tidy so that it accepts them as block tags rather than
		// treating them as unknown elements.
		props.setProperty("new-blocklevel-tags",
				"article aside bdi details dialog figcaption figure "
						+ "footer header hgroup main mark menuitem meter "
						+ "nav progress rp rt ruby section summary time wbr");
		
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		
		Tidy tidy = new Tidy();
		// Tidy must emit XHTML because the XHTML importer needs well-formed markup.
		tidy.setXHTML(true);
		tidy.setShowWarnings(false);
		tidy.setCharEncoding(3);
		tidy.setConfigurationFromProps(props);
		tidy.parse(emailPart.getInputStream(), ba);
		byte[] xml = ba.toByteArray();
		
		return new String(xml, Charset.forName("UTF-8"));
	}

	/**
	 * Collects every part that is not an attachment and whose content type starts with "image",
	 * such as image/png. When the email has no parts, the result is an empty list, never null.
	 */
	private List<EmailPart> getImagePart(Email email) {
		final List<EmailPart> result = new ArrayList<EmailPart>();
		if (CollectionUtils.isNotEmpty(email.getParts())) {

			for (EmailPart part : email.getParts()) {

				if (!StringUtils.equalsIgnoreCase(
						part.getDisposition(), "attachment")) {
					if (StringUtils.startsWith(
							part.getContentType(), IMAGE_CONTENT_TYPE_PREFIX)) {
						result.add(part);
					}
				}
			}

			return result;
		}

		return result;
	}

	/**
	 * Reads the whole part into memory and returns data:<content type>;base64,<data>. Passing
	 * false disables chunking, so the Base64 text has no line breaks that would break the URI.
	 */
	private String buildInlineImage(EmailPart emailPart) throws IOException {

		byte[] ba = IOUtils.toByteArray(emailPart.getInputStream());
		byte[] encodedImage = Base64.encodeBase64(ba, false);

		String imageAsString = new String(encodedImage, Charset.forName("UTF-8"));

		final StringBuilder sb = new StringBuilder();
		sb.append("data:");
		sb.append(emailPart.getContentType());
		sb.append(";base64,");
		sb.append(imageAsString);

		return sb.toString();
	}

	/**
	 * Returns cid: followed by the content id. A null content id gives the text "cid:null".
	 */
	private String buildCid(EmailPart emailPart) {
		final StringBuilder sb = new StringBuilder();
		sb.append("cid:");
		sb.append(emailPart.getContentId());

		return sb.toString();
	}

	/**
	 * Przelicza wczytana wiadomosc na mape. Chodzi o zamianę kluczy na
	 * wartości
	 * w szablonie. W kilku przypadkach wprowadza dodatkową obrobkę
	 * wartości - linie poniżej.
	 * <p>Select contents - zastepuje znaki nowe linii lamaniem linii
	 * w dokumencie docelowym
	 */
	private MailToPdfMapping buildMappings(Email email)
			throws MessagingException, IOException {

		// Text values are XML-escaped because variableReplace inserts them into the document XML;
		// the two dates are inserted unescaped. Attachment names appear twice: joined by "; " for
		// single-line use, and joined by newlines for a list in which each newline becomes a Word
		// line break.
		final MailToPdfMapping mappings = new MailToPdfMapping();

		// subject
		mappings.addValue(MessageProperty.SUBJECT,
				formatValueForXml(email.getSubject()));

		// from
		mappings.addValue(MessageProperty.FROM,
				formatValueForXml(email.getFrom()));

		// to
		mappings.addValue(MessageProperty.TO,
				formatValueForXml(email.getTo()));
		// cc
		mappings.addValue(MessageProperty.CC,
				formatValueForXml(email.getCc()));

		// bcc
		mappings.addValue(MessageProperty.BCC,
				formatValueForXml(email.getBcc()));

		// recipients
		mappings.addValue(MessageProperty.RECIPIENTS,
				formatValueForXml(email.getRecipients()));

		// sent date
		mappings.addValue(MessageProperty.SENT_DATE,
				email.getSentDate());

		// received date
		mappings.addValue(MessageProperty.RECEIVED_DATE,
				email.getReceivedDate());

		// contents
		mappings.addValue(MessageProperty.CONTENTS,
				formatContentsForXml(email.getContents()));

		// attachments
		mappings.addValue(MessageProperty.ATTACHMENTS,
				formatValueForXml(StringUtils.join(email.getAttachments(), JOINER)));

		// attachments list
		mappings.addValue(MessageProperty.ATTACHMENTS_LIST,
				formatContentsForXml(StringUtils.join(email.getAttachments(), "\n")));

		return mappings;
	}

	/**
	 * Escapes XML special characters such as &, < and >; a null input stays null.
	 */
	private String formatValueForXml(String in) {
		return StringEscapeUtils.escapeXml(in);
	}

	/**
	 * Escaping must come first, because escaping afterwards would turn the inserted break tags
	 * into literal text. For example, "a\r\nb" becomes a</w:t><w:br></w:br><w:t>b, which closes
	 * the run text, adds a break and reopens the text.
	 */
	private String formatContentsForXml(String in) {

		String result = formatValueForXml(in);

		result = StringUtils.replace(result, "\r", "");
		result = StringUtils.replace(result, "\n", NEW_LINE);

		return result;
	}

	/**
	 * Replaces each ${key} placeholder in the given part with the matching value from the mapping;
	 * the keys are the MessageProperty names.
	 */
	private <T> void replaceVariables(MailToPdfMapping mapping,
									  JaxbXmlPart<T> mainDocPart) throws JAXBException, Docx4JException {
		mainDocPart.variableReplace(mapping);
	}

	/**
	 * Spell and grammar markers are removed first, since they can sit between the runs of a single
	 * placeholder and block the merge. The paragraph walk then merges runs the same way
	 * VariablePrepare does for the main part.
	 */
	private <T> void prepareVariables(JaxbXmlPartXPathAware<T> part)
			throws Exception {

		// usuwanie elementow "proofErr"
		List<Object> proofErrElements
				= part.getJAXBNodesViaXPath(PROOF_ERR_X_PATH, true);

		if (CollectionUtils.isNotEmpty(proofErrElements)) {
			for (Object item : proofErrElements) {
				if (item instanceof ProofErr) {
					final ProofErr proofErr = (ProofErr) item;
					removeItselfFromParent(proofErr);
				}
			}
		}

		// przygotowanie zmiennych zagniezdzonych w paragrafach
		walkElementsByParagraph(part);
	}

	/**
	 * Przechodzi po elementach czesci wizytorem paragrafow
	 * z {@link VariablePrepare}.
	 */
	private <T> void walkElementsByParagraph(
			JaxbXmlPartXPathAware<T> part) {

		final SingleTraversalUtilVisitorCallback callback = new SingleTraversalUtilVisitorCallback(
				new VariablePrepare.TraversalUtilParagraphVisitor());

		callback.walkJAXBElements(part);
	}

	/**
	 * Returns true only when the item was removed; an item whose parent is not a ContentAccessor
	 * stays in place.
	 */
	private boolean removeItselfFromParent(Child item) {

		final Object parent = item.getParent();
		if (parent instanceof ContentAccessor) {
			final ContentAccessor accessor = (ContentAccessor) parent;
			return accessor.getContent().remove(item);
		}

		return false;
	}

	/**
	 * The output stream is closed in finally, so the file handle is released even when the export
	 * throws.
	 */
	private File convertToPdf(WordprocessingMLPackage mlPackage,
							  AdditionalOptions additionalOptions) throws Exception {
		OutputStream os = null;

		try {

			// brakujace czcionki mapowane na najbardziej zblizone
			Mapper fontMapper = new BestMatchingMapper();
			mlPackage.setFontMapper(fontMapper);

			String renderPath = buildOutputPath(additionalOptions);
			os = new FileOutputStream(renderPath);

			FOSettings foSettings = buildConversionSettings(mlPackage);
			Docx4J.toFO(foSettings, os, 1);

			// The File is returned only after the export has finished without an exception; an
			// exception propagates to convert, which then returns null.
			return new File(renderPath);

		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Builds <temp dir><separator><random number>.pdf; for example, "/tmp" and 123456789 give
	 * "/tmp/123456789.pdf".
	 */
	private String buildOutputPath(AdditionalOptions additionalOptions) {
		final StringBuilder sb = new StringBuilder();
		sb.append(additionalOptions.getDirPathForTempFile());
		sb.append(File.separator);
		sb.append(generateRandomFileName());
		sb.append(FILE_NAME_EXTENSION_POSTFIX);

		return sb.toString();
	}

	/**
	 * The name is the decimal form of the absolute value of a random long, produced by a new
	 * SecureRandom on each call.
	 */
	private String generateRandomFileName() {
		SecureRandom random = new SecureRandom();
		long nextLong = Math.abs(random.nextLong());

		return String.valueOf(nextLong);
	}

	private FOSettings buildConversionSettings(
			WordprocessingMLPackage mlPackage) {

		// The FO settings carry the package, which Docx4J.toFO renders.
		final FOSettings result = Docx4J.createFOSettings();
		result.setWmlPackage(mlPackage);
		return result;
	}
}
