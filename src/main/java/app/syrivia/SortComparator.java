package app.syrivia;

import java.util.Comparator;

/**
 * Type 0 orders NetworkEntry values. Any other type orders SectionSpec values by rank, then label.
 */
public final class SortComparator implements Comparator {

    public final int type;

    public SortComparator(int i) {
        this.type = i;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.type) {
            case 0:
                NetworkEntry profileEntry = (NetworkEntry) first;
                NetworkEntry profileEntry2 = (NetworkEntry) second;
                // Entries with status 1 sort first; each side maps status 1 to 0 and anything else
                // to 1.
                int compare = Integer.compare(profileEntry.state == 1 ? 0 : 1, profileEntry2.state != 1 ? 1 : 0);
                if (compare == 0) {
                    String label = profileEntry.customName;
                    if (label == null) {
                        label = "";
                    }
                    String otherLabel = profileEntry2.customName;
                    if (otherLabel == null) {
                        otherLabel = "";
                    }
                    // Within equal status, named entries precede those with a null or empty name.
                    boolean isEmpty = label.isEmpty();
                    boolean isEmpty2 = otherLabel.isEmpty();
                    if (isEmpty != isEmpty2) {
                        return isEmpty ? 1 : -1;
                    }
                    compare = String.CASE_INSENSITIVE_ORDER.compare(profileEntry.customName == null ? "" : profileEntry.customName, profileEntry2.customName != null ? profileEntry2.customName : "");
                    if (compare == 0) {
                        // Equal names fall back to a case-insensitive id comparison; ids must be
                        // non-null here.
                        return String.CASE_INSENSITIVE_ORDER.compare(profileEntry.bssid, profileEntry2.bssid);
                    }
                }
                return compare;
            default:
                SectionSpec sectionSpec = (SectionSpec) first;
                SectionSpec sectionSpec2 = (SectionSpec) second;
                int rankCompare = Integer.compare(ActivityUtils.sortRank(sectionSpec), ActivityUtils.sortRank(sectionSpec2));
                // Equal ranks are ordered by label, ignoring case; labels must be non-null.
                return rankCompare == 0 ? String.CASE_INSENSITIVE_ORDER.compare(sectionSpec.label, sectionSpec2.label) : rankCompare;
        }
    }
}
