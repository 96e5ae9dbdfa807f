/*
 * Runs as a timer task that, when license validation is enabled and date expiry is not skipped,
 * checks the newest License row in the database under the default tenant and writes the outcome
 * into the shared LicenseData flags. The row's dates field is decrypted into a creation date and a
 * last-seen timestamp. A clock that moved forward sets the dates valid and stores the current time
 * back, encrypted. A clock that went back only marks the dates invalid. A missing, mismatched or
 * altered row disables validation and blocks everything.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.tenancy.support.TenantAction;
import com.valdador.pwfl.util.SpringContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

public class TrialTimerTask extends TimerTask {

	private Logger log = Logger.getLogger(TrialTimerTask.class);

	@Override
	public void run() {
		// When validation is off, or skipDateExpired(null) returns true, the task does nothing and
		// the flags keep their values.
		if (LicenseAccessor.getInstance().getValidate() && !LicenseVerificator.skipDateExpired(null)) {
			// The database work in checkDates runs inside the default tenant's context.
			TenantAction.get().defaultTenant(new Runnable() {

				@Override
				public void run() {
					checkDates();
				}
			});

		}
	}

	/**
	 * Sprawdza zgodność licencji w bazie i czy data systemowa nie została cofnięta;
	 * przy poprawnej dacie zapisuje bieżącą datę w licencji.
	 *
	 */
	private void checkDates() {
		try {
			LicenseData ld = LicenseAccessor.getInstance();
			License license = new License();
			LicenseService licenseService = (LicenseService) SpringContext.getBean("licenseService");
			DetachedCriteria dc = DetachedCriteria.forClass(License.class);
			dc.addOrder(Order.desc("id"));
			// Ordering by id descending with a one-row limit means only the most recent License
			// row is ever examined.
			if (!licenseService.findByCriteria(dc, 0, 1).isEmpty()) {
				license = licenseService.findByCriteria(dc, 0, 1).get(0);
				if (LicenseVerificator.compareLicense(license)) {
					byte[] dateByte = license.getDates();
					String sDate = new String(dateByte);
					sDate = TextCipher.decrypt(sDate);
					List<String> dates = Arrays.asList(sDate.split(LicenseData.getDatesSeparator()));
					// The decrypted text must split into exactly two parts, and the first must
					// equal the loaded license's creation date; anything else is treated as
					// tampering.
					if (dates.size() == 2 && dates.get(0).equals(ld.getCreatedDate())) {
						Calendar lastDate = getDate(dates.get(1));
						Calendar currentDate = getCurrentDate();
						// The comparison is strict, so a current time equal to the stored one
						// counts as a rolled-back clock. Each success stores the current time, so
						// the next run compares against this one.
						if (currentDate.after(lastDate)) {
							ld.setIsDatesValid(true);
							sDate = dates.get(0) + LicenseData.getDatesSeparator() + getFormattedDate(currentDate);
							sDate = TextCipher.encrypt(sDate);
							dateByte = sDate.getBytes();
							license.setDates(dateByte);
							licenseService.update(license);
						} else {
							ld.setIsDatesValid(false);
							log.error("Data systemowa została cofnięta.");
						}
					} else {
						ld.setValidate(false);
						ld.setIsAllBlocked(true);
						log.error("Pole z datą w tabeli z licencją zostało zmodyfikowane.");
					}
				} else {
					ld.setValidate(false);
					ld.setIsAllBlocked(true);
					log.error(
							"Załadaowana licencja nie zgadza się z licencją w bazie danych. Prawdopodobnie licencja została ręcznie usunięta z bazy danych.");
				}
			} else {
				ld.setValidate(false);
				ld.setIsAllBlocked(true);
				log.error("Brak pliku licencyjnego w bazie.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private String getFormattedDate(Calendar date) {
		// This pattern matches the one getDate parses, so a stored timestamp can be read back on
		// the next run.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date.getTime());
	}

	private Calendar getCurrentDate() {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		return currentDate;
	}

	/**
	 * If the text cannot be parsed, the error is logged and the time of this call is used instead.
	 */
	private Calendar getDate(String sDate) {
		Calendar cDate = Calendar.getInstance();
		Date date = new Date();
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sDate);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		cDate.setTime(date);
		return cDate;
	}
}
