/*
 * Sorts network entries or network groups, with the ordering chosen by the type field. Entry order
 * has four tiers: state 1 first, then named before unnamed, then case-insensitive name, then
 * case-insensitive BSSID.
 */
package app.syrivia;

import java.util.Comparator;

/**
 * Type 0 orders NetworkEntry values. Any other type orders NetworkGroup values by rank, then label.
 */
public final class SortComparator implements Comparator {

    public final int type;

    public SortComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.type) {
            case 0:
                NetworkEntry entry = (NetworkEntry) first;
                NetworkEntry other = (NetworkEntry) second;
                // Both sides map state 1 to 0 and any other state to 1, so an entry with state 1
                // sorts ahead of one with state 2.
                int compare = Integer.compare(entry.state == 1 ? 0 : 1, other.state != 1 ? 1 : 0);
                if (compare == 0) {
                    String label = entry.customName;
                    if (label == null) {
                        label = "";
                    }
                    String otherLabel = other.customName;
                    if (otherLabel == null) {
                        otherLabel = "";
                    }
                    boolean unnamed = label.isEmpty();
                    boolean otherUnnamed = otherLabel.isEmpty();
                    // A null or empty name counts as unnamed, and unnamed entries go after named
                    // ones regardless of their BSSIDs.
                    if (unnamed != otherUnnamed) {
                        return unnamed ? 1 : -1;
                    }
                    compare = String.CASE_INSENSITIVE_ORDER.compare(entry.customName == null ? "" : entry.customName, other.customName != null ? other.customName : "");
                    if (compare == 0) {
                        return String.CASE_INSENSITIVE_ORDER.compare(entry.bssid, other.bssid);
                    }
                }
                return compare;
            default:
                NetworkGroup group = (NetworkGroup) first;
                NetworkGroup otherGroup = (NetworkGroup) second;
                // Group rank comes from ActivityUtils.sortRank, and names break ties
                // case-insensitively, so "home" and "Home" compare equal.
                int rankCompare = Integer.compare(ActivityUtils.sortRank(group), ActivityUtils.sortRank(otherGroup));
                return rankCompare == 0 ? String.CASE_INSENSITIVE_ORDER.compare(group.name, otherGroup.name) : rankCompare;
        }
    }
}
