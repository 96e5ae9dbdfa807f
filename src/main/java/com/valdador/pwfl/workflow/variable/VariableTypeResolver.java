package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

import java.util.Set;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * <p>
 * Klasa odpowiedzialna za okreslanie typow zmiennych na podstawie danych
 * przeslanych z xpdl
 * </p>
 */
public interface VariableTypeResolver {

	/**
	 * Metoda sluzy do wyliczenia typu zmiennej
	 * 
	 * @param activityDefId
	 *            - identyfikator aktywnosci, jesli zmienna jest typu felda to
	 *            przesylamy null
	 */
	Type<?> guessType(DataField field, boolean isArrayField,
			String activityDefId);

	/**
	 * Resolves a formal parameter's type; the factory passes the package and the process
	 * definition id of the process that declares the parameter.
	 */
	Type<?> guessType(FormalParameter parameter, Package pack,
			String processDefId);

	/**
	 * na podstawie DataField identyfikuje typ zmiennej
	 */
	Type<?> guessType(DataField field);

	/**
	 * Metoda zwracająca zbiór ID zmiennych (DataFields/DataField) zadeklarowanych jako tablica w sekcji
	 * VariableSets lub VariableSet
	 */
	Set<String> readVariableSetsVariables(WorkflowProcess process) throws Exception;

	/**
	 * Whether the field is declared as an array, i.e. listed in a VariableSet of an activity.
	 */
	boolean isArrayType(DataField field);

}
