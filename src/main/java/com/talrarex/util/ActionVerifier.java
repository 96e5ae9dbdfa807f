/*
 * Checks an add-or-edit action request held in an AddActionForm before it is saved, and records
 * the outcome. The constructor runs every check at once, so callers build one instance and then
 * read isSuccess and getErrorMessage. The checks run in a fixed order: a name is present, the name
 * is not taken in the document class, the definition is not duplicated, and for script actions the
 * script is known. Each later check runs only while success is still true, so errorMessage holds
 * the localized text of the first failure only.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.util.SpringContext;

public class ActionVerifier
{
	private AddActionForm addActionForm;
	private I18N i18n;
	/**
	 * Name the action had before editing; it is compared with the submitted name and must be
	 * non-null.
	 */
	private String sInitActionName;
	/**
	 * True when adding; the duplicate-definition query runs only in that case.
	 */
	private boolean isAddAction;

	private String errorMessage = "";
	private DBManagement dbm;

	private boolean success = true;

	private final String runScriptActionType = "runScript";

	public ActionVerifier(	AddActionForm addActionForm,
							I18N i18n,
							String sInitActionName,
							boolean isAddAction)
	{
		this.addActionForm = addActionForm;
		this.i18n = i18n;
		this.sInitActionName = sInitActionName;
		this.isAddAction = isAddAction;
		dbm = new DBManagement();
		verify();
	}

	private void verify()
	{
		String sDocClassId = addActionForm.getDocclassId();
		String sActionSource = addActionForm.getActionSource();
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// gives false.
		Boolean invokeForNewVersion = Boolean.valueOf(addActionForm.getInvokeForNewVersion());
		String sActionType = addActionForm.getActionType();
		String sActionName = addActionForm.getActionName();
		String sValue = addActionForm.getActionProcess();
		String sValue2 = addActionForm.getValues();

		// sprawdz czy podano nazwe
		isNamed(sActionName);

		// sprawdz czy na podstawie nazwy dodawana akcja nie istnieje w danej
		// klasie
		if (success)
		{
			duplicateName(sDocClassId, sActionName);
		}

		// sprawdz czy definicja dodawanej akcja nie istnieje w danej klasie
		if (success)
		{
			duplicateDefinition(sDocClassId, sActionSource, invokeForNewVersion, sActionType, sValue, sValue2);
		}

		// weryfikacja danych specyficznych dla poszczegolnych typow wykonywalnych
		// akcji
		if (success)
		{
			// The match ignores case, so "RunScript" also matches; the action type must be
			// non-null when this step is reached.
			if (sActionType.equalsIgnoreCase(this.runScriptActionType))
			{
				verifyRunScriptAction(sActionType, sValue);
			}
		}
	}

	private void isNamed(String sActionName)
	{
		if (Tools.isNullOrEmpty(sActionName))
		{
			success = false;
			errorMessage = i18n.getString("Podaj_nazwe_akcji");
		}
	}

	private void duplicateName(String sDocClassId, String sActionName)
	{
		// The comparison ignores case, so renaming "Send" to "send" skips the database lookup, and
		// an edit that keeps its name does not clash with itself.
		if (sInitActionName.compareToIgnoreCase(sActionName) != 0)
		{
			// sprawdz czy akcja o takiej nazwie istnieje w bazie
			ActionTable actionTable = dbm.getActionInDocClassByName(sDocClassId, sActionName);

			if (actionTable != null)
			{
				success = false;
				errorMessage = i18n.getString("Akcja_o_podanej_nazwie_istnieje_juz_w_klasie_dokumentow");
			}
		}
	}

	private void duplicateDefinition(String sDocClassId,
									 String sActionSource,
									 Boolean invokeForNewVerison,
									 String sActionType,
									 String sValue,
									 String sValue2)
	{
		if (isAddAction)
		{
			ActionTable actionTable = dbm.getActionInDocClassByDef(	sDocClassId,
																	sActionSource,
																	invokeForNewVerison,
																	sActionType,
																	sValue,
																	sValue2);
			if (actionTable != null)
			{
				success = false;
				errorMessage = i18n.getString("Akcja_o_podanej_definicji_istnieje_juz_w_klasie_dokumentow");
			}
		}
	}

	// akcja: runScript
	private void verifyRunScriptAction(String sActionType, String sValue)
	{
		if (Tools.isNullOrEmpty(sValue))
		{
			success = false;
			errorMessage = i18n.getString("Podaj_adres_url_skryptu");
		}
		else
		{
			try
			{
				// The script value is used as the key for a plugin class loader in the
				// Spring-managed registry. Only NoClassLoaderFoundException is caught, so any
				// other exception propagates out of the constructor.
				SpringContext.getInstance().getBean(PluginClassLoaderRegistry.class).findClassLoader(sValue);
			}
			catch (NoClassLoaderFoundException e)
			{
				success = false;
				errorMessage = i18n.getString("Podany_skrypt_nie_istnieje_w_systemie");
			}
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public boolean isSuccess()
	{
		return success;
	}
}
