/*
 * Holds one outgoing request's URL and body, and turns the response string into a map of tag names
 * to values. The constructors fix the request type and, for GET and stream requests, append a
 * URL-encoded query string built from a parameter map. The caller hands the response to read(),
 * which first offers it to the parseXml hook. Only if that returns false is the text parsed as XML
 * by parseGeneralInfo into retValues, after which the subclass's parseRemaingInfo runs and pulls
 * values out through get(). retValues is created by the first parse, and later parses add to it.
 */
package com.evdalix.android.phone.framework.net.request;

import com.evdalix.android.phone.framework.net.report.PostBody;
import com.evdalix.android.phone.framework.net.util.DataProcessor;
import com.evdalix.android.phone.framework.net.util.ErrorThrowable;
import com.evdalix.android.phone.framework.net.util.FrameworkNetUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 抽象通信实体类.
 * <p/>
 * 此类用于封装通信数据及通信对象.
 */
public abstract class AbstractRequest implements
        DataProcessor {

    /**
     * Request kinds; the constructors here set only REQ_Get, REQ_STREAM or REQ_POST.
     */
    public static final int REQ_Get = 0;
    public static final int REQ_STREAM = 1;
    public static final int REQ_SOAP = 2;
    public static final int REQ_POST = 3;
    public static final int REQ_OLD_POST = 4;
    public int type;

    protected String url;
    protected PostBody postBody;

    public File respondFile;

    public String fileName;

    protected String reqGetValues;

    /**
     * Parsed response. Keys are tag names, with the child index appended for repeats; values are
     * StringBuilder text, nested maps of the same shape, or attribute maps. Null until the first
     * parse.
     */
    protected Map<String, Object> retValues;

    /**
     * Stream request with no query string; the URL is kept as given.
     */
    public AbstractRequest(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
        this.type = REQ_STREAM;
    }

    /**
     * Builds "?k1=v1&k2=v2" from the map, URL-encoding each key and value, and appends it to url;
     * the pair order follows the key set's iteration order. Example: {"q": "a b"} turns "path"
     * into "path?q=a+b". A null or empty map leaves url unchanged, and postBody and fileName stay
     * null.
     */
    public AbstractRequest(String url, Map<String, String> reqMapValues) {
        type = REQ_Get;
        if (reqMapValues != null && !reqMapValues.isEmpty()) {
            List<String> refs = FrameworkNetUtil.set2List(reqMapValues.keySet());
            StringBuilder sb = new StringBuilder();
            sb.append("?");
            for (int i = 0; i < refs.size(); i++) {
                sb.append(encodeQueryPart(refs.get(i)));
                sb.append("=");
                sb.append(encodeQueryPart(reqMapValues.get(refs.get(i))));
                if (i < refs.size() - 1) {
                    sb.append("&");
                }
            }
            url += sb.toString();
        }
        this.url = url;
    }

    /**
     * Same query building as the GET constructor, but this one marks the request as a stream
     * request and also keeps fileName.
     */
    public AbstractRequest(String url, Map<String, String> reqMapValues, String fileName) {
        this.type = REQ_STREAM;
        if (reqMapValues != null && !reqMapValues.isEmpty()) {
            List<String> refs = FrameworkNetUtil.set2List(reqMapValues.keySet());
            StringBuilder sb = new StringBuilder();
            sb.append("?");
            for (int i = 0; i < refs.size(); i++) {
                sb.append(encodeQueryPart(refs.get(i)));
                sb.append("=");
                sb.append(encodeQueryPart(reqMapValues.get(refs.get(i))));
                if (i < refs.size() - 1) {
                    sb.append("&");
                }
            }
            url += sb.toString();
        }
        this.url = url;
        this.fileName = fileName;
    }


    public AbstractRequest(String url, PostBody postBody) {
        this.url = url;
        this.postBody = postBody;
        this.type = REQ_POST;
    }

    /**
     * String.valueOf turns a null key or value into the text "null" before encoding. Every JVM
     * must support UTF-8, so the wrapped exception is not expected.
     */
    private static String encodeQueryPart(String part) {
        try {
            return URLEncoder.encode(String.valueOf(part), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses response as XML and merges the children of its root into retValues, returning true
     * when retValues holds at least one entry. The XML declaration is prepended only on the call
     * that creates retValues, and only when "<?xml" is absent. Parser errors are printed and
     * swallowed, so a failed parse still returns true if an earlier parse filled the map.
     */
    private boolean parseGeneralInfo(String response) throws XmlPullParserException,
            IOException {


        if (retValues == null) {
            retValues = new HashMap<String, Object>();

            if (response.indexOf("<?xml") == -1) {
                response = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + response;
            }
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // External entities are switched off where the parser supports it; the empty catch
                // lets parsing go on where it does not.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(
                    response.getBytes()));
            Element root = doc.getDocumentElement();
            retValues.putAll(parse(root));
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (ParserConfigurationException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (SAXException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return retValues.size() > 0;
    }

    /**
     * True when every child node is a text node. An element with no children also gives true, but
     * parse calls this only after seeing at least one child.
     */
    private boolean isChildText(Element e) {
        for (int i = 0; i < e.getChildNodes().getLength(); i++) {
            if (e.getChildNodes().item(i).getNodeType() != Node.TEXT_NODE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps each child of node. An element whose children are all text becomes name -> concatenated
     * text; an element with other children becomes name -> nested map; a childless node with
     * attributes becomes name -> attribute map. Other childless nodes, such as whitespace between
     * elements, are dropped. Returns null when node has no children.
     */
    private HashMap<String, Object> parse(Element node) {
        HashMap<String, Object> ret = null;

        if (node == null) {
            return null;
        }

        NodeList children = node.getChildNodes();
        if (children.getLength() > 0) {
            ret = new HashMap<String, Object>();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getChildNodes() != null
                        && child.getChildNodes().getLength() > 0) {
                    Element element = (Element) child;
                    if (isChildText(element)) {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < child.getChildNodes().getLength(); j++) {
                            sb.append(child.getChildNodes().item(j)
                                    .getNodeValue());
                        }
                        ret.put(child.getNodeName(), sb);
                    } else {
                        // A repeated tag name gets its child index appended, so two <item>
                        // elements at child positions 1 and 3 give keys "item" and "item3". The
                        // text branch above has no such check, so a repeated text-only tag
                        // replaces the earlier value.
                        if (ret.containsKey(element.getTagName())) {
                            ret.put(element.getTagName() + i, parse(element));
                        } else {
                            ret.put(element.getTagName(), parse(element));
                        }
                    }
                } else {
                    if (child.getAttributes() != null
                            && child.getAttributes().getLength() > 0) {
                        if (ret.containsKey(child.getNodeName())) {
                            ret.put(child.getNodeName() + i, parse(child));
                        } else {
                            ret.put(child.getNodeName(), parse(child));
                        }
                    }
                }
            }
            return ret;
        }
        return ret;
    }

    /**
     * Returns the node's attributes as name -> value strings, or null when it has none.
     */
    private HashMap<String, Object> parse(Node node) {
        HashMap<String, Object> ret = null;

        if (node == null) {
            return null;
        }

        NamedNodeMap attrs = node.getAttributes();

        if (attrs.getLength() > 0) {
            ret = new HashMap<String, Object>();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node child = attrs.item(i);
                ret.put(child.getNodeName(), child.getNodeValue());
            }

            return ret;
        }
        return ret;
    }

    /**
     * Null input is ignored. When the subclass's parseXml returns true, the generic map is never
     * built. XML and I/O errors are printed, not rethrown; only an ErrorThrowable from
     * parseRemaingInfo reaches the caller.
     */
    @Override
    public void read(String retString) throws ErrorThrowable {

        try {
            if (retString != null) {

                if (!parseXml(retString)) {
                    if (parseGeneralInfo(retString)) {
                        parseRemaingInfo();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Hook for handling the raw response; returning true skips the generic XML parsing.
     */
    protected  boolean parseXml(String xmlString){
        return false;
    }

    /**
     * Runs only after the generic parse has put at least one entry into retValues.
     */
    protected abstract void parseRemaingInfo() throws ErrorThrowable;

    /**
     * Returns the stored value's toString, so a text entry gives its text and a nested map gives
     * the map's string form. Returns null before any parse or when the key is absent.
     */
    protected String get(String name) {
        String ret = null;

        if (retValues != null && retValues.containsKey(name)) {
            ret = retValues.get(name).toString();
        }
        return ret;
    }

    public String getUrl() {
        return url;
    }

    public PostBody getPost() {
        return postBody;
    }
}
