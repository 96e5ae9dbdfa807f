/*
 * Builds the set of document index entries for a file taken from an email, each entry written as
 * "indexId;value". For an attachment, it rewrites entries whose index name has mapping conditions
 * into the target indexes those conditions name. It then adds default values from conditions
 * containing NULL, an invoice type entry and a mail identifier entry, all resolved against the
 * "Faktury" document class. For the .eml file itself, it keeps only well-formed entries and adds
 * the mail identifier under the "Faktury elektroniczne" class. addEmptyIndex and getMailId are
 * helpers called from setMoreIndexesForFile.
 */
package com.talrarex.util.extension;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.talrarex.util.extension.P0010.Conditions;
import com.talrarex.util.extension.P0010.ConditionsManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class P0010EFakturaMappings implements PlusEFaktura {

    public static Logger log = Logger.getLogger(P0010EFakturaMappings.class);
    
    @Override
    public String analyzeMailContent(Message message, Set<String> allIndexes, File file) throws MessagingException {
        // Returns the string "true" whatever message, indexes or file it receives.
        return "true";
    }

    /**
     * Uzupełnia indeksy pliku na podstawie warunków mapowania oraz dodaje
     * typ faktury i identyfikator wiadomości email.
     */
    @Override
    public Set<String> setMoreIndexesForFile(Message message, Set<String> allIndexes, File file) throws MessagingException {
        log.debug("setMoreIndexesForFile: allIndexes" + allIndexes.toString());
        // Stays null until one of the branches creates a set, so a failure caught below before
        // that point makes the method return null.
        Set<String> newIndexes = null;
        String attachmentClassName = "Faktury";
        String mailClassName = "Faktury elektroniczne";
        String invoiceTypeIndexName = "Typ faktury";
        String mailIdIndexName = "Id wiadomości email";
        // This literal is kept as the mailbox user part of the mail identifier only when the
        // folder has no store.
        String username = "username";
        List<String> conditionNamesList = new ArrayList<String>();
        try {
            //pobranie folderu i nazwy uzytkownika skrzynki z message
            Folder folder = message.getFolder();
            Store store = folder.getStore();
            if (store != null) {
                URLName urlName = store.getURLName();
                username = urlName.getUsername();
            }

            String filePath = file.getAbsolutePath();
            log.info("Nazwa pliku: " + file.getName());
            // Any path not ending in "eml" is treated as an attachment, and only that branch
            // applies condition mappings.
            if (filePath != null && !filePath.endsWith("eml")) {
                //Mapowanie dla zalącznika
                newIndexes = new HashSet<String>();
                // Each condition carries a condition name, which is the source index name, and a
                // condition value to match. It also names a target index and the value to write
                // into it.
                List<Conditions> conditions = ConditionsManager.getAllMappings();
                if (conditions != null && conditions.size() > 0) {
                    //Pobiera wszystkie dostępne nazwy indeksów na dla których można wykorzystać mapowanie na podstawie wartości
                    for (Conditions oneCondition : conditions) {
                        String cond_name = oneCondition.getCondition_name();
                        if (!conditionNamesList.contains(cond_name)) {
                            conditionNamesList.add(cond_name);
                        }
                    }

                    //Oprzejdź się po wszystkich obecnie ustawionych indeksach, jesli któryś z nich posiada wartość do mapowania to zmień mu wartość, jesli nie wklej do listy
                    if (allIndexes.size() == 0) {
                        //Jesli zaden indeks nie został znaleziony to dopusz indeksy bez warunką
                        addEmptyIndex(newIndexes, attachmentClassName);
                    } else {
                        // bEmptyAdded records that a NULL condition already matched an empty
                        // value. bBlankFound records a blank entry. Together they decide whether
                        // the NULL defaults are added after the loop.
                        boolean bEmptyAdded = false;
                        boolean bBlankFound = false;
                        for (String oneMapping : allIndexes) {
                            // A blank entry asks for the NULL-condition defaults, which are added
                            // after the loop.
                            if (!StringUtils.isNotBlank(oneMapping)) {
                                bBlankFound = true;
                                continue;
                            }
                            // The -1 limit keeps a trailing empty field, so "5;" splits into two
                            // parts with an empty value instead of being dropped as malformed.
                            String[] splitTable = oneMapping.split(";", -1);
                            log.debug("splitTable size:" + splitTable.length);
                            if (splitTable.length != 2) {
                                continue;
                            }

                            //pobierz id indeksu i zamien je na nazwe
                            DocumentClassIndex index = FinderFactory.getDocumentClassIndexFinder().get(Long.valueOf(splitTable[0]));
                            String condIndexName = index.getName();
                            log.debug("condIndexName: " + condIndexName);
                            // An entry whose index has conditions is not copied as is; only the
                            // target entries of its matching conditions are added. For example,
                            // "5;ABC Sp" for a conditioned index, with a condition whose value is
                            // "ABC", target "Kategoria" and value "K1", adds "9;K1" when
                            // "Kategoria" resolves to id 9, and "5;ABC Sp" is left out.
                            if (conditionNamesList.contains(condIndexName)) {
                                List<Conditions> conditionsForName = ConditionsManager.getAllConditionsForName(condIndexName);
                                for (Conditions oneCondition : conditionsForName) {
                                    String cond_value = oneCondition.getCondition_value();
                                    String indexName = oneCondition.getIndex_name();
                                    String indexValue = oneCondition.getIndex_value();
                                    log.debug("cond_value: " + cond_value + ",indexName: " + indexName + ",indexValue: " + indexValue);
                                    // Conditions missing a condition value, target index name or
                                    // target value are ignored.
                                    if (!StringUtils.isNotBlank(cond_value) || !StringUtils.isNotBlank(indexName) || !StringUtils.isNotBlank(indexValue)) {
                                        continue;
                                    }
                                    log.debug("splitTable[1]: " + splitTable[1]);
                                    //Sprawdz czy wartość indeksu zawiera wartość warunku
                                    if (!splitTable[1].contains(cond_value) && !(StringUtils.isBlank(splitTable[1]) && cond_value.contains("NULL"))) {
                                        continue;
                                    }
                                    if (cond_value.contains("NULL")) {
                                        bEmptyAdded = true;
                                    }
                                    //pobierz id indeksu z bazy
                                    String indexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, indexName);
                                    if (!indexId.equalsIgnoreCase("-1")) {
                                        //Ustaw wartość indeksu
                                        String newValue = indexId + ";" + indexValue;
                                        log.debug("newValue: " + newValue);
                                        newIndexes.add(newValue);
                                    } else {
                                        log.warn("Indeks o nazwie " + indexName + " nie istnieje w klasie dokumentow " + attachmentClassName);
                                    }
                                }
                            } else {
                                //jesli nie trzeba ruszać indeksu to wklej bez zmian
                                newIndexes.add(oneMapping);
                            }
                        }
                        // NULL defaults are added unless a NULL condition already matched, though
                        // a blank entry forces them again. addEmptyIndex skips any id already
                        // present, so a matched default is not added twice.
                        if (!bEmptyAdded || bBlankFound) {
                            addEmptyIndex(newIndexes, attachmentClassName);
                        }
                    }
                } else {
                    log.warn("Brak waunkow. Przerwanie dodatkowego mapowania indeksow");
                    // With no conditions configured, every incoming entry, blank or not, is passed
                    // through unchanged.
                    newIndexes.addAll(allIndexes);
                }
                //Dodaj indeks wskazujący na ten załącznik że jest to faktura
                String invoiceTypeIndexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, invoiceTypeIndexName);
                // This entry is added on every attachment path, including when no conditions
                // exist.
                if (!invoiceTypeIndexId.equalsIgnoreCase("-1")) {
                    newIndexes.add(invoiceTypeIndexId + ";" + "Faktura elektroniczna");
                } else {
                    log.warn("Indeks o nazwie " + invoiceTypeIndexName + " nie istnieje w klasie dokumentow " + attachmentClassName);
                }
                String mailIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, mailIdIndexName);
                String mailId = getMailId(folder, message);
                if (!mailIdIndexId.equalsIgnoreCase("-1")) {
                    // The identifier is the mailbox user name joined directly to the message UID,
                    // for example "user1" and UID "42" give "user142".
                    newIndexes.add(mailIdIndexId + ";" + username + mailId);
                } else {
                    log.warn("Indeks o nazwie " + mailIdIndexName + " nie istnieje w klasie dokumentow " + attachmentClassName);
                }
            } else {
                //Dodaj indeksy z których można skożystać dla maila
                newIndexes = new HashSet<String>();
                for (String oneMapping : allIndexes) {
                    if (!StringUtils.isNotBlank(oneMapping)) {
                        continue;
                    }

                    // Unlike the attachment branch, this split drops trailing empty fields, so an
                    // entry with an empty value such as "5;" has length 1 and is discarded.
                    String[] splitTable = oneMapping.split(";");
                    if (splitTable.length != 2) {
                        continue;
                    }
                    newIndexes.add(oneMapping);
                }
                // The mail identifier is resolved against the mail class here, not the attachment
                // class.
                String mailIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(mailClassName, mailIdIndexName);
                String mailId = getMailId(folder, message);
                if (!mailIdIndexId.equalsIgnoreCase("-1")) {
                    newIndexes.add(mailIdIndexId + ";" + username + mailId);
                } else {
                    log.warn("Indeks o nazwie " + mailIdIndexName + " nie istnieje w klasie dokumentow " + mailClassName);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return newIndexes;
    }

    /**
     * Adds the target entry of every condition whose value contains "NULL", as a default for
     * indexes that received no value. An entry is added only if no existing entry in the set
     * already uses the same index id.
     */
    public void addEmptyIndex(Set<String> newIndexes, String attachmentClassName) throws Exception {
        List<Conditions> allConditions = ConditionsManager.getAllMappings();
        for (Conditions oneCondition : allConditions) {
            String cond_value = oneCondition.getCondition_value();
            String indexName = oneCondition.getIndex_name();
            String indexValue = oneCondition.getIndex_value();
            // cond_value is read without a blank check, unlike in setMoreIndexesForFile, so every
            // mapping is expected to carry a condition value.
            if (!cond_value.contains("NULL")) {
                continue;
            }
            log.debug("cond_value: " + cond_value + ",indexName: " + indexName + ",indexValue: " + indexValue);
            //pobierz id indeksu z bazy
            String indexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, indexName);
            if (!indexId.equalsIgnoreCase("-1")) {
                // Starts true so that an empty set, or one holding only blank entries, lets the
                // default be added. The loop breaks on the first entry whose id field equals
                // indexId exactly.
                boolean bNotExist = true;
                for (String oneMapping : newIndexes) {
                    if (StringUtils.isBlank(oneMapping)) {
                        continue;
                    }

                    // Only the id part before the first semicolon is compared, so an existing
                    // entry for the same index blocks the default whatever value it holds.
                    String[] splitTable = oneMapping.split(";", -1);
                    if (splitTable[0].compareTo(indexId) == 0) {
                        bNotExist = false;
                        break;
                    } else {
                        bNotExist = true;
                    }
                }
                if (bNotExist) {
                    String newValue = indexId + ";" + indexValue;
                    log.debug("newValue: " + newValue);
                    newIndexes.add(newValue);
                }
            } else {
                log.warn("Indeks o nazwie " + indexName + " nie istnieje w klasie dokumentow " + attachmentClassName);
            }
        }
    }

    /**
     * POP3 folders return the UID as a String, while IMAP folders return a long, which is
     * converted to text.
     */
    private String getMailId(Folder folder, Message message) throws MessagingException {
        if (folder instanceof POP3Folder) {
            POP3Folder pop3Folder = (POP3Folder) folder;
            return pop3Folder.getUID(message);
        } else if (folder instanceof IMAPFolder) {
            IMAPFolder imapFolder = (IMAPFolder) folder;
            return String.valueOf(imapFolder.getUID(message));
        }
        // Folders of any other type give an empty id, so the mail identifier then consists of the
        // user name alone.
        return "";
    }

}
