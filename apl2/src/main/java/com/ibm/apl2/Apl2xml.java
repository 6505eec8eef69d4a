/*
 * Parses an XML document into a DOM tree and replays it to the APL2 function XML2APLD as a
 * depth-first stream of numbered actions. Each public entry point builds a parser with external
 * entities and external DTD loading turned off, parses from bytes or a URI, and hands the root
 * element to a fresh instance. Traverse sends the element name, each attribute as a name and value
 * pair, then trimmed non-empty text, CDATA and comment content, recursing into child elements, and
 * closes with an end action. The FirstDone flag makes each element after the root start with an
 * add-element action.
 */
package com.ibm.apl2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Apl2xml {
    private Apl2interp Apl2;
    /**
     * Stays false until the root is named, so the root arrives as SET_NAME alone and every nested
     * element arrives as ADD_ELEMENT followed by SET_NAME.
     */
    private boolean FirstDone = false;

    /**
     *
     * Parse the xml document, and send every element and attribute we encounter
     * to APL2 for further processing.
     *
     * The APL2 workspace must define the function XML2APLD.
     *
     */

    public static void xml2apl( Apl2interp apl2, byte[] xml ) throws Apl2exception, SAXException, IOException, ParserConfigurationException {

        ByteArrayInputStream in = new ByteArrayInputStream( xml );

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // These three features stop the parser from fetching external entities or an external DTD;
        // setFeature throws ParserConfigurationException when the parser does not support a
        // feature.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

        DocumentBuilder parser = factory.newDocumentBuilder();

        Document myDoc = parser.parse( in );
        Element elem = myDoc.getDocumentElement();

        Apl2xml x = new Apl2xml( apl2 );
        x.Traverse( elem );
        }

    public static void xml2apl( Apl2interp apl2, byte[] xml, String uri ) throws Apl2exception, SAXException, IOException, ParserConfigurationException {

        ByteArrayInputStream in = new ByteArrayInputStream( xml );

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

        DocumentBuilder parser = factory.newDocumentBuilder();

        // The uri serves only as the system id for resolving relative references, while the
        // content is still read from the byte array.
        Document myDoc = parser.parse( in, uri );
        Element elem = myDoc.getDocumentElement();

        Apl2xml x = new Apl2xml( apl2 );
        x.Traverse( elem );

        }

    public static void xml2apl( Apl2interp apl2, String uri ) throws Apl2exception, SAXException, IOException, ParserConfigurationException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

        DocumentBuilder parser = factory.newDocumentBuilder();

        // Here the document content itself is fetched from the URI.
        Document myDoc = parser.parse( uri );
        Element elem = myDoc.getDocumentElement();

        Apl2xml x = new Apl2xml( apl2 );
        x.Traverse( elem );

        }

    private Apl2xml( Apl2interp apl2 ) {
        Apl2 = apl2;
        FirstDone = false;
        }

    private void Traverse( Element element ) throws Apl2exception {
        Node myNode;

        // Example: for <a><b/></a> the calls are SET_NAME "a", ADD_ELEMENT, SET_NAME "b",
        // END_ELEMENT, END_ELEMENT.
        if ( FirstDone ) {
            XML2APLD( ADD_ELEMENT, "" );
            }

        FirstDone = true;

        XML2APLD( SET_NAME, element.getNodeName() );

        /* Add the element attributes */

        NamedNodeMap attrs = element.getAttributes();

        for ( int i = 0; i < attrs.getLength(); i++ ) {
            Attr attr = (Attr) attrs.item( i );
            // Each attribute is sent as a two-item String array, name then value; the DOM does not
            // promise source order for a NamedNodeMap.
            String[] args = { attr.getName(), attr.getValue() };
            XML2APLD( ADD_ATTRIBUTE, args );
            }

        /* Recurse over elements child nodes */

        if ( element.hasChildNodes() ) {

            for ( myNode = element.getFirstChild(); myNode != null; myNode = myNode.getNextSibling() ) {

                // Any other node type, such as a processing instruction or entity reference, is
                // skipped without a call.
                switch ( myNode.getNodeType() ) {
                    case Node.ELEMENT_NODE: {
                        Traverse( (Element) myNode );
                        break;
                        }

                    case Node.TEXT_NODE: {
                        // Whitespace-only text is dropped, and other text is trimmed at both ends,
                        // so " x y " arrives as "x y".
                        String text = ( (Text) myNode ).getData().trim();

                        if ( text.length() == 0 ) {
                            /* Empty characters */
                            } else {
                            XML2APLD( ADD_DATA, text );
                            }
                        break;
                        }

                    case Node.CDATA_SECTION_NODE: {
                        String text = ( (CDATASection) myNode ).getData().trim();

                        if ( text.length() == 0 ) {
                            /* Empty characters */
                            break;
                            } else {
                            // CDATA content is sent under ADD_DATA wrapped in its markup, so its
                            // wrapper is the only thing setting it apart from plain text.
                            String newtext = "<![CDATA[".concat( text ).concat( "]]>" );
                            XML2APLD( ADD_DATA, newtext );
                            }
                        break;
                        }

                    case Node.COMMENT_NODE: {
                        String text = ( (Comment) myNode ).getData().trim();

                        if ( text.length() == 0 ) {
                            /* Empty comment */
                            break;
                            } else {
                            // A comment " note " is trimmed and sent as "<!-- note -->".
                            String newtext = "<!-- ".concat( text ).concat( " -->" );
                            XML2APLD( ADD_DATA, newtext );
                            /* adding comment data */
                            }
                        break;
                        }

                    }

                }
            }

        /* Signal the end of this element */

        XML2APLD( END_ELEMENT, "" );

        }

    /**
     * Each call creates two interpreter objects and frees both, also when Execute throws.
     */
    private void XML2APLD( int action, Object data ) throws Apl2exception {

        // The action number becomes the left argument of XML2APLD and the data its right argument.
        Apl2object xaction = new Apl2object( Apl2, action );
        // Because data is declared as Object, overload resolution picks the Object constructor
        // even for a String, and a String[] also goes through that constructor, so its class name
        // is passed along.
        Apl2object xdata = new Apl2object( Apl2, data );

        try {
            Apl2.Execute( xaction, "XML2APLD", xdata );
            } finally {
            xaction.Free();
            xdata.Free();
            }
        }

    // Constants for communicating with XML2APLD

    public static int SET_NAME = 1;
    public static int ADD_ATTRIBUTE = 2;
    public static int ADD_DATA = 3;
    public static int ADD_ELEMENT = 4;
    public static int END_ELEMENT = 5;

    }
