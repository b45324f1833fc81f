package vellero.selfattendance.domain;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A weekly off pattern: its off-weekdays and the dates it applies between.
 */
public final class WeeklyOffs {

    public final Set<Integer> offDays;
    /** The first date this pattern applies from. */
    public final String effectiveFrom;
    /** The last date this pattern applies through. */
    public final String effectiveTo;

    public WeeklyOffs(Set<Integer> offDays, String effectiveFrom, String effectiveTo) {
        // The defensive copy means later changes to the caller's set do not show here. TreeSet
        // keeps the days in ascending order, and a null set or a null element throws.
        this.offDays = Collections.unmodifiableSet(new TreeSet<>(offDays));
        this.effectiveFrom = effectiveFrom;
        this.effectiveTo = effectiveTo;
    }
}
