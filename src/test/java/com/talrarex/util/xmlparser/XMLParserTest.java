/*
 * Runs XMLParser against an ini file and a small XML document, both written into a JUnit temporary
 * folder. The ini names each result index and the tag to search. Optional keys ask for an
 * attribute or for a sibling tag with a given value. The tests read results through main, which
 * prints them, or through ParseXML, which returns a map from index name to found values.
 */
package com.talrarex.util.xmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLParserTest {

    @TempDir
    Path dir;

    /**
     * Writes the given ini text and a document with two item elements, an nr and a name; returns
     * both paths in the order main and ParseXML take them.
     */
    private String[] files(String ini) throws Exception {
        Path iniFile = Files.writeString(dir.resolve("parser.ini"), ini);
        Path xmlFile = Files.writeString(dir.resolve("doc.xml"),
                "<doc><item type=\"invoice\">A-1</item><item type=\"order\">B-2</item><nr>7</nr><name>X</name></doc>");
        return new String[] { iniFile.toString(), xmlFile.toString() };
    }

    @Test
    void mainPrintsEachIndexWithTheValuesFound() throws Exception {
        String[] args = files("; tags\n[values]\nIndex=values\nXMLTag=<item>\n");
        // Standard output is swapped for a buffer and restored in the finally block, so later
        // output goes to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            XMLParser.main(args);
        } finally {
            System.setOut(out);
        }
        assertEquals("values [A-1, B-2]", printed.toString().trim());
    }

    @Test
    void attributeSearchComesBeforeSiblingSearch() throws Exception {
        // Both XMLAttribute and a sibling condition are given; per the assertion, the attribute
        // values "invoice" and "order" are returned and the sibling condition nr = 7 doesn't
        // narrow them.
        String[] args = files("[types]\nIndex=types\nXMLTag=<item>\nXMLAttribute=type\nXMLSiblingTag=<nr>\nXMLSiblingValue=7\n");
        Map<String, Vector<String>> result = new XMLParser().ParseXML(args[0], args[1]);
        assertEquals(List.of("invoice", "order"), result.get("types"));
    }

    @Test
    void aQueryWithTextAndAClosedTagSearchesOnFromTheParent() throws Exception {
        // The query holds b-2 while the document holds B-2; the expected "8" is the nr of that
        // second rec, so the text match ignores case.
        String[] args = files("[nr]\nIndex=nr\nXMLTag=<rec><item>b-2</item><nr>\n");
        Files.writeString(Path.of(args[1]), "<doc><rec><item>A-1</item><nr>7</nr></rec><rec><item>B-2</item><nr>8</nr></rec></doc>");
        assertEquals(List.of("8"), new XMLParser().ParseXML(args[0], args[1]).get("nr"));
    }

    @Test
    void missingIniFileGivesAnEmptyResult() throws Exception {
        String[] args = files("");
        // The ini path was never written; ParseXML gives an empty map instead of throwing.
        assertTrue(new XMLParser().ParseXML(dir.resolve("none.ini").toString(), args[1]).isEmpty());
    }
}
