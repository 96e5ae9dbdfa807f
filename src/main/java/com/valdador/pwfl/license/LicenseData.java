package com.valdador.pwfl.license;

import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of the license, read once in the constructor, with every value kept as a string. A read
 * failure is never thrown out of here: it leaves validate false and isAllBlocked true.
 */
public class LicenseData {

    private static final Logger log = LoggerFactory.getLogger(LicenseData.class);
    private License license;
    private String clientName;
    private String macAddress;
    private String maxUsers;
    private String maxActiveSessions;
    private String createdDate;
    private String expiredDate;
    private String maxDefProcesses;
    private List<String> processesId;

    private boolean isAllBlocked = false;
    private boolean isDatesValid = true;
    private boolean isFilesExists = true;
    private boolean validate = true;
    private String errorText = "";

    private static final int NUMBER_OF_PARAMETERS = 8;
    private static final String VALUES_SEPARATOR = "#5@;%0&";
    private static final String DATES_SEPARATOR = ";";
    private static final String SKIP_VALUE = "0";

    /**
     * Konstruktor.
     * Ustawia parametry na podstawie pliku licencyjnego.
     */
    public LicenseData(){
        setParameters();

        // The trace entry prints the whole toString, including the client name and MAC address.
        if (log.isTraceEnabled())
            log.trace("License data: {}", this);
    }

