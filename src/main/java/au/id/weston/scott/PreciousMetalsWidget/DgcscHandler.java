package au.id.weston.scott.PreciousMetalsWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one ParsedDataSet per Price element. Each entry takes its metal, market
 * state and update time from the enclosing MetalPrice element.
 */
public class DgcscHandler extends DefaultHandler
{
    // Result parsed out of the XML
    private ArrayList<ParsedDataSet> myParsedDataSet;
    private ParsedDataSet priceEntry;
    private String metal;

    private boolean in_metalpricetag = false;
    private boolean in_pricetag = false;
    private boolean in_asktag = false;
    private boolean in_bidtag = false;
    private Date updateDate = null;
    private boolean marketOpen = false;
    // Text of the current Ask or Bid, which a parser may deliver in several characters calls.
    private StringBuilder value = new StringBuilder();

    /**
     * Returns the parsed data that this handler derived from the DGCSC xml feed.
     * 
     * @return parsed data fields extracted from input XML
     */
    public ArrayList<ParsedDataSet> getParsedData()
    {
        // Holds null until a document has started. After that, it holds the list for the most
        // recent document.
        return myParsedDataSet;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // A new list per document, so a reused handler does not mix results from two feeds.
        this.myParsedDataSet = new ArrayList<ParsedDataSet>();
    }

    @Override
    public void endDocument() throws SAXException
    {
        // Nothing to do
    }

    /**
     * Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue">
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        // Matching is on localName, not qName.
        if (localName.equals("MetalPrice")) {
            this.metal = atts.getValue("metal");
            // Only the exact value "OPEN" sets the flag; each MetalPrice sets it anew.
            marketOpen = atts.getValue("market").equals("OPEN");
            String attrValue = atts.getValue("date");
            // kk is the 1-24 hour-of-day field. The time is read as UTC whatever the device zone
            // is.
            String dateFormatString = "yyyy-MM-dd kk:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
            TimeZone tz = TimeZone.getTimeZone("UTC");
            format.setTimeZone(tz);
            try {
                this.updateDate = format.parse(attrValue);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unreadable date takes the time the prices were received.
                this.updateDate = new Date();
            }
            this.in_metalpricetag = true;
        }
        else if (localName.equals("Price")) {
            String attrValue = atts.getValue("currencycode");
            this.priceEntry = new ParsedDataSet();
            // Milliseconds are cut to whole seconds, so 1500 ms becomes 1.
            priceEntry.setUpdated(updateDate.getTime()/1000);
            priceEntry.setCurrency(attrValue);
            priceEntry.setMarketOpen(marketOpen);
            priceEntry.setMetal(metal);
            this.in_pricetag = true;
        }
        else if (localName.equals("Ask")) {
            value.setLength(0);
            this.in_asktag = true;
        }
        else if (localName.equals("Bid")) {
            value.setLength(0);
            this.in_bidtag = true;
        }
    }

    /**
     * Gets be called on closing tags like: </tag>
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equals("MetalPrice")) {
            this.in_metalpricetag = false;
        }
        else if (localName.equals("Price")) {
            // The entry is stored only at the closing tag, so Ask and Bid must sit inside Price to
            // land on it.
            myParsedDataSet.add(priceEntry);
            this.in_pricetag = false;
        }
        else if (localName.equals("Ask")) {
            // Text that is not a number throws NumberFormatException out of setAsk or setBid.
            priceEntry.setAsk(value.toString());
            this.in_asktag = false;
        }
        else if (localName.equals("Bid")) {
            priceEntry.setBid(value.toString());
            this.in_bidtag = false;
        }
    }

    /**
     * Gets be called on the following structure: <tag>characters</tag>
     */
    @Override
    public void characters(char ch[], int start, int length)
    {
        // The chunks are joined and parsed when Ask or Bid closes.
        if (in_asktag || in_bidtag) {
            value.append(ch, start, length);
        }
    }
}
