package org.enhydra.shark.xpdl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.Applications;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.ExternalPackages;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.FormalParameters;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.ParticipantType;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.RedefinableHeader;
import org.enhydra.shark.xpdl.elements.SubFlow;
import org.enhydra.shark.xpdl.elements.Tool;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Stand-in for the workflow engine: reads XPDL text or a serialized package into the element model. */
public class XMLUtil {

    private static final Map<String, Supplier<XMLElement>> ELEMENTS = new HashMap<>();

    static {
        ELEMENTS.put("Package", Package::new);
        ELEMENTS.put("WorkflowProcesses", WorkflowProcesses::new);
        ELEMENTS.put("WorkflowProcess", WorkflowProcess::new);
        ELEMENTS.put("Activities", Activities::new);
        ELEMENTS.put("Activity", Activity::new);
        ELEMENTS.put("Implementation", Implementation::new);
        ELEMENTS.put("Tool", Tool::new);
        ELEMENTS.put("SubFlow", SubFlow::new);
        ELEMENTS.put("Applications", Applications::new);
        ELEMENTS.put("Application", Application::new);
        ELEMENTS.put("DataFields", DataFields::new);
        ELEMENTS.put("DataField", DataField::new);
        ELEMENTS.put("DataType", DataType::new);
        ELEMENTS.put("BasicType", BasicType::new);
        ELEMENTS.put("FormalParameters", FormalParameters::new);
        ELEMENTS.put("FormalParameter", FormalParameter::new);
        ELEMENTS.put("Participants", Participants::new);
        ELEMENTS.put("Participant", Participant::new);
        ELEMENTS.put("ParticipantType", ParticipantType::new);
        ELEMENTS.put("ExtendedAttributes", ExtendedAttributes::new);
        ELEMENTS.put("ExtendedAttribute", ExtendedAttribute::new);
        ELEMENTS.put("ExternalPackages", ExternalPackages::new);
        ELEMENTS.put("ExternalPackage", ExternalPackage::new);
        ELEMENTS.put("RedefinableHeader", RedefinableHeader::new);
    }

    /** An element of the model for an XPDL tag; other plural tags are plain collections. */
    public static XMLElement create(String name) {
        Supplier<XMLElement> supplier = ELEMENTS.get(name);
        if (supplier != null) {
            return supplier.get();
        }
        return name.endsWith("s") ? new XMLCollection(name) : new XMLElement(name);
    }

    public static Package parse(String xpdl) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xpdl))).getDocumentElement();
        XMLElement element = read(root);
        if (!(element instanceof Package)) {
            throw new IllegalArgumentException("Not an XPDL package: " + root.getNodeName());
        }
        return (Package) element;
    }

    private static XMLElement read(Element node) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        NamedNodeMap attributes = node.getAttributes();
        XMLElement element = create(name);
        if (element.getClass() == XMLElement.class && node.hasAttribute("Id")) {
            element = new XMLCollectionElement(name);
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String attributeName = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            element.set(attributeName, attribute.getNodeValue());
        }
        boolean leaf = true;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                element.add(read((Element) child));
                leaf = false;
            }
        }
        if (leaf) {
            element.setValue(node.getTextContent().trim());
        }
        return element;
    }

    public static Object deserialize(byte[] content) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content))) {
            return in.readObject();
        }
    }

    /** The Id of the package that a reference names: read from the file where it exists, else its file name. */
    public static String getExternalPackageId(String href) {
        File file = new File(href);
        try {
            return parse(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getId();
        } catch (Exception e) {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }
    }
}
