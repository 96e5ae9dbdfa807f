package com.valdador.pwfl.license;

import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License values read once in the constructor. Read failures never propagate; they leave validate
 * false and isAllBlocked true.
 */
public class LicenseData {

    private Logger log = LoggerFactory.getLogger(LicenseData.class);

    /**
     * Encrypted license file.
     */
    private License license;

    /**
     * Client Name.
     */
    private String clientName;

    /**
     * Client MAC Address.
     */
    private String macAddress;

    /**
     * Number of maximum active users.
     */
    private String maxUsers;

    /**
     * Number of maximum active sessions.
     */
    private String maxActiveSessions;

    /**
     * Date when license was created.
     */
    private String createdDate;

    /**
     * Date when license will expire.
     */
    private String expiredDate;

    /**
     * Number of maximum deployed processes.
     */
    private String maxDefProcesses;

    /**
     * ID of enabled processes.
     */
    private List<String> processesId;

    /**
     * Set when the license is missing or its data cannot be read.
     */
    private boolean isAllBlocked = false;

    /**
     * Daty roznych licencji ok
     */
    private boolean isDatesValid = true;

    /**
     * Jezeli pliki potrzebne do zainstalowania analizy sa obecne
     */
    private boolean isFilesExists = true;

    /**
     * DOkladna walidcja licencji
     */
    private boolean validate = true;

    /**
     * Tekst kiedy wystepuja bledy
     */
    private String errorText = "";

    /**
     * The stored parameters must have exactly this many entries, in this order: client name, MAC
     * address, max users, max sessions, created date, expiry date, max processes, process ids.
     */
    private static final int NUMBER_OF_PARAMETERS = 8;

    private static final String VALUES_SEPARATOR = "#5@;%0&";

    /**
     * Also splits the process id entry into separate ids.
     */
    private static final String DATES_SEPARATOR = ";";

    private static final String SKIP_VALUE = "0";

    /**
     * Each new instance reads the license data again.
     */
    public LicenseData() {
        setParameters();
    }

    /**
     * Method sets all license parameters.
     */
    private void setParameters() {
        // Any exception, including a failed bean lookup, blocks everything instead of propagating.
        try {
            InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
            this.license = ls.getLicense();
            // Setting validate to false here also skips reading the parameters below.
            if (this.license == null) {
                this.log.error("Brak pliku licencyjnego w bazie.");
                this.validate = false;
                this.isAllBlocked = true;
            }

            if (validate) {

                List<String> parameters = ls.readLicenseDataFromDatabase();
                // Any other count leaves all string fields and processesId null.
                if (parameters.size() == NUMBER_OF_PARAMETERS) {
                    this.clientName = parameters.get(0);
                    this.macAddress = parameters.get(1);
                    this.maxUsers = parameters.get(2);
                    this.maxActiveSessions = parameters.get(3);
                    this.createdDate = parameters.get(4);
                    this.expiredDate = parameters.get(5);
                    this.maxDefProcesses = parameters.get(6);
                    // For example, "a;b;c" gives [a, b, c], and an empty entry gives a single
                    // empty id. The result is copied into an ArrayList so it can be modified.
                    this.processesId = new ArrayList<>(Arrays.asList(parameters.get(7).split(DATES_SEPARATOR)));
                } else {
                    this.validate = false;
                    this.isAllBlocked = true;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            this.validate = false;
            this.isAllBlocked = true;
        }
    }

    /**
     * Returns license id.
     *
     * @return license id
     */
    public Long getId() {
        // license stays null when none was found in the database.
        return this.license.getId();
    }

    /**
     * Method returns client name.
     *
     * @return client name
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * Method returns client MAC address.
     *
     * @return client MAC address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Method returns number of maximum active users.
     *
     * @return number of maximum active users.
     */
    public String getMaxUsers() {
        return maxUsers;
    }

    /**
     * Method returns number of maximum active sessions.
     *
     * @return number of maximum active sessions
     */
    public String getMaxActiveSessions() {
        return maxActiveSessions;
    }

    /**
     * Method returns date when license was created.
     *
     * @return date when license was created
     */
    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Method returns date when license will expire.
     *
     * @return date when license will expire
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Method returns date when license will expire without time.
     *
     * @return date when license will expire without time
     */
    public String getExpiredDateWithoutTime() {
        // Keeps the text before the first space. A value with no space is returned whole.
        // expiredDate is null when the parameters were not read.
        List<String> dateTime = new ArrayList<>(Arrays.asList(this.expiredDate.split(" ")));
        return dateTime.get(0);
    }

    /**
     * Method returns number of maximum deployed processes.
     *
     * @return number of maximum deployed processes
     */
    public String getMaxDefProcesses() {
        return maxDefProcesses;
    }

    /**
     * Method returns list with processes id.
     *
     * @return list with processes id
     */
    public List<String> getProcessesId() {
        return processesId;
    }

    /**
     * Method returns processes id as string.
     *
     * @return processes id as string
     */
    public String getProcessesIdAsString() {
        // For example, [a, b] gives "a, b". Because the separator is chosen by testing for an
        // empty result, leading empty ids add nothing: [, b] gives "b".
        if (this.processesId == null) {
            return null;
        } else {
            String processes = "";
            for (String process : processesId) {
                if (processes.equals("")) {
                    processes += process;
                } else {
                    processes += ", " + process;
                }
            }
            return processes;
        }
    }

    /**
     * Method returns if license is valid.
     *
     * @return true if license is valid
     */
    public boolean getValidate() {
        return validate;
    }

    /**
     * Package-private setters let other classes in this package adjust the flags after
     * construction.
     */
    void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * Method returns if there are no errors with license dates.
     *
     * @return true is every date from license is correct
     */
    public boolean isDatesValid() {
        return isDatesValid;
    }

    void setIsDatesValid(boolean isDatesValid) {
        this.isDatesValid = isDatesValid;
    }

    /**
     * Method returns error text with issues description.
     *
     * @return errror
     */
    public String getErrorText() {
        return errorText;
    }

    void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public boolean isAllBlocked() {
        return isAllBlocked;
    }

    void setIsAllBlocked(boolean isAllBlocked) {
        this.isAllBlocked = isAllBlocked;
    }

    public boolean isFilesExists() {
        return isFilesExists;
    }

    public static String getValuesSeparator() {
        return VALUES_SEPARATOR;
    }

    public static int getNumberOfParams() {
        return NUMBER_OF_PARAMETERS;
    }

    public static String getDatesSeparator() {
        return DATES_SEPARATOR;
    }

    public static String getSkipValue() {
        return SKIP_VALUE;
    }

}
