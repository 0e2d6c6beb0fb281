/*
 * Reduces server HTML to plain text with only b, i and u tags kept and <br/> marking line breaks.
 * toLimitedHtml strips &nbsp; entities, feeds the string to the TagSoup SAX parser, and lets
 * RichTextHandler write into a StringBuilder as parse events arrive. The handler keeps a stack of
 * open element names: startElement pushes, endElement pops, and characters checks the top to
 * decide whether text is kept. Any failure is rethrown as HtmlToRichTextConverterException.
 */
package com.evmetor.util;

import java.io.StringReader;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Converts from server provided rich text html to a limited subset of html tags.
 */
public class HtmlToRichTextConverter {

    public static class RichTextHandler extends DefaultHandler {

        /**
         * Receives the converted text; the caller reads it only after parsing has finished.
         */
        public final StringBuilder output;
        /**
         * Names of currently open elements, innermost on top, so characters can tell which element
         * its text belongs to.
         */
        public final Stack<String> tagStack;


        public RichTextHandler(StringBuilder buffer) {
            this.output = buffer;
            this.tagStack = new Stack<String>();
        }

        public static boolean isBlockTag(String tagName) {
            return tagName.equals("p") || tagName.equals("div");
        }

        public static boolean isAllowedTag(String localName) {
            return localName.equals("body") || localName.equals("p") || localName.equals("div") ||
                    localName.equals("b") || localName.equals("i") || localName.equals("u");
        }

        public static boolean isInlineStyleTag(String tagName) {
            return tagName.equals("b") || tagName.equals("i") || tagName.equals("u");
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {

            // Only text whose innermost element is allowed is kept, so text directly inside a span
            // or link is dropped, while text inside p, div, b, i or u is appended.
            String tag = tagStack.peek();
            boolean inAllowedTag = isAllowedTag(tag);

            if (inAllowedTag) {
                CharSequence charSequence = String.copyValueOf(ch, start, length);
                output.append(charSequence);
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            // Closing b, i or u tags are written back out, and closing p or div becomes a <br/>,
            // so <p>Hi <b>you</b></p> yields Hi <b>you</b><br/>.
            if (isInlineStyleTag(qName)) {
                output.append("</").append(qName).append(">");
            }

            if (isBlockTag(qName)) {
                output.append("<br/>"); // To allow next block to be on a new line
            }

            if ("br".equalsIgnoreCase(qName)) {
                output.append("<br/>"); // To allow next block to be on a new line
            }

            // Every element is popped here, allowed or not, matching the push in startElement so
            // the stack follows the nesting.
            tagStack.pop();

        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

            // Pushed for every element, including ones that produce no output, because characters
            // tests the innermost one.
            tagStack.add(qName);

            if (isInlineStyleTag(qName)) {
                output.append("<").append(qName).append(">");
            }

        }

    }

    public static String toLimitedHtml(String html) throws HtmlToRichTextConverterException {
        try {
            // TagSoup is loaded by class name; it accepts unclosed or stray tags and wraps content
            // in html and body elements, which is why body counts as allowed.
            XMLReader saxReader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
            StringBuilder output = new StringBuilder();
            saxReader.setContentHandler(new RichTextHandler(output));
            // TagSoup has problems parsing &nbsp; correctly without an error
            saxReader.parse(new InputSource(new StringReader(html.replaceAll("&nbsp;",""))));

            // Trimming removes only outer whitespace, so a trailing <br/> from the last block
            // stays; removed &nbsp; entities leave no space, turning a&nbsp;b into ab.
            return output.toString().trim();
        } catch (Exception e) {
            // Any exception, including one from null input, is wrapped with the whole input in its
            // message.
            throw new HtmlToRichTextConverterException("Could not clean html text from " + html, e);
        }
    }

    public static class HtmlToRichTextConverterException extends Exception {

        public HtmlToRichTextConverterException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
