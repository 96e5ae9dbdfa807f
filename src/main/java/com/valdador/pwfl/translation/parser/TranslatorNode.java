/*
 * JAXB model of one translator element: a required name attribute and a list of bundle children,
 * bound by field access, so the getters and setters take no part in binding.
 */
package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "translator")
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorNode {

    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * Starts as an empty list, so a translator with no bundle elements yields an empty list
     * instead of null.
     */
    @XmlElement(name = "bundle", required = true, nillable = false)
    private List<TranslatorBundleNode> bundles = Lists.newArrayList();

    public TranslatorNode() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TranslatorBundleNode> getBundles() {
        return bundles;
    }

    public void setBundles(List<TranslatorBundleNode> bundles) {
        this.bundles = bundles;
    }

}
