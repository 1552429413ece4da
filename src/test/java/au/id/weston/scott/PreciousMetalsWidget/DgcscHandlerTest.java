/*
 * Checks that DgcscHandler, driven by a namespace-aware SAX parser, turns each Price element into
 * one ParsedDataSet that carries the metal, market and date of its enclosing MetalPrice. The parse
 * helper returns the handler itself, so a test can keep sending it events by hand after the
 * document ends. The second test uses this to check text that arrives split over several
 * characters calls.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public class DgcscHandlerTest {
    @Test
    public void askAndBidLandOnTheirOwnPriceAcrossTwoMetals() throws Exception {
        // The spaces, newlines and tabs around the numbers are there on purpose: each must be
        // trimmed before its value parses.
        String xml = "<MetalPrices>"
                + "<MetalPrice metal=\"gold\" market=\"OPEN\" date=\"2026-12-01 10:00:00\">"
                + "<Price currencycode=\"USD\"><Ask> 50.5 </Ask><Bid>\n49.5\n</Bid></Price>"
                + "<Price currencycode=\"AUD\"><Ask>75</Ask><Bid>74</Bid></Price></MetalPrice>"
                + "<MetalPrice metal=\"silver\" market=\"CLOSED\" date=\"2026-12-01 10:01:00\">"
                + "<Price currencycode=\"USD\"><Ask>\t1.25</Ask><Bid>1.2 </Bid></Price></MetalPrice>"
                + "</MetalPrices>";
        List<ParsedDataSet> prices = parse(xml).getParsedData();
        // There is one entry per Price, not per MetalPrice: gold has two currencies and silver
        // one, which gives three.
        assertEquals(3, prices.size());
        // updated is seconds since the epoch, with the date read as UTC, so the silver date sixty
        // seconds later gives 1796119260; a parsed 75 prints as 75.0 because the prices are
        // floats.
        assertEquals("metal=gold currency=USD ask=50.5 bid=49.5 updated=1796119200", prices.get(0).toString());
        assertEquals("metal=gold currency=AUD ask=75.0 bid=74.0 updated=1796119200", prices.get(1).toString());
        assertEquals("metal=silver currency=USD ask=1.25 bid=1.2 updated=1796119260", prices.get(2).toString());
        assertTrue(prices.get(1).isMarketOpen());
        assertFalse(prices.get(2).isMarketOpen());
    }

    static DgcscHandler parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser pass element names in localName, like the hand-made
        // calls in the second test, which fill localName and qName alike.
        factory.setNamespaceAware(true);
        DgcscHandler handler = new DgcscHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    @Test
    public void aBadDateTakesTheFetchTimeAndANumberSplitAcrossCallsIsJoined() throws Exception {
        DgcscHandler handler = parse("<MetalPrices>"
                + "<MetalPrice metal=\"gold\" market=\"OPEN\" date=\"2026-12-01 10:00:00\">"
                + "<Price currencycode=\"USD\"><Ask>50</Ask><Bid>49</Bid></Price></MetalPrice>"
                + "<MetalPrice metal=\"silver\" market=\"OPEN\" date=\"01/12/2026 10:01\">"
                + "<Price currencycode=\"USD\"><Ask>1</Ask><Bid>0.9</Bid></Price></MetalPrice>"
                + "</MetalPrices>");
        long now = System.currentTimeMillis() / 1000;
        // A date not in the feed's format falls back to the fetch time, so the test checks only
        // that it is within a minute of now.
        assertTrue(Math.abs(now - handler.getParsedData().get(1).getUpdated()) < 60);

        // A parser may hand one number over in several characters calls.
        AttributesImpl eur = new AttributesImpl();
        eur.addAttribute("", "currencycode", "currencycode", "CDATA", "EUR");
        handler.startElement("", "Price", "Price", eur);
        handler.startElement("", "Ask", "Ask", new AttributesImpl());
        // The two calls deliver 12 and then 34.5; the ask comes out as 1234.5 only if the handler
        // appends the pieces rather than overwriting them.
        handler.characters("1234.5".toCharArray(), 0, 2);
        handler.characters("1234.5".toCharArray(), 2, 4);
        handler.endElement("", "Ask", "Ask");
        handler.endElement("", "Price", "Price");
        // Index 2 is the new EUR set, appended after the two parsed from the document.
        assertEquals(1234.5f, handler.getParsedData().get(2).getAsk(), 0);
    }
}
