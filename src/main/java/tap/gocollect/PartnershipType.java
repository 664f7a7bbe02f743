/*
 * Enum of partnership kinds whose toString returns the stored label; BANK is its single constant.
 */
package tap.gocollect;

public enum PartnershipType {

    BANK("BANK");

    private String stringValue;

    PartnershipType(String s) {
        stringValue = s;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
