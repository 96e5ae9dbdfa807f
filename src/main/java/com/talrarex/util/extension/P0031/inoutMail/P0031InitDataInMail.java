package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a new letter of the mail processes: the sender's departments in a company and the id
 * of an outgoing letter.
 */
public class P0031InitDataInMail {

	/**
	 * The symbols of the units directly below the company (by its symbol) in which the user holds a
	 * position, each once, joined with ";".
	 */
	public static String getNadawcaPocztyDzial(String sLogin, String sCompanySymbol) {
		StructureService ss = ServiceFactory.getStructureService();
		List<String> symbols = new ArrayList<String>();
		for (Position position : FinderFactory.getPositionFinder().findByUserName(sLogin, new String[] { "organizationalUnit" })) {
			OrganizationalUnit unit = ss.getOrganizationalUnit(position.getOrganizationalUnit().getId(), new String[] { "higherOrganizationalUnit" });
			OrganizationalUnit company = unit.getHigherOrganizationalUnit();
			if (company != null && sCompanySymbol.equals(company.getSymbol()) && !symbols.contains(unit.getSymbol())) {
				symbols.add(unit.getSymbol());
			}
		}
		return String.join(";", symbols);
	}

	/**
	 * The id of a new outgoing letter: the company, the office's code and the next value of the
	 * office's sequence seq_idpoczty_wy_ + code in ten digits (the box registration reads the
	 * number after the first two characters).
	 */
	public static String getMailID(String sCompany, String sOfficeCode) {
		Long lNr = DBManagement.getNextSequenceValue("seq_idpoczty_wy_" + sOfficeCode);
		return sCompany + sOfficeCode + new DecimalFormat("0000000000").format(lNr);
	}
}
