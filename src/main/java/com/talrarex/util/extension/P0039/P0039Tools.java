package com.talrarex.util.extension.P0039;

import com.talrarex.util.UsersManagement;
import com.talrarex.util.extension.P0047.P0047Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.type.StandardBasicTypes;

/**
 * P0039's lookups of the people who accept a document: superiors and deputies compared with the
 * people already chosen.
 */
public class P0039Tools {

	private P0039Tools() {
	}

	public static boolean sprawdzCzyOsobaJestNaLiscie(String login, List<String> osoby) {
		return osoby.contains(login);
	}

	/**
	 * Whether one of the users who stand in for the owner in processes of the definition is on
	 * the list.
	 */
	public static boolean sprawdzCzyZastepcaJestNaLiscie(String owner, List<String> osoby, String processDefId) {
		for (User zastepca : ServiceFactory.getSubstitutionService().getSubstituteUsersForProcessType(owner, processDefId)) {
			if (osoby.contains(zastepca.getUserName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The logins of the holders of the higher positions of the user's positions.
	 */
	public static ArrayList<String> pobierzWszystkichPrzelozonych(String login) {
		return UsersManagement.getUserSuperior(login);
	}

	/**
	 * The acceptor of a cost centre (MPK): its owner (pm_cust_mpk.wlasciciel_id, a user's
	 * number) as a domain login; when the owner is one of the people compared with, the first
	 * superior, level by level, who is not, unless a deputy of the owner is among them.
	 */
	public static String pobierzWlascicielaMpk(String nrMpk, List<String> osoby, String processDefId) throws Exception {
		SQLBuilder builder = new SQLBuilder("SELECT userid FROM usertable WHERE number IN"
				+ " (SELECT DISTINCT wlasciciel_id FROM pm_cust_mpk WHERE nr_mpk = :numer)");
		builder.addScalar("userid", StandardBasicTypes.STRING);
		builder.setParameter("numer", nrMpk);
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		if (rows == null || rows.isEmpty()) {
			throw new Exception("W przynajmniej jednym wierszu dla MPK, nie znaleziono akceptującego");
		}
		String owner = (String) rows.get(0).get("userid");
		if (!owner.startsWith("animex/")) {
			owner = "animex/" + owner.toLowerCase();
		}
		if (osoby == null || !sprawdzCzyOsobaJestNaLiscie(owner, osoby)) {
			return owner;
		}
		List<String> przelozeni = pobierzWszystkichPrzelozonych(owner);
		Set<String> odwiedzeni = new HashSet<String>(przelozeni);
		odwiedzeni.add(owner);
		while (!przelozeni.isEmpty()) {
			for (String przelozony : przelozeni) {
				if (!sprawdzCzyOsobaJestNaLiscie(przelozony, osoby) && !sprawdzCzyZastepcaJestNaLiscie(owner, osoby, processDefId)) {
					return przelozony;
				}
			}
			List<String> nastepni = new ArrayList<String>();
			for (String przelozony : przelozeni) {
				for (String nastepny : pobierzWszystkichPrzelozonych(przelozony)) {
					if (odwiedzeni.add(nastepny)) {
						nastepni.add(nastepny);
					}
				}
			}
			przelozeni = nastepni;
		}
		return owner;
	}
	/**
	 * The name of the business unit of the code letter (an invoice barcode's second character), from
	 * pm_cust_jednostka_gospodarcza; null where no unit has it.
	 */
	public static String pobierzNazweJednostkiPoLiterzeKodu(String kodJednostki) {
		SQLBuilder builder = new SQLBuilder("SELECT nazwa FROM pm_cust_jednostka_gospodarcza WHERE kod = :kod");
		builder.addScalar("nazwa", StandardBasicTypes.STRING);
		builder.setParameter("kod", kodJednostki);
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		return rows == null || rows.isEmpty() ? null : (String) rows.get(0).get("nazwa");
	}

	/**
	 * A comment of the activity, made now by the program's own account admin, which runs the tools.
	 */
	public static void dodajKomentarzDzisiaj(String processId, String activityId, String comment) {
		P0047Tools.dodajKomentarzDzisiaj(processId, activityId, comment);
	}

	/**
	 * Reads the activity's variables and writes them into its process.
	 */
	public static void pobierzIZapiszMape(String processId, String activityId) {
		ServiceFactory.getProcessService().setProcessContext(processId,
				ServiceFactory.getActivityService().getActivityContext(processId, activityId));
	}
}
