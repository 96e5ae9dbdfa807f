/*
 * Generates the HTML script tags that load the JavaScript files under a directory of the web
 * application. getScriptDeclarations resolves the directory through the servlet context,
 * getScriptsURIs turns the file paths found by the recursive getScriptsPaths into web-relative
 * URIs starting at S_SCRIPTS_ROOT, and each URI carries the suffix from getCachingParameter. When
 * the directory cannot be read, an alert script is emitted in place of the tags.
 */
package com.talrarex.util.form;

import com.valdador.pwfl.SystemVersion;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;

public class ExternalJavaScripts
{
        public final static String S_SCRIPTS_ROOT = "scripts/external/desktop";
        public final static String S_SCRIPTS_FORM = "scripts/external/desktop-form";
        public final static String S_SCRIPTS_HISTORY = "scripts/external/desktop-history";

        /**
         * Taken from the Spring context when the class is first loaded and used only to map web
         * paths to disk paths.
         */
        private static ServletContext servletContext = SpringContext.getBean(ServletContext.class);

	/**
	 * Builds the suffix appended to each script URL: TIMESTAMP gives ?_dc= plus the current time
	 * in milliseconds, VERSION the Base64 form of the system version identifier, NONE an empty
	 * string, and any other setting is used verbatim after ?_dc=.
	 */
	public static String getCachingParameter()
	{
		String cachingType = SystemProperties.getString(DefinedSystemParameter.CLIENTSCRIPTS_CACHING);
		String parameter = "";
		if (cachingType.equalsIgnoreCase("TIMESTAMP"))
		{
			parameter = "?_dc=" + System.currentTimeMillis();
		}
		else if (cachingType.equalsIgnoreCase("VERSION"))
		{
            parameter = "?_dc="
                    + Base64.encodeBase64String(SystemVersion.getVersionIdentifier().getBytes());
		}
		else if (!cachingType.equalsIgnoreCase("NONE"))
		{
			parameter = "?_dc=" + cachingType;
		}

		return parameter;
	}

        public static String getScriptDeclarations(boolean bRecursively) throws URISyntaxException
	{
                return getScriptDeclarations(bRecursively, S_SCRIPTS_ROOT);
	}

	/**
	 * path is relative to the web application root; S_SCRIPTS_FORM and S_SCRIPTS_HISTORY both
	 * begin with S_SCRIPTS_ROOT, which getScriptsURIs relies on when cutting each URI.
	 */
	public static String getScriptDeclarations(boolean bRecursively, String path) throws URISyntaxException
	{
                File scriptsDir = getScriptsDir(path);
                StringBuilder sbResult = new StringBuilder(
                                "<!-- Dynamicznie wstawione skrypty JavaScript. Pocz\u0105tek. -->\n");
		
		// Tags are written only for a readable directory; otherwise a script showing an alert is
		// placed between the same start and end comments.
		if (scriptsDir.isDirectory() && scriptsDir.canRead())
		{
			String[] sScriptURIs = getScriptsURIs(scriptsDir.getAbsolutePath(), bRecursively);
			for (String sScriptURI : sScriptURIs)
			{
				sbResult.append("<script type=\"text/javascript\" src=\"");
				sbResult.append(sScriptURI);
				sbResult.append("\"></script>\n");
			}
		}
		else
		{
			sbResult.append("<script type=\"text/javascript\"><!--");
			sbResult.append("alert('" + "Nie uda\u0142o si\u0119 doda\u0107 skrypt\u00f3w JavaScript z katalogu scripts/external" + "');");
			sbResult.append("//--></script>");
		}
                sbResult.append("<!-- Dynamicznie wstawione skrypty JavaScript. Koniec. -->\n");

		return sbResult.toString();
	}

	/**
	 * Lists the directory's entries, descends into subdirectories only when bRecursively is true,
	 * and keeps names ending in .js as absolute paths with the cache suffix appended. Each
	 * recursive call computes its own suffix, so with TIMESTAMP the values may differ between
	 * directories. The caller must pass a readable directory, since list() returns null otherwise.
	 */
	public static List<String> getScriptsPaths (String sScriptsDirPath, boolean bRecursively)
	{
		File fScriptsDir = new File(sScriptsDirPath);
		String[] sScriptFilePaths = fScriptsDir.list();
		List<String> lScriptFilePaths = new ArrayList<String>(sScriptFilePaths.length);
		String parameter = getCachingParameter();

		for (String sScriptFilePath : sScriptFilePaths)
		{
			StringBuilder sbScriptFilePath = new StringBuilder(sScriptsDirPath);
			// Adds a separator only when the path lacks a trailing one, so both dir and dir/ give
			// dir/name.
			if (sbScriptFilePath.charAt(sbScriptFilePath.length()-1)!=File.separatorChar)
			{
				sbScriptFilePath.append(File.separatorChar);
			}
			sbScriptFilePath.append(sScriptFilePath);
			File fScript = new File(sbScriptFilePath.toString());
			if (fScript.isDirectory() && bRecursively) {
				lScriptFilePaths.addAll(getScriptsPaths(fScript.getAbsolutePath(), bRecursively));
			} else {
				if (fScript.getName().endsWith(".js")) {
					lScriptFilePaths.add(fScript.getAbsolutePath()+parameter);
				}
			}
		}
		return lScriptFilePaths;
	}

    private static File getScriptsDir (String path)
    {
        // Turns each '/' into the platform separator; quoteReplacement keeps a backslash separator
        // literal in the replacement text.
        String realPath = servletContext.getRealPath(path);
        return new File(
                realPath.replaceAll(Matcher.quoteReplacement("/"), Matcher.quoteReplacement(File.separator)));
    }

	public static String[] getScriptsURIs(String sScriptsDirPath, boolean bRecursively)
	{
		List<String> lScriptFilePaths = getScriptsPaths(sScriptsDirPath, bRecursively);
		String[] sScriptURIs = new String[lScriptFilePaths.size()];

		for (int i = 0; i < lScriptFilePaths.size(); i++)
		{
			String sScriptFilePath = lScriptFilePaths.get(i);
			// Each absolute path is switched to '/' and cut at S_SCRIPTS_ROOT, so
			// /srv/app/scripts/external/desktop-form/a.js?_dc=x becomes
			// scripts/external/desktop-form/a.js?_dc=x, a path relative to the web root.
			sScriptFilePath = sScriptFilePath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
			sScriptURIs[i] = sScriptFilePath.substring(sScriptFilePath.indexOf(S_SCRIPTS_ROOT));
		}
		return sScriptURIs;
	}
}
