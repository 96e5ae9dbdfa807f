/*
 * Loads selected columns of a ;-separated CSV file into a database table and replaces the table's
 * whole content within one transaction. The file is read fully and parsed before the session
 * opens; the delete and every insert then run in the same transaction. On any failure that
 * transaction is rolled back and the error is logged, not thrown, so the caller gets no signal.
 * replaceAllSlash is a private helper that doubles backslashes in the file itself.
 */
package com.talrarex.util.extension.P0050.planedTask;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.io.Files;
import com.talrarex.database.hibernate.HibernateUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ImportFromCSV
{

	public static Logger log = Logger
			.getLogger(ImportFromCSV.class);
    /**
     * Templates for String.format. The table and column names are spliced in as text, while row
     * values are bound as query parameters.
     */
    public static String deleteQuery 
            = "Delete from %s";
    
    public static String insertQuery 
            = "INSERT INTO %s %s VALUES %s";


    /**
     * sTableColumnNames and sRowIndexes are comma lists that pair up by position: the i-th CSV
     * column index feeds the i-th table column. sRowTypes gives a type per position and may be
     * empty.
     */
    public static void updateCsvData(String sPath, String sTableName
                                    ,String sTableColumnNames,String sRowIndexes
                                    ,String sRowTypes)
    {
        log.debug("Rozpoczynam wczytywanie elementów z plików do BD dla następujących parametrów");
        log.debug("sPath: " + sPath);
        log.debug("sTableName: " + sTableName);
        log.debug("sTableColumnNames: " + sTableColumnNames);
        log.debug("sRowIndexes: " + sRowIndexes);
    	Session session = null;
    	Transaction tr = null;
        CSVReader csvReader = null;
    	
            try {
                
                // Doubles backslashes in the text read, not in the file, so CSVReader, which treats
                // backslash as its escape character, keeps them literal and a rerun reads the same
                // values.
                File file = new File(sPath );
                // Uses the platform default charset, so the result depends on the JVM settings.
                List<String> text = Files.readLines(file, Charset.defaultCharset());
                StringBuilder sb = new StringBuilder();
                for(String line : text) {
                    sb.append(line.replace("\\","\\\\")).append('\n');
                }
                // Fields are separated by ; and quoted with double quotes.
                csvReader = new CSVReader(new StringReader(sb.toString()), ';', '\"');
                StringBuilder insertFieldDef = new StringBuilder();
                String[] columnList = sTableColumnNames.split(",");
                // Joins the column names into a parenthesised list: "id,name" becomes "(id,name)".
                for(String fieldName : columnList)
                {
                	if(insertFieldDef.length() == 0 )
                	{
                            insertFieldDef.append("("+fieldName);
                	}
                	else
                	{
                            insertFieldDef.append("," + fieldName );
                	}                	
                }
                insertFieldDef.append(")");
                String[] aRowIndexes = sRowIndexes.split(",");
                Integer[] iRowIndexes = new Integer[aRowIndexes.length];
                for(int i=0;i<aRowIndexes.length;i++)
                {
                    // A non-numeric index throws NumberFormatException, which the outer catch
                    // handles, so the import is aborted before the table is touched.
                    iRowIndexes[i] = Integer.parseInt(aRowIndexes[i]);
                }
                
                String[] aRowTypes;
                // With no types given, every position is treated as a string. Any type other than
                // string, ignoring case, is parsed as a number below.
                if(sRowTypes.isEmpty())
                {
                    aRowTypes = new String[aRowIndexes.length];
                    for(int i=0;i<aRowTypes.length;i++)
                    {
                        aRowTypes[i] = "string";
                    }
                }
                else
                {
                    aRowTypes = sRowTypes.split(",");
                }
                log.debug("Rozpoczynam tworzenie zapytań");
                String[] csvRow = null; 
                StringBuilder insertValueDef = new StringBuilder();
                // Emits one placeholder per CSV index: three indexes give "(?,?,?)", producing for
                // example INSERT INTO t (a,b,c) VALUES (?,?,?).
                for(int i=0;i<iRowIndexes.length;i++)
                {
                    insertValueDef.append(i == 0 ? "(?" : ",?");
                }
                insertValueDef.append(")");
                String sInsertQuery = String.format(ImportFromCSV.insertQuery
                            ,sTableName,insertFieldDef.toString() 
                            ,insertValueDef.toString());

                List<Object[]> lRows = new ArrayList<Object[]>();
                int lineNo = 0;
                String sToDBValue = "";
                while ((csvRow = csvReader.readNext()) != null) 
                {
                     try
                     {
                        Object[] rowValues = new Object[iRowIndexes.length];
                        for(int i=0;i<iRowIndexes.length;i++)
                        {
                            // A row shorter than the largest index throws
                            // ArrayIndexOutOfBoundsException and is skipped; the same happens to
                            // every row when fewer types than indexes were given.
                            sToDBValue = csvRow[iRowIndexes[i]];
                            if(aRowTypes[i].equalsIgnoreCase("string"))
                            {
                                rowValues[i] = sToDBValue;
                            }
                            else
                            {
                                // A decimal comma becomes a dot, so "12,50" is stored as 12.50. A
                                // value that is not a number throws NumberFormatException, which
                                // the inner catch does not handle, so the whole import is aborted.
                                rowValues[i] = new BigDecimal(sToDBValue.replace(",", ".").trim());
                            }
                        }
                        lRows.add(rowValues);
                        // Counts only accepted rows, so the number logged for a skipped row is how
                        // many rows were accepted before it, not its line in the file.
                        lineNo++;
                     }
                     catch(ArrayIndexOutOfBoundsException ex)
                     {
                        log.debug("Dla lini: " + lineNo + " mamy ArrayOfBoundEX (Błędne dane)");
                     }
                }
                csvReader.close();
                log.debug("Rozpoczynam wstawianie danych do BD");
                
                
                session = HibernateUtil.getSessionFactory().openSession();
		tr = session.beginTransaction();
                
                // The delete and the inserts share one transaction, so a failed insert rolls the
                // delete back and the table keeps its previous rows.
                String sQuery = String.format(deleteQuery, sTableName);
                log.debug("Wykonuję zapytanie usuwające dane z Tabeli: " + sQuery);
                session.createSQLQuery(sQuery).executeUpdate();
                for(Object[] rowValues:lRows)
                {
                    log.debug(sInsertQuery + " " + Arrays.toString(rowValues));
                    SQLQuery insert = session.createSQLQuery(sInsertQuery);
                    for(int i=0;i<rowValues.length;i++)
                    {
                        // Values are bound in the order of the CSV indexes, matching the
                        // placeholders built above.
                        insert.setParameter(i + 1, rowValues[i]);
                    }
                    insert.executeUpdate();
                }
                
                tr.commit();
            }
            catch (Exception ex) 
            {
                if(tr != null)
                {
                    tr.rollback();
                }
                log.error("Nie powiódł się import do BD");
                log.error(ex.getMessage());
            } 
            finally 
            {
                if (session != null && session.isOpen()) 
                {
                     session.close();
                }
                
            }
    }

    // Rewrites the file in place with every backslash doubled
    private static void replaceAllSlash( String sPath)
    {
        BufferedWriter bufferedWriter = null;
        try {
            
            File file = new File(sPath );
                List<String> text = Files.readLines(file, Charset.defaultCharset());
                StringBuilder sb = new StringBuilder();
                for(String line : text) {
                    // Lines are joined with the platform line separator and no separator is added
                    // after the last one; FileWriter then overwrites the file using the default
                    // charset.
                    if(sb.toString().isEmpty())
                    {
                        sb.append(line.replace("\\","\\\\"));
                    }
                    else{
                        sb.append(System.getProperty("line.separator")  + line.replace("\\","\\\\"));
                    }
                        
                }
                
              
            bufferedWriter = new BufferedWriter(new FileWriter(sPath));
            bufferedWriter.write(sb.toString());
            
        } catch (Exception ex) 
        {
            log.error("Nie powiodła się zmiana slash " + ex.getMessage());
        } finally
        {
             try
             {
                 if(bufferedWriter != null)
                 {
                     bufferedWriter.close();
                 }
             } catch(IOException ex)
             {    
                                
             } 	    		
        }
    }

}
