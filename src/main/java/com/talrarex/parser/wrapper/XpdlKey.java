package com.talrarex.parser.wrapper;

/**
 * The key under which the translations of XPDL texts are kept: built from the package id down to
 * a process and one of its activities or participants, e.g. {@code pkg.process.p1.activity.a1}.
 * getKeyDesc() is the key of the element's description.
 */
public final class XpdlKey {

    private final String key;

    /**
     * Keys are built only from a package id down.
     */
    private XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public XpdlKey forProcess(String processDefId) {
        // Each step returns a new key, so one process key can serve several activities, e.g.
        // forPackage("pkg").forProcess("p1").forActivity("a1") is "pkg.process.p1.activity.a1".
        return new XpdlKey(key + ".process." + processDefId);
    }

    public XpdlKey forActivity(String activityDefId) {
        return new XpdlKey(key + ".activity." + activityDefId);
    }

    public XpdlKey forParticipant(String participantId) {
        return new XpdlKey(key + ".participant." + participantId);
    }

    /** The key of the mask that names the process's instances. */
    public XpdlKey forProcessNameMask() {
        return new XpdlKey(key + ".nameMask");
    }

    public String getKey() {
        return key;
    }

    public String getKeyDesc() {
        // The description's key is the element's key plus ".desc", e.g. "pkg.process.p1.desc".
        return key + ".desc";
    }
}
