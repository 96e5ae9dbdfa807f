/*
 * JAXB fills this object from one bundle element by field access, and getTranslatorScope turns the
 * textual scope attribute into a TranslatorScope.
 */
package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Lists;
import com.valdador.pwfl.translation.TranslatorScope;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

/**
 * Maps one <bundle> element of a <translator>: the bundle's location, its encoding, its scope and
 * the packages whose classes it translates.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorBundleNode {

    @XmlAttribute(name = "location", required = true)
    private String location;

    /**
     * JAXB leaves this initial value where the attribute is absent, so a bundle defaults to UTF-8
     * and to the server scope.
     */
    @XmlAttribute(name = "encoding")
    private String encoding = "UTF-8";

    @XmlAttribute(name = "scope")
    private String scope = "server";

    @XmlElement(name = "package")
    private List<String> packages = Lists.newArrayList();

    public String getLocation() {
        return location;
    }

    public String getEncoding() {
        return encoding;
    }

    public List<String> getPackages() {
        return packages;
    }

    public TranslatorScope getTranslatorScope() {
        // Upper-casing lets "browser" map to BROWSER, while any text other than server or browser
        // makes valueOf throw IllegalArgumentException.
        return TranslatorScope.valueOf(scope.toUpperCase());
    }
}
