/*
 * Holds one metal/currency price quote as DgcscHandler builds it from the feed: the metal and
 * market state come from the enclosing MetalPrice element, the currency from Price, and ask and
 * bid from their element text.
 */
package au.id.weston.scott.PreciousMetalsWidget;

/**
 * Simple class to hold the parsed data output from the DgcscHandler.
 *
 */
public class ParsedDataSet
{
    private String metal;
    private String currency;
    private float ask;
    private float bid;
    /**
     * DgcscHandler stores seconds, not milliseconds, by dividing the parsed date's getTime() by
     * 1000.
     */
    private long updated; // UTC time we think the dealer last changed the price
    private boolean marketOpen;

    public String getMetal()
    {
        return metal;
    }
    public void setMetal(String metal)
    {
        this.metal = metal;
    }
    public boolean isMarketOpen()
    {
        return marketOpen;
    }
    public void setMarketOpen(boolean marketOpen)
    {
        this.marketOpen = marketOpen;
    }
    public String getCurrency()
    {
        return currency;
    }
    public void setCurrency(String currency)
    {
        this.currency = currency;
    }
    public long getUpdated()
    {
        return updated;
    }
    public void setUpdated(long updated)
    {
        this.updated = updated;
    }
    public float getAsk()
    {
        return ask;
    }
    public void setAsk(float ask)
    {
        this.ask = ask;
    }
    public void setAsk(String ask)
    {
        // Surrounding whitespace is trimmed first, so " 1234.5\n" gives 1234.5; text that is not a
        // number throws NumberFormatException, and null throws NullPointerException.
        this.ask = Float.valueOf(ask.trim());
    }
    public float getBid()
    {
        return bid;
    }
    public void setBid(float bid)
    {
        this.bid = bid;
    }
    public void setBid(String bid)
    {
        this.bid = Float.valueOf(bid.trim());
    }
    /**
     * Write out everything that we have as a string
     */
    @Override
    public String toString()
    {
        return "metal=" + metal +
                " currency=" + currency +
                " ask=" + ask +
                " bid=" + bid +
                " updated=" + updated;
    }
}