    /**
     * Metoda ustawiająca parametry na podstawie pliku licencyjnego.
     */
    private void setParameters(){
        try {
            InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
            // odczytanie danych bezpośrednio z bazy
            this.license = ls.getLicense();
            // With no license, validate becomes false, so the parameter read below is skipped and
            // all data fields stay null.
            if (this.license == null) {
                log.error("Brak pliku licencyjnego w bazie.");
                this.validate = false;
                this.isAllBlocked = true;
            }
            if (this.validate) {
                List<String> parameters = ls.readLicenseDataFromDatabase();
                // Exactly eight values are expected, in fixed order 0 to 7. Any other count is
                // treated like a missing license rather than filling the fields partially.
                if (parameters.size() == NUMBER_OF_PARAMETERS) {
                    this.clientName = parameters.get(0);
                    this.macAddress = parameters.get(1);
                    this.maxUsers = parameters.get(2);
                    this.maxActiveSessions = parameters.get(3);
                    this.createdDate = parameters.get(4);
                    this.expiredDate = parameters.get(5);
                    this.maxDefProcesses = parameters.get(6);
                    // The last value is a ';'-separated list of process ids. Trailing empty parts
                    // are dropped by split, so "a;b;" gives [a, b], while an empty value gives a
                    // one-element list [""]. A lone SKIP_VALUE, which gives [0], means every
                    // process definition is allowed.
                    this.processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(";")));
                } else {
                    this.validate = false;
                    this.isAllBlocked = true;
                }
            }
        } catch (Exception e1){
            log.error(e1.getMessage(), e1);
            this.validate = false;
            this.isAllBlocked = true;
        }
    }

    public Long getId() {
        return this.license.getId();
    }

    /**
     * Metoda zwracająca nazwę klienta z licencji.
     *
     * @return nazwa klienta
     */
    public String getClientName(){
        return this.clientName;
    }

    /**
     * Metoda zwracająca adres MAC z licencji.
     *
     * @return adres mac
     */
    public String getMacAddress(){
        return this.macAddress;
    }

    /**
     * Metoda zwracająca maksymalną dopuszczalną liczbę użytkowników z licencji.
     *
     * @return maksymalna liczba użytkowników
     */
    public String getMaxUsers(){
        return this.maxUsers;
    }

    /**
     * Metoda zwracająca maksymalną dopuszczalną liczbę aktywnych sesji z licencji.
     *
     * @return maksymalna liczba aktywnych sesji
     */
    public String getMaxActiveSessions() {
        return this.maxActiveSessions;
    }

    /**
     * Metoda zwracająca datę utworzenia pliku licencyjnego.
     *
     * @return data utworzenia pliku licencyjnego
     */
    public String getCreatedDate() {
        return this.createdDate;
    }

    /**
     * Metoda zwracająca datę ważności licencji.
     *
     * @return data ważności licencji
     */
    public String getExpiredDate() {
        return this.expiredDate;
    }

    /**
     * Metoda zwracająca datę ważności licencji bez czasu.
     *
     * @return data ważności licencji bez czasu
     */
    public String getExpiredDateWithoutTime() {
        // Keeps the text before the first space, so "X Y" gives "X". A value without a space is
        // returned whole.
        List<String> dateTime = new ArrayList<String>(Arrays.asList(this.expiredDate.split(" ")));
        return dateTime.get(0);
    }

    /**
     * Metoda zwracająca maksymalną liczbę definicji procesów z licencji.
     *
     * @return maksymalna liczba definicji procesów
     */
    public String getMaxDefProcesses() {
        return this.maxDefProcesses;
    }

    /**
     * Metoda zwracająca listę procesów id
     *
     * @return lista procesów id
     */
    public List<String> getProcessesId() {
        return this.processesId;
    }

    /**
     * Metoda zwracająca procesy id w postaci łańcucha.
     *
     * @return procesy id jako łańcuch
     */
    public String getProcessesIdAsString() {
        // Null only when the parameters were never read. That happens with no license, a wrong
        // value count or a read failure.
        if (this.processesId == null) {
            return null;
        }
        String processes = "";
        for (String process : this.processesId) {
            // Joins with ", ", so [a, b, c] gives "a, b, c".
            if (processes.equals("")){
                processes += process;
            } else {
                processes += ", " + process;
            }
        }
        return processes;
    }

    /**
     * Metoda zwracająca informacje, czy dane z licencji są poprawne.
     *
     * @return informacja czy dane z licencji są poprawne
     */
    public boolean getValidate() {
        return this.validate;
    }

    /**
     * Metoda ustawiająca informacje czy dane z licencji są poprawne.
     *
     * @param validate true do validacji, w przeciwnym przypadku false
     */
    void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * Metoda zwracająca informację, czy daty w licencji są poprawne.
     *
     * @return true jeżeli daty są poprawne, w przeciwnym przypadku false
     */
    public boolean isDatesValid() {
        return this.isDatesValid;
    }

    /**
     * Metoda ustawiająca informację czy daty w licencji są poprawne
     *
     * @param isDatesValid true jeżeli daty są poprawne, w przeciwnym przypadku false
     */
    void setIsDatesValid(boolean isDatesValid) {
        this.isDatesValid = isDatesValid;
    }

    /**
     * Metoda zwracająca tekst błędu.
     *
     * @return tekst błędu
     */
    public String getErrorText() {
        return this.errorText;
    }

    /**
     * Metoda ustawiająca tekst błędu
     *
     * @param errorText tekst błędu
     */
    void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * Metoda zwracająca informację, czy całkowita blokada jest włączona.
     *
     * @return true, jeżeli całkowita blokada jest włączona, w przeciwnym przypadku false
     */
    public boolean isAllBlocked() {
        return this.isAllBlocked;
    }

    /**
     * Metoda ustawiająca informację, czy całkowita blokada jest włączona.
     *
     * @param isAllBlocked true jeżeli całkowita blokada jest włączona, w przeciwnym przypadku false
     */
    void setIsAllBlocked(boolean isAllBlocked) {
        this.isAllBlocked = isAllBlocked;
    }

    /**
     * Metoda zwracająca informację czy pliki licencyjne istnieją.
     *
     * @return true jeżeli pliki istnieją, w przeciwnym przypadku false
     */
    public boolean isFilesExists() {
        return this.isFilesExists;
    }

    /**
     * Metoda zwracająca separator wartości.
     *
     * @return separator
     */
    public static String getValuesSeparator() {
        return VALUES_SEPARATOR;
    }

    /**
     * Metoda zwracająca dopuszczalną liczbę parametrów.
     *
     * @return liczba parametrów
     */
    public static int getNumberOfParams() {
        return NUMBER_OF_PARAMETERS;
    }

    /**
     * Metoda zwracająca separator dat.
     *
     * @return separator dat
     */
    public static String getDatesSeparator() {
        return DATES_SEPARATOR;
    }

    /**
     * Metoda zwracająca wartość pomijania.
     *
     * @return wartość pomijana
     */
    public static String getSkipValue() {
        // When this is the only entry in the process id list, LicenseServiceImpl treats all
        // process definitions as licensed.
        return SKIP_VALUE;
    }

    @Override
    public String toString() {
        // Reads every field through its getter. The string is built only when trace logging is
        // enabled.
        return "LicenseData(clientName=" + this.getClientName() + ", macAddress=" + this.getMacAddress() + ", maxUsers=" + this.getMaxUsers() + ", maxActiveSessions=" + this.getMaxActiveSessions() + ", createdDate=" + this.getCreatedDate() + ", expiredDate=" + this.getExpiredDate() + ", maxDefProcesses=" + this.getMaxDefProcesses() + ", processesId=" + this.getProcessesId() + ", isAllBlocked=" + this.isAllBlocked() + ", isDatesValid=" + this.isDatesValid() + ", isFilesExists=" + this.isFilesExists() + ", validate=" + this.getValidate() + ", errorText=" + this.getErrorText() + ")";
    }
}
