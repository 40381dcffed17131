package com.talrarex.database.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the name of a right: its path in the tree of rights, levels joined by dots, e.g.
 * {@code builder().system().workflow().processes().view().custom(id).build()} gives
 * "System.Workflow.Processes.view.&lt;id&gt;". A right held on a path covers every path below it.
 */
public class RightTreeBuilder {

    private static final String SEPARATOR = ".";

    private final List<String> levels = new ArrayList<>();

    private RightTreeBuilder() {
    }

    public static RightTreeBuilder builder() {
        return new RightTreeBuilder();
    }

    public RightTreeBuilder system() {
        return add("System");
    }

    public RightTreeBuilder admin() {
        return add("Admin");
    }

    public RightTreeBuilder archive() {
        return add("Archive");
    }

    public RightTreeBuilder docClasses() {
        return add("DocClasses");
    }

    public RightTreeBuilder links() {
        return add("Links");
    }

    public RightTreeBuilder reports() {
        return add("Reports");
    }

    public RightTreeBuilder views() {
        return add("Views");
    }

    public RightTreeBuilder userAccount() {
        return add("UserAccount");
    }

    public RightTreeBuilder plugins() {
        return add("Plugins");
    }

    public RightTreeBuilder workflow() {
        return add("Workflow");
    }

    public RightTreeBuilder calendar() {
        return add("Calendar");
    }

    public RightTreeBuilder processes() {
        return add("Processes");
    }

    public RightTreeBuilder create() {
        return add("create");
    }

    public RightTreeBuilder view() {
        return add("view");
    }

    public RightTreeBuilder stats() {
        return add("stats");
    }

    public RightTreeBuilder history() {
        return add("history");
    }

    /**
     * A level of the caller's own: an id (of a process definition, document class, link...) or a
     * sub-path such as "Workflow.Processes.create".
     */
    public RightTreeBuilder custom(Object level) {
        return add(String.valueOf(level));
    }

    public String build() {
        return String.join(SEPARATOR, levels);
    }

    private RightTreeBuilder add(String level) {
        levels.add(level);
        return this;
    }
}
