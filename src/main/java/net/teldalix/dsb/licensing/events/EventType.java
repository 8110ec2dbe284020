/*
 * Lists the numeric event codes sent to the server; each constant holds its code as a decimal
 * string, so DAILY_RUN reports "1". Codes are given explicitly and skip numbers, so ordinal()
 * differs from the code.
 */
package net.teldalix.dsb.licensing.events;

public enum EventType {

    INSTALL_EVENT(0),
    DAILY_RUN(1),
    PHARMING_BROWSER_INCIDENT(2),
    PHISHING_BROWSER_INCIDENT(3),
    MALWARE_BROWSER_INCIDENT(4),
    SUPPORT_TICKET_EVENT(5),
    SCAN_PAHRMING_INCIDENT(6),
    UNINSTALL_EVENT(8),
    SETTINGS_CHANGED(9),
    USER_REPORT_URL(12),
    SCAN_MALWARE_INCIDENT(14),
    BROWSING_FAKE_INCIDENT(15),
    PROTECTED_SITE(20),
    DEVICE_STATUS_INCIDENT(17),
    MOBILE_OVERLAPPING_REPORT(20),
    CERTIFICATE_PINNING_EVENT(21),
    MOBILE_BLOCK_RULES_EVENT(22);

    private String value;

    EventType(int _value) {
        this.setValue(String.valueOf(_value));
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Public setter on a shared enum constant: a change affects every user of that constant in the
     * process.
     */
    public void setValue(String _value) {
        this.value = _value;
    }

}
