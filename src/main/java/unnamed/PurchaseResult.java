/*
 * Holds the outcome of handlePurchaseResult: one of the status codes listed below and the product
 * id from the purchase data, which stays empty when parsing never reached it.
 */
package unnamed;

public final class PurchaseResult
{
    /*
     0 = billing completed
     1 = billing not available
     2 = no result data
     3 = user cancelled purchase
     4 = bad result code
     5 = empty response
     6 = no signature for verification
     7 = product id missing
     8 = consume failed
     9 = error parsing json
     10 = bad app package
     11 = developer payload mismatch
     12 = signature missing for real app
     13 = purchase token missing
     */
    // result status (0=completed or various other codes)
    public int status;

    // product id
    public String productId;

    public PurchaseResult(BillingHelper helper)
    {
    }

}
