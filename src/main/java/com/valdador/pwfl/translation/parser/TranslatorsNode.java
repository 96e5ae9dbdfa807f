/*
 * JAXB root model for a translators element holding any number of translator children, bound by
 * field access.
 */
package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "translators")
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorsNode {

    /**
     * Initialized empty, so a file without translator elements gives an empty list.
     */
    @XmlElement(name = "translator")
    private List<TranslatorNode> translators = Lists.newArrayList();

    public TranslatorsNode() {
    }

    public List<TranslatorNode> getTranslators() {
        return translators;
    }

    public void setTranslators(List<TranslatorNode> translators) {
        this.translators = translators;
    }

}
