/*
 * Answers feature queries from a fixed word list and builds the html4 document, style sheet and
 * style declaration objects by passing its arguments straight to their constructors. The generic
 * DOM factories for documents and doctypes always throw NOT_SUPPORTED_ERR.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The DOM implementation of the html4 pilot; its callers share one instance, sharedDOM, made on
 * first use.
 */
public class DOM implements DOMImplementation {
    static DOM sharedDOM;

    /**
     * Each name is padded with spaces so that indexOf matches only whole words.
     */
    private static final String FEATURES =
        " core html events uievents mouseevents htmlevents stylesheets css views ";

    public DOM() {
    }

    public boolean hasFeature(String feature, String version) {
        // Example: ("UIEvents", "2.0") lowercases to " uievents " and matches, while "event" fails
        // because it is only part of "events". A null feature gives false, and any version other
        // than null, empty, 1.0 or 2.0 is refused.
        return feature != null && FEATURES.indexOf(" " + Names.normalize(feature) + " ") >= 0
            && (version == null || version.equals("") || version.equals("1.0") || version.equals("2.0"));
    }

    public DDocument createDDocument(boolean namespaceMode) {
        return new DDocument(namespaceMode);
    }

    public DStyleSheet createDStyleSheet(int scIndex, DNode ownerNode, DStyleSheet parentSheet,
                                         DCSSRule ownerRule) {
        return new DStyleSheet(scIndex, ownerNode, parentSheet, ownerRule);
    }

    public DStyleDeclaration createDStyleDeclaration(DCSSRule parent, DElement element) {
        return new DStyleDeclaration(parent, element);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocumentType");
    }

    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocument");
    }

    /**
     * The implementation itself is returned for any supported feature.
     */
    public Object getFeature(String feature, String version) {
        return hasFeature(feature, version) ? this : null;
    }

    /** What a DOM Level 3 member that this DOM does not keep throws. */
    static DOMException notSupported(String member) {
        // Built but not thrown, so the caller writes throw DOM.notSupported(...).
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, member);
    }
}
