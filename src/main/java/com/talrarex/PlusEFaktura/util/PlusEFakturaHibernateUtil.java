/*
 * Holds a lazily built Hibernate SessionFactory for the module and one Session per thread.
 * rebuildSessionFactory reads PlusEFakturaHibernate.cfg.xml from the running JAR or from the class
 * root directory. It overwrites the file's dialect property with the dialect reported by
 * HibernateUtil and configures Hibernate from that DOM. When no dialect, path or document is
 * available, it configures Hibernate from the file name unchanged. getSessionFactory and
 * getSession build the factory on first use or after initSessionFactory drops it, and closeSession
 * closes and clears the calling thread's session.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.database.hibernate.HibernateUtil;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlusEFakturaHibernateUtil {

	public static Logger log = Logger.getLogger(PlusEFakturaHibernateUtil.class);

	private static String PLUS_EFaktura_HIBERNATE = "PlusEFakturaHibernate.cfg.xml"; //$NON-NLS-1$
	/**
	 * Replaced with a fresh Configuration on every rebuild, so settings from an earlier build do
	 * not carry over.
	 */
	private static Configuration configuration = new Configuration();

	/**
	 * Null until the first build and again after initSessionFactory; when a build fails it stays
	 * null, and getSessionFactory and getSession then return null.
	 */
	private static SessionFactory sessionFactory;
	/**
	 * Each thread keeps its own Session, which must be released with closeSession on the same
	 * thread.
	 */
	private static final ThreadLocal<Session> threadLocal = new ThreadLocal<Session>();

	private PlusEFakturaHibernateUtil() {
	}

	/**
	 * Closes and drops the factory; the next getSessionFactory or getSession call rebuilds it.
	 */
	public static void initSessionFactory() {
		log.trace("************* initSessionFactory() **************");
		// The field is set to null before the old factory is closed, so even if close fails, the
		// next access rebuilds the factory.
		try {
			SessionFactory oldFactory = sessionFactory;
			sessionFactory = null;
			if (oldFactory != null)
				oldFactory.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void rebuildSessionFactory() {
		log.trace("************* rebuildSessionFactory() **************");

		InputStream is = null;
		JarFile jarFile = null;
		String xmlContent = "";
		Document xmlFile = null;

		try {
			configuration = new Configuration();
			String dialectProperty = "";
			// Without a dialect from the shared HibernateUtil, the configuration file is used as
			// it stands.
			Dialect dialect = HibernateUtil.getDialect();
			if (dialect != null) {
				// A Hibernate Dialect's toString gives its class name, which is the value the
				// dialect property expects.
				dialectProperty = dialect.toString();
				// The code source location is the JAR path when the classes are packaged, or a
				// class directory when they run from compiled classes.
				String sJarFilePath = PlusEFakturaHibernateUtil.class
						.getProtectionDomain().getCodeSource().getLocation()
						.toURI().getPath();
				if (sJarFilePath != null) {
					// Only the ".jar" and ".JAR" suffixes are recognised; any other location goes
					// to the directory branch.
					if (sJarFilePath.endsWith(".jar")
							|| sJarFilePath.endsWith(".JAR")) {
						log.info(("Poczatkowa sciezka do pliku hibernate modulu Plus E-faktura: ") //$NON-NLS-1$
								+ sJarFilePath);

						jarFile = new JarFile(sJarFilePath);
						JarEntry jarEntry = jarFile
								.getJarEntry(PLUS_EFaktura_HIBERNATE);
						is = jarFile.getInputStream(jarEntry);
						xmlContent = XMLAnalyzer
								.convertXMLFileToStringFromInputStream(is);
						xmlFile = XMLAnalyzer.convertStringToXMLFile(xmlContent);
						// When no document was produced, Hibernate is configured from the file
						// name, which keeps the dialect written in the file.
						if (xmlFile != null) {
							xmlFile = setDialectInHibernate(xmlFile,
									dialectProperty);
							configuration.configure(xmlFile);
							log.info("Ustawiono dialekt na " + dialectProperty); //$NON-NLS-1$
						} else {
							configuration.configure(PLUS_EFaktura_HIBERNATE);
							log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
						}

					} else {
						String filePath = "";
						// Running from a directory: the path is cut at "com/talrarex" to get the
						// class root. Example: "/app/classes/com/talrarex/x/" becomes
						// "/app/classes/".
						int pos = sJarFilePath.lastIndexOf("com/talrarex");
						if (pos != -1) {
							sJarFilePath = sJarFilePath.substring(0, pos);

							log.info(("Poczatkowa sciezka do pliku hibernate modulu Plus E-faktura: ")
									+ sJarFilePath);

							// Appends the file name directly when the root already ends with "/",
							// and adds a "/" otherwise, so the path never lacks a separator.
							if (sJarFilePath.endsWith("/")) {
								filePath = sJarFilePath + PLUS_EFaktura_HIBERNATE;
							} else {
								filePath = sJarFilePath + "/"
										+ PLUS_EFaktura_HIBERNATE;
							}

							xmlContent = XMLAnalyzer
									.convertXMLFileToStringFromFilePath(filePath);
							xmlFile = XMLAnalyzer
									.convertStringToXMLFile(xmlContent);
							if (xmlFile != null) {
								xmlFile = setDialectInHibernate(xmlFile,
										dialectProperty);
								configuration.configure(xmlFile);
								log.info("Ustawiono dialekt na " //$NON-NLS-1$
										+ dialectProperty);
							} else {
								configuration.configure(PLUS_EFaktura_HIBERNATE);
								log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
							}

						} else {
							configuration.configure(PLUS_EFaktura_HIBERNATE);
							log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
						}

					}

				} else {
					configuration.configure(PLUS_EFaktura_HIBERNATE);
					log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
				}
			} else {
				configuration.configure(PLUS_EFaktura_HIBERNATE);
				log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
			}

			// Builds the factory from whichever branch configured Hibernate. If configuration
			// threw, this line is skipped and the field keeps its previous value.
			sessionFactory = configuration.buildSessionFactory();
			log.info("Stworzono konfiguracje Hibernate dla modulu Plus E-faktura z pliku " + PLUS_EFaktura_HIBERNATE);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// The entry stream and the JAR are closed only after the DOM has been built from them;
			// a failure while closing is logged, not rethrown.
			try {
				if (is != null)
					is.close();
				if (jarFile != null)
					jarFile.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronized so that two callers do not rebuild at the same time. Build errors are caught
	 * inside rebuildSessionFactory, so a failed build returns null here.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		log.trace("************* getSessionFactory() **************");
		try {
			if (sessionFactory == null) {
				rebuildSessionFactory();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return sessionFactory;
	}

	/**
	 * Reuses the thread's session while it is open and replaces a missing or closed one. When no
	 * factory can be built, null is stored, so the next call tries again.
	 */
	public static synchronized Session getSession() throws HibernateException {
		log.trace("************* getSession() **************");
		Session session = null;
		try {
			session = threadLocal.get();
			/*
			 * Open a new Session, if this Thread has none yet
			 */
			if (session == null || !session.isOpen()) {
				if (sessionFactory == null) {
					rebuildSessionFactory();
				}

				if (sessionFactory != null) {
					session = sessionFactory.openSession();
				} else {
					session = null;
				}

				threadLocal.set(session);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return session;
	}

	public static void closeSession() throws HibernateException {
		log.trace("************* closeSession() **************");
		try {
			Session session = threadLocal.get();
			// The thread slot is cleared before close, so a close that throws still leaves the
			// thread without its old session.
			threadLocal.set(null);

			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Takes the first session-factory element and finds the first property whose name attribute
	 * equals "dialect", ignoring case. It then sets that property's first child node, its text, to
	 * the given dialect; for example, <property name="dialect">A</property> becomes B. The same
	 * document is returned, changed in place. On an exception it is returned as far as it was
	 * changed, and the error is logged.
	 */
	private static Document setDialectInHibernate(Document hibernateFile,
			String dialectProperty) {
		String dialectPropertyName = "dialect";
		NodeList sessionFactoryList;
		NodeList propetryList;
		NodeList propertyValue;
		Element oneEl, el;
		Node oneSessionFactory, theProperty;
		try {
			sessionFactoryList = hibernateFile
					.getElementsByTagName("session-factory");
			oneSessionFactory = sessionFactoryList.item(0);
			oneEl = (Element) oneSessionFactory;
			propetryList = oneEl.getElementsByTagName("property");
			for (int i = 0; i < propetryList.getLength(); i++) {
				el = (Element) propetryList.item(i);
				String propertyName = el.getAttribute("name");
				if (propertyName.equalsIgnoreCase(dialectPropertyName)) {
					propertyValue = el.getChildNodes();
					theProperty = propertyValue.item(0);
					theProperty.setNodeValue(dialectProperty);
					break;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return hibernateFile;
	}
}
